package bratenia.ccma.core.ui.compoundset;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.table.render.InteractiveTable;
import bratenia.ccma.ui.popup.PopupMenuBase;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.swing.table.TableRowSorter;

/**
 * Base of the tables that list compound sets in a sidebar: subclasses install their model in
 * {@link #bindModule}, their listeners in {@link #bindListeners} and their row popup menu through
 * {@link #getRowPopupMenu()}.
 */
public abstract class CompoundSetTable extends InteractiveTable
{
    /** The sidebar tab that shows the compound sets. */
    public static final SidebarItem sideBarTab = new SidebarItem(CommonMessages.csTableSideBarName$,
            "compoundsets", IconLoader.loadIcon("/graphics/icons/libman/24x24/libman.png"), 10);

    private PopupMenuBase rowMenu = null;

    protected CompoundSetTable(FrameController module)
    {
        // This runs from the base constructor, before subclass fields are initialized, so
        // subclasses can't rely on them here. The model must be in place before the sorter reads
        // it.
        bindModule(module);
        final TableRowSorter sorter = new TableRowSorter(getModel());
        configureSorter(sorter);
        setRowSorter(sorter);
        // Listeners come last, once model and sorter are set.
        bindListeners(module);
    }

    /**
     * Installs the row popup menu once the subclass is fully built.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        // By this point the subclass is fully built, so getRowPopupMenu may use its fields.
        final PopupMenuBase menu = getRowPopupMenu();
        // A menu is only reinstalled when a different instance comes back, so repeated calls keep
        // the same one.
        if (menu != rowMenu)
        {
            setPopupMenu(menu);
            rowMenu = menu;
        }
    }

    /** Installs the table model. */
    protected abstract void bindModule(FrameController module);

    /** Installs the listeners of the subclass. */
    protected abstract void bindListeners(FrameController module);

    /** @return the popup menu of the rows, or null for none */
    protected PopupMenuBase getRowPopupMenu()
    {
        return null;
    }

    /** Sets the sort order of the rows; none by default. */
    protected void configureSorter(TableRowSorter sorter)
    {
    }

    /**
     * Detaches the table from the library; the table is not used afterwards.
     */
    public void reset()
    {
        setPopupMenu(null);
        rowMenu = null;
        // Models of other types are left open.
        if (getModel() instanceof CompoundSetTableModel)
            ((CompoundSetTableModel) getModel()).close();
    }

    /**
     * Brings the rows of the given (changed) sets into view and repaints them.
     */
    public void startFades(UUID... uuids)
    {
        if (!(getModel() instanceof CompoundSetTableModel))
            return;
        final CompoundSetTableModel model = (CompoundSetTableModel) getModel();
        // With no ids nothing happens; a null array throws here.
        final List<UUID> changed = Arrays.asList(uuids);
        boolean shown = false;
        for (UUID uuid : changed)
        {
            final int modelRow = model.findRow(uuid);
            if (modelRow < 0)
                continue;
            final int row = convertRowIndexToView(modelRow);
            // A row the sorter filters out maps to -1 and is skipped.
            if (row < 0)
                continue;
            final Rectangle cell = getCellRect(row, 0, true);
            // Only the first visible row is scrolled to, but every row found is repainted.
            if (!shown)
            {
                scrollRectToVisible(cell);
                shown = true;
            }
            repaint(cell);
        }
    }
}
