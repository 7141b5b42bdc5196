/*
 * Shows a BroadeningModule for the processor: the module is built on the calling thread and
 * installed on the graphics thread. For an existing effect, index zero or more, the work runs
 * inside a beginOperation/endOperation pair with the edit delay dialog; for a new one no dialog is
 * shown. The nested action takes its label key and icon from VisibleEffect.LINE_BROADENING.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorFrame;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.VisibleEffect;
import bratenia.ccma.g.f.broadening.BroadeningModule;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final
class InstallLbModuleCommand extends SimpleCommand {
    public
    InstallLbModuleCommand(Processor document, int index) {
        super(false, false);

        Preconditions.checkNotNull(document);
        this.document = document;
        this.index = index;
    }

    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(false);

        EffectTab effectTab = document.getProcessorState();
        ProcessorFrame processorFrame = document.getWindow();
        String activity = this.getClass().getName();

        // NULL_DIALOG is the default so the finally block can close the dialog without a null
        // check when no real dialog was shown.
        DelayDialog delayDialog = DelayDialog.NULL_DIALOG;

        if (index >= 0) {
            effectTab.beginOperation(activity);
            delayDialog = DelayDialog.show(ProcessorMessages.installEditModuletDelayDialogText$, processorFrame);
        }
        try {
        	// Only install is handed to runOnGraphicsThread; the module itself is constructed
        	// here, off the graphics thread.
        	final BroadeningModule broadening = new BroadeningModule(document, index);
            GraphicsThreads.runOnGraphicsThread(new Runnable() {
                @Override
                public void run() {
                	broadening.install();
                }
            });
        } finally {
            delayDialog.close();
            // endOperation runs even when no activity was begun for a new effect.
            effectTab.endOperation(activity);
        }
    }

    public static
    class InstallLbModuleAction extends DelegatingAction {
        public
        InstallLbModuleAction(ActionListener listener) {
            super(listener);
            // The label is formatted with the line-broadening key, and the hotkey is read from the
            // message bundle.
            name = ProcessorMessages.printf(ProcessorMessages.installLBModuletActionName$, VisibleEffect.LINE_BROADENING.getKey());
            actionCommandKey = "install-lb-modulet";
            acceleratorKey = GuiUtils.getKeyStroke(ProcessorMessages.installLBModuletActionHotKey$);
            iconName = VisibleEffect.LINE_BROADENING.getIconPath();
            applyPending();
        }
    }

    private final Processor document;
    private final int index;
}
