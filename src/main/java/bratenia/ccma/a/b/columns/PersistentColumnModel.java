package bratenia.ccma.a.b.columns;

import bratenia.ccma.a.b.f.renderers.CcidRenderer;
import bratenia.ccma.a.b.f.renderers.DateRenderer;
import bratenia.ccma.a.b.f.renderers.FormatRenderer;
import bratenia.ccma.a.b.f.renderers.IconRenderer;
import bratenia.ccma.a.b.f.renderers.MinimalTextRenderer;
import bratenia.ccma.a.b.f.renderers.MolFormulaRenderer;
import bratenia.ccma.a.b.f.renderers.MolWeightRenderer;
import bratenia.ccma.a.b.f.renderers.ObjectTextRenderer;
import bratenia.ccma.a.b.f.renderers.PeakTypeRenderer;
import bratenia.ccma.a.b.f.renderers.PulseSequenceRenderer;
import bratenia.ccma.a.b.f.renderers.RangeRenderer;
import bratenia.ccma.a.b.f.renderers.TooltipCellRenderer;
import bratenia.ccma.a.b.f.renderers.TooltipTableCellRenderer;
import bratenia.ccma.a.b.f.renderers.UuidRenderer;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.table.render.IconCellRenderer;
import bratenia.util.EnumerationIterable;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A column model that persists changes to user preferences.
 *
 * The user will see changes to column model. These changes will be persisted to user preferences.
 * When this object is created, it loads these preferences to configure the column model.
**/
public abstract class PersistentColumnModel extends DefaultTableColumnModel
{
    // Create a listener to update the user preferences whenever the column model changes
    TableColumnModelListener columnListener;

    // For purging this column model
    private final FrameController context;
    /**
     * Column indices for new columns come from this model, so it must be set before loadWidths()
     * runs in the constructor.
     */
    private final CompoundTableModel model;

    /**
     * Configures the model, creating the necessary columns.
    **/
    protected PersistentColumnModel(FrameController context, CompoundTableModel model)
    {
        // Both arguments are required because column creation in loadWidths() needs them
        // immediately.
        if(model == null || context == null)
            throw new IllegalArgumentException();

        // Store the model and context
        this.model = model;
        this.context = context;

        // Load the saved widths and display the requested columns
        loadWidths();
        attachListener();
    }

    /**
     * Remove the listener.
    **/
    protected void dispose()
    {
        // After this call, column changes are no longer written to preferences. The columns
        // themselves stay in place.
        detachListener();
    }

    /**
     * Attach a listener that will update user preferences in response to changes in column model.
    **/
    private void attachListener()
    {
        // Every add, remove, move or margin change rewrites the whole layout string, so the
        // preference always matches the current column order and widths.
        columnListener = new TableColumnModelListener()
        {
            @Override public void columnRemoved(TableColumnModelEvent e){persistWidths();}
            @Override public void columnMoved(TableColumnModelEvent e){persistWidths();}
            @Override public void columnMarginChanged(ChangeEvent e){persistWidths();}
            @Override public void columnAdded(TableColumnModelEvent e){persistWidths();}
            // Selection changes do not affect the layout, so they are not persisted.
            @Override public void columnSelectionChanged(ListSelectionEvent e){}

            /**
             * Serialize the column widths and store them to user preferences.
            **/
            private void persistWidths()
            {
                // The serialized string keeps the current column order, and parseWidths() rebuilds
                // columns in that same order.
                String settings = serializeWidths();
                Prefs.setValue(getSettingsKey(), settings);
            }
        };
        addColumnModelListener(columnListener);
    }

    /**
     * Removes the column model listener registered in {@link #attachListener()}.
    **/
    private void detachListener()
    {
        removeColumnModelListener(columnListener);
    }

    /**
     * Read the preferred widths from preferences.
    **/
    private void loadWidths()
    {
        // Parse the saved column widths
        LinkedHashMap map = parseWidths(Prefs.getString(getSettingsKey()));

        // Reset the preference and try again on failure
        if(map.isEmpty()) {
            // Clearing the value lets Prefs return its default for this key, which is then parsed
            // the same way.
            Prefs.setValue(getSettingsKey(), (Object) null);

            map = parseWidths(Prefs.getString(getSettingsKey()));
            if(map.isEmpty()) {
                // Fall back to showing only the name column
                Log.log("Warning: couldn't parse default lrtable column settings");
                // At least one column must exist. Without this fallback, the assert below would
                // fail and the table would have no columns.
                map.put(LrTableColumn.NAME, LrTableColumn.NAME.getPreferredWidth());
            }
        }

        // Create the necessary columns
        for(ColumnSpec spec : (Set<ColumnSpec>) map.keySet()) {
            TableColumn column = ensureColumn(context, spec);

            // Store the intial width after creating the column
            int width = (Integer) map.get(spec);
            // The preferred width is set first, and the current width is then copied from it.
            // TableColumn may clamp the preferred width to the min/max range, so the final width
            // can differ from the stored number.
            column.setPreferredWidth(width);
            column.setWidth(column.getPreferredWidth());
        }

        // Just a sanity check
        assert getColumnCount() > 0;
    }

    /**
     * Returns the key used to store column widths.
    **/
    protected abstract String getSettingsKey();

    /**
     * Adds a new instance of the column according to the specs, if necessary.
    **/
    @SuppressWarnings("boxing") protected TableColumn ensureColumn(FrameController context, ColumnSpec spec)
    {
        if(spec == null || context == null)
            throw new IllegalArgumentException();

        // Check whether the column exists
        TableColumn column = null;
        for(TableColumn it : new EnumerationIterable<TableColumn>(getColumns())) {
            if(it.getIdentifier() == spec) {
                column = it;
                break;
            }
        }

        if(column == null) {
            // Create the column
            column = new TableColumn(model.columnIndex(spec));
            column.setHeaderValue(spec.getHeader(true));
            column.setIdentifier(spec);
            column.setMinWidth(spec.getMinWidth());
            column.setMaxWidth(spec.getMaxWidth());
            // Resizability follows isSortable(). Columns that are not sortable (the icon columns
            // in updateMaxWidths) have a fixed width.
            column.setResizable(spec.isSortable());
            column.setPreferredWidth(spec.getPreferredWidth());

            // Apply custom renderers
            TooltipTableCellRenderer cellRenderer = createCellRenderer(this.context, spec);
            if(cellRenderer != null)
                column.setCellRenderer(cellRenderer);

            // Apply custom editors
            TableCellEditor cellEditor = createCellEditor(this.context, spec);
            if(cellEditor != null)
                column.setCellEditor(cellEditor);

            // Apply custom headers
            TableCellRenderer headerRenderer = createHeaderRenderer(this.context, spec);
            if(headerRenderer != null)
                column.setHeaderRenderer(headerRenderer);

            // Add the column
            addColumn(column);
            // Max widths are recomputed after every add, because the new column can change whether
            // only icon columns remain.
            updateMaxWidths();
        }

        return column;
    }

    /**
     * Removes a column if it exists.
     * @return true if the column has been removed.
    **/
    protected boolean removeColumnFor(FrameController context, ColumnSpec spec)
    {
        if(context == null || spec == null)
            throw new IllegalArgumentException();

        // Locate the requested column
        TableColumn column = null;
        for(TableColumn it : new EnumerationIterable<TableColumn>(getColumns())) {
            if(it.getIdentifier() == spec) {
                column = it;
                break;
            }
        }

        // Remove the column if found
        if(column != null) {
            removeColumn(column);
            // Removing a column can leave only icon columns, so max widths are recomputed here
            // too.
            updateMaxWidths();
        }

        // Done
        return column != null;
    }

    /**
     * When every visible column is non-sortable, their max widths are lifted so the remaining
     * columns can fill the table. Otherwise each column gets its spec's max width back.
     */
    private final void updateMaxWidths()
    {
        // Check whether there are only non-resizable columns remaining
        List iconColumns = Lists.newLinkedList();
        for(TableColumn column : new EnumerationIterable<TableColumn>(getColumns())) {
            // The cast assumes every column identifier is a ColumnSpec. A column with any other
            // identifier would throw ClassCastException here.
            if(!((ColumnSpec) column.getIdentifier()).isSortable()) {
                iconColumns.add(column);
            }
        }
        boolean onlyIcons = iconColumns.size() == getColumnCount();

        // If so, then relax the max width restrictions on those columns
        if(onlyIcons) {
            for(TableColumn it : (List<TableColumn>) iconColumns)
                it.setMaxWidth(9999999);
        } else {
            // Restore the restriction
            for(TableColumn column : new EnumerationIterable<TableColumn>(getColumns()))
                column.setMaxWidth(((ColumnSpec) column.getIdentifier()).getMaxWidth());
        }
    }

    /**
     * Creates a cell renderer appropriate for the column described by {@code context} and {@code spec}.
     *
     * Subclasses may override this method to configure the cell renderers.
     *
     * @param context described by the parameter
     * @param spec describes the column to configure
     * @return a new {@code TooltipTableCellRenderer}, or {@code null} for default rendering
    **/
    protected TooltipTableCellRenderer createCellRenderer(FrameController context, ColumnSpec spec)
    {
        if(context == null || spec == null)
            throw new IllegalArgumentException();

        // Create a renderer based on the type of the column
        TooltipTableCellRenderer cellRenderer = null;
        if(spec instanceof LrTableColumn) {
            LrTableColumn column = (LrTableColumn) spec;
            // Specs not listed here, and any spec that is not an LrTableColumn, get null, which
            // means default rendering.
            switch(column) {
                case STATUS: cellRenderer = new IconRenderer(); break;
                case COMMENT: cellRenderer = new TooltipCellRenderer(); break;
                case NAME: cellRenderer = new MinimalTextRenderer(); break;
                case PULSE_SEQ: cellRenderer = new PulseSequenceRenderer(); break;
                case CCID: cellRenderer = new CcidRenderer(); break;
                case OPTIMAL_PH: cellRenderer = new RangeRenderer(); break;
                case MODIFIED: cellRenderer = new DateRenderer(true); break;
                case MAGNET_FREQ: cellRenderer = new FormatRenderer(); break;
                case MOL_WEIGHT: cellRenderer = new MolWeightRenderer(); break;
                case MOL_FORUMLA: cellRenderer = new MolFormulaRenderer(); break;
                case TYPE: cellRenderer = new PeakTypeRenderer(); break;
                case AUTHOR: cellRenderer = new ObjectTextRenderer(); break;
                case UUID: cellRenderer = new UuidRenderer(); break;
            }
        }

        // Done
        return cellRenderer;
    }

    /**
     * Creates a cell editor appropriate for the {@code context} and {@code spec}.
     *
     * Subclasses may optionally override this method to configure cell editors.
     *
     * @param context described by the parameter
     * @param spec describes the column to configure
     * @return a new {@code TableCellEditor}, or {@code null} to prevent editing or use the default editor
    **/
    protected TableCellEditor createCellEditor(FrameController context, ColumnSpec spec)
    {
        if(context == null || spec == null)
            throw new IllegalArgumentException();

        // Create editors based on the column specs
        TableCellEditor cellEditor = null;
        if(spec instanceof LrTableColumn) {
            LrTableColumn column = (LrTableColumn) spec;
            switch(column) {
                default:
            }
        }

        // Done
        return cellEditor;
    }

    /**
     * Creates a renderer appropriate to depict the header for the {@code context} and {@code spec}.
     *
     * Subclasses may override this method to replace the default header rendering.
     *
     * @param context described by the parameters
     * @param spec describes the column being configured
     * @return a new default {@code TableCellRenderer}, or {@code null} to use a plain string renderer
    **/
    @SuppressWarnings({ "javadoc", "synthetic-access" }) protected TableCellRenderer createHeaderRenderer(FrameController context, ColumnSpec spec)
    {
        if(context == null || spec == null)
            throw new IllegalArgumentException();

        // Create renders based on the column specs
        TableCellRenderer headerRenderer = null;
        if(spec instanceof LrTableColumn) {
            LrTableColumn column = (LrTableColumn) spec;
            switch(column) {
                case STATUS: break;
                case COMMENT: break;
                case NAME: break;
                case PULSE_SEQ: break;
                case CCID: break;
                case OPTIMAL_PH: break;
                case MODIFIED: break;
                case MAGNET_FREQ: break;
                case MOL_WEIGHT: break;
                case MOL_FORUMLA: break;
                case TYPE: break;
                case AUTHOR: break;
                case UUID: break;
            }
        }

        // A header renderer chosen by the switch takes precedence. Otherwise the tooltip text is
        // used as an icon name.
        if(headerRenderer == null) {
            // Use an icon header if the column names one
            String tooltip = spec.getTooltip();
            if(!Strings.isBlank(tooltip)) {
                ImageIcon icon = IconLoader.load(tooltip);
                // If no icon loads for that name, the result stays null and the plain header is
                // used.
                if(icon != null) {
                    IconCellRenderer renderer = new IconCellRenderer();
                    renderer.setEnabledIcon(icon);
                    headerRenderer = renderer;
                }
            }
        }

        // Done
        return headerRenderer;
    }

    /**
     * Writes each column and its width in a string that can be stored to user preferences.
     *
     * The columns are written in their current order.
    **/
    @SuppressWarnings({ "unchecked", "boxing", "javadoc" }) protected String serializeWidths()
    {
        // Wrap the column enumeration for iteration
        Enumeration columns = getColumns();
        // Columns are read in view order, so the stored string records the user's arrangement.
        // Example: "name=120;ccid=60;".
        EnumerationIterable<TableColumn> columnIt = new EnumerationIterable<TableColumn> (columns);

        // Store the column and width for each column
        StringBuffer buffer = new StringBuffer();
        for(TableColumn it : columnIt) {
            // Extract the width and identifed for the column
            int width = it.getWidth();
            Object identifier = it.getIdentifier();

            // Store the data for the column if it is configurable
            if(identifier instanceof ColumnSpec) {
                buffer.append(((ColumnSpec) identifier).getKey());
                buffer.append('=');
                buffer.append("" + width);
                buffer.append(';');
            }
        }
        return buffer.toString();
    }

    /**
     * Parse the serialized column layout.
    **/
    @SuppressWarnings({ "unchecked", "boxing" }) protected LinkedHashMap parseWidths(String str)
    {
        // Store results in this map
        LinkedHashMap map = Maps.newLinkedHashMap();

        // Check for no data
        boolean success = str != null;

        // Parse as many columns as possible
        if(success) {

            // Each column is stored as name=width
            for(String column : str.split(";")) {

                // Ignore blank settings
                if(Strings.isBlank(column))
                    continue;

                // Parse the name and width
                String[] entry = column.split("=");
                // Anything other than exactly one '=' fails the whole parse. Examples are "a=1=2"
                // and "a".
                if(entry.length != 2) {
                    success = false;
                    break;
                }
                String name = entry[0];
                String size = entry[1];

                // Fail on weird data
                if(Strings.isBlank(name) || Strings.isBlank(size)) {
                    success = false;
                    break;
                }

                // Check whether it is a known identifier, if so check the width
                ColumnSpec spec = findIdentifier(name);
                boolean valid = false;
                // A name with no spec is accepted only when it is a reserved key. A reserved entry
                // is skipped without storing it, and any other unknown name fails the parse.
                if(spec == null) {
                    valid = isKnownIdentifier(name);
                    if(!valid) {
                        success = false;
                        break;
                    }
                }

                // Fail on invalid data
                Integer width = null;
                // Width parsing runs only for names that map to a spec.
                if(success && !valid) {
                    try {
                        // A negative width falls back to the spec's preferred width. Example:
                        // "name=-5" stores the NAME preferred width. A non-numeric width fails the
                        // whole parse.
                        width = new Integer(size);
                        if(width < 0)
                            width = spec.getPreferredWidth();
                    } catch (NumberFormatException nfe) {
                        success = false;
                        break;
                    }
                }

                // Store the col
                if(success && !valid)
                    map.put(spec, width);
                // if it is valid, it is a column we want to ignore
            }
        }

        // Don't accept the result if there was a failure
        if(!success)
            map.clear();

        // Done
        return map;
    }

    /**
     * Translates a string to the column identifier it represents.
    **/
    protected ColumnSpec findIdentifier(String field)
    {
        // This returns null for unknown keys. Callers treat null as "not a column".
        return LrTableColumn.fromKey(field);
    }
    /**
     * Returns true if the {@code field} is a reserved key that is ignored when parsing.
    **/
    protected boolean isKnownIdentifier(String field)
    {
        // lrtable columns
        return LrTableColumn.isReservedKey(field);
    }

    /**
     * Returns an array of the column identifiers, in column order.
    **/
    protected ColumnSpec[] getColumnIdentifiers()
    {
        // The cast assumes every column identifier is a ColumnSpec.
        ColumnSpec[] specs = new ColumnSpec[getColumnCount()];
        for(int i = 0; i < specs.length; i++) {
            TableColumn column = getColumn(i);
            specs[i] = (ColumnSpec) column.getIdentifier();
        }
        return specs;
    }

    /**
     * Returns an array of the column specs, in sorted order.
    **/
    protected ColumnSpec[] getSortedIdentifiers()
    {
        // This lists every LrTableColumn, whether or not it is shown, ordered by
        // DisplayNameComparator.
        LrTableColumn[] columns = LrTableColumn.values();
        Arrays.sort(columns, new ColumnSpec.DisplayNameComparator());
        return columns;
    }

    /**
     * Returns the frame instance from the constructor.
    **/
    protected FrameController getContext()
    {
        return context;
    }
}
