/*
 * Table model that lists the compounds found in the index for the selected compound sets, one row
 * per key, and keeps rows in step with index and meta-compound changes. rows holds the records in
 * display order, and rowIndex maps each key to its position; refreshRows keeps the two consistent
 * and fires the narrowest table event that diffResult allows. Index listeners collect changed keys
 * in pendingUpdates, which refreshRows turns into row-update events for keys still shown. Keys
 * missing from the index get a placeholder record and the error status set instead of the plain
 * one.
 */
package bratenia.ccma.a.b.columns;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.MetaCompoundListener;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

import javax.swing.table.AbstractTableModel;

public class CompoundTableModel extends AbstractTableModel {

    // Status shown for compounds that are present in the index.
    private static final SortedSet activeStatusSet;

    static {
        SortedSet tmpNew;
        // A single status with no message, so the status column of a present compound shows no
        // text and the panel falls back to the row count.
        tmpNew = ImmutableSortedSet.of(new ColumnHeaderIcon(null, 10, null));
        activeStatusSet = tmpNew;
    }

    // Status shown for compounds that are missing from the index.
    private static final SortedSet inactiveStatusSet;

    static {
        SortedSet tmpNew;
        tmpNew = ImmutableSortedSet.of(new ColumnHeaderIcon(new StatusLabel.StatusMessage(
                CommonMessages.lrtableCompoundMissingText$, StatusLabel.Severity.ERR), 100, null));
        inactiveStatusSet = tmpNew;
    }

    /**
     * Replaced, never modified in place, by the two setters, each of which then refreshes the
     * rows.
     */
    private Set<CompoundSet> selectedCompounds =
            Sets.<CompoundSet>newHashSet();



    /**
     * Ordered rows.
     */
    private List<Compoundlet> rows;

    /**
     * Row position of each displayed key.
     */
    private Map<CompoundKey, Integer> rowIndex;

    /**
     * Keys changed since the last refresh. Keys that aren't in the rows are ignored.
     */
    private Set<CompoundKey> pendingUpdates = Sets.newHashSet();

    /**
     * Column positions equal enum ordinals because values() returns constants in declaration
     * order; columnIndex relies on this.
     */
    private final LrTableColumn[] columns = LrTableColumn.values();

    /**
     * Listener on the compound index.
     */
    private IndexListener listener = null;

    private MetaCompoundListener setListener;

    protected CompoundTableModel(final FrameController controller) {

        // Both collections are created here sized to the current index; refreshRows, rowOf and
        // getRowCount use them and assume they exist.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {

            @Override
            public void run() {

                // Do this on the graphics thread.
                rows = Lists.newArrayListWithExpectedSize(CompoundLibrary.getIndex().size());
                rowIndex = new HashMap<CompoundKey, Integer>(CompoundLibrary.getIndex().size());

            }

        });

        // Wait until frame is shown to hook up listeners and fire initial notification.
        controller.runWhenShown(new Runnable() {

            @Override
            public void run() {

                // Listeners are attached before the first refresh so changes arriving after it are
                // not missed.
                addListeners();

                refreshRows();

            }

        });

    }

    protected void dispose() {

        removeListeners();

    }

    private void addListeners() {

        listener = new NoOpIndexListener() {

            @Override
            public void onCompoundRemoved(Compoundlet cv, String reason, boolean loadRef) {
                // The key is recorded in either case; with loadRef true no refresh happens now and
                // the key waits for the next refreshRows.
                pendingUpdates.add(cv.getKey());

                if (!loadRef) {
                    refreshRows();
                }
            }

            @Override
            public void onCompoundAdded(Compoundlet cv, String reason, boolean loadRef) {

                pendingUpdates.add(cv.getKey());
                if (!loadRef) {
                    refreshRows();
                }
            }

            @Override
            public void onActiveChanged(boolean active) {

                // Status cells depend on index membership, so every row is repainted after the
                // refresh.
                if (!active) {
                    refreshRows();

                    if (getRowCount() > 0) {
                        fireTableRowsUpdated(0, getRowCount() - 1);
                    }
                }

            }

        };

        CompoundLibrary.getIndex().addListener(listener);

        setListener = new MetaCompoundListener() {

            @Override
            public void onChange(Set added, Set removed, Set changed) {
                // Update events go out for all current rows before the refresh, which may then
                // insert, delete or replace rows.
                if (getRowCount() > 0) {
                    fireTableRowsUpdated(0, getRowCount() - 1);
                }
                refreshRows();
            }
        };

        MetaCompoundRegistry.addListener(setListener);

    }

    private void removeListeners() {

        CompoundLibrary.getIndex().removeListener(listener);
        MetaCompoundRegistry.removeListener(setListener);

    }

    private void refreshRows() {

        int row;
        CompoundIndex compoundIndex = CompoundLibrary.getIndex();
        // Keys from the index for the selected sets; rows follow this set's iteration order when
        // rebuilt.
        Set<CompoundKey> newKeys = compoundIndex.findCompounds(selectedCompounds, true);
        // A live view of rowIndex, so it must not be read after rowIndex is changed below.
        Set<CompoundKey> oldKeys = rowIndex.keySet();

        // We only minimally notify on particular classes of changes:
        // a) only one added b) only one removed c) anything more massive gets a table update
        Object change = diffResult(newKeys, oldKeys);

        // FALSE means the key set is unchanged; only the pending updates below are processed.
        if (!Boolean.FALSE.equals(change)) {
            if (Boolean.TRUE.equals(change)) {
                // Brute-force
                // Clean up the collections and refresh with the current list of displayable keys
                rows.clear();
                rowIndex.clear();
                // Pending keys are dropped because the full data-changed event already repaints
                // every row.
                pendingUpdates.clear();

                for (CompoundKey key : newKeys) {
                    if (compoundIndex.containsKey(key)) {
                        rows.add(compoundIndex.getCompound(key));
                    } else {
                        rows.add(toRecord(key));
                    }
                    // Each key's position is its index in rows right after it is appended.
                    rowIndex.put(key, rows.size() - 1);
                }

                fireTableDataChanged();
            } else {
                CompoundKey key = (CompoundKey) change;
                Integer index = rowIndex.get(key);

                // The inserted or deleted row already gets its own event, so it is not also
                // reported as updated.
                pendingUpdates.remove(key);

                if (index == null) {
                    // a) case
                    if (compoundIndex.containsKey(key)) {
                        rows.add(compoundIndex.getCompound(key));
                    } else {
                        rows.add(toRecord(key));
                    }
                    // A single new key is appended at the end rather than placed in set order.
                    row = rows.size() - 1;
                    rowIndex.put(key, row);
                    fireTableRowsInserted(row, row);
                } else {
                    // b) case
                    assert rows.size() > index;
                    rows.remove(index.intValue());
                    // Rebuild the whole index after the remove
                    rowIndex.clear();
                    for (int i = 0; i < rows.size(); i++) {
                        rowIndex.put(rows.get(i).getKey(), i);
                    }

                    fireTableRowsDeleted(index, index);
                }
            }
        }

        // For compounds modified but remaining in table do update event.
        // But don't generate update events for compounds not in the table because those are irrelevant.
        for (CompoundKey key : pendingUpdates) {
            Integer r = rowIndex.get(key);
            if (r != null) {
                if (compoundIndex.containsKey(key)) {
                    rows.set(r, compoundIndex.getCompound(key));
                } else {
                    rows.set(r, toRecord(key));
                }
                fireTableRowsUpdated(r, r);
            }
        }

        pendingUpdates.clear();

    }

    /**
     * Placeholder record for a key that isn't in the index. Only the data that can come from the key is set.
     */
    private Compoundlet toRecord(CompoundKey key) {
        // Only the name and key come from the key itself; the other fields are fixed values, and
        // the time is -1.
        return new Compoundlet(key.getName(), key, 999.0d, "", PHValue.RANGE, "", -1L, "");
    }

    protected void setSelectedCompounds(Set<CompoundSet> sets) {

        if (sets == null) {
            // A null argument selects no sets, leaving the key search with an empty selection.
            selectedCompounds = Sets.newHashSet();
        } else {
            selectedCompounds = new HashSet<>(sets);
        }

        refreshRows();
    }

    protected void setSelectedCompound(CompoundSet set) {
        selectedCompounds = Sets.newHashSet();
        if (set != null) {
            selectedCompounds.add(set);
        }

        refreshRows();
    }

    /**
     * Returns the model row for a key, or -1 for null or a key that is not shown.
     */
    public int rowOf(CompoundKey key) {
        if (key != null) {
            Integer i = rowIndex.get(key);
            if (i != null) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only knows about LrTableColumn
     */
    public int columnIndex(ColumnSpec columnId) {
        // Any ColumnSpec that is not an LrTableColumn yields -1.
        int ret = -1;
        if (columnId instanceof LrTableColumn) {
            ret = ((LrTableColumn) columnId).ordinal();
        }
        return ret;
    }

    public ColumnSpec columnKeyAt(int col) {
        return columns[col];
    }

    public CompoundKey compoundAt(int row) {
        return rows.get(row).getKey();
    }

    Compoundlet recordAt(int row) {
        return rows.get(row);
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getValueAt(int row, int col) {
        Compoundlet cv = rows.get(row);
        // The meta compound is looked up by the record's revision and is used only for the
        // MOL_WEIGHT and MOL_FORUMLA columns.
        MetaCompound mc = MetaCompoundRegistry.get(cv.getRevision());
        LrTableColumn column = columns[col];

        switch (column) {
            case STATUS:
                return cellsForRow(row).first();

            case NAME:
                return cv.getName();

            case MAGNET_FREQ:
                return cv.getRate();

            case MOL_WEIGHT:
                return mc.getClassification();

            case MOL_FORUMLA:
                return mc.getFormula();

            case PULSE_SEQ:
                return cv.getSummary();

            case OPTIMAL_PH:
                return cv.getBounds();

            case COMMENT:
                return cv.getLabel();

            case CCID:
                return cv.getRevision();

            case MODIFIED:
                // A sentinel key has no modification time and gets null.
                return cv.getKey().isSentinel() ? null : cv.getTime();

            case TYPE:
                return cv.isPeak();

            case AUTHOR:
                return (cv.getDescription());

            case UUID:
                return cv.getId();

            default:
                throw new RuntimeException("table didn't recognize column: " + column);
        }

    }

    /**
     * Returns one of two shared immutable one-element sets, chosen by whether the row's key is
     * currently in the index.
     */
    public SortedSet cellsForRow(int row) {
        Compoundlet cv = rows.get(row);
        if (CompoundLibrary.getIndex().containsKey(cv.getKey())) {
            return activeStatusSet;
        } else {
            return inactiveStatusSet;
        }

    }

    @Override
    public Class<?> getColumnClass(int col) {

        // Each case must stay aligned with the value type getValueAt returns for the same column.
        LrTableColumn column = columns[col];

        switch (column) {
            case STATUS:
                return ColumnHeaderIcon.class;

            case NAME:
                return String.class;

            case MAGNET_FREQ:
                return Double.class;

            case MOL_WEIGHT:
                return Double.class;

            case MOL_FORUMLA:
                return String.class;

            case PULSE_SEQ:
                return String.class;

            case OPTIMAL_PH:
                return DoubleRange.class;

            case COMMENT:
                return String.class;

            case CCID:
                return Long.class;

            case MODIFIED:
                return Long.class;

            case TYPE:
                return Boolean.class;

            case AUTHOR:
                return String.class;

            case UUID:
                return UUID.class;

            default:
                throw new RuntimeException("table didn't recognize column: " + column);
        }

    }

    /**
     * Checks for a single added or removed key. Returns Boolean.FALSE if the sets are equal, the added or removed key
     * if exactly one key was added or removed, and Boolean.TRUE for any other change.
     */
    static final Object diffResult(Set<CompoundKey> current, Set<CompoundKey> old) {
        // Null sets are treated as empty, so a null old set with one current key returns that key.
        if (current == null) {
            current = Collections.<CompoundKey> emptySet();
        }

        if (old == null) {
            old = Collections.<CompoundKey> emptySet();
        }

        final Boolean ALL = Boolean.TRUE;
        final Boolean NOTHING = Boolean.FALSE;

        // Fast fail for anything that is going to result in a total dump.
        int signedSizeDelta = current.size() - old.size();
        // A size change of two or more can never be a single addition or removal, so the full
        // rebuild is chosen without scanning.
        if (Math.abs(signedSizeDelta) >= 2) {
            return ALL;
        }

        boolean found;
        Boolean multiple;
        boolean multiples;

        // Find the element that is in the current set but isn't in old
        found = false;
        multiple = false;
        CompoundKey currOld = null;

        // Stops at the second key missing from old; one such key is remembered in currOld.
        for (CompoundKey k : current) {
            if (!old.contains(k)) {
                if (currOld == null) {
                    found = true;
                    currOld = k;
                } else {
                    multiple = true;
                    found = false;
                    break;
                }
            }
        }

        if (multiple) {
            return ALL;
        }

        if (found) {
            // Example: current {A,B,C} and old {A,B} give delta 1 and return C; current {A,C} and
            // old {A,B} give delta 0 with C new, so both an add and a remove happened and TRUE is
            // returned.
            if (signedSizeDelta == 1) {
                return currOld;
            } else {
                return ALL;
            }
        } else {
            // Find the element in the old set that isn't in
            // the current
            found = false;
            multiples = false;
            CompoundKey oldCurr = null;
            // Reached only when current has no new keys, so any key missing here is a removal.
            for (CompoundKey k : old) {
                if (!current.contains(k)) {
                    if (oldCurr == null) {
                        found = true;
                        oldCurr = k;
                    } else {
                        multiples = true;
                        found = false;
                        break;
                    }
                }
            }

            if (multiples) {
                return ALL;
            }

            // Example: current {A} and old {A,B} give delta -1 and return B.
            if (found) {
                assert signedSizeDelta == -1;
                return oldCurr;
            } else {
                // No additions or removals: the sets are equal.
                assert signedSizeDelta == 0;
                return NOTHING;
            }
        }

    }

}
