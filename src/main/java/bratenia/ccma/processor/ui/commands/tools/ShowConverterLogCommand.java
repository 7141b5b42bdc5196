/*
 * Command that shows the converter log held in the processor state's CnxDetails in a
 * TextViewerDialog over the session window, titled from ProcessorMessages; the nested action
 * supplies the menu item's name, command key and icon.
 */
package bratenia.ccma.processor.ui.commands.tools;

import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class ShowConverterLogCommand extends SimpleCommand
{
    private final Processor session;

    public ShowConverterLogCommand(Processor session)
    {
        super(false, false);
        if (session == null) {
            throw new IllegalArgumentException("received null parameter");
        }
        this.session = session;
    }

    @Override
    public void run()
    {
        super.run();
        // Passes false, as ExportTraceCommand does.
        GraphicsThreads.checkGraphicsThread(false);
        PersistentState state = session.getProcessorState().getCnxDetails();
        // With no details the command does nothing and shows no message.
        if (state != null) {
            TextViewerDialog.show(
                session.getWindow(),
                state.getLog(),
                ProcessorMessages.showConverterLogDialogTitle$,
                true);
        }
    }

    /**
     * ShowConverterLogAction implements the Show Converter Log menu item.
     */
    public static class ShowConverterLogAction extends DelegatingAction
    {
        /**
         * Creates the action.
         */
        public ShowConverterLogAction(ActionListener listener)
        {
            super(listener);
            // No accelerator is set, unlike the install and reverse actions.
            name = ProcessorMessages.showConverterLogActionName$;
            actionCommandKey = "show-converter-log-command";
            // Same icon as ExportTimeTraceAction.
            iconName = "/graphics/icons/common/24x24/debug.green.png";
            applyPending();
        }
    }
}
