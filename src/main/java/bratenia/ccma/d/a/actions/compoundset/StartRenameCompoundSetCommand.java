/*
 * Puts the name cell of a given compound set into edit mode in the module's set table and moves
 * keyboard focus to the editor. The set's model index is converted to a view row before editing,
 * so the right row is used when the view order differs from the model. NewCompoundSetCommand calls
 * run directly to start naming a fresh set.
 */
package bratenia.ccma.d.a.actions.compoundset;

import bratenia.ccma.core.ui.compoundset.CompoundSetTable;
import bratenia.ccma.core.ui.compoundset.CompoundSetTableModel;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.Component;
import java.awt.event.ActionListener;

public final class StartRenameCompoundSetCommand extends SimpleCommand {

	private final LibmanModule context;
	private final CompoundSet compoundSet;

	public StartRenameCompoundSetCommand(LibmanModule context, CompoundSet compoundSet) {
		super(true, false);
		if (context == null || compoundSet == null) {
			throw new IllegalArgumentException("received null parameter");
		}
		this.context = context;
		this.compoundSet = compoundSet;
	}

	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		// Put the cell into edit mode to rename

		CompoundSetTable table = context.getSetTable();
		CompoundSetTableModel model = (CompoundSetTableModel) table.getModel();
		// Only a non-negative index is edited; any other value leaves the table as it is.
		int row = model.indexOf(this.compoundSet);
		if (row >= 0) {
			// Column 0 is the cell that gets edited.
			table.editCellAt(table.convertRowIndexToView(row), 0);
			Component comp = table.getEditorComponent();
			// JTable.editCellAt can decline, for example on a non-editable cell, leaving no editor
			// component; that case is only logged.
			if (comp != null) {
				// Focus goes to the editor so typing replaces the name at once.
				comp.requestFocusInWindow();
			}
			else {
				Log.log("WARNING: could not install editor in CSTable!");
			}
		}
	}

	public static class StartRenameCompoundSetAction extends DelegatingAction {

		public StartRenameCompoundSetAction(ActionListener delegate) {
			super(delegate);
			name = Messages.startRenameCSActionName$;
			iconName = "/graphics/icons/libman/24x24/rename.compoundset.png";
			acceleratorKey = GuiUtils.getKeyStroke(Messages.startRenameCSHotKey$);
			actionCommandKey = "start-rename-compoundset-command";
			applyPending();
		}
	}
}
