/*
 * Launch task that opens the customizer module: the base ModuleLaunchTask is given
 * ModuleId.CUSTOMIZER and optional launch parameters, then asks getWindowBounds for the frame's
 * placement and createModule for the module instance, which is a new CustomizerController. The
 * nested CustomizerAction is the action that starts this launch, carrying its localized name,
 * tooltip, command key and icon.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.PersistentFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerFrame;
import bratenia.ccma.swing.DelegatingAction;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

public final class CustomizerWindow extends ModuleLaunchTask {

	// -------------------------------------------------------------------------
	public CustomizerWindow() {
		// Chains to the parameter constructor with null, so the base class gets no launch
		// parameters.
		this(null);
	}

	// -------------------------------------------------------------------------
	public CustomizerWindow(LaunchParams params) {
		super(ModuleId.CUSTOMIZER, params);
	}

	@Override
	protected Rectangle getWindowBounds() {
		Dimension defaultSize = CustomizerFrame.DEFAULT_SIZE;
		// Saved bounds are looked up under this preference key, and CustomizerFrame.DEFAULT_SIZE
		// is passed as the default size.
		return PersistentFrame.boundsFor("customizer.window.bounds", defaultSize);
	}

	protected FrameController createCustomizerModule() {
		return new CustomizerController();
	}

	public static class CustomizerAction extends DelegatingAction {
		public CustomizerAction(ActionListener listener) {
			super(listener);

			// The name and tooltip templates are both filled with the customizer's display name.
			name = ActivationText.printf(ActivationText.startCustomizerActionName$, ModuleId.CUSTOMIZER.getModuleName());
			description = ActivationText.printf(ActivationText.startCustomizerActionToolTip$, ModuleId.CUSTOMIZER.getModuleName());
			actionCommandKey = "customizer-tool-action";
			iconName = "/graphics/icons/customizer/24x24/customizer.png";

			// Runs only after every field above has been assigned.
			applyPending();
		}
	}

	@Override
	protected LaunchedModule createModule() {
		// Delegates to createCustomizerModule, so each call builds a new CustomizerController.
		return createCustomizerModule();
	}
}
