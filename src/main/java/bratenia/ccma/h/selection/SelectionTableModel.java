package bratenia.ccma.h.selection;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.compoundset.store.NoOpSetListener;
import bratenia.ccma.compoundset.store.SetLibraryListener;
import bratenia.ccma.core.ui.compoundset.CompoundSetTable;
import bratenia.ccma.core.ui.compoundset.CompoundSetTableModel;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.selection.SelectionRow.SelectionGroup;
import bratenia.ccma.profiler.settings.ProfileSettings;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Model for the selection table.
 * 
 * <p>The cell at column zero (the only real column) contains a {@link SelectionEntry} that wraps the underlying {@link CompoundSet} and adds a
 * "selected" flag.</p>
 * 
 * <p>Allows for arbitrary CompoundSet selection via checkbox and single CompoundSet selection via a table row selection.</p>
 * 
 */
final class SelectionTableModel extends CompoundSetTableModel {
	private final ProfilerWindow profiler;
	private StateListener cspListener;
	private SetLibraryListener selectionListener;
	private ListSelectionListener listSelectionListener;

	/**
	 * Constructor - passes the profiler to CompoundSetTableModel.
	 * 
	 * @param profiler The profiler.
	 */
	SelectionTableModel(ProfilerWindow profiler) {
		super(profiler);
		this.profiler = profiler;
		// Listeners read profiler settings and the chart panel, so registration waits until the
		// profiler is ready.
		profiler.runWhenShown(new Runnable() {
			@Override
			public void run() {
				registerListener();
			}
		});
	}

	/**
	 * Releases all resources associated with the selection model.
	 */
	@Override
	public void close() {
		unregisterListener();
		super.close();
	}

	/**
	 * We answer SelectionEntry to override column zero's default Boolean.
	 * 
	 * @param columnIndex Should always be zero.
	 * @return SelectionEntry.class.
	 */
	@Override
	public Class getColumnClass(int columnIndex) {
		// Every column reports SelectionEntry, since column zero is the only column in use.
		return SelectionEntry.class;
	}

	/**
	 * @return the underlying compound set associated with the given row.
	 */
	@Override
	public CompoundSet getSet(int row) {
		Object object = getValueAt(row, 0);
		return object == null ? null : ((SelectionEntry) object).getSet();
	}

	/**
	 * Overridden from CompoundSetTableModel so we can wrap the compound set and its selection state in a SelectionEntry.
	 * 
	 * The state of the SelectionEntry checkbox is determined solely by the selected set uuids of the profile settings.
	 * 
	 * @return A {@link SelectionEntry} that wraps the compound set associated with the given row.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		CompoundSet compoundSet = (CompoundSet) super.getValueAt(row, 0);
		// Checkbox state is read afresh from the settings on every call, so the table never stores
		// its own copy.
		boolean selected = profiler.getSettings().getAcSetUuids().contains(compoundSet.getUuid());
		return new SelectionEntry(compoundSet, selected);
	}

	/**
	 * Selects or deselects the compound set of the given row, if the cell is editable and the value is a Boolean.
	 * 
	 * @param value A Boolean (true or false)
	 * @param row The row associated with the cell to be toggled.
	 * @param column The column of the cell to be toggled and should always be zero.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		// Non-editable cells and non-Boolean values are ignored without error.
		if (!isCellEditable(row, column)) {
			return;
		}
		if (!(value instanceof Boolean)) {
			return;
		}
		Boolean selected = (Boolean) value;
		CompoundSet set = getSet(row);
		updateSelection(set, selected);
	}

	/**
	 * Applies a selection change of the given set to the selected set uuids and sets of the profile settings, and keeps the selection groups
	 * (see {@link bratenia.ccma.h.selection.SelectionRow.SelectionGroup}) and the "All" group in step with each other.
	 * 
	 * @param selectedSet the set whose selection has changed; may be null to only resynchronize the groups
	 * 
	 * @param selected whether or not the set was selected or unselected
	 */
	private void updateSelection(CompoundSet selectedSet, boolean selected) {
		UUID selectedSetUuid = selectedSet == null ? null : selectedSet.getUuid();

		final ProfileSettings settings = profiler.getSettings();

		// the settings objects hold the selection state shown by the renderer
		Set settingUuids = settings.getAcSetUuids();
		Set settingSets = settings.getAcSets();

		// apply the selection change to the settings objects
		if (selectedSet != null) {
			if (selected) {
				// Sets and uuids are changed together so both views of the selection stay
				// consistent.
				settingSets.add(selectedSet);
				settingUuids.add(selectedSetUuid);
			} else {
				settingSets.remove(selectedSet);
				settingUuids.remove(selectedSetUuid);
			}
		}

		// determine the selection state of the groups and the "All" group

		Set groupSets = Sets.newHashSet();
		boolean allMembersSelected = true;
		boolean memberDeselected = false;

		// check the selection status of all groups other than "All"
		for (SelectionGroup group : EnumSet.complementOf(EnumSet.of(SelectionGroup.ALL))) {
			// Any deselected group clears "All", which takes precedence over the other branches.
			if (group.getUuid().equals(selectedSetUuid) && !selected) {
				// a group was deselected
				memberDeselected = true;
			}

			int rowNumber = findRow(group.getUuid());
			if (rowNumber >= 0) {
				// Get the group set object that exists in the table
				CompoundSet existingSet = getSet(rowNumber);

				groupSets.add(existingSet);
				allMembersSelected &= settingUuids.contains(group.getUuid());
			}
		}
		// With no group rows in the table, "All" must not be selected automatically just because
		// nothing is unselected.
		allMembersSelected &= !groupSets.isEmpty();

		boolean allSelected = settingUuids.contains(SelectionGroup.ALL.getUuid());
		// Only an explicit deselection of "All" counts; a resync call with a null set never clears
		// the groups.
		boolean allDeselected = selectedSetUuid != null && selectedSetUuid.equals(SelectionGroup.ALL.getUuid()) && !selected;

		if (memberDeselected) {
			int rowNumber = findRow(SelectionGroup.ALL.getUuid());
			// a group was unselected, so unselect the "All" group
			settingSets.remove(getSet(rowNumber));
		} else if (allSelected) {
			// the "All" group is selected, so select every group
			settingSets.addAll(groupSets);
		} else if (allDeselected) {
			// the "All" group was deselected, so deselect every group
			settingSets.removeAll(groupSets);
		} else if (allMembersSelected) {
			// every group is selected, so select the "All" group as well

			int rowNumber = findRow(SelectionGroup.ALL.getUuid());
			settingSets.add(getSet(rowNumber));
		}
		// Writing the sets back fires the settings listeners, which in turn call updateSelection
		// with null; the changes here settle because each set operation is idempotent.
		settings.setAcSets(settingSets);
	}

	/**
	 * The cell at column zero is also editable whenever its compound set has no description.
	 * 
	 * @param row
	 * @param column
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		boolean editable = super.isCellEditable(row, column);
		if (column == 0) {
			CompoundSet set = getSet(row);
			// Sets without a description are always editable, whatever the superclass decides.
			if (set.getDescription() == null) {
				editable = true;
			}
		}
		return editable;
	}

	/**
	 * Overridden from CompoundSetTableModel to restore the selected sets from the profile settings after the rows are reloaded.
	 */
	@Override
	protected void refresh() {
		CompoundSetLibrary library = CompoundLibrary.getCompoundSets();
		// Whether the user set is shown must be recorded before the reload so a newly appearing
		// user set can be detected.
		boolean userSetOld = (library.getUserSet() != null && findRow(library.getUserSet().getUuid()) >= 0);
		super.refresh();

		// Guards against a call from the superclass constructor, before profiler is assigned.
		if (profiler != null) {
			ProfileSettings settings = profiler.getSettings();
			Set uuids = settings.getAcSetUuids();

			Set sets = Sets.newHashSet();
			for (CompoundSet set : (Collection<CompoundSet>) getSets()) {
				if (uuids.contains(set.getUuid())) {
					sets.add(set);
				}
			}

			// add the selected sets that are held in the library
			for (UUID setUuid : (Set<UUID>) uuids) {
				CompoundSetLibrary compoundSets = CompoundLibrary.getCompoundSets();
				CompoundSet set = compoundSets.containsSet(setUuid) ? compoundSets.getSet(setUuid) : null;
				if (set != null) {
					sets.add(set);
				}
			}

			// select the user CompoundSet when it has just appeared in the table, if the preference asks for it
			boolean userSetNew = (library.getUserSet() != null && findRow(library.getUserSet().getUuid()) >= 0);
			if (!userSetOld && userSetNew && settings.getMetaProfile() != null && Prefs.getBoolean("profiler.cspanel.autoselect.custom")) {
				sets.add(library.getUserSet());
			}

			settings.setAcSets(sets);
			// A null set only resynchronizes "All" with the groups after the reload.
			updateSelection(null, true);
		}
	}

	/**
	 * Registers listeners for selection changes, library set changes, and the chart panel's list selection model.
	 */
	private void registerListener() {
		final ProfileSettings settings = profiler.getSettings();
		cspListener = new StateListener() {
			private Set previousUuids = Sets.newHashSet();

			@Override
			public void onStateChanged(ObservableState state, String property) {
				Set current = settings.getAcSetUuids();
				// Only rows whose membership changed are repainted, both newly added and removed
				// uuids.
				for (UUID uuid : (Set<UUID>) current) {
					if (!previousUuids.contains(uuid)) {
						int row = findRow(uuid);
						if (row >= 0) {
							fireTableRowsUpdated(row, row);
						}
					}
				}

				for (UUID uuid : (Set<UUID>) previousUuids) {
					if (!current.contains(uuid)) {
						int row = findRow(uuid);
						if (row >= 0) {
							fireTableRowsUpdated(row, row);
						}
					}
				}
				// The live set is stored, so a later comparison depends on the settings returning
				// a new set each time.
				previousUuids = current;
				updateSelection(null, true);
			}
		};
		settings.addPropertyListener(cspListener, "acset_uuids");

		// removes a changed compound set that has a description from the profile selection
		selectionListener = new NoOpSetListener() {
			@Override
			public void onSetChanged(CompoundSet set, String property) {
				removeIfSelected(set);
			}

			private void removeIfSelected(CompoundSet set) {
				// Only sets with a description are removed; sets without one remain selected after
				// a change.
				boolean userSet = set.getDescription() != null;
				if (userSet) {
					Set selection = settings.getAcSets();
					if (selection.contains(set)) {
						selection.remove(set);
						settings.setAcSets(selection);
					}
				}
			}
		};
		CompoundLibrary.getCompoundSets().addListener(selectionListener);

		// selecting a row in the chart panel table selects that set alone
		final CompoundSetTable table = profiler.getSelectionTable();
		listSelectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate drag events are ignored so only the final row choice replaces the
				// selection.
				if (e.getValueIsAdjusting()) {
					return;
				}

				int row = table.getSelectedRow();
				if (row >= 0) {
					// The row is converted from view to model index, because sorting and filtering
					// make them differ.
					row = table.convertRowIndexToModel(row);
					CompoundSet set = getSet(row);
					// A row pick in the chart panel replaces the whole selection with that single
					// set.
					settings.setAcSets(Sets.newHashSet(set));
				}
			}
		};
		table.getSelectionModel().addListSelectionListener(listSelectionListener);
	}

	/**
	 * De-registers all our listeners.
	 */
	private void unregisterListener() {
		profiler.getSettings().removeListener(cspListener);
		CompoundLibrary.getCompoundSets().removeListener(selectionListener);
		profiler.getSelectionTable().getSelectionModel().removeListSelectionListener(listSelectionListener);
	}
}
