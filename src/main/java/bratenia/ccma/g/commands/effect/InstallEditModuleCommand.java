/*
 * Command that builds a ProcessingModule for the session and an effect index and installs it on
 * the graphics thread. For a non-negative index it wraps the work in a named operation on the
 * session's EffectTab and shows a delay dialog. The dialog is closed and the operation ended in a
 * finally block. The nested InstallScModuleAction labels its menu item from a message template and
 * the shim-correction effect.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorFrame;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.VisibleEffect;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.g.f.drag.ProcessingModule;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

/**
 * Installs the edit modulet.
 */
public final class InstallEditModuleCommand extends SimpleCommand
{
    private final Processor session;
    private final int index;

    /**
     * Creates the command.
     * @param session processor session
     * @param index effect index; when negative no delay dialog is shown
     */
    public InstallEditModuleCommand(Processor session, int index)
    {
        super(false, false);
        Preconditions.checkNotNull(session);
        this.session = session;
        this.index = index;
    }

    @Override
    public void run()
    {
        super.run();
        // Passes false here, where the pH commands pass true; only module.install is handed to the
        // graphics thread.
        GraphicsThreads.checkGraphicsThread(false);
        final EffectTab tab = session.getProcessorState();
        final ProcessorFrame window = session.getWindow();
        // The class name is the key given to beginOperation and endOperation.
        final String opName = getClass().getName();

        final DelayDialog delayDialog;
        // NULL_DIALOG in the negative case lets the finally block call close without a null check.
        if (index >= 0) {
            tab.beginOperation(opName);
            delayDialog = DelayDialog.show(ProcessorMessages.installEditModuletDelayDialogText$, window);
        } else {
            delayDialog = DelayDialog.NULL_DIALOG;
        }
        try {
            // Built on the calling thread; only install runs on the graphics thread.
            final ProcessingModule module = new ProcessingModule(session, index);
            GraphicsThreads.runOnGraphicsThread(new Runnable()
            {
                @Override
                public void run()
                {
                    module.install();
                }
            });
        } finally {
            // Runs even when building or installing the module throws.
            delayDialog.close();
            tab.endOperation(opName);
        }
    }

    /**
     * InstallScModuleAction implements the Install SC Modulet menu item
     */
    public static class InstallScModuleAction extends DelegatingAction
    {
        /**
         * Creates the action
         */
        public InstallScModuleAction(ActionListener listener)
        {
            super(listener);
            // The template is filled with the key of VisibleEffect.SHIM_CORRECTION.
            name = ProcessorMessages.printf(
                ProcessorMessages.installSCModuletActionName$,
                VisibleEffect.SHIM_CORRECTION.getKey());
            actionCommandKey = "install-sc-modulet";
            acceleratorKey = GuiUtils.getKeyStroke(ProcessorMessages.installSCModuletActionHotKey$);
            iconName = VisibleEffect.SHIM_CORRECTION.getIconPath();
            applyPending();
        }
    }
}
