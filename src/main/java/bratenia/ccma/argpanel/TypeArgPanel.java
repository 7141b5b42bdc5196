/*
 * Lets the user choose between two localized type labels in a combo box and reports the choice as
 * the STRING key "peak" or "region". setValue maps a key back to its label. Each combo action
 * becomes a ChangeEvent for the panel's listeners.
 */
package bratenia.ccma.argpanel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;

public
class TypeArgPanel
extends ArgPanel
{
    /*************************************************
Fields
    *************************************************/
    private final SearchComboBox the_ComboBox
        = new SearchComboBox(
             new String[] { CommonMessages.lrtablePeakTypeRenderString$,
                            CommonMessages.lrtableRegionTypeRenderString$ } );
    private ActionListener listener;
    
    
    /*************************************************
Constructors
    *************************************************/

    TypeArgPanel()
    {
        // The combo fills the panel's centre; its width is still fixed by ArgPanel's preferred
        // width.
        this.setLayout( new BorderLayout() );
        this.add( the_ComboBox, BorderLayout.CENTER );
        
        this.addListener();
    }
    
    /*************************************************
ArgPanel Methods
    *************************************************/

    @Override
    void clearListeners()
    {
        removeListener();
        
        super.clearListeners();
    }
    
    @Override
    TypedValue getValue()
    {
        Object itemText = the_ComboBox.getSelectedItem();
        // The peak label is matched by reference. Any other selection, including null, maps to
        // "region".
        String typeKey = ( itemText == CommonMessages.lrtablePeakTypeRenderString$ ) ? "peak" : "region";
        
        return new TypedValue( typeKey, ValueType.STRING );
    }

    @Override
    String getDisplayString()
    {
        // There is no status text to show, so the choice is always reported as acceptable.
        return null;
    }

    @Override
    void setValue( Object val )
    {
        // Matching uses the lower-cased string form, so "Region" or "REGION" selects the region
        // label and every other value selects the peak label.
        if( GuiUtils.safeEquals( val.toString().toLowerCase(), "region" ) )
        {
            the_ComboBox.setSelectedItem( CommonMessages.lrtableRegionTypeRenderString$ );
        }
        else
        {
            the_ComboBox.setSelectedItem( CommonMessages.lrtablePeakTypeRenderString$ );
        }
    }


    /*************************************************
Utility Methods
    *************************************************/
    private void addListener()
    {
        listener= new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Fired on every combo action, with the panel as the event source.
                TypeArgPanel.this.fireStateChanged( new ChangeEvent( TypeArgPanel.this ) );
            }
        };

        the_ComboBox.addActionListener( listener );
    }
    
    private void removeListener()
    {
        the_ComboBox.removeActionListener( listener );
    }
}
