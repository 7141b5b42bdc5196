/*
 * Asks the user, in a loop, whether to rebuild the compound library, until the rebuild succeeds or
 * the user quits. Each accepted round deletes the listed version directories under the library
 * directory and the library database directory, then reinitializes the library under a delay
 * dialog. Saving the log schedules a log saver and shows the dialog again. Cancelling, or any
 * throwable, schedules a quit.
 */
package bratenia.ccma.library.task;

import static bratenia.ccma.dialogs.CommonMessages.*;

import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.actions.QuitTask;
import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.a.c.tutorial.DebugLogSaver;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.util.Strings;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import java.awt.BorderLayout;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Command for repairing the compound library directory.
 */
public class RepairLibraryTask extends SimpleCommand {
	public RepairLibraryTask() {
		super(false, false);
	}

	@Override
	public final void run() {
		super.run();
		ModuleLauncher.checkLauncherThread();
		// Sets up the profile directory before any library path is resolved from AppPaths below.
		AppPaths.initProfileDir();
		try {
			for (;;) {
				RepairLibraryDialog dialog = new RepairLibraryDialog();
				dialog.show();
				String response = (String) dialog.getValue();
				boolean cancelled = dialog.isCancelled();
				// The dialog encodes three outcomes in two values: null with cancel means quit,
				// null without cancel means save the log, and the non-null value set by the accept
				// button means repair.
				boolean quit = response == null && cancelled;
				boolean saveLog = response == null && !cancelled;
				if (quit) {
					ModuleLauncher.setTaskScheduled(new QuitTask(true), true);
					break;
				} else if (saveLog) {
					ModuleLauncher.setTaskScheduled(new DebugLogSaver(), true);
					// After the log saver is scheduled, the loop shows the dialog again so the
					// user can still repair or quit.
					continue;
				}
				Path libDir = AppPaths.getLibraryDir();
				// Each listed version directory is resolved against the library directory and
				// removed with its contents.
				for (Path file : (List<Path>) ReferenceUuids.listVersionDirs(libDir)) {
					PathUtil.deleteTree(libDir.resolve(file));
				}
				PathUtil.deleteTree(AppPaths.getLibraryDbDir(true));
				// A failed reinitialization keeps the loop running, so the repair dialog is shown
				// again after the error message.
				if (repairLibrary()) {
					break;
				}
			}
		} catch (Throwable e) {
			UncaughtErrorHandler.handleError(e, Thread.currentThread());
			ModuleLauncher.setTaskScheduled(new QuitTask(true), true);
		}
	}

	private boolean repairLibrary() {
		// The delay dialog is closed in finally so it does not stay open if initialize throws; the
		// throwable then reaches the catch block in run.
		DelayDialog delay = DelayDialog.show(repairLibDirDelayDialogText$);
		CompoundLibrary.Status status;
		try {
			status = CompoundLibrary.getInstance().initialize();
		} finally {
			delay.close();
		}
		
		if (status == CompoundLibrary.Status.OK) {
			Log.log("Compound library initialized successfully.");
		} else {
			LoggedOptionPane.message(null, repairLibDirInitErrorText$, repairLibDirInitErrorTitle$, 2);
		}
		return status == CompoundLibrary.Status.OK;
	}

	private static class RepairLibraryDialog extends ButtonDialog {
		/**
		 * The text is wrapped at 100 and converted to HTML so the label can show several lines.
		 */
		private JLabel                explanationLabel = new JLabel(Strings.toHtml(Strings.wrapText(repairLibDirExplanationText$, 100, 0)));
		private final MinWidthButton  saveLogButton    = addButton(repairLibDirSaveLogButtonText$, repairLibDirSaveLogToolTipText$, ButtonType.CUSTOM_LEFT);
		private final MinWidthButton  acceptButton     = addButton(repairLibDirAcceptButtonText$, repairLibDirAcceptToolTipText$, ButtonType.OK);
		private final MinWidthButton  cancelButton     = addButton(repairLibDirCancelButtonText$, repairLibDirCancelToolTipText$, ButtonType.CANCEL);

		public RepairLibraryDialog() {
			super(false);
			initializeDialog2(null, false);
			setTitle2(repairLibDirDialogTitle$);
		}

		@Override
		protected JComponent createContent() {
			JPanel content = new JPanel(new BorderLayout());
			content.add(explanationLabel, BorderLayout.CENTER);
			content.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
			getHeaderLabel().setVisible(false);
			return content;
		}

		@Override
		protected void handleButton(AbstractButton button) {
			// Any button other than the three added here is rejected with IllegalStateException.
			if (button == saveLogButton) {
				setValue((String) null);
				close(false);
			} else if (button == cancelButton) {
				setValue((String) null);
				close(true);
			} else if (button == acceptButton) {
				setValue("repair");
				close(false);
			} else throw new IllegalStateException();

		}
	}
}
