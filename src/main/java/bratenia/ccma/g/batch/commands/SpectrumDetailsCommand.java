/*
 * Shows the loaded spectrum's details in a dialog and, when the user confirms with a value, hands
 * a ChangeCommentCommand with that value to the processor's task runner. With no spectrum loaded
 * it only logs a warning. For the dialog's lifetime the processor input is pushed under the class
 * name and popped in a finally block.
 */
package bratenia.ccma.g.batch.commands;

import bratenia.ccma.dialog.SpectrumDetailsDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.commands.comment.ChangeCommentCommand;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.event.ActionListener;

public final class SpectrumDetailsCommand extends SimpleCommand {

    public static class SpectrumDetailsAction extends DelegatingAction {
        public SpectrumDetailsAction(ActionListener listener) {
            super(listener);
            
            name = ProcessorMessages.showSpectrumDetailsActionName$;
            actionCommandKey = "spectrum-details-command"; //$NON-NLS-1$
            iconName = "/graphics/icons/processor/24x24/spectrum.details.png"; //$NON-NLS-1$
            applyPending();
        }
    }
    
    private final Processor processor;
    
    public SpectrumDetailsCommand(Processor processor) {
        super(false, false);
        
        if(processor == null) {
            throw new IllegalArgumentException("received null parameter"); //$NON-NLS-1$
        }
        
        this.processor = processor;
    }
    
    @Override public void run() {
        super.run();
        
        GraphicsThreads.checkGraphicsThread(false);
        
        EffectTab processorState = processor.getProcessorState();
        final String cmdName = getClass().getName();
        
        if(processorState.getSpectrum() == null) { // only proceed if a spectrum is loaded.
            Log.log("WARNING: can't show spec details with no spectrum loaded");
        } else {
            try {
                // Pushed inside the try, so the finally block pops it even if building or showing
                // the dialog throws.
                processorState.pushInput(cmdName);
                
                SpectrumDetailsDialog dialog = new SpectrumDetailsDialog(processor.getWindow(),
                                                                processor.getProcessorState().getSpectrum(),
                                                                true);
                
                dialog.show();
                
                // A cancel or a null value leaves the comment unchanged. The value is cast to
                // String, so the dialog must return a String here.
                if(!dialog.isCancelled() && (dialog.getValue() != null)) {
                    ChangeCommentCommand changeComment = new ChangeCommentCommand(
                                                                processor, 
                                                                (String) dialog.getValue(),
                                                                true
                                                            );
                    
                    // The change is submitted through the task runner rather than applied
                    // directly, so it runs as a command of its own.
                    processor.getTaskRunner().execute(changeComment);
                }
            } finally {
                processorState.popInput(cmdName);
            }
        }
    }
}
