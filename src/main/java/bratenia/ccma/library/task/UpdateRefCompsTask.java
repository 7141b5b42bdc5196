/*
 * Decides from a stored version preference whether to offer a reference compound update, and
 * records the version once the check is settled. run prompts through confirmUpdate only when
 * forced, or when reference UUIDs are unsupported and the stored value is below the current one.
 * It stores the larger of the two values unless a confirmed update failed. confirmUpdate adds the
 * pack files under a cancellable delay dialog and reports a failure.
 */
package bratenia.ccma.library.task;

import static bratenia.ccma.dialogs.CommonMessages.*;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.ui.swing.MessagePane;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.command.SimpleCommand;

import java.awt.Insets;
import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Command for updating reference compounds.
 */
public class UpdateRefCompsTask extends SimpleCommand {
	private final Window  parent;
	private final boolean force;

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            the parent owning window of the dialogs this task creates
	 * @param force
	 *            If true, execute regardless of the last known version; if
	 *            false, only execute if the last known version is older than the
	 *            current version
	 */
	public UpdateRefCompsTask(Window parent, boolean force) {
		super(false, false);
		this.parent = parent;
		this.force = force;
	}

	@Override
	public final void run() {
		super.run();
		double lastVersion = Prefs.getDouble("platform.library.refcomps.updatecheck");
		double curVersion = 8.0;
		boolean current = lastVersion >= curVersion;
		// Equivalent to force or (unsupported and not current). For example, with force false and
		// no support, a stored 7.0 against 8.0 prompts, while a stored 8.0 skips the prompt and
		// just rewrites 8.0.
		boolean mustUpdate = !(!force && (ReferenceUuids.isSupported() || current));
		boolean doUpdate = true;
		if (mustUpdate) {
			doUpdate = confirmUpdate();
		}
		if (doUpdate) {
			// Math.max keeps a higher stored version from being lowered.
			Prefs.setDouble("platform.library.refcomps.updatecheck", Math.max(lastVersion, curVersion));
		}
	}

	private final boolean confirmUpdate() {
		boolean success = true;
		// The force flag selects the plural variant of both the text and the title.
		String updateText = pluralize(updateRefCompsConfirmDialogText$, this.force);
		updateText = printf(updateText, Integer.valueOf(8), "http://www.vendor.example/compounds");

		MessagePane messagePane = new MessagePane();
		messagePane.setMargin(new Insets(0, 0, 10, 10));
		messagePane.setText(updateText);
		
		int response = LoggedOptionPane.confirm(parent, messagePane, pluralize(updateRefCompsConfirmDialogTitle$, this.force), JOptionPane.YES_NO_OPTION);
		// Answering No leaves success true, so run still records the version and a later
		// non-forced run does not prompt again.
		boolean okPressed = response == JOptionPane.YES_OPTION;
		if (okPressed) {
			String updateDelayText = updateRefCompsDelayDialogText$;
			DelayDialog delay;

			// A null parent uses the show overload that takes no owner window.
			if (parent == null) {
				delay = DelayDialog.show(updateDelayText, DelayDialog.CancelOption.CANCEL, true);
			} else {
				delay = DelayDialog.show(updateDelayText, parent, DelayDialog.CancelOption.CANCEL, true);
			}

			try {
				// Reset to false before the call, so an exception from addPackfiles leaves success
				// false and the finally block still shows the error message.
				success = false;
				success = ReferenceUuids.addPackfiles(delay.getMonitor(), delay.getProgress(), null);
			} finally {
				delay.close();
				if (!success) {
					LoggedOptionPane.message(parent, updateRefCompsErrorDialogText$, updateRefCompsErrorDialogTitle$,
							2);
				}
			}

		}
		return success;
	}
}
