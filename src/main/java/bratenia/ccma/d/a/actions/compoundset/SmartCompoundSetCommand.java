/*
 * Creates or edits a smart compound set, usually by showing a SmartCsDialog for it. The dialog
 * result is then added to, or updated in, the compound set library. Saving on the sidebar is
 * prohibited for the whole of run and re-allowed in finally. create and edit both build from the
 * dialog, with isNew true and false respectively. getInverse builds a command that skips the
 * dialog and works on the set stored in compoundSet. For an edit, run first keeps the library's
 * current version of the set, so a command and its inverse swap the two versions back and forth.
 */
package bratenia.ccma.d.a.actions.compoundset;

import bratenia.ccma.core.ui.compoundset.CompoundSetTable;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.ccma.argpanel.SmartCsDialog;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final class SmartCompoundSetCommand extends SimpleCommand {

	private final LibmanModule context;
	/**
	 * Null for a new set until run stores the dialog result; for an edit it ends up holding the
	 * version replaced by the last run.
	 */
	private SmartCompoundSet compoundSet;
	private final boolean isNew;
	private final boolean buildFromDialog;

	public static SmartCompoundSetCommand create(LibmanModule context) {
		// The tab switch happens at creation, before the dialog is shown.
		context.getSidebar().applySelection(CompoundSetTable.sideBarTab, true);
		return new SmartCompoundSetCommand(context, null, true, true, false);
	}

	public static SmartCompoundSetCommand edit(LibmanModule context, CompoundSet compoundSet) {
		return new SmartCompoundSetCommand(context, compoundSet, true, false, false);
	}

	private SmartCompoundSetCommand(LibmanModule context, CompoundSet compoundSet, boolean buildFromDialog, boolean isNew, boolean trackInUndo) {
		super(true, true, trackInUndo);

		Preconditions.checkNotNull(context);
		// Only a null or SmartCompoundSet argument is accepted, which makes the cast below safe
		// from ClassCastException.
		Preconditions.checkArgument(compoundSet == null || compoundSet instanceof SmartCompoundSet);

		this.context = context;
		this.compoundSet = (SmartCompoundSet) compoundSet;
		this.buildFromDialog = buildFromDialog;
		this.isNew = isNew;
		this.getInt(isNew ? Messages.newSmartCSUndoMenuName$ : Messages.editSmartCSUndoMenuName$);
		this.getLong(isNew ? Messages.newSmartCSRedoMenuName$ : Messages.editSmartCSRedoMenuName$);
	}

	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		SidebarController sidebar = this.context.getModel();
		String name = getClass().getName();
		try {
			sidebar.setSaveProhibited(true, name);
			SmartCompoundSet sc = null;
			if (this.buildFromDialog) {
				SmartCsDialog dialog = new SmartCsDialog(context, this.compoundSet);
				dialog.show();
				// Cancelling makes the command silent, so nothing below touches the library or the
				// sidebar mode.
				if (!dialog.isCancelled()) {
					sc = (SmartCompoundSet) dialog.getValue();
				}
				else {
					setSilent(true);
				}
			}
			else {
				sc = this.compoundSet;
			}

			CompoundSetLibrary library = CompoundLibrary.getCompoundSets();

			if (!isSilent()) {

				assert sc != null;

				if (this.isNew) {
					// getInverse flips this flag, so the inverse of a creation removes the same
					// set it added.
					if (!isUseLongDescription()) {
						library.addSet(sc, false, "libman.undoable.change");
						this.compoundSet = sc;
					}
					else {
						library.removeSet(sc, "libman.undoable.change");
					}
				}
				else {
					// keep the stored version so the inverse can restore it
					this.compoundSet = (SmartCompoundSet) library.getSet(this.compoundSet.getUuid());
					// The stored version is captured before the update; otherwise the inverse
					// would get the new set back.
					library.updateSet(sc, "libman.undoable.change");
				}
				if (this.buildFromDialog) {
					// Only runs driven by the dialog change the sidebar mode; inverse runs leave
					// it as it is.
					sidebar.setCompoundMode(sc);
				}
			}
		}
		finally {
			// In finally, so saving is allowed again even if the dialog or the library throws.
			sidebar.setSaveProhibited(false, name);
		}
	}

	@Override
	public Command getInverse() {
		// Passes false for buildFromDialog, so the inverse never shows the dialog.
		return new SmartCompoundSetCommand(this.context, this.compoundSet, false, this.isNew, !isUseLongDescription());
	}

	public static class RemoveSmartCompoundSetAction extends DelegatingAction {

		public RemoveSmartCompoundSetAction(ActionListener delegate) {
			super(delegate);
			name = Messages.editSmartCSActionName$;
			actionCommandKey = "remove-smart-compoundset-command";
			acceleratorKey = GuiUtils.getKeyStroke(Messages.editSmartCSActionHotKey$);
			iconName = "/graphics/icons/libman/24x24/edit.smart.compoundset.png";
			applyPending();
		}
	}

	public static class AddSmartCompoundSetAction extends DelegatingAction {

		public AddSmartCompoundSetAction(ActionListener delegate) {
			super(delegate);
			name = Messages.newSmartCSActionName$;
			actionCommandKey = "add-smart-compoundset-command";
			acceleratorKey = GuiUtils.getKeyStroke(Messages.newSmartCSActionHotKey$);
			iconName = "/graphics/icons/libman/24x24/new.smart.compoundset.png";
			applyPending();
		}
	}
}
