/*
 * Launch task for the license manager. It is created with no parameters, builds a
 * LicManApplication and reads window bounds under its own key with no default size, and its
 * openWindow only activates the module. LicManAction describes the launch and reuses the library
 * manager's icon.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.a.c.window.PersistentFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.swing.DelegatingAction;

import java.awt.Rectangle;
import java.awt.event.ActionListener;

public final class LicManWindow extends ModuleLaunchTask {

	// -------------------------------------------------------------------------
	public LicManWindow() {
		super(ModuleId.LICMAN, null);
	}

	@Override
	protected LaunchedModule createModule() {
		return new bratenia.ccma.licman.LicManApplication();
	}

	@Override
	protected Rectangle getWindowBounds() {
		// Passes null as the default size.
		return PersistentFrame.boundsFor("licman.window.bounds", null);
	}

	@Override
	protected void openWindow() {
		// Only activates the module; nothing else runs when the window opens.
		super.activateModule(ModuleId.LICMAN);
	}

	public static class LicManAction extends DelegatingAction {

		// -------------------------------------------------------------------------
		public LicManAction(ActionListener listener) {
			super(listener);

			name = ActivationText.printf(ActivationText.startLicManActionName$, ModuleId.LICMAN.getModuleName());
			description = ActivationText.printf(ActivationText.startLicManActionToolTip$, ModuleId.LICMAN.getModuleName());
			actionCommandKey = "licman-command";
			iconName = "/graphics/icons/libman/24x24/libman.png";

			applyPending();
		}
	}
}
