/*
 * Cleans up the placeholder compound set in a CompoundSetArgPanel. When that entry is deselected,
 * it is removed from the combo and this listener detaches itself.
 */
package bratenia.ccma.argpanel;

import bratenia.util.command.GraphicsThreads;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CompoundSetDeselectListener
implements ItemListener
{
    final CompoundSetArgPanel outer;
    
    /*************************************************
Constructors
    *************************************************/
    
    CompoundSetDeselectListener(CompoundSetArgPanel ag )
    {
        this.outer = ag;
    }
    
    /*************************************************
ItemListener
    *************************************************/

    @Override
    public void itemStateChanged( ItemEvent e )
    {
        // Selecting the placeholder, or deselecting any other item, leaves everything unchanged.
        if( e.getItem() == outer.unknownSet.getUuid()
        &&  e.getStateChange() == ItemEvent.DESELECTED )
        {
            final ItemListener listener = this;
            
            // Remove the unknown compound set, and the listener.
            outer.compoundSetCombo.removeItem( outer.unknownSet.getUuid() );
            // The listener's own removal is scheduled through invokeLater rather than done inside
            // its own callback, so it happens after this event is handled.
            GraphicsThreads.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    outer.compoundSetCombo.removeItemListener( listener );
                }
            });
        }
    }
}
