package bratenia.ccma.ui.compoundset;

import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.compoundset2.CompoundSet;

import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box to choose a compound set of the library. Its items are the sets' UUIDs, shown with
 * the sets' icons and names, sorted by name.
 */
@SuppressWarnings("serial")
public class CompoundSetComboBox extends JComboBox<UUID> {

	/**
	 * True to leave out the system sets.
	 */
	private final boolean userSetsOnly;

	/**
	 * Whether an empty choice, null, stands first.
	 */
	private boolean allowNull = false;

	/**
	 * The sets shown, by UUID: those of the library and those added.
	 */
	private final Map<UUID, CompoundSet> sets = Maps.newHashMap();

	/**
	 * @param userSetsOnly true to leave out the system sets (such as the set of all compounds)
	 */
	public CompoundSetComboBox(boolean userSetsOnly) {
		// refresh and addSet cast the model to DefaultComboBoxModel, so it must stay one.
		super(new DefaultComboBoxModel<UUID>());
		this.userSetsOnly = userSetsOnly;
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean selected, boolean focused) {
				// Items are UUIDs. A null item, or a UUID missing from sets, shows a single space
				// and no icon.
				final CompoundSet set = (value == null) ? null : sets.get(value);
				super.getListCellRendererComponent(list, (set == null) ? " " : set.getName(), index,
						selected, focused);
				setIcon((set == null) ? null : set.getIcon(false));
				return this;
			}
		});
	}

	/**
	 * Sets whether an empty choice, null, stands first, and fills the list again.
	 */
	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
		refresh();
	}

	/**
	 * Fills the list with the library's sets and selects the first item.
	 */
	public void initialize() {
		refresh();
		if (getItemCount() > 0) {
			setSelectedIndex(0);
		}
	}

	/**
	 * Fills the list again with the library's sets; the selection stays if its set is still
	 * there, and sets added by {@link #addSet(CompoundSet)} are dropped.
	 */
	public void refresh() {
		// The selection is read before removeAllElements, which clears it.
		final Object selected = getSelectedItem();
		final DefaultComboBoxModel<UUID> model = (DefaultComboBoxModel<UUID>) getModel();
		final CompoundSetLibrary library = CompoundLibrary.getCompoundSets();
		final CompoundSet[] all = library.getAllSets();
		// Case-insensitive by name. Arrays.sort on objects is stable, so sets with equal names
		// keep the library's order.
		Arrays.sort(all, new Comparator<CompoundSet>() {
			@Override
			public int compare(CompoundSet a, CompoundSet b) {
				return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
			}
		});
		sets.clear();
		// DefaultComboBoxModel selects the first non-null element added to an empty model. Without
		// allowNull, the first set becomes selected here; with allowNull, the leading null keeps
		// the selection empty.
		model.removeAllElements();
		if (allowNull) {
			model.addElement(null);
		}
		for (CompoundSet set : all) {
			// userSetsOnly drops only the system sets; all other library sets are kept.
			if (!userSetsOnly || !library.isSystemSet(set)) {
				sets.put(set.getUuid(), set);
				model.addElement(set.getUuid());
			}
		}
		// A previous selection whose set is gone is not restored; the model's own selection from
		// the refill stays.
		if (selected != null && sets.containsKey(selected)) {
			setSelectedItem(selected);
		}
	}

	/**
	 * Adds a set that is not in the library, such as a placeholder, at the end of the list.
	 */
	public void addSet(CompoundSet set) {
		// A UUID already shown is ignored, so adding the same set twice gives one item.
		if (!sets.containsKey(set.getUuid())) {
			sets.put(set.getUuid(), set);
			((DefaultComboBoxModel<UUID>) getModel()).addElement(set.getUuid());
		}
	}

	/**
	 * @return the chosen set, or null if none
	 */
	public CompoundSet getSelectedSet() {
		final Object selected = getSelectedItem();
		// A UUID with no entry in sets also gives null.
		return (selected == null) ? null : sets.get(selected);
	}

	/**
	 * Adds a listener told, as by {@link #addActionListener(ActionListener)}, of every choice
	 * made in the box.
	 */
	public void addButtonListener(ActionListener listener) {
		addActionListener(listener);
	}
}
