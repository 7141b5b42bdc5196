/*
 * Creates a new list compound set and, while it has no name from the user, opens its name cell for
 * editing. A listener records the first name typed there. create builds the set with a random UUID
 * and the default name, and switches the sidebar to the compound set tab. run adds or removes the
 * set depending on isUseLongDescription(). mergeWith absorbs a later RenameCompoundSetCommand once
 * the recorded name differs from the set's name. getInverse reuses the same set, replacement and
 * listener.
 */
package bratenia.ccma.d.a.actions.compoundset;

import bratenia.ccma.core.ui.compoundset.CompoundSetTable;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.ccma.tableui.SetTable;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;
import java.util.Set;
import java.util.UUID;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public final class NewCompoundSetCommand extends SimpleCommand {

	/**
	 * Read from Messages once, when the class initialises.
	 */
	private static final String defaultName = Messages.newCSDefaultCSName$;

	private final LibmanModule context;
	private ListCompoundSet compoundSet;
	private ListCompoundSet replacement;
	private NewCompoundSetNameListener nameListener;

	public static NewCompoundSetCommand create(LibmanModule context, Set members) {

		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(members);

		UUID uuid = UUID.randomUUID();
		ListCompoundSet cs = new ListCompoundSet(uuid, defaultName, members);

		// The tab switch happens when the command is created, before it runs.
		context.getSidebar().applySelection(CompoundSetTable.sideBarTab, true);

		return new NewCompoundSetCommand(context, cs, null, new NewCompoundSetNameListener(), false);
	}

	private NewCompoundSetCommand(LibmanModule context, ListCompoundSet compoundSet, ListCompoundSet replacement,
			NewCompoundSetNameListener nameListener, boolean trackInUndo) {
		super(true, true, trackInUndo);

		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(compoundSet);

		this.getInt(Messages.newCSUndoMenuName$);
		this.getLong(Messages.newCSRedoMenuName$);

		this.context = context;
		this.compoundSet = compoundSet;
		this.replacement = replacement;
		this.nameListener = nameListener;
	}

	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		SidebarController sidebar = context.getModel();
		SetTable refEditor = this.context.getSetTable();
		CompoundSetLibrary library = CompoundLibrary.getCompoundSets();
		// Once the shared listener has recorded a name, later runs add the set without reopening
		// the editor.
		boolean nullName = this.nameListener.name == null;
		// getInverse flips this flag, so a command and its inverse take opposite branches below.
		boolean silent = isUseLongDescription();
		// A non-null replacement takes the place of the set held so far.
		this.compoundSet = this.replacement == null ? this.compoundSet : this.replacement;
		if (!silent) {
			// The result of addSet is kept, so later steps work on the set as returned by the
			// library.
			this.compoundSet = (ListCompoundSet) library.addSet(this.compoundSet, nullName, "libman.undoable.change");
			if (nullName) {
				// not named yet: open the name cell and remember what the user enters
				sidebar.setCompoundMode(this.compoundSet);
				// Called directly rather than submitted, so the cell editor already exists for the
				// next lines.
				new StartRenameCompoundSetCommand(this.context, this.compoundSet).run();
				TableCellEditor cellEditor = refEditor.getCellEditor();
				// If the table installed no editor, no listener is attached and the name stays
				// null.
				if (cellEditor != null) {
					cellEditor.addCellEditorListener(this.nameListener);
				}
			}
		}
		else {
			library.removeSet(this.compoundSet, "libman.undoable.change");
		}
	}

	@Override
	public boolean mergeWith(Command binder) {
		boolean merge = false;
		// Only a rename can merge, and only while there is no replacement.
		if (!(binder instanceof RenameCompoundSetCommand)) {
			return merge;
		}
		else if (this.replacement != null) {
			return merge;
		}
		else if (this.nameListener.name != null && !this.nameListener.name.equals(this.compoundSet.getName())) {
			// the new set was renamed by its editor; take over the renamed set
			this.compoundSet = (ListCompoundSet) CompoundLibrary.getCompoundSets().getSet(this.compoundSet.getUuid());
			merge = true;
		}
		return merge;
	}

	@Override
	public Command getInverse() {
		// Shares the name listener, so a name recorded before undo is still known after redo.
		return new NewCompoundSetCommand(context, this.compoundSet, this.replacement, this.nameListener,
			!this.isUseLongDescription());
	}

	/**
	 * Records the name the user leaves in the table editor, whether editing is stopped or
	 * cancelled.
	 */
	private static class NewCompoundSetNameListener implements CellEditorListener {

		// first value left in the editor, null until editing ends
		private String name;

		@Override
		public void editingCanceled(ChangeEvent event) {
			updateName(event);
		}

		@Override
		public void editingStopped(ChangeEvent event) {
			updateName(event);
		}

		private void updateName(ChangeEvent event) {
			final TableCellEditor editor = (TableCellEditor) event.getSource();
			// Only the first value is kept; later edits do not overwrite it.
			if (this.name == null) {
				this.name = (String) editor.getCellEditorValue();
			}

			// Removal is posted to run later rather than done inside the editor's callback.
			GraphicsThreads.invokeLater(new Runnable() {

				@Override
				public void run() {
					editor.removeCellEditorListener(NewCompoundSetNameListener.this);
				}
			});
		}
	}

	public static class NewCompoundSetFromSelectionAction extends DelegatingAction {

		public NewCompoundSetFromSelectionAction(ActionListener delegate) {
			super(delegate);
			name = Messages.newCSActionName$;
			iconName = "/graphics/icons/libman/24x24/new.compoundset.png";
			actionCommandKey = "new-compoundset-from-selection-command";
			applyPending();
		}
	}

	public static class NewCompoundSetAction extends DelegatingAction {

		public NewCompoundSetAction(ActionListener delegate) {
			super(delegate);
			name = Messages.newCSActionName$;
			iconName = "/graphics/icons/libman/24x24/new.compoundset.png";
			actionCommandKey = "new-compoundset-command";
			acceleratorKey = GuiUtils.getKeyStroke(Messages.newCSHotKey$);
			applyPending();
		}
	}
}
