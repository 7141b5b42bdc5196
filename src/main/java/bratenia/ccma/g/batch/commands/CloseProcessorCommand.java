/*
 * Closes the processor window as a ClosingTask and provides a delegating action that binds the
 * close command key, label and icon to it. The pre-task created for the controller is a
 * CloseCnxFile command, built with true, which closes the loaded connection file first.
 */
package bratenia.ccma.g.batch.commands;

import bratenia.ccma.a.c.window.ClosingTask;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.cnxfile.CloseCnxFile;
import bratenia.util.command.Command;

import java.awt.event.ActionListener;

public final class CloseProcessorCommand extends ClosingTask {
    
    public static class CloseProcessorAction extends DelegatingAction {
        public CloseProcessorAction(ActionListener listener) {
            super(listener);
            
            name = ProcessorMessages.exitProcessorActionName$;
            actionCommandKey = "close-processor-command"; //$NON-NLS-1$
            iconName = "/graphics/icons/common/24x24/exit.png"; //$NON-NLS-1$
            applyPending();
        }
    }
    
    public CloseProcessorCommand(Processor processor) {
        super(processor);
    }

    @Override protected Command createPreTask(FrameController controller) {
        // The controller is cast to Processor, so any controller passed here must be a Processor
        // or a ClassCastException is thrown.
        return new CloseCnxFile((Processor) controller, true);
    }
}
