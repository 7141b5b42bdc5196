/*
 * Turns name edits in the set table into rename commands and keeps the active set valid across
 * refreshes. setValueAt builds a renamed copy of the edited smart or list set and submits it, but
 * only for cells that isCellEditable allows. isCellEditable permits edits only for sets the
 * compound library holds, and only while the rename action is enabled. refresh picks the set to
 * reselect before the base refresh and applies it afterward through the sidebar controller.
 */
package bratenia.ccma.tableui;

import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.d.a.actions.compoundset.RenameCompoundSetCommand;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.sidebar2.SidebarController;
import bratenia.ccma.core.ui.compoundset.CompoundSetTableModel;

import java.util.UUID;

final class SetTableModel extends CompoundSetTableModel {

	private final LibmanModule context;

	SetTableModel(LibmanModule context){
		super(context);
		this.context = context;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		if (isCellEditable(row, column)) {
			if (value instanceof String) {
				String newName = (String) value;
				Object currentSet = getValueAt(row, column);
				CompoundSet newSet;
				if (currentSet instanceof SmartCompoundSet) {
					SmartCompoundSet old = (SmartCompoundSet) currentSet;
					newSet = new SmartCompoundSet(old, newName);
				} else if (currentSet instanceof ListCompoundSet) {
					ListCompoundSet old = (ListCompoundSet)currentSet;
					newSet = new ListCompoundSet(old, newName);
				} else {
					// Any other set type that passes the editability check, such as a set that is
					// neither smart nor list, is reported rather than silently ignored.
					throw new IllegalStateException(
							"Tried to rename a set this model does not " +
							"know how to construct.");
				}
				// No command is submitted when the renamed copy compares equal to the current set
				// under that class's equals.
				if (! newSet.equals(currentSet)) {
					RenameCompoundSetCommand command = new RenameCompoundSetCommand(context, newSet);
					context.submit(command, true);
				}
			}
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		boolean editable = super.isCellEditable(row, column);
		// Values that are not compound sets keep the base class's answer.
		Object value = getValueAt(row, column);
		if (value instanceof CompoundSet) {
			CompoundSet set = (CompoundSet)value;
			CompoundSetLibrary library = CompoundLibrary.getCompoundSets();
			if (library.containsSet(set.getUuid())) {
				editable = context.getActionRegistry().startRenameCompoundSetAction.isEnabled();
			} else {
				editable = false;
			}
		}
		return editable;
	}

	/**
	 * Refreshes the table and keeps the active set selected, falling back to
	 * the library's copy of the set or to the set of all compounds.
	 */
	@Override
	protected void refresh(){
		// If refresh runs while the superclass constructor is still executing, context is not yet
		// assigned and the method does nothing.
		if (context != null) {
			CompoundSetLibrary library = CompoundLibrary.getCompoundSets();
			SidebarController controller = context.getModel();
			CompoundSet activeSet = controller.getCompoundMode();
			CompoundSet toSelect = activeSet;

			// When the active object is not among the listed sets, its UUID decides: a library
			// copy with that UUID is reselected, and an unknown UUID falls back to the set of all
			// compounds.
			if (!getSets().contains(activeSet)) {
				UUID uuid = controller.getCompoundMode().getUuid();
				if (library.containsSet(uuid)) {
					toSelect = library.getSet(uuid);
				} else {
					toSelect = CompoundSet.ALL;
				}
			}
			// The target is chosen before the base refresh, which may rebuild the set list, and is
			// applied only afterward so that the new rows exist.
			super.refresh();
			controller.setCompoundMode(toSelect);
		}
	}
}
