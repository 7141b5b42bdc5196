package bratenia.ccma.a.b.columns;

import bratenia.ccma.a.b.f.renderers.BaseLabelRenderer;
import bratenia.ccma.a.b.f.renderers.TooltipTableCellRenderer;
import bratenia.ccma.a.b.i.quickfilter.FilterChangeListener;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.a.b.f.quickfilter.QuickFilterMatcher;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.field.range.EnhancedTextField;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.table.render.InteractiveTable;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.ui.CursorFactory;
import bratenia.util.GuiUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.Platform;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;

/**
 * Implements the core functionality of the table.
 * It also introduces the support for multiple columns.
**/
@SuppressWarnings("serial")
public abstract class ConfigurableTable extends InteractiveTable
{
    // Styles the table uses
    private static final Color filteredBackground = QuickFilterField.activeBackground;
    private static final Color defaultBackground;
    private static final Set hiddenStyles;
    static {

        // Configure background colors on startup
        if(Platform.isAqua()) {
            // On Aqua the row stripe color comes from a UIManager key, and updateFilter() writes
            // to that same key.
            defaultBackground = UIManager.getColor("Table.alternateBackground.1");
        } else {
            // A throwaway table instance supplies the look-and-feel default background once, at
            // class load.
            defaultBackground = new InteractiveTable().getBackground();
        }

        // Configure hidden styles on startup
        hiddenStyles = Collections.unmodifiableSet(EnumSet.of(
            BaseLabelRenderer.CellStyle.DISABLED,
            BaseLabelRenderer.CellStyle.ITALICIZED,
            BaseLabelRenderer.CellStyle.MINIMAL
        ));
    }

    // The key aspects of the widget
    private final FrameController context;
    private QuickFilterField filterSource;

    // For handling interactions
    private MouseListener mouseListener = null;
    private StateListener userInputListener = null;
    private IndexListener busyListener = null;
    private FilterChangeListener filterListener = null;

    /**
     * Creates an empty table for {@code context}.
    **/
    protected ConfigurableTable(FrameController context)
    {
        if(context == null)
            throw new IllegalArgumentException();

        // Store the parameters
        this.context = context;

        // Initialize key elements common to all lrtable implementations
        createModels(context);
        createRowSorter(context);

        // Resize the subsequent columns when a column is resized
        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // Allow row selection only
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);

        // Make the rows a little taller
        setRowHeight(getRowHeight()+2);

        // Prevent the table from recreating the columns from the model
        setAutoCreateColumnsFromModel(false);

        // Suppress the transfer handler
        setTransferHandler(null);

        // Paint the table rows in alternating colors
        putClientProperty("Quaqua.Table.style","striped");

        // Correct the header size with Windows Vista on JVM versions before 1.6.0_04
        String version = System.getProperty("java.version");
        String os = System.getProperty("os.name");
        // This is a string comparison of version strings. Example: "1.6.0_03" sorts before
        // "1.6.0_04", so the fix applies.
        boolean missingHeader = version.startsWith("1.6.0") && "1.6.0_04".compareTo(version) > 0 && "Windows Vista".equals(os);
        if(missingHeader) {
            getCustomHeader().setPreferredSize(new Dimension(0, 22));
            Log.log("WARNING: Had to fix lrtable header. Update your JVM!");
        }

        // Initialize as soon as the table is connected to it's frame
        this.context.runWhenShown(new Runnable(){
            @SuppressWarnings("synthetic-access")
            @Override public void run()
            {
                // Install the row popup menu
                setPopupMenu(getRowPopupMenu());

                // Attach listeners for key events
                attachListeners();

                // Update the state of the table
                updateFilter();
                updateCursor();
            }
        });

        UiHelper.mirrorArrowKeys(this);

        // Sort the table by NAME on startup
        List keys = Lists.newLinkedList();
        // This uses the enum ordinal as a model column index, which assumes the model orders its
        // columns by LrTableColumn ordinal.
        int nameColumn = LrTableColumn.NAME.ordinal();
        keys.add(new RowSorter.SortKey(nameColumn, SortOrder.ASCENDING));
        // getSorter() casts, so the subclass's createRowSorter() must have installed a ColumnRowSorter
        // before this point.
        getSorter().setSortKeys(keys);

        // Disable control + shift + A on Mac
        if(OperatingSystem.isMac()) {
            InputMap map = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            KeyStroke keyStroke = GuiUtils.getKeyStroke("shift control pressed A");
            // The key stroke is removed from the whole parent chain, because a binding left in any
            // ancestor map would still fire.
            do {
                // Search all input maps since some override this
                map.remove(keyStroke);
                map = map.getParent();
            } while(map != null);
        }
    }

    // ========= Subclass hooks ================================================================================

    /**
     * Creates the models for the table.
     * 
     * Subclasses must override this method to create the table model and the column model.
     * The column model controls how the columns behave, including column widths, which columns appear, etc.
     * Note that this should install custom models.
    **/
    protected abstract void createModels(FrameController context);

    /**
     * Creates the row sorter assigned to the table.
     * 
     * Subclasses must override this method to install a ColumnRowSorter over their model.
    **/
    protected abstract void createRowSorter(FrameController context);

    /**
     * Returns the popup menu shown on the table header, or {@code null} for none.
    **/
    protected PopupMenuBase getHeaderPopupMenu()
    {
        return null;
    }

    /**
     * Returns the popup menu installed for the table rows, or {@code null} for none.
    **/
    protected PopupMenuBase getRowPopupMenu()
    {
        return null;
    }

    // ========= Background ====================================================================================

    /**
     * Removes any listeners and filters added by this table.
     * After calling this method, subclasses should not recyle this instance.
    **/
    protected void resetTable()
    {
        // We'll need to detach the listeners before disposing of the internal stores
        detachListeners();

        // Disassociate this table from everything
        filterSource = null;

        // Destroy the supporting models
        CompoundTableModel model = (CompoundTableModel) getModel();
        PersistentColumnModel columnModel = (PersistentColumnModel) getColumnModel();
        model.dispose();
        columnModel.dispose();
    }

    /**
     * Attach listeners for handling UI events.
    **/
    private void attachListeners()
    {
        mouseListener = new MouseAdapter(){

            @SuppressWarnings("synthetic-access")
            @Override public void mouseReleased(MouseEvent e)
            {
                showPopup(e);
            }

            @SuppressWarnings("synthetic-access")
            @Override public void mousePressed(MouseEvent e)
            {
                // Commit or revert any field being edited
                EnhancedTextField.commitOrRevertFocusedField(getTopLevelAncestor(), false);

                showPopup(e);
            }

            @SuppressWarnings("synthetic-access") private void showPopup(MouseEvent e)
            {
                // Display the popup if it is a popup trigger
                JPopupMenu menu = getHeaderPopupMenu();
                // Popup triggers arrive on press on some platforms and on release on others, so
                // both handlers check.
                if(menu != null && isEnabled() && e.isPopupTrigger()) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };
        getCustomHeader().addMouseListener(mouseListener);

        userInputListener = new StateListener(){
            @SuppressWarnings("synthetic-access")
            @Override public void onStateChanged(ObservableState provider, String key)
            {
                if("user_input".equals(key))
                    refreshEnabled();
            }
        };
        context.getInputController().addPropertyListener(userInputListener, "user_input");

        busyListener = new NoOpIndexListener(){
            @SuppressWarnings("synthetic-access")
            @Override public void onActiveChanged(boolean index)
            {
                updateCursor();
            }
        };
        CompoundLibrary.getIndex().addListener(busyListener);

        // Listening to the quick filter is deferred until a filter source is set
        assert filterSource == null;

        // For reapplying the filter when the quick filter changes
        filterListener = new FilterChangeListener(){
            @SuppressWarnings("synthetic-access")
            @Override public void onChange()
            {
                updateFilter();
            }
        };

    }

    /**
     * Removes any listeners added by this table.
    **/
    private void detachListeners()
    {
        // Detach the listeners
        getCustomHeader().removeMouseListener(mouseListener);
        context.getInputController().removeListener(userInputListener);
        CompoundLibrary.getIndex().removeListener(busyListener);

        // Detach the filter source. This listener is not attached if the filter is never initialized
        if(filterSource != null)
            filterSource.removeChangeListener(filterListener);
    }

    // ========= Cursor ========================================================================================

    private void updateCursor()
    {
        if(CompoundLibrary.getIndex().isInScope()) {
            setCursor(CursorFactory.getWaitCursor());
            // While the index is busy, the selection is cleared and repainting is suspended.
            getSelectionModel().clearSelection();
            setIgnoreRepaint(true);
        } else {
            setCursor(null);
            setIgnoreRepaint(false);
        }

        // Update the enable state based on whether the index is busy
        refreshEnabled();
    }

    // ========= QuickFilter ===================================================================================

    /**
     * Applies the filter provided by {@link #filterSource}.
    **/
    private void updateFilter()
    {
        ColumnRowSorter sorter = getSorter();
        if(filterSource == null) {
            sorter.setRowFilter(null);
        } else {
            QuickFilterMatcher filter = (QuickFilterMatcher) filterSource.getFilter();
            if(filter != null) {
                sorter.setRowFilter(new FilterRowFilter(filter));
            } else {
                sorter.setRowFilter(null);
            }
        }

        // Change the background color to indicate the table is being filtered
        if(sorter.getRowFilter() != null) {
            if(Platform.isAqua()) {
                UIManager.put("Table.alternateBackground.1", filteredBackground);
            } else {
                // Otherwise set the background directly
                setBackground(filteredBackground);
            }
        } else {
            if(Platform.isAqua()) {
                UIManager.put("Table.alternateBackground.1", defaultBackground);
            } else {
                setBackground(defaultBackground);
            }
        }
    }

    /**
     * Filters the rows of the table with a quick filter matcher.
    **/
    private static class FilterRowFilter extends RowFilter
    {
        private QuickFilterMatcher matcher;

        public FilterRowFilter(QuickFilterMatcher quickFilter)
        {
            if(quickFilter == null)
                throw new IllegalArgumentException();

            // Store the matcher
            this.matcher = quickFilter;
            this.matcher.equals(quickFilter);
        }

        @Override
        public boolean include(RowFilter.Entry entry)
        {
            // Fetch the record from the table model at this row
            CompoundTableModel model = (CompoundTableModel) entry.getModel();
            // The entry identifier is the model row index, which recordAt expects.
            int row = (Integer) entry.getIdentifier();
            assert model != null;
            Compoundlet compound = model.recordAt(row);

            return matcher.matches(compound);
        }
    }

    // ========= Control ============================================================================================

    /**
     * Updates the enabled state based on the context.
     * @see javax.swing.JComponent#setEnabled
    **/
    protected void refreshEnabled()
    {
        // The table is enabled only when input is allowed and the index is not busy.
        boolean isEnabled = context.getInputController().hasPendingInput() && !CompoundLibrary.getIndex().isInScope();
        super.setEnabled(isEnabled);
    }

    /**
     * Binds a quick filter to the table.
    **/
    public void setFilterSource(QuickFilterField filterSource)
    {
        if(filterSource == null)
            throw new IllegalArgumentException("received null field!");

        // Update the underlying field
        if(filterSource != this.filterSource) {
            if(this.filterSource != null)
                this.filterSource.removeChangeListener(filterListener);

            // Start listening for changes made to the filter
            this.filterSource = filterSource;

            if(this.filterSource != null)
                this.filterSource.addChangeListener(filterListener);
        }

        // Apply the filter
        updateFilter();
    }

    /**
     * Returns the quick filter field for this table.
    **/
    public QuickFilterField getFilterSource()
    {
        return filterSource;
    }

    /**
     * Returns the row sorter for assisting with the column model.
    **/
    public ColumnRowSorter getSorter()
    {
        return (ColumnRowSorter) super.getRowSorter();
    }

    // ========= ConfigurableTable ================================================================

    /**
     * Adds the specified column to the display.
     * Does nothing if the column is already visible.
    **/
    public final void showColumn(ColumnSpec column)
    {
        PersistentColumnModel tableColumnModel = (PersistentColumnModel) getColumnModel();
        tableColumnModel.ensureColumn(context, column);
    }

    /**
     * Removes the specified column from the display.
     * Does nothing if the column is already hidden.
    **/
    public final void hideColumn(ColumnSpec column)
    {
        PersistentColumnModel tableColumnModel = (PersistentColumnModel) getColumnModel();
        tableColumnModel.removeColumnFor(context, column);
    }

    /**
     * Returns a list of the columns currently shown, in column order.
    **/
    public final ColumnSpec[] getVisibleIdentifiers()
    {
        PersistentColumnModel tableColumnModel = (PersistentColumnModel) getColumnModel();
        return tableColumnModel.getColumnIdentifiers();
    }

    /**
     * Returns a list of all columns, in sorted order.
    **/
    public final ColumnSpec[] getAllIdentifiers()
    {
        PersistentColumnModel tableColumnModel = (PersistentColumnModel) getColumnModel();
        return tableColumnModel.getSortedIdentifiers();
    }

    /**
     * Looks up the text rendered within a specific cell.
    **/
    public final String getCellText(int row, int column)
    {
        // Check for early exit
        if(row < 0 || column < 0)
            return null;

        // Convert the coordinates to the model
        int modelRow = convertRowIndexToModel(row);
        int modelColumn = convertColumnIndexToModel(column);

        // Fetch the data for the cell
        Object value = getModel().getValueAt(modelRow, modelColumn);

        // Fetch the renderer for the cell
        PersistentColumnModel columnModel = (PersistentColumnModel) getColumnModel();
        ColumnSpec columnSpec = (ColumnSpec) columnModel.getColumn(column).getIdentifier();
        // A fresh renderer is created for every call. A column with no renderer from
        // createCellRenderer gives null here, and the next line would then throw.
        TooltipTableCellRenderer renderer = columnModel.createCellRenderer(context, columnSpec);

        // Ask the renderer for the text
        return renderer.cellText(this, value, row, column);
    }

    /**
     * Returns the styles for a row: none while the compound is in the index, otherwise the hidden styles.
    **/
    public Set getRowStyles(int row)
    {
        // Fetch the compound at the row
        CompoundTableModel model = (CompoundTableModel) getModel();
        // The row is passed straight to the model, so it must already be a model index.
        CompoundKey key = model.compoundAt(row);

        // Check whether the index holds the compound
        if(CompoundLibrary.getIndex().containsKey(key))
            return Collections.emptySet();
        else
            return hiddenStyles;
    }

    /**
     * Downcasts the row sorter to a {@code ColumnRowSorter}.
     * {@inheritDoc}
    **/
    @Override public RowSorter getRowSorter()
    {
        return getSorter();
    }
}
