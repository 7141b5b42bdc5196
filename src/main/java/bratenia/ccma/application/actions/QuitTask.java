/*
 * Ends the application, either as a restart or as a normal quit, and must run on the launcher
 * thread, which run() checks first. A quit goes ahead only when every launched module reports
 * running. It then shows a delay dialog, tells each module to stop, polls every 500 ms for up to
 * 10 seconds until no modules remain, and shuts down the launcher and startup. If any module is
 * not running, a warning appears instead and the overview action is enabled again. Any Throwable
 * is reported and ends the process with exit code 1.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.Startup;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.command.Sleeper;

import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public final class QuitTask extends ModuleLauncher.LauncherTask {

	// ==========================================================================
	// = Fields
	// ==========================================================================

	private static final String QUIT_MESSAGE = ActivationText.printf(ActivationText.quitOddjobDelayDialogText$,
		BuildInfo.getMarketingName());

	/**
	 * Fixed at construction: true sends run() to restart(), false to quit().
	 */
	private final boolean restartRequested;

	// ==========================================================================
	// = Methods
	// ==========================================================================

	public QuitTask(boolean restart) {
		restartRequested = restart;
	}

	@Override
	public void run() {
		try {
			ModuleLauncher.checkLauncherThread();
			if (restartRequested) {
				restart();
			} else {
				quit();
			}
			
		} catch (Throwable t) {
			UncaughtErrorHandler.handleError(t, Thread.currentThread());
			System.exit(1);
		}
	}

	// -------------------------------------------------------------------------
	private void restart() {
		// Shows the quit message and waits 750 ms before shutting down, without asking any module
		// to stop.
		DelayDialog.show(QUIT_MESSAGE);
		Sleeper.sleep(750L);
		ModuleLauncher.shutdown();
		Startup.shutdown();
	}

	// -------------------------------------------------------------------------
	private void quit() {
		boolean stopflag = true;
		ModuleLauncher launcher = ModuleLauncher.getInstance();

		// Every module from getModules(null) is checked; a single one that is not running cancels
		// the quit.
		for (LaunchedModule launched : launcher.getModules(null)) {
			if (!launched.isRunning()) {
				stopflag = false;
				break;
			}
		}

		if (stopflag) {
			DelayDialog.show(QUIT_MESSAGE);

			// send stop message
			for (LaunchedModule launched : launcher.getModules(null)) {
				launched.stop();
			}

			// wait until all submodules stop, at most 10 seconds
			long waitTime = 10000L;
			long totalTime = 0L;
			long step = 500L;
			// With 500 ms steps the list is checked at most 20 times. For example, if it is empty
			// after the third sleep, shutdown starts at about 1.5 s; otherwise shutdown proceeds
			// after 10 s regardless.
			while (totalTime < waitTime) {
				Sleeper.sleep(step);
				totalTime += step;
				if (launcher.getModules(null).size() == 0)
					break;
			}
			ModuleLauncher.shutdown();
			Startup.shutdown();
			return;
		}

		LoggedOptionPane.message(null, ActivationText.quitOddjobWarningDialogText$,
			 ActivationText.quitOddjobWarningDialogTitle$, JOptionPane.WARNING_MESSAGE);

		// Enables the quit action again so the user can try to quit once more.
		launcher.getOverviewAction().setEnabled(true);
	}

	// ==========================================================================
	// = inner classes
	// ==========================================================================

	// -------------------------------------------------------------------------
	public static class QuitAction extends DelegatingAction {
		public QuitAction(ActionListener listener) {
			super(listener);

			name = ActivationText.quitOddjobActionName$;
			actionCommandKey = "quit-action";

			applyPending();
		}
	}
}
