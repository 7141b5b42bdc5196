/*
 * Initializes the compound library and branches on the result: a non-OK status schedules a repair
 * task, and an OK status loads the count, the index and the compound sets. Either way, a
 * non-forced reference compound update with no parent window is scheduled next. Any throwable is
 * passed to the error handler and then a quit task is scheduled.
 */
package bratenia.ccma.library.task;

import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.actions.QuitTask;
import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

/**
 * Command for checking the compound library.
 */
public class LibraryCheckTask extends SimpleCommand {
	public LibraryCheckTask() {
		super(false, false);
	}

	@Override
	public final void run() {
		super.run();
		try {
			checkLibrary();
		} catch (Throwable error) {
			UncaughtErrorHandler.handleError(error, Thread.currentThread());
			ModuleLauncher.setTaskScheduled(new QuitTask(true), true);
		}
	}

	private void checkLibrary() {
		GraphicsThreads.checkGraphicsThread(false);
		if (CompoundLibrary.getInstance().initialize() != CompoundLibrary.Status.OK) {
			ModuleLauncher.setTaskScheduled(new RepairLibraryTask(), true);
		} else {
			CompoundLibrary.getInstance().countCompounds();
			CompoundLibrary.getIndex();
			CompoundLibrary.getCompoundSets();
		}
		ModuleLauncher.setTaskScheduled(new UpdateRefCompsTask(null, false), true);
	}
}
