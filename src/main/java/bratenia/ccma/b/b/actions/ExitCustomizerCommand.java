/*
 * Closes the customizer window through ClosingTask, running a compound-close command first as its
 * pre-task. CloseAction wraps a listener as the user action for this, with its name, command key
 * and icon.
 */
package bratenia.ccma.b.b.actions;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.a.c.window.ClosingTask;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound.command.CloseCompoundCommand;
import bratenia.util.command.Command;

import java.awt.event.ActionListener;

public final class ExitCustomizerCommand extends ClosingTask {

    public ExitCustomizerCommand(CustomizerController document) {
        super(document);
    }
    
    @Override
    protected Command createPreTask(FrameController doc) {
        // The cast needs the frame controller handed in to be a CustomizerController, as the
        // constructor's argument is.
        return new CloseCompoundCommand((CustomizerController) doc, true);
    }

    /** Action wrapper to initiate the close-customizer command */
    public static class CloseAction extends DelegatingAction {
        public CloseAction(ActionListener delegate) {
            super(delegate);
            name = Messages.exitCustomizerActionName$;
            actionCommandKey = "close-customizer-command";
            iconName = "/graphics/icons/common/24x24/exit.png";
            applyPending();
        }
    }
}
