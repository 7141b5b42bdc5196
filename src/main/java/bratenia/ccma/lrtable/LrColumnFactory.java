/*
 * Builds the profile table's columns: it looks up a column by its stored key and picks renderers
 * and editors for the profile columns, handing the library columns to the superclass. The
 * concentration column shares one editor, created on first request, whose number field shows the
 * model's marker for an unknown concentration as an empty field.
 */
package bratenia.ccma.lrtable;

import bratenia.ccma.a.b.columns.ColumnSpec;
import bratenia.ccma.a.b.columns.PersistentColumnModel;
import bratenia.ccma.a.b.f.renderers.TooltipTableCellRenderer;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.table.render.ComponentCellEditor;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Column model of the profile table, stored under the "profiler.lrtable.columns" settings key. It
 * adds the renderers and editors of the profile columns to those of the library columns.
 */
final class LrColumnFactory extends PersistentColumnModel
{
    // Set on first use: the superclass constructor already creates the columns.
    private ConcentrationEditor concentrationEditor;

    public LrColumnFactory(ProfilerWindow profiler, LrTableModel model)
    {
        super(profiler, model);
    }

    @Override
    protected void dispose()
    {
        super.dispose();
    }

    @Override
    protected String getSettingsKey()
    {
        return "profiler.lrtable.columns";
    }

    @Override
    protected ColumnSpec findIdentifier(String field)
    {
        // Profile keys are checked first, so a key used by both an LrColumn and a library column
        // would resolve to the LrColumn.
        for (LrColumn column : LrColumn.values())
        {
            if (column.getKey().equals(field))
            {
                return column;
            }
        }
        return super.findIdentifier(field);
    }

    /** The editor of the concentration column, whose number field the refresher listens to. */
    ConcentrationEditor getConcentrationEditor()
    {
        // Creating the editor lazily keeps one instance, so the column's editor and the editor
        // returned to other callers are the same and listeners on its field see table edits.
        if (concentrationEditor == null)
        {
            concentrationEditor = new ConcentrationEditor();
        }
        return concentrationEditor;
    }

    @Override
    protected TooltipTableCellRenderer createCellRenderer(FrameController context, ColumnSpec spec)
    {
        TooltipTableCellRenderer renderer = null;
        // COLOR and MATCHED fall through with a null renderer; only specs outside LrColumn reach
        // the superclass.
        if (spec instanceof LrColumn)
        {
            switch ((LrColumn)spec)
            {
                case CONCENTRATION:
                case MAXIMUM_CONC:
                case AREA:
                    renderer = new ConcentrationCellRenderer((ProfilerWindow)context);
                    break;
                case STARRED:
                case PINNED:
                    renderer = new StarCellRenderer();
                    break;
                case TRANSFORMED:
                    renderer = new TransformCellRenderer();
                    break;
                case AUTOFIT:
                    renderer = new AutofitTooltipRenderer((ProfilerWindow)context);
                    break;
                default:
                    // COLOR and MATCHED use the default rendering
                    break;
            }
        }
        else
        {
            renderer = super.createCellRenderer(context, spec);
        }
        return renderer;
    }

    @Override
    protected TableCellEditor createCellEditor(FrameController context, ColumnSpec spec)
    {
        TableCellEditor editor = null;
        // Enum constants are singletons, so identity comparison is enough here.
        if (spec == LrColumn.CONCENTRATION)
        {
            editor = getConcentrationEditor();
        }
        else if (spec == LrColumn.STARRED || spec == LrColumn.PINNED)
        {
            editor = new StarCellEditor();
        }
        else if (!(spec instanceof LrColumn))
        {
            editor = super.createCellEditor(context, spec);
        }
        return editor;
    }

    /**
     * Edits a concentration as a number in the current display unit; blank, or the model's marker
     * for an unknown concentration, means unknown.
     */
    static final class ConcentrationEditor extends ComponentCellEditor
    {
        /**
         * The cell's double value is compared with == against this, so only this exact value shows
         * as an empty field.
         */
        private static final double UNKNOWN = -1.213494232421553E07;
        private final NumberField field = new NumberField(NumberLimits.ofDoubles(0, 1.0E6, 1, 4), true);

        ConcentrationEditor()
        {
            setLayout(new BorderLayout());
            add(field, BorderLayout.CENTER);
            installEditor(field);
        }

        NumberField numberField()
        {
            return field;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
            int column)
        {
            // The cell value must be a Number or null, or this cast throws ClassCastException.
            Number number = (Number)value;
            field.setNumberValue(number == null || number.doubleValue() == UNKNOWN ? null : number);
            // The field is filled before the superclass call.
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

        @Override
        public Object getCellEditorValue()
        {
            // Returns what the field holds, not the value passed in, so the model receives the
            // edited number.
            return field.getNumberValue();
        }
    }
}
