/*
 * Shows a status line and a quick-filter widget under a compound table and keeps both in step with
 * the table's selection, sorting and enabled state. The constructor lays out the components at
 * once but waits until the frame is shown to attach listeners and make the widget the table's
 * filter source. Selection changes refresh both the status text and its tool tip, sorter changes
 * refresh only the status text, and enabled changes are mirrored onto the panel. dispose detaches
 * the same three listeners and disposes the widget.
 */
package bratenia.ccma.a.b.columns;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.util.Platform;
import bratenia.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

/**
 * Panel with a status bar and a detail widget for a compound table.
 */
@SuppressWarnings("serial")
public abstract class CompoundPanel extends JPanel {

    /**
     * Created by the subclass hook during construction and never replaced, so listeners and the
     * table's filter source always refer to this instance.
     */
    private final QuickFilterField detailWidget;
    private final StatusLabel statusBar = new StatusLabel();

    private final ConfigurableTable table;

    private ListSelectionListener selectionListener;
    private PropertyChangeListener propertyListener;
    private RowSorterListener sorterListener;

    public CompoundPanel(final FrameController controller, final ConfigurableTable table) {
        if (controller == null || table == null) {
            throw new IllegalArgumentException();
        }

        this.table = table;
        // Runs from the superclass constructor, so an implementation of the hook cannot rely on
        // its own subclass's instance fields being initialized yet.
        this.detailWidget = createDetailWidget(controller);
        assert this.detailWidget != null;

        layoutComponents();

        // Listener wiring and the filter source are deferred until the frame is visible, so no
        // status updates run against a frame that has not been shown.
        controller.runWhenShown(new Runnable() {

            @Override
            public void run() {
                addListeners();

                table.setFilterSource(CompoundPanel.this.detailWidget);
            }

        });

    }

    /**
     * Undoes what the deferred run in the constructor attached, then releases the detail widget.
     */
    public void dispose() {

        removeListeners();
        detailWidget.dispose();

    }

    /**
     * Enables or disables the status bar and the detail widget together with the panel. Follows the table's enabled
     * state.
     */
    @Override
    public void setEnabled(boolean en) {

        super.setEnabled(en);
        statusBar.setEnabled(en);
        detailWidget.setEnabled(en);

    }

    /**
     * Must return a non-null widget; the constructor asserts this.
     */
    protected abstract QuickFilterField createDetailWidget(FrameController controller);

    protected final StatusLabel getStatusBar() {

        return statusBar;

    }

    /**
     * Shows the status message of the selected row, or the number of filtered rows when there is none.
     */
    protected void updateStatus() {

        // A selected view index at or past the row count is treated as no selection, so a stale
        // index never reaches convertRowIndexToModel.
        int row = table.getSelectedRow();
        if (row >= table.getRowCount()) {
            row = -1;
        }

        int cnt = table.getSelectedRowCount();
        boolean setStatus = true; // until a status message is found
        // A row's own message is shown only for exactly one selected row; multi-selection falls
        // through to the row count.
        if (row != -1 && cnt == 1) {
            row = table.convertRowIndexToModel(row);
            CompoundTableModel model = ((CompoundTableModel) table.getModel());
            SortedSet statuses = model.cellsForRow(row);

            // The model returns a set whose first element is the row's status, and its message is
            // null for rows that are present in the index.
            ColumnHeaderIcon status = (ColumnHeaderIcon) statuses.first();
            StatusLabel.StatusMessage msg = status.getColumn();

            if (msg != null) {
                setStatus = false;
                statusBar.setMessage(msg);
            }
        }

        if (setStatus) {

            // No status message; show the filtered row count instead
            ColumnRowSorter sorter = table.getSorter();
            int totalRows = sorter.getModelRowCount();
            int filteredRows = sorter.getViewRowCount();

            // Example: with 10 model rows and 4 visible after filtering, diff is 6 and the text is
            // formatted with 4 in plural form; with no rows filtered out the status bar is
            // cleared.
            int diff = totalRows - filteredRows;
            if (diff <= 0) {
                statusBar.clear();
            } else {
                String s = CommonMessages
                        .pluralize(CommonMessages.lrtableTitleBarSearchText$, filteredRows > 1);
                statusBar.setMessage(Strings.format(s, new Object[]{filteredRows}), StatusLabel.Severity.INFO);
            }
        }

    }

    /**
     * Sets the status bar tool tip to all status messages of the selected row.
     */
    private void updateDetailText() {

        // Uses the same stale-index guard and single-selection rule as updateStatus; with no
        // single selection the tool tip is left unchanged.
        int row = table.getSelectedRow();
        if (row >= table.getRowCount()) {
            row = -1;
        }

        int cnt = table.getSelectedRowCount();

        if (row != -1 && cnt == 1) {
            row = table.convertRowIndexToModel(row);
            CompoundTableModel model = ((CompoundTableModel) table.getModel());
            Set<ColumnHeaderIcon> statuses = (Set<ColumnHeaderIcon>) model.cellsForRow(row);
            String txt = "";
            // Collects every non-null status message of the row, one per line.
            for (ColumnHeaderIcon status : statuses) {
                StatusLabel.StatusMessage msg = status.getColumn();
                if (msg != null) {
                    txt += msg.getText() + "\n";
                }
            }

            // Don't repeat the content if it's identical
            if (!txt.startsWith(statusBar.getText())) {
                txt = statusBar.getText() + "\n" + txt;
            }

            UiHelper.updateToolTip(statusBar, txt.trim());

        }

    }

    private void layoutComponents() {
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        // The status bar stretches across the free width; on a compact platform its bottom inset
        // is dropped.
        constraints.insets = new Insets(5, 25, Platform.isCompactPlatform() ? 0 : 5, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        add(statusBar, constraints);

        // The detail widget keeps its preferred size.
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        // Setting the minimum to the preferred size keeps GridBagLayout from shrinking the widget
        // when space runs short.
        detailWidget.setMinimumSize(detailWidget.getPreferredSize());

        add(detailWidget, constraints);
    }

    private void addListeners() {

        selectionListener = new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag are skipped; both texts update once the
                // selection settles.
                if (!e.getValueIsAdjusting()) {
                    updateStatus();
                    updateDetailText();
                }
            }

        };

        table.getSelectionModel().addListSelectionListener(selectionListener);

        propertyListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Reads the table's current state rather than the event value, so the panel,
                // status bar and widget follow the table.
                setEnabled(table.isEnabled());
            }

        };

        table.addPropertyChangeListener("enabled", propertyListener);

        sorterListener = new RowSorterListener() {

            @Override
            public void sorterChanged(RowSorterEvent arg0) {
                // Filtering changes the visible row count, so the count message is recomputed; the
                // tool tip is not.
                updateStatus();
            }

        };

        table.getSorter().addRowSorterListener(sorterListener);

    }

    private void removeListeners() {

        table.getSelectionModel().removeListSelectionListener(selectionListener);
        table.removePropertyChangeListener("enabled", propertyListener);
        table.getSorter().removeRowSorterListener(sorterListener);

    }

}
