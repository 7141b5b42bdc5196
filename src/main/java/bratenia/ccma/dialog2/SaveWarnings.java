/*
 * Shows an informational message saying a module type can't be saved, at most once per module type
 * for the life of the process. It does so only when the product is not unlicensed and the save
 * command is unavailable. The static set records module types already warned about, under a lock
 * so that concurrent callers can't both warn.
 */
package bratenia.ccma.dialog2;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.ui.swing.MessagePane;
import bratenia.ccma.swing.LoggedOptionPane;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

public final class SaveWarnings {
	private static final Set warnedFiles = new HashSet();

	public static void warnCantSave(FrameController frame, boolean canSaveCmd) {
		boolean warn = false;

		// Each module type is warned about only once
		synchronized(warnedFiles) {
			// All three conditions must hold. Checking and adding under one lock makes the
			// test-and-record atomic.
			warn = !Activation.getInstance().isUnlicensed()
				&& !canSaveCmd
				&& !warnedFiles.contains(frame.getModuleType());
			if(warn) {
				warnedFiles.add(frame.getModuleType());
			}
		}

		// The modal message is shown outside the lock, so a blocking dialog never holds
		// warnedFiles.
		if(warn) {
			MessagePane message = new MessagePane();
			message.setText(CommonMessages.printf(CommonMessages.cantSaveDialogText$, frame.getModuleType().getModuleName(), "http://www.vendor.example/buy"));
			LoggedOptionPane.message(frame.createFrame(), message, CommonMessages.cantSaveDialogTitle$, JOptionPane.INFORMATION_MESSAGE);
		}
	}

}
