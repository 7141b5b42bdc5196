/*
 * Launch task for the library manager: the base ModuleLaunchTask gets ModuleId.LIBMAN and optional
 * parameters, creates a LibmanModule and places its frame from saved bounds. After activating the
 * module, openWindow hands any file paths carried by the launch parameters to the running
 * LibmanModule for import. LibManAction is the action that starts this launch.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.PersistentFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.swing.DelegatingAction;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.List;

public final class LibManWindow extends ModuleLaunchTask {

	// -------------------------------------------------------------------------
	public LibManWindow() {
		this(null);
	}

	// -------------------------------------------------------------------------
	public LibManWindow(LaunchParams params) {
		super(ModuleId.LIBMAN, params);
	}

	@Override
	protected Rectangle getWindowBounds() {
		// Fully qualified because this class shares the simple name LibManWindow with the module's
		// frame class.
		Dimension defaultSize = bratenia.ccma.libman.LibManWindow.defaultSize;
		return PersistentFrame.boundsFor("libman.window.bounds", defaultSize);
	}

	protected FrameController createLibManModule() {
		return new LibmanModule();
	}

	public static class LibManAction extends DelegatingAction {

		// -------------------------------------------------------------------------
		public LibManAction(ActionListener listener) {
			super(listener);

			name = ActivationText.printf(ActivationText.startLibManActionName$, ModuleId.LIBMAN.getModuleName());
			description = ActivationText.printf(ActivationText.startLibManActionToolTip$, ModuleId.LIBMAN.getModuleName());
			actionCommandKey = "library-manager-command";
			iconName = "/graphics/icons/libman/24x24/libman.png";

			applyPending();
		}
	}

	@Override
	protected LaunchedModule createModule() {
		return createLibManModule();
	}

	@Override
	protected void openWindow() {
		super.activateModule(ModuleId.LIBMAN);

		// With no parameters, or with a null or empty path array, the window just comes up with
		// nothing imported.
		LaunchParams launchParams = getParams();
		if (launchParams == null) {
			return;
		}

		// ====== import the file(s) passed at launch ======
		Path[] files = launchParams.getPaths();
		if (files == null || files.length <= 0) {
			return;
		}

		// The import happens only after activateModule, and the assert expects exactly one
		// library-manager instance to receive the files.
		ModuleLauncher launcher = ModuleLauncher.getInstance();
		List<LibmanModule> modules = launcher.getModules(ModuleId.LIBMAN);
		assert modules.size() == 1;

		modules.get(0).importFiles(files);
	}
}
