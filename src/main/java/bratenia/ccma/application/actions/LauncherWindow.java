/*
 * Launch task for the launcher module: it never takes launch parameters, supplies a LauncherApp
 * through createModule and bounds stored under its own key, and overrides openWindow so that it
 * only activates ModuleId.LAUNCHER. LauncherAction is the matching action, with a name, command
 * key and icon but no tooltip.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.PersistentFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.launcher.LauncherApp;
import bratenia.ccma.swing.DelegatingAction;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

public final class LauncherWindow extends ModuleLaunchTask {

	// -------------------------------------------------------------------------
	public LauncherWindow() {
		super(ModuleId.LAUNCHER, null);
	}

	@Override
	protected Rectangle getWindowBounds() {
		// An empty Dimension, 0 by 0, is passed as the default size, unlike the modules that pass
		// a frame's own default size.
		Dimension defaultSize = new Dimension();
		return PersistentFrame.boundsFor("launcher.window.bounds", defaultSize);
	}

	protected FrameController createLauncherModule() {
		return new LauncherApp();
	}

	public static class LauncherAction extends DelegatingAction {
		public LauncherAction(ActionListener listener) {
			super(listener);

			name = ActivationText.printf(ActivationText.startLauncherActionName$, ModuleId.LAUNCHER.getModuleName());
			actionCommandKey = "launcher-action";
			iconName = "/graphics/icons/nmrSuite/24x24/nmr.suite.png";

			applyPending();
		}
	}

	@Override
	protected void openWindow() {
		// Only activates the module; no launch parameters are processed here.
		super.activateModule(ModuleId.LAUNCHER);
	}

	@Override
	protected LaunchedModule createModule() {
		// Each call builds a new LauncherApp through createLauncherModule.
		return createLauncherModule();
	}
}
