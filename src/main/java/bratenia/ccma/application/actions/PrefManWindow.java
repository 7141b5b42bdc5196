/*
 * Launch task for the preferences manager. It always carries PrefManParams, a fresh instance by
 * default, and builds a PrefManager. When the window opens, it switches the first running
 * PrefManager to the mode named in those parameters before activating it. PrefManAction is the
 * matching action, with name and tooltip but no icon.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.PersistentFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.PrefManParams;
import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.swing.DelegatingAction;

import com.google.common.base.Preconditions;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.List;

public final class PrefManWindow extends ModuleLaunchTask {

	// -------------------------------------------------------------------------
	public PrefManWindow() {
		this(new PrefManParams());
	}

	// -------------------------------------------------------------------------
	public PrefManWindow(PrefManParams params) {
		super(ModuleId.PREFMAN, params);

		// The null check runs after super(), so a null argument reaches the base class before
		// being rejected with a NullPointerException; openWindow depends on the parameters being
		// non-null.
		Preconditions.checkNotNull(params);
	}

	@Override
	protected Rectangle getWindowBounds() {
		Dimension defaultSize = null;
		return PersistentFrame.boundsFor("prefman.window.bounds", defaultSize);
	}

	protected FrameController createPrefManModule() {
		return new PrefManager();
	}

	public static class PrefManAction extends DelegatingAction {
		public PrefManAction(ActionListener listener) {
			super(listener);

			name = ActivationText.printf(ActivationText.startPrefManActionName$, ModuleId.PREFMAN.getModuleName());
			description = ActivationText.printf(ActivationText.startPrefManActionToolTip$, ModuleId.PREFMAN.getModuleName());
			actionCommandKey = "preferences-manager-command";

			applyPending();
		}
	}

	@Override
	protected LaunchedModule createModule() {
		return createPrefManModule();
	}

	@Override
	protected void openWindow() {

		ModuleLauncher launcher = ModuleLauncher.getInstance();
		// The first registered PrefManager is the one switched; the cast holds because the
		// constructors accept only PrefManParams.
		List<PrefManager> modules = launcher.getModules(ModuleId.PREFMAN);

		PrefManager prefman = modules.get(0);
		PrefManParams params = (PrefManParams)getParams();

		// The mode is set before activation, so the window comes up already showing the requested
		// mode.
		prefman.showPrefMode(params.getPrefMode());

		super.activateModule(ModuleId.PREFMAN);
	}
}
