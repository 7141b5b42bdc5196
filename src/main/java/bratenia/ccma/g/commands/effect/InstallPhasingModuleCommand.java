/*
 * Builds a PhasingTool for the processor and installs it on the graphics thread. Unlike the other
 * install commands it opens an operation on the effect tab for any index; the index only chooses
 * the dialog text, edit text for an existing effect and phasing text for a new one. The nested
 * action's label and icon come from VisibleEffect.PHASING.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorFrame;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.VisibleEffect;
import bratenia.ccma.g.f.phasing.PhasingTool;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final
class InstallPhasingModuleCommand extends SimpleCommand {
    public
    InstallPhasingModuleCommand(Processor ui, int index)
    {
        super(false, false);

        Preconditions.checkNotNull(ui);
        this.ui = ui;
        this.index = index;
    }

    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(false);
        EffectTab effectTab = ui.getProcessorState();
        ProcessorFrame processorFrame = ui.getWindow();

        final String activity = this.getClass().getName();

        // The activity name is the class name, and the finally below ends the operation with the
        // same name once the try is entered.
        effectTab.beginOperation(activity);
        DelayDialog delayDialog = null;
        if (index >= 0) {
            delayDialog = DelayDialog.show(ProcessorMessages.installEditModuletDelayDialogText$, processorFrame);
        } else {
            delayDialog = DelayDialog.show(ProcessorMessages.installPhasingModuletDelayDialogText$, processorFrame);
        }
        try {
            // The index is passed on to the tool; a non-negative value identifies the effect being
            // edited.
            final PhasingTool phasingTool = new PhasingTool(ui, index);
            GraphicsThreads.runOnGraphicsThread(new Runnable() {
                @Override
                public void run() {
                    phasingTool.install();
                }
            });
        } finally {
            delayDialog.close();
            effectTab.endOperation(activity);
        }
    }

    public static
    class InstallPhasingModuleAction extends DelegatingAction {
        public
        InstallPhasingModuleAction(ActionListener listener) {
            super(listener);
            name = ProcessorMessages.printf(ProcessorMessages.installPhasingModuletActionName$, VisibleEffect.PHASING.getKey());
            actionCommandKey = "install-phasing-modulet";
            acceleratorKey = GuiUtils.getKeyStroke(ProcessorMessages.installPhasingModuletActionHotKey$);
            iconName = VisibleEffect.PHASING.getIconPath();
            applyPending();
        }
    }

    /**
     * Holds the same kind of processor that the other install commands keep in a field named
     * document.
     */
    private final Processor ui;
    private final int index;
}
