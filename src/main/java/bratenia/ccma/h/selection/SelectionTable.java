package bratenia.ccma.h.selection;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.CompoundSetComparator;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.ui.compoundset.CompoundSetListener;
import bratenia.ccma.core.ui.compoundset.CompoundSetTable;
import bratenia.ccma.core.ui.compoundset.CompoundSetTableModel;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.selection.SelectionRow.SelectionGroup;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.DefaultRowSorter;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * Table that allows selection of which Compound Sets are included in the profile plots.
 * 
 */
public final class SelectionTable extends CompoundSetTable {
	/** the identifier for the "All" group row */
	public static final UUID ALL_GROUP_ID = SelectionRow.SelectionGroup.ALL.getUuid();

	/** key stroke to toggle selection of the lead row */
	private static final KeyStroke SELECT_ALL_KEY = GuiUtils.getKeyStroke("pressed SPACE");

	private final ProfilerWindow profiler;
	private MetaprofileSetTracker gridListener;
	private FocusListener focusListener;
	private StateListener profileListener;
	private ProfileListener profileChangeListener;

	/**
	 * Constructor just makes sure the profiler is not null and that our model uses the profiler.
	 * 
	 * @param profiler The profiler; may not be null
	 */
	public SelectionTable(ProfilerWindow profiler) {
		// The superclass constructor runs before the null check, so a null profiler may fail
		// inside it before this check is reached.
		super(profiler);

		if (profiler == null) {
			throw new IllegalArgumentException("received null profiler");
		}
		this.profiler = profiler;

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setHoverTracking(true);
		installKeyBinding();

		// Group rows and listeners are deferred until the profiler is ready, since the settings
		// and metaprofile they read are not available earlier.
		profiler.runWhenShown(new Runnable() {
			@Override
			public void run() {
				CompoundSetTableModel model = (CompoundSetTableModel) getModel();
				for (SelectionGroup group : SelectionGroup.values()) {
					// Group rows start with no metaprofile; refreshRowFilter later replaces them
					// with rows built from the current metaprofile.
					model.addSet(new SelectionRow(null, group));
				}
				installListeners();
				updateEnabled();
			}
		});
	}

	/**
	 * Converts given compound set uuids to compound set models.
	 * 
	 * @param uuids The compound set uuids to convert; may be empty but not null
	 * @return The corresponding models in a set
	 */
	public Set toItems(Set uuids) {
		GraphicsThreads.checkGraphicsThread(true);

		CompoundSetLibrary library = CompoundLibrary.getCompoundSets();

		Set items = Sets.newHashSet();
		// Library sets take precedence; only uuids unknown to the library fall back to rows held
		// in this table, such as the selection group rows. Unknown uuids are silently dropped.
		for (UUID uuid : (Set<UUID>) uuids) {
			if (library.containsSet(uuid)) {
				items.add(library.getSet(uuid));
			} else {
				CompoundSet compoundSet = findItem(uuid);
				if (compoundSet != null) {
					items.add(compoundSet);
				}
			}
		}
		return items;
	}

	private CompoundSet findItem(UUID uuid) {
		CompoundSetTableModel model = (CompoundSetTableModel) getModel();

		// A negative row means the uuid is not in the model, and null is returned.
		int row = model.findRow(uuid);
		if (row >= 0) {
			return model.getSet(row);
		}
		return null;
	}

	/**
	 * Initializes our model to use the profiler and sets the cell renderer and editor.
	 * 
	 * @param profiler The profiler
	 */
	@Override
	protected void bindModule(FrameController profiler) {
		// The model must be replaced before the column is configured, because setModel can rebuild
		// the column model.
		setModel(new SelectionTableModel((ProfilerWindow) profiler));

		TableColumn column = getColumnModel().getColumn(0);
		// The same editor class serves as renderer so the checkbox looks identical whether or not
		// the cell is being edited.
		column.setCellRenderer(new MetaprofileCellEditor());
		column.setCellEditor(new MetaprofileCellEditor());
		column.setPreferredWidth(195);
	}

	@Override
	protected void bindListeners(FrameController frameController) {
		gridListener = new MetaprofileSetTracker(((ProfilerWindow) frameController)) {
			@Override
			public void onSetsChanged(UUID... uuids) {
				// Changed sets are handled by fading their rows rather than by rebuilding the
				// table.
				startFades(uuids);
			}
		};
	}

	/**
	 * We use a custom {@link RowComparator} and a row filter that hides empty selection groups other than "All".
	 */
	@Override
	protected void configureSorter(TableRowSorter sorter) {
		// Column zero holds SelectionEntry values, so the default comparator cannot order it and
		// the custom one is required.
		sorter.setComparator(0, new RowComparator());

		List keys = Lists.newArrayList();
		keys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		sorter.setSortKeys(keys);

		sorter.setRowFilter(new RowFilter() {
			@Override
			public boolean include(Entry entry) {
				SelectionTableModel model = (SelectionTableModel) entry.getModel();

				CompoundSet compoundSet = model.getSet((Integer) entry.getIdentifier());
				if (compoundSet instanceof SelectionRow) {
					SelectionRow row = (SelectionRow) compoundSet;
					// "All" stays visible even with no members so the user can always toggle
					// everything; other groups are hidden while empty.
					return row.getUuid().equals(ALL_GROUP_ID) || !row.getMembers().isEmpty();
				}
				return true;
			}
		});
	}

	/**
	 * Clean up our listeners.
	 */
	@Override
	public void reset() {
		// gridListener is created in bindListeners, so reset assumes that binding has already run.
		gridListener.stop();
		removeListeners();
		super.reset();
	}

	/**
	 * Select the row for the "All" group
	 */
	public void configure() {
		SelectionTableModel model = (SelectionTableModel) getModel();
		int row = model.findRow(SelectionGroup.ALL.getUuid());
		if (row != -1) {
			// Selecting "All" goes through setValueAt so the groups are brought in step; it is
			// skipped when the row is missing or not editable.
			if (model.isCellEditable(row, 0)) {
				model.setValueAt(Boolean.TRUE, row, 0);
			}
		}
	}

	/**
	 * Rebinds the plot model's select-all key stroke in this table's input map when the table already has a binding for it.
	 */
	private final void installKeyBinding() {
		KeyStroke stroke = profiler.getActionEnabler().selectAllAction.getAccelerator();
		InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// The select-all stroke is only remapped when this table already claims it.
		if (inputMap.get(stroke) != null) {
			inputMap.put(stroke, "pass select all");
		}
	}

	/**
	 * Needs to be called when a Profile metabolite filter has been changed/created.
	 */
	private void refreshRowFilter() {
		GraphicsThreads.checkGraphicsThread(true);

		// create replacement rows for the row filter and check for changes

		MetaProfile metaProfile = profiler.getSettings().getMetaProfile();

		// A linked set keeps the enum order of the groups while iterating.
		HashSet rows = Sets.newLinkedHashSet();
		for (SelectionGroup group : SelectionRow.SelectionGroup.values()) {
			rows.add(new SelectionRow(metaProfile, group));
		}

		Set changed = Sets.newHashSet();
		for (SelectionRow row : (HashSet<SelectionRow>) rows) {
			// Rows equal to the current ones are left out of the changed set, so an unchanged
			// filter causes no resort.
			if (GuiUtils.safeEquals(row, (SelectionRow) findItem(row.getUuid()))) {
				continue;
			}
			changed.add(row);
		}

		for (SelectionRow row : (HashSet<SelectionRow>) rows) {
			CompoundSetTableModel model = (CompoundSetTableModel) getModel();
			// Only groups already present in the model are updated; a group row is never added
			// here.
			if (model.findRow(row.getUuid()) >= 0) {
				model.updateSet(row);
			}
		}

		// The sorter is resorted only when some group row differs, since member counts drive both
		// the filter and the order.
		if (!changed.isEmpty()) {
			((DefaultRowSorter) getRowSorter()).sort();
		}
	}

	/**
	 * Sets up listeners to clear the selection on focus loss and tracking cluster and metabolite filter changes.
	 */
	private void installListeners() {
		focusListener = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				clearSelection();
			}
		};
		addFocusListener(focusListener);

		final ProfileSettings settings = profiler.getSettings();
		profileListener = new StateListener() {
			@Override
			public void onStateChanged(ObservableState state, String property) {
				updateEnabled();
				// A new metaprofile invalidates the chosen sets, so the selection is cleared
				// before the group rows are rebuilt.
				if ("metaprofile".equals(property)) {
					settings.setAcSets(null);
					refreshRowFilter();
				}
			}
		};

		settings.addPropertyListener(profileListener, "metaprofile");
		settings.addPropertyListener(profileListener, "user_input");

		profileChangeListener = new NoOpListener() {
			@Override
			public void onActiveChanged(CompoundKey key, boolean activeOld, boolean activeNew) {
				// Each callback skips changes that cannot reduce group membership or that were
				// excluded, to avoid needless rebuilds of all group rows.
				if (activeNew) {
					return;
				}
				refreshRowFilter();
			}

			@Override
			public void onAnnotationChanged(CompoundKey key, Annotations annotationsOld, Annotations annotationsNew, boolean exclude) {
				if (exclude) {
					return;
				}
				refreshRowFilter();
			}

			@Override
			public void onFlagChanged(CompoundKey key, Concentration valueOld, Concentration valueNew, boolean exclude) {
				if (exclude) {
					return;
				}
				// A value change matters only if it sets or clears the value, because group
				// membership tests only whether there is one.
				if (valueOld.isUnknown() || valueNew.isUnknown()) {
					refreshRowFilter();
				}
			}

			@Override
			public void onXformChanged(CompoundKey key, boolean oldValue, boolean newValue) {
				if (newValue) {
					return;
				}
				refreshRowFilter();
			}

			@Override
			public void onValueChanged(ClusterKey key, ConcValue valueOld, ConcValue valueNew, boolean filtered) {
				if (filtered) {
					return;
				}
				if (valueOld.isEmpty() || valueNew.isEmpty()) {
					refreshRowFilter();
				}
			}

			@Override
			public void onBatchChanged(boolean filtered) {
				if (filtered) {
					return;
				}
				refreshRowFilter();
			}
		};
		settings.getFilterAdapter().putProfile(profileChangeListener, false);

		// This entry goes into the focused input map, separate from the ancestor map handled by
		// installKeyBinding.
		getInputMap().put(SELECT_ALL_KEY, "selectRow");
		getActionMap().put("selectRow", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int leadSelectionIndex = getSelectionModel().getLeadSelectionIndex();
				if (leadSelectionIndex >= 0) {
					// Starting an edit on the lead row yields the editor whose toggle flips the
					// checkbox; there is nothing to do when no row is led.
					editCellAt(leadSelectionIndex, 0);
					// getCellEditor is null when the edit did not start, for example on a
					// non-editable cell.
					MetaprofileCellEditor cellEditor = (MetaprofileCellEditor) getCellEditor();
					if (cellEditor != null) {
						cellEditor.clickCheckbox();
					}
				}
			}

		});
	}

	/**
	 * Cleans up any listeners.
	 */
	private void removeListeners() {
		ProfileSettings settings = profiler.getSettings();

		removeFocusListener(focusListener);

		settings.removeListener(profileListener);

		settings.getFilterAdapter().removeProfile(profileChangeListener);

		getInputMap().remove(SELECT_ALL_KEY);
		getActionMap().remove("selectRow");
	}

	/**
	 * Updates the table enabled state.
	 */
	private void updateEnabled() {
		ProfileSettings settings = profiler.getSettings();
		// The table stays disabled until a metaprofile exists, since group rows have no meaning
		// without one.
		setEnabled(settings.isSelectionEnabled() && settings.getMetaProfile() != null);
	}

	/**
	 * Comparator for {@link SelectionEntry} objects. Two selection group rows are ordered by their sort key and then by the compound set
	 * comparator; all other pairs are ordered by the compound set comparator.
	 * 
	 */
	private static class RowComparator implements Comparator {
		// delegate compound set comparison
		private final CompoundSetComparator comparator = new CompoundSetComparator();

		public int compareEntries(SelectionEntry entry1, SelectionEntry entry2) {
			int result = 0;
			CompoundSet set1 = entry1.getSet();
			CompoundSet set2 = entry2.getSet();

			final boolean hasCat1 = set1 instanceof SelectionRow;
			final boolean hasCat2 = set2 instanceof SelectionRow;

			if (hasCat1 && hasCat2) {
				// Both flags are true in this branch, so this always yields 0 and sort keys
				// decide.
				result = hasCat1 && !hasCat2 ? -1 : !hasCat1 && hasCat2 ? 1 : 0;
				if (result == 0) {
					SelectionRow catRow1 = (SelectionRow) set1;
					SelectionRow catRow2 = (SelectionRow) set2;
					result = catRow1.getSortKey().compareTo(catRow2.getSortKey());
					if (result == 0) {
						result = comparator.compareCompoundSets(catRow1, catRow2);
					}
				}
			} else {
				// A mixed pair or two plain sets fall back to the compound set comparator alone.
				result = comparator.compareCompoundSets(set1, set2);
			}
			return result;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareEntries((SelectionEntry) o1, (SelectionEntry) o2);
		}
	}
}
