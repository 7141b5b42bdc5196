/*
 * Lets the user pick a compound set from a combo box and reports the choice as a COMPOUND_SET
 * value keyed by the set's UUID. Action events from the combo become ChangeEvents for the panel's
 * listeners. When setValue receives a UUID the combo does not list, a shared placeholder set is
 * added and selected. A CompoundSetDeselectListener then removes that placeholder once the user
 * picks something else.
 */
package bratenia.ccma.argpanel;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.ui.compoundset.CompoundSetComboBox;
import bratenia.ccma.libman.Messages;
import bratenia.util.log.Log;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.UUID;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;

class CompoundSetArgPanel
extends ArgPanel
{
    /**
     * Shared by all instances; CompoundSetDeselectListener reads it to recognize the placeholder
     * entry.
     */
    static final CompoundSet unknownSet = new UnknownCompoundSet();
    /**
     * Package-visible so that CompoundSetDeselectListener can remove the placeholder from it.
     */
    final CompoundSetComboBox compoundSetCombo = new CompoundSetComboBox(false);
    
    private ActionListener listener;
    
    /*************************************************
Constructors
    *************************************************/

    CompoundSetArgPanel( SmartCsDialog dlg )
    {
        compoundSetCombo.addButtonListener(dlg.createButtonListener());
        this.initLayout();
        // The action listener is attached after initLayout, so the initial setSelectedIndex(0) is
        // made before any ChangeEvent can be fired.
        this.addListener();
    }
    
    /*************************************************
ArgPanel Methods
    *************************************************/

    @Override
    void clearListeners()
    {
        // The combo's action listener is detached before initialize() runs, so any action events
        // raised by re-initialization do not reach fireStateChanged.
        removeListener();
        compoundSetCombo.initialize();
        super.clearListeners();
    }
    
    @Override
    TypedValue getValue()
    {
        // The combo holds set UUIDs, not CompoundSet objects. Null comes back when no set is
        // chosen, which setAllowNull(true) permits.
        UUID uuid = ( UUID )compoundSetCombo.getSelectedItem();
        if(uuid == null) {
            return null;
        }
        return new TypedValue(uuid, ValueType.COMPOUND_SET);
    }

    @Override
    String getDisplayString()
    {
        // This field does not delegate to a RangeField component, so
        // has no "status" string to display.
        return null;
    }

    @Override
    void setValue( Object val )
    {
        // Values that are not UUIDs are ignored. A UUID missing from the model (index below 0)
        // selects the placeholder instead of the requested set.
        if( val instanceof UUID )
        {
            UUID uuid = ( UUID )val;
            DefaultComboBoxModel model = ( DefaultComboBoxModel )compoundSetCombo.getModel();
            if( model.getIndexOf( uuid ) < 0 )
            {
                this.addUnknownSet();
            }
            else
            {
                compoundSetCombo.setSelectedItem( val );
            }
        }
    }


    /*************************************************
Utility Methods
    *************************************************/

    private void initLayout()
    {
        compoundSetCombo.setAllowNull(true);
        compoundSetCombo.setSelectedIndex(0);
        this.setLayout( new BorderLayout() );
        this.add( compoundSetCombo, BorderLayout.CENTER );
    }

    private void addListener()
    {
        listener = new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                CompoundSetArgPanel.this.fireStateChanged( new ChangeEvent( this ) );
            }
        };
        
        compoundSetCombo.addActionListener( listener );
    }
    
    private void removeListener()
    {
        compoundSetCombo.removeActionListener( listener );
    }
    
    private void addUnknownSet()
    {
        compoundSetCombo.addSet(unknownSet);
        compoundSetCombo.setSelectedItem(unknownSet.getUuid());
        CompoundSetDeselectListener listener
     = new CompoundSetDeselectListener(this);
        compoundSetCombo.addItemListener( listener );
    }
    
    /**
     * Placeholder shown for a set the combo does not list. It has a fixed UUID and no members to
     * test, so containsMember always throws.
     */
    private static class UnknownCompoundSet
    extends CompoundSet
    {
        private UnknownCompoundSet()
        {
            super(UUID.fromString("10000c44-73ad-480c-b11f-d283cc43e374"),
                  Messages.csArgPanelUnknownSetName$, false);
        }
        
        @Override
        public boolean containsMember( CompoundKey m )
        {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public ImageIcon getIcon(boolean selected)
        {
            // Returns the disabled form of the normal icon so the placeholder looks inactive. If
            // that form is not an ImageIcon, the normal icon is kept and a warning is logged.
            ImageIcon ret = super.getIcon(selected);
            Icon disabledIcon = IconLoader.getDisabledIcon(null, ret);
            if(disabledIcon instanceof ImageIcon) {
                ret = (ImageIcon)disabledIcon;
            }
            else {
                // This shouldn't ever happen, but if it does
                // there is a problem.
                Log.log("Warning: unable to create a disabled "
                  + "icon for the Unknown Compound set");
            }
            return ret;
        }
    }
}
