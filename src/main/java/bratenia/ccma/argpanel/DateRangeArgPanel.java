/*
 * Edits an optional date range in a DateRangeField and reports it as a DATE_RANGE value holding a
 * LongRange. It mirrors DateArgPanel: field edits become ChangeEvents for the panel's listeners,
 * and clearListeners detaches that forwarding first.
 */
package bratenia.ccma.argpanel;

import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.field.range.DateRangeField;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.RangeField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.util.range.LongRange;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.event.ChangeEvent;

final class DateRangeArgPanel
extends ArgPanel
{
    /*************************************************
Fields
    *************************************************/
    private final DateRangeField the_Field;
    private EditListener the_EditListener;

    
    /*************************************************
Constructors
    *************************************************/

    DateRangeArgPanel()
    {
        super();
        the_Field = new DateRangeField();
        
        this.initLayout();
        
        // Allow an empty value and start out cleared.
        the_Field.setNullAllowed( true );
        // The field is cleared and given the and-connector before the edit listener is attached,
        // so it starts empty.
        the_Field.setRange( ( LongRange )null );
        the_Field.setConnectorText( RangeField.andConnectorText );
        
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
        LongRange range = the_Field.getRange();
        
        TypedValue arg = null;
        // When no range is entered, null is returned rather than a TypedValue.
        if( range != null )
        {
            arg = new TypedValue( range, ValueType.DATE_RANGE );
        }
        
        return arg;
    }

    @Override
    String getDisplayString()
    {
        String displayString = null;
        // The range status decides validity. For an invalid range the field's status text is shown
        // instead of null.
        if( !the_Field.getStatus().isValid() )
        {
            displayString = the_Field.getStatusText( false );
        }
        return displayString;
    }

    @Override
    void setValue( Object val )
    {
        if( val == null )
        {
            throw new IllegalArgumentException( "cannot set null value" );
        }
        // Null throws above; values that are not a LongRange are ignored.
        if( val instanceof LongRange )
        {
            the_Field.setRange( ( LongRange )val );
        }
    }

    
    /*************************************************
Utility Methods
    *************************************************/
    private void initLayout()
    {
        this.setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        // BOTH fill with weights of 1 on both axes lets the field take all of the panel's space,
        // within ArgPanel's fixed preferred width.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1d;
        c.weighty = 1d;
        this.add( the_Field, c );
    }
    
    private void addListener()
    {
        the_EditListener
            = new NoOpEditListener()
        {
            @Override
            public void onEdit( TextChangeEvent fe )
            {
                // Each edit notifies the listeners, with the panel as the event source.
                DateRangeArgPanel.this
                    .fireStateChanged( new ChangeEvent( DateRangeArgPanel.this ) );
            }
        };
        
        the_Field.addEditListener( the_EditListener );
    }
    
    private void removeListener()
    {
        the_Field.removeEditListener( the_EditListener );
    }
}
