/*
 * Launch task for the processor module, using ModuleId.PROCESSOR with optional launch parameters
 * and a new Processor as the module. Frame bounds are read from a dedicated preference key, with
 * ProcessorFrame.DEFAULT_SIZE as the default. The base class drives the launch through
 * getWindowBounds and createModule. ProcessorAction is the action, with localized name and
 * tooltip, a command key and an icon.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.PersistentFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorFrame;
import bratenia.ccma.swing.DelegatingAction;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

public final class ProcessorWindow extends ModuleLaunchTask {

	// -------------------------------------------------------------------------
	public ProcessorWindow() {
		// Chains with null, meaning a launch with no document arguments.
		this(null);
	}

	// -------------------------------------------------------------------------
	public ProcessorWindow(LaunchParams documentArgs) {
		super(ModuleId.PROCESSOR, documentArgs);
	}

	@Override
	protected Rectangle getWindowBounds() {
		Dimension defaultSize = ProcessorFrame.DEFAULT_SIZE;
		return PersistentFrame.boundsFor("processor.window.bounds", defaultSize);
	}

	protected FrameController createProcessorModule() {
		// The module instance is a Processor, returned as a FrameController.
		return new Processor();
	}

	public static class ProcessorAction extends DelegatingAction {

		// -------------------------------------------------------------------------
		public ProcessorAction(ActionListener listener) {
			super(listener);

			// Both texts are templates filled with the processor's display name.
			name = ActivationText.printf(ActivationText.startProcessorActionName$, ModuleId.PROCESSOR.getModuleName());
			description = ActivationText.printf(ActivationText.startProcessorActionToolTip$, ModuleId.PROCESSOR.getModuleName());
			actionCommandKey = "processor-tool-action";
			iconName = "/graphics/icons/processor/24x24/processor.png";

			applyPending();
		}
	}

	@Override
	protected LaunchedModule createModule() {
		// Each call builds a new Processor through createProcessorModule.
		return createProcessorModule();
	}
}
