package bratenia.ccma.a.b.columns;

import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.metacompound.MetaCompound;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

/**
 * This sorter configures comparators per LrTableColumn and keeps the STATUS column as the primary
 * sort key.
 */
public class ColumnRowSorter extends TableRowSorter
{
    /**
     * The default comparator for text columns.
    **/
    protected static final Comparator defaultComparator = new CollationComparator();

    public ColumnRowSorter(CompoundTableModel model)
    {
        super(model);
        // Comparators are installed before sorting options are set. The indices come from the
        // model's columnIndex for each enum constant.
        applyComparators();
        // Rows are not re-sorted on model updates, so changed rows keep their position until the
        // next explicit sort.
        setSortsOnUpdates(false);
        // Only a primary and a secondary sort key are kept.
        setMaxSortKeys(2);
    }

    /**
     * Called to configure the comparators for the columns in the table.
    **/
    protected void applyComparators()
    {
        for(LrTableColumn column : EnumSet.allOf(LrTableColumn.class)) {
            int index = ((CompoundTableModel) getModel()).columnIndex(column);

            // This switch statement configures the comparator for the columns
            Comparator delegate;
            switch(column) {

                case NAME:
                case COMMENT:
                case AUTHOR:
                    setComparator(index, defaultComparator);
                    break;

                case CCID:
                    // super.getComparator(index) is the comparator TableRowSorter would otherwise
                    // pick for the column class. Wrapping it keeps that ordering and only moves
                    // pinned values.
                    delegate = super.getComparator(index);
                    // Cells equal to -1L are placed after all other values in either sort
                    // direction of the delegate. RowSorter reverses comparator results when
                    // sorting descending, so they end up last ascending and first descending.
                    setComparator(index, new PinnedComparator(-1L, delegate, false));
                    break;

                case MOL_WEIGHT:
                    delegate = super.getComparator(index);
                    setComparator(index, new PinnedComparator(MolecularWeight.UNKNOWN, delegate, false));
                    break;

                case PULSE_SEQ:
                    delegate = defaultComparator;
                    // Empty strings are pinned the same way, so blank entries group at one end
                    // instead of sorting first.
                    setComparator(index, new PinnedComparator("", delegate, false));
                    break;

                case MOL_FORUMLA:
                    delegate = defaultComparator;
                    setComparator(index, new PinnedComparator(MetaCompound.UNKNOWN.getClassification(), delegate, false));
                    break;

                case TYPE:
                case STATUS:
                case MODIFIED:
                case MAGNET_FREQ:
                case OPTIMAL_PH:
                case UUID:
                    delegate = super.getComparator(index);
                    setComparator(index, delegate);
                    break;

                default:
                    break;
            }
        }
    }
    
    /**
     * Configure implicit restrictions on the sort order.
     * {@code ColumnRowSorter} ensures that a column that is not user sortable
     * is moved to the primary key slot when its sort order is toggled.
    **/
    @Override public final void toggleSortOrder(int column)
    {
        // Keep columns that are not user sortable at the head of the sort list
        if(!isUserSortable(column)) {
            // The list is copied because getSortKeys() may return an unmodifiable list.
            List keys = new ArrayList(getSortKeys());

            // Determine whether we're at the head of the sort list
            int index;
            // The loop leaves index at -1 when the column has no sort key.
            for(index = keys.size()-1; index >= 0; index--) {
                RowSorter.SortKey key = (RowSorter.SortKey) keys.get(index);
                if(key.getColumn() == column)
                    break;
            }
            // Only a non-user-sortable column that is not already the primary key is moved. Moving
            // it to the front as ASCENDING before super.toggleSortOrder lets the superclass toggle
            // it from that state.
            if(index != 0) {

                // Remove the key if it is in the sort list
                if(index != -1)
                    keys.remove(index);

                // Restore the column to the first key slot
                RowSorter.SortKey it = new RowSorter.SortKey(column, SortOrder.ASCENDING);
                keys.add(0, it);
                setSortKeys(keys);
            }
        }

        super.toggleSortOrder(column);
    }

    /**
     * Returns true if the column identified by the index may be freely sorted by the user.
     *
     * This implementation returns false only if the column is the status icon column.
     *
     * Subclasses may override this method to impose additional restrictions.
    **/
    public boolean isUserSortable(int column)
    {
        CompoundTableModel model = (CompoundTableModel) getModel();
        Object key = model.columnKeyAt(column);
        // This is an identity comparison against the STATUS enum constant.
        return key != LrTableColumn.STATUS;
    }

    /**
     * Imposes a secondary sort where a target value is always pinned to one end.
    **/
    public static class PinnedComparator implements Comparator
    {
        // The underlying delegate provides the sorting and the pinned value
        private final Comparator delegate;
        private final Object pinnedValue;
        private final boolean descending;

        /**
         * Creates a comparator that pins the specified value to one end of the order.
        **/
        public PinnedComparator(Object pinnedValue, Comparator delegate, boolean descending)
        {
            // A null pinned value is rejected, because compare() calls pinnedValue.equals.
            if(delegate == null || pinnedValue == null)
                throw new IllegalArgumentException();

            // Store the parameters
            this.pinnedValue = pinnedValue;
            this.descending = descending;
            this.delegate = delegate;
        }

        @Override
        @SuppressWarnings("unchecked")
        public int compare(Object o1, Object o2)
        {
            boolean isPinned1 = pinnedValue.equals(o1);
            boolean isPinned2 = pinnedValue.equals(o2);

            // Check for comparable values
            if(isPinned1 == isPinned2)
                return delegate.compare(o1, o2);

            // Check for pinned values
            if(isPinned1)
                return descending? -1:1;
            return descending? 1:-1;
        }
    }
}
