package bratenia.ccma.a.c.projectfiles;

import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Simple data model for the JTable holding the list of ProjectFile instances.
 *
 * Note that the list of files is maintained in sorted order by default.  In other words, a search for a path can be
 * performed using a binary search.  The ordering algorithm is based on a directory-first model, treating folders as it
 * treats files - ordering using the hierarchical root directory name.
 */
class ProjectFileTableModel extends AbstractTableModel {

    /**
     * Kept sorted by ProjectFile.compareTo so that findIndex can binary search; every insert must
     * keep that order.
     */
    private final List files = Lists.newArrayList();

    @Override
    public int getRowCount() {
        return files.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    /**
     * The column argument is ignored because there is only one column.
     */
    public ProjectFile getProjectFile(int row, int col) {
        return (ProjectFile) files.get(row);
    }

    @Override
    public Class getColumnClass(int col) {
        return ProjectFile.class;
    }

    /** Returns the index of the given file in the backing data structure, or -1 if none such exists. */
    int indexOf(ProjectFile file) {
        Preconditions.checkNotNull(file);
        int index = findIndex(file);
        // findIndex returns a negative insertion point when the file is absent, and any negative
        // value is turned into -1.
        return index >= 0 ? index : -1;
    }

    /**
     * Adds the given collection of files to the collection managed by this table model.  Note that redundantly adding a
     * file is considered to be an innocuous operation, since the add will result in a no-op.
     *
     * @param files The values to be added.  If any of those files are already held by this model, they simply will be
     * ignored.
     */
    void addFiles(Set files) {
        GraphicsThreads.checkGraphicsThread(true);
        Preconditions.checkNotNull(files);
        int lastRowModified = -1;  // if nothing changes then don't notify any listeners
        for (Iterator i = files.iterator(); i.hasNext();) {
            ProjectFile file = (ProjectFile) i.next();
            int index = findIndex(file);
            if (index < 0) {
                // binarySearch returns -(insertion point) - 1, so an index of -4 gives row 3.
                int rowIndex = Math.abs(index) - 1;
                // The insertion point is never past the end, so the else branch is only a guard.
                if (rowIndex <= getRowCount()) {
                    this.files.add(rowIndex, file);
                } else {
                    assert getRowCount() == rowIndex - 1;
                    this.files.add(file);
                }
                lastRowModified = rowIndex;
            }
        }
        if (lastRowModified != -1) {
            // This tests the size of the argument set, not how many rows changed; a single-file
            // set whose file is already present never reaches here.
            if (files.size() == 1) {
                fireTableRowsInserted(lastRowModified, lastRowModified);
            } else if (files.size() > 1) {
                fireTableDataChanged();
            }
        }
    }

    /**
     * Removes the given file from the backing data structure.  Note that redundantly removing a file is considered to
     * be an innocuous operation, since the remove will simply be ignored.
     *
     * @param files The values to be removed.  If any of those files are not present in this model, they simply will be
     * ignored.
     */
    void removeFiles(Set files) {
        GraphicsThreads.checkGraphicsThread(true);
        Preconditions.checkNotNull(files);
        int lastRowModified = -1;  // if nothing changes then don't notify any listeners
        for (Iterator i = files.iterator(); i.hasNext();) {
            ProjectFile file = (ProjectFile) i.next();
            int index = findIndex(file);
            if (index >= 0) {
                this.files.remove(index);
                lastRowModified = index;
            }
        }
        if (lastRowModified != -1) {
            // One-file sets report the exact row; larger sets report a full refresh, because the
            // removed indices shift as rows go.
            if (files.size() == 1) {
                fireTableRowsDeleted(lastRowModified, lastRowModified);
            } else {
                fireTableDataChanged();
            }
        }
    }

    /** Empties out the backing data structure, removing all the project file entries at once. */
    void clearFiles() {
        GraphicsThreads.checkGraphicsThread(true);
        // Captured before clearing; it stays -1 when the model is already empty, so no event
        // fires.
        int lastRowModified = files.size() - 1;
        files.clear();
        if (lastRowModified >= 0) {
            fireTableRowsDeleted(0, lastRowModified);
        }
    }

    ProjectFile[] getFiles() {
        return (ProjectFile[]) files.toArray(new ProjectFile[getRowCount()]);
    }

    private int findIndex(ProjectFile file) {
        Preconditions.checkNotNull(file);
        return Collections.binarySearch(files, file);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return getProjectFile(rowIndex, columnIndex);
    }
}
