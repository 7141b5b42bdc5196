package bratenia.ccma.core.ui.compoundset;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.SetLibraryListener;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.CompoundSetComparator;
import bratenia.ccma.dialogs.CommonMessages;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.swing.table.AbstractTableModel;

/**
 * One-column table model of compound sets: the sets added to it (such as the ALL set) followed by
 * the sets of the compound library, kept up to date with the library once the module is shown.
 */
public class CompoundSetTableModel extends AbstractTableModel
{
    /**
     * Sets given to addSet. They always fill the first rows, ahead of the library's sets, and
     * survive every refresh.
     */
    private final List<CompoundSet> added = Lists.newArrayList();
    /**
     * Rows as last built. Empty until the frame is first shown, apart from added sets. Kept
     * mutable because addSet inserts into it.
     */
    private List<CompoundSet> sets = Lists.newArrayList();
    private SetLibraryListener libraryListener = null;

    public CompoundSetTableModel(FrameController controller)
    {
        // The library is followed only from the first showing of the frame, so a model that is
        // never shown never registers a listener.
        controller.runWhenShown(new Runnable()
        {
            @Override
            public void run()
            {
                libraryListener = new SetLibraryListener()
                {
                    @Override
                    public void onSetAdded(CompoundSet set, String description)
                    {
                        refresh();
                    }

                    @Override
                    public void onSetRemoved(CompoundSet set, String description)
                    {
                        refresh();
                    }

                    @Override
                    public void onSetChanged(CompoundSet set, String description)
                    {
                        refresh();
                    }
                };
                CompoundLibrary.getCompoundSets().addListener(libraryListener);
                // Picks up library changes made before the listener was registered.
                refresh();
            }
        });
    }

    /**
     * Stops following the library.
     */
    public void close()
    {
        if (libraryListener != null)
            CompoundLibrary.getCompoundSets().removeListener(libraryListener);
        libraryListener = null;
    }

    /**
     * Rebuilds the rows from {@link #getSets()}.
     */
    protected void refresh()
    {
        // getSets answers an unmodifiable list, so it is copied into a mutable one for addSet.
        sets = Lists.newArrayList(getSets());
        fireTableDataChanged();
    }

    /**
     * Adds a set that stays in the table whatever the library holds.
     */
    public void addSet(CompoundSet set)
    {
        // A UUID already in a row, whether added or from the library, is ignored.
        if (findRow(set.getUuid()) < 0)
        {
            added.add(set);
            // Goes after the earlier added sets and before the library's sets. With two added
            // sets, the third lands in row 2.
            sets.add(added.size() - 1, set);
            fireTableRowsInserted(added.size() - 1, added.size() - 1);
        }
    }

    /**
     * Replaces the set of the same UUID.
     */
    public void updateSet(CompoundSet set)
    {
        final int row = findRow(set.getUuid());
        if (row >= 0)
        {
            // A library row replaced here keeps the new set only until the next refresh; an added
            // set keeps it for good.
            sets.set(row, set);
            // Found by UUID, as a set's equals may also compare its members.
            for (int i = 0; i < added.size(); i++)
                if (added.get(i).getUuid().equals(set.getUuid()))
                    added.set(i, set);
            fireTableRowsUpdated(row, row);
        }
    }

    /**
     * @return the row of the set of the given UUID, or -1
     */
    public int findRow(UUID uuid)
    {
        for (int row = 0; row < sets.size(); row++)
            if (sets.get(row).getUuid().equals(uuid))
                return row;
        return -1;
    }

    public int indexOf(CompoundSet set)
    {
        return set == null ? -1 : findRow(set.getUuid());
    }

    public CompoundSet getSet(int row)
    {
        return sets.get(row);
    }

    /**
     * @return the sets as the library holds them now: the added sets, then the library's sets
     *         sorted by name (the rows until the next refresh)
     */
    public List<CompoundSet> getSets()
    {
        final List<CompoundSet> rows = Lists.newArrayList(added);
        final List<CompoundSet> library = Lists.newArrayList(CompoundLibrary.getCompoundSets().getAllSets());
        Collections.sort(library, new CompoundSetComparator());
        for (CompoundSet set : library)
            if (!rows.contains(set))
                rows.add(set);
        return Collections.unmodifiableList(rows);
    }

    @Override
    public int getRowCount()
    {
        return sets.size();
    }

    @Override
    public int getColumnCount()
    {
        return 1;
    }

    @Override
    public String getColumnName(int column)
    {
        return CommonMessages.csTableSideBarName$;
    }

    @Override
    public Class getColumnClass(int columnIndex)
    {
        return CompoundSet.class;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        // The column is ignored; there is only one.
        return sets.get(row);
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        // Sets created by the user are the ones that cannot be edited.
        return !getSet(row).isUserCreated();
    }
}
