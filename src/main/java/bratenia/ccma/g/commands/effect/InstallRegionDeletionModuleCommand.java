/*
 * Opens a RegionDelTool for the processor: the tool is built off the graphics thread and installed
 * on it. Editing an existing effect, index zero or more, opens an operation on the effect tab and
 * shows the edit delay dialog, while a new effect keeps the null dialog. The nested action takes
 * its icon and key from VisibleEffect.REGION_DELETION.
 */
package bratenia.ccma.g.commands.effect;

import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorFrame;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.VisibleEffect;
import bratenia.ccma.g.f.region.RegionDelTool;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final
class InstallRegionDeletionModuleCommand extends SimpleCommand {
    public
    InstallRegionDeletionModuleCommand(Processor document, int index)
    {
        super(false, false);

        Preconditions.checkNotNull(document);
        this.document = document;
        this.index = index;
    }

    @Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(false);

		final EffectTab effectTab = document.getProcessorState();
		ProcessorFrame processorFrame = document.getWindow();
		final String activity = this.getClass().getName();

		// Closing this default is harmless, which lets the finally block close the dialog without
		// checking which branch ran.
		DelayDialog delayDialog = DelayDialog.NULL_DIALOG;
		if (index >= 0) {
			effectTab.beginOperation(activity);
			delayDialog = DelayDialog.show(ProcessorMessages.installEditModuletDelayDialogText$, processorFrame);
		}
		try {
			// Built on the calling thread with the index; only install runs on the graphics thread
			// through the Runnable.
			final RegionDelTool regionDelTool = new RegionDelTool(document, index);
			GraphicsThreads.runOnGraphicsThread(new Runnable() {
				@Override
				public void run() {
					regionDelTool.install();
				}
			});
		} finally {
			delayDialog.close();
			// endOperation runs even when no activity was begun.
			effectTab.endOperation(activity);
		}
    }

    public static
    class InstallRegionDeletionModuleAction extends DelegatingAction {
        public
        InstallRegionDeletionModuleAction(ActionListener listener) {
            super(listener);
            name = ProcessorMessages.printf(ProcessorMessages.installSCModuletActionName$, VisibleEffect.REGION_DELETION.getKey());
            // Kept distinct from the other install command keys, such as install-lb-modulet, so
            // each action has its own command.
            actionCommandKey = "install-rd-modulet";
            acceleratorKey = GuiUtils.getKeyStroke(ProcessorMessages.installRDModuletActionHotKey$);
            iconName = VisibleEffect.REGION_DELETION.getIconPath();
            applyPending();
        }
    }

    private final Processor document;
    private final int index;
}
