/*
 * A command that flips the show-navigator flag on a SelectionController and runs only on the
 * graphics thread. The nested ShowNavigatorAction sets a name and command key, and passes its
 * events to the given listener.
 */
package bratenia.ccma.b.toggle;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class ShowNavigatorToggle extends SimpleCommand
{
    /**
     * Despite its name, this holds the selection controller that owns the flag.
     */
    private final SelectionController builder;
    
    public ShowNavigatorToggle(SelectionController builder)
    {
        super(true, false);
        
        if (builder == null)
        {
            throw new IllegalArgumentException("received null parameter");
        }
        
        this.builder = builder;
    }

    @Override
    public void run()
    {
        super.run();
        
        GraphicsThreads.checkGraphicsThread(true);
        
        // A plain read-negate-write of the flag, so each run reverses the previous one.
        boolean b = builder.isShowNavigator();
        b = !b;
        builder.setShowNavigator(b);
    }

    public static class ShowNavigatorAction extends DelegatingAction
    {
        public ShowNavigatorAction(ActionListener command)
        {
            super(command);
            name = Messages.toggleClusterNavigatorActionName$;
            actionCommandKey = "toggle-show-navigator-command";
            
            applyPending();
        }

    }
}
