package bratenia.ccma.wizard;

import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.Window;

/**
 * {@code WizardTask} is the base class for all tasks used by the
 * wizard.  While the task runs, the page is marked complete and,
 * unless {@link #shouldSkipDialog()} returns {@code true}, a progress
 * dialog titled with {@link #getDialogTitle()} is shown.
 */
public abstract class WizardTask extends SimpleCommand {

	/**
	 * The page used to access all of the components for the
	 * task.
	 */
	private final WizardPage page;
	private final boolean advanceOnSuccess;
	private final DelayDialog.CancelOption buttonMode;
	private final boolean modal;

	private DelayDialog dialog = DelayDialog.NULL_DIALOG;

	public WizardTask(WizardPage page, DelayDialog.CancelOption buttonMode, boolean advanceOnSuccess, boolean modal) {
		super(false, false);
		if(page == null || buttonMode == null ) throw new IllegalArgumentException();
		this.page = page;
		this.buttonMode = buttonMode;
		this.advanceOnSuccess = advanceOnSuccess;
		this.modal = modal;
	}

	/**
	 * The page is marked complete while the task runs; the button bar disables every button while
	 * the page is complete, so the user cannot navigate during the task.
	 */
	@Override
	public void run() {
		super.run();

		try {
			page.setComplete(true);
			if(!shouldSkipDialog()) {
				openDialog(getDialogTitle(), buttonMode, modal);
			}
			execute();

			// A trip on the dialog's monitor counts as a cancel and makes the task silent.
			boolean cancelRequested = dialog.getMonitor().isTripped();
			setSilent(isSilent() || cancelRequested);

			assert !cancelRequested || buttonMode != DelayDialog.CancelOption.NONE;

			final Wizard wizard = page.getWizard();
			if(!wizard.isDisposed()) {

				// When cancelled with advanceOnSuccess set, release the dialog and
				// cancel the wizard; otherwise close the dialog and run onComplete
				// on the graphics thread.
				if(cancelRequested && advanceOnSuccess) {
					closeDialog();
				}
				else {
					dialog.close();
				}

				GraphicsThreads.runOnGraphicsThread(new Runnable() { public void run() {
					if(cancelRequested && advanceOnSuccess) {
						wizard.cancel(true);
					}
					else {
						onComplete();
					}
				}});
			}

		}

		finally {
			// Make sure that the dialog is closed for exceptions
			closeDialog();
			page.setComplete(false);
		}
	}

	protected final void closeDialog() {
		GraphicsThreads.checkGraphicsThread(false);

		// Remove the pending cancel action along with the dialog.
		page.setPendingAction((Runnable) null);

		dialog.close();
		dialog = DelayDialog.NULL_DIALOG;
	}

	protected final void openDialog(String title, DelayDialog.CancelOption buttons, boolean modal) {
		GraphicsThreads.checkGraphicsThread(false);

		page.setComplete(true);
		Window parent = page.getWizard().getWindow();
		// Only one dialog at a time; an earlier dialog is closed before a new one is shown.
		if(dialog != DelayDialog.NULL_DIALOG) {
			closeDialog();
			assert dialog == DelayDialog.NULL_DIALOG;
		}

		dialog = DelayDialog.show(title, parent, buttons, modal);

		if( buttons != DelayDialog.CancelOption.NONE ) {
			// The page's pending action trips the monitor, so a cancel request on the page reaches
			// the running task.
			page.setPendingAction(new Runnable() {
				@Override
				public void run() {
					dialog.getMonitor().trip();
				}});
		}
	}

	protected abstract String getDialogTitle();
	protected abstract void execute();
	protected abstract void onComplete();

	protected boolean shouldSkipDialog() { return false; }

	protected WizardPage getPage() { return page; }
	protected final DelayDialog getDialog() { return dialog; }
}
