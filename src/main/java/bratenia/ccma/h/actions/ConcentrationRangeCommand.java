/*
 * Turns a concentration range into the profiler's quick-filter text, then selects the compound
 * with the highest known positive concentration among the rows left in view. The constructor fixes
 * the range once: it optionally rounds the bounds, then passes both through a decimal formatter.
 * run writes the filter text and defers the selection to the graphics thread, where
 * selectStrongestCompound walks the sorter's view rows against the compound cache.
 */
package bratenia.ccma.h.actions;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.a.b.columns.ColumnRowSorter;
import bratenia.ccma.a.b.columns.CompoundTableModel;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cache.CompoundCache;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.math.NumericUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public final class ConcentrationRangeCommand extends SimpleCommand
{
    private final ProfilerWindow profiler;
    private final DoubleRange range;
    
    public ConcentrationRangeCommand(ProfilerWindow profilerWindow,
            DoubleRange inputRange,
            boolean roundValues)
    {
        super(/* absorb = */ true, /* log = */ false);
        // A null window is rejected up front, since run and the deferred selection use it without
        // further checks.
        if (profilerWindow == null)
        {
            throw new IllegalArgumentException();
        }
        
        profiler = profilerWindow;
        DoubleRange workingRange = inputRange;
        if (roundValues)
        {
            workingRange = new DoubleRange(
                NumericUtils.round(inputRange.getLower(), 2),
                NumericUtils.round(inputRange.getUpper(), 2));
        }
        
        // normalize the range bounds through the decimal formatter
        UnitDecimalFormat formatter = new UnitDecimalFormat(10);
        formatter.setMinimumFractionDigits(2);
        // Each bound is formatted to text and parsed back into a Double, so the stored range keeps
        // only the precision the formatter prints.
        range = new DoubleRange(
            new Double(formatter.format(workingRange.getLower())),
            new Double(formatter.format(workingRange.getUpper())));
    }

    @Override
    public void run()
    {
        super.run();

        //  once we produce the range dependent text we should just stick it into the filter field
        QuickFilterField filterSource = profiler.getTableView().getFilterSource();
        StringBuilder builder = new StringBuilder();
        // A zero-length range becomes a single value: lower and upper of 1.5 give "@1.5".
        // Otherwise lower 1.25 and upper 3.0 give "@1.25 to 3.0", using Double's own text form.
        if (range.length() == 0.00d)
        {
            builder.append("@").append(range.getLower());
        }
        else
        {
            range.getLower().doubleValue();
            builder.append("@").append(range.getLower()).
                append(" to ").append(range.getUpper());
        }
        filterSource.setText(builder.toString());
        // Selection is deferred through invokeLater rather than done inline.
        // selectStrongestCompound reads the sorter's view rows, so it runs after the filter text
        // has been set.
        GraphicsThreads.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                selectStrongestCompound();
            }
        });
    }
    
    private void selectStrongestCompound()
    {
        GraphicsThreads.checkGraphicsThread(true);

        ProfileTable table = profiler.getTableView();
        ProfileSettings settings = profiler.getSettings();
        CompoundCache cache = settings.getSelectionModel();

        // find strongest element in table
        ColumnRowSorter sorter = table.getSorter();
        CompoundTableModel model = (CompoundTableModel)table.getModel();
        
        double max = Double.NEGATIVE_INFINITY;
        CompoundKey strongest = null;
        // Only rows in view are scanned, each mapped to its model index. Unknown concentrations
        // are skipped, and the strict comparison keeps the first row on ties. For example, 0.3,
        // unknown, 0.7 picks the third row.
        for (int row = 0, end = sorter.getViewRowCount(); row < end; row++)
        {
            // get the concentration
            CompoundKey key = model.compoundAt(sorter.convertRowIndexToModel(row));
            assert key != null;
            Concentration concentration = cache.getConcentration(key);
            
            // is it the strongest?
            if (!concentration.isUnknown())
            {
                final double value = concentration.getValue();
                if (value > max)
                {
                    max = value;
                    strongest = key;
                }
            }
        }
        
        // select it if a positive concentration was found
        if (!(max > 0d) || (strongest == null))
        {
            settings.setSelectedCompounds((Set)null);
        }
        else
        {
            settings.setSelectedCompounds(ImmutableSet.of(strongest));
        }
    }
}
