package bratenia.ccma.a.b.columns;

import bratenia.ccma.a.b.f.columns.ColumnMoveTask;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.ui.popup.CheckMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.util.log.Log;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Displays a checklist of columns that the user can hide or show in the table.
**/
@SuppressWarnings("serial")
public class ColumnVisibilityMenu extends PopupMenuBase
{
    /**
     * The table must use a PersistentColumnModel, because the listener casts getColumnModel() to
     * that type.
     */
    private final ConfigurableTable table;
    private final FrameController context;

    // For handling interactions
    private final ActionListener actionListener = new MenuItemListener();

    /**
     * Creates a menu for showing and hiding the columns of {@code table}.
    **/
    public ColumnVisibilityMenu(FrameController context, ConfigurableTable table)
    {
        if(table == null || context == null)
            throw new IllegalArgumentException();

        // Store the table and context
        this.table = table;
        this.context = context;
    }

    // ========= PopupMenuBase =================================================================================

    @Override protected void onBeforePopulate(Component invoker, Point point) {}

    /**
     * Items are built on every popup, so the checks always reflect the columns visible at that
     * moment.
     */
    @Override protected void onAfterPopulate(Component invoker, Point point)
    {
        // Fetch the full set of columns
        ColumnSpec[] allColumns = table.getAllIdentifiers();
        ColumnSpec[] shownColumns = table.getVisibleIdentifiers();

        // Determine which columns are currently visible
        Set set = new HashSet(Arrays.asList(shownColumns));

        // Populate the menu
        for(ColumnSpec column : allColumns) {
            JMenuItem menuItem = new CheckMenuItem(column.getHeader(true));
            // The action command holds the spec key, which the listener maps back through
            // findIdentifier().
            menuItem.setActionCommand(column.getKey());
            menuItem.addActionListener(actionListener);
            menuItem.setSelected(set.contains(column));

            // Disable the menu if it is the last visible column
            if(shownColumns.length == 1)
                menuItem.setEnabled(!menuItem.isSelected());

            add(menuItem);
        }
    }

    /**
     * Does nothing.
    **/
    @Override protected void onPopulate(Component component, Point point) {}

    // ========= ActionListener ================================================================================

    /**
     * Responds to menu select events.
    **/
    private class MenuItemListener implements ActionListener
    {
        /**
         * The checkbox state has already toggled when this runs, so "selected" means the user
         * asked to show the column.
         */
        @SuppressWarnings("synthetic-access")
        @Override public void actionPerformed(ActionEvent e)
        {
            // Identify the field
            PersistentColumnModel configurableTableColumnModel = (PersistentColumnModel) table.getColumnModel();
            // Unknown keys are logged and ignored rather than thrown.
            ColumnSpec identifier = configurableTableColumnModel.findIdentifier(e.getActionCommand());
            if(identifier == null) {
                Log.log("Couldn't understand column: "+e.getActionCommand());
                return;
            }

            // Show or hide the column
            JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
            if(item.isSelected()) {
                // The column is inserted just right of the column under the point where the menu
                // opened. If no column is there, columnAtPoint gives -1, so the index is 0.
                int index = table.columnAtPoint(getAnchor())+1;
                ColumnMoveTask task = new ColumnMoveTask(table, identifier, index);
                // Showing and hiding both go through ColumnMoveTask submitted to the frame, not
                // through the column model directly.
                context.submit(task, true);
            } else {
                ColumnMoveTask task = new ColumnMoveTask(table, identifier);
                context.submit(task, true);
            }
        }
    }
}
