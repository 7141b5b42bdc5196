/*
 * Builds a BaselinePlot for the processor and installs it on the graphics thread while a delay
 * dialog is shown. A non-negative index edits the existing effect at that position inside a
 * beginOperation/endOperation pair and uses the edit dialog text; a negative one uses the
 * baseline-correction dialog text. The nested action takes its label key and icon from
 * VisibleEffect.BASELINE_CORRECTION.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorFrame;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.VisibleEffect;
import bratenia.ccma.g.f.baseline.BaselinePlot;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final
class InstallBcModuleCommand extends SimpleCommand {
    public
    InstallBcModuleCommand(Processor document, int index) {
        super(false, false);

        Preconditions.checkNotNull(document);
        this.document = document;
        this.index = index;
    }

    @Override
    public void run() {
        super.run();
        // Runs off the graphics thread; only plot.install is moved onto it below.
        GraphicsThreads.checkGraphicsThread(false);

        EffectTab effectTab = document.getProcessorState();
        ProcessorFrame processorFrame = document.getWindow();

        final String activity = this.getClass().getName();

        DelayDialog delayDialog = null;
        // EditEffectCommand passes the selected effect's index here, so zero or more means an
        // existing effect is being edited; a negative index means none is.
        if (index >= 0) {
            effectTab.beginOperation(activity);
            delayDialog = DelayDialog.show(ProcessorMessages.installEditModuletDelayDialogText$, processorFrame);
        } else {
            delayDialog = DelayDialog.show(ProcessorMessages.installBCModuletDelayDialogText$, processorFrame);
        }
        try {
            final BaselinePlot plot =
                    new BaselinePlot(document, index);
            GraphicsThreads.runOnGraphicsThread(new Runnable() {
                @Override
                public void run() {
                    plot.install();
                }
            });
        } finally {
            // The dialog closes and endOperation is called whether or not building or installing
            // the plot throws, on both branches of the index test.
            delayDialog.close();
            effectTab.endOperation(activity);
        }
    }

    public static
    class InstallBcModuleAction extends DelegatingAction {
        public
        InstallBcModuleAction(ActionListener listener) {
            super(listener);
            name = ProcessorMessages.printf(ProcessorMessages.installBCModuletActionName$, VisibleEffect.BASELINE_CORRECTION.getKey());
            actionCommandKey = "install-bc-modulet";
            acceleratorKey = GuiUtils.getKeyStroke(ProcessorMessages.installBCModuletActionHotKey$);
            iconName = VisibleEffect.BASELINE_CORRECTION.getIconPath();
            applyPending();
        }
    }

    private final Processor document;
    private final int index;
}
