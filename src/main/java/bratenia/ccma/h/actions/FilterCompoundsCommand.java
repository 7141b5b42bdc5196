package bratenia.ccma.h.actions;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.profiler.FilterCompoundsDialog;
import bratenia.util.command.SimpleCommand;
import bratenia.util.range.DoubleRange;

import java.awt.event.ActionListener;

/**
 * when user asks to filter compounds, we process as follows.
 * 1) if there is no current filter source, do nothing.
 * 2) otherwise, display filter dialog to get a DoubleRange,
 *      and submit a range command for it unless the dialog was cancelled.
 */
public final class FilterCompoundsCommand extends SimpleCommand
{
    private final ProfilerWindow profiler;
    
    public FilterCompoundsCommand(ProfilerWindow profilerWindow)
    {
        super(/* absorb = */ false, /* log = */ false);
        if (profilerWindow == null)
        {
            throw new IllegalArgumentException();
        }
        
        profiler = profilerWindow;
    }

    /**
     * Does nothing when the table has no filter source. A cancelled dialog or a null range marks
     * the command silent and submits nothing.
     */
    @Override
    public void run()
    {
        super.run();
        
        // if there is no filter source, do nothing
        QuickFilterField filterSource = profiler.getTableView().getFilterSource();
        if (filterSource != null)
        {
            // show the filter compounds dialog
            FilterCompoundsDialog dialog = new FilterCompoundsDialog(profiler);
            dialog.show();
            
            // process the results
            DoubleRange range = (DoubleRange)dialog.getValue();
            // A null range is treated like a cancel, so ConcentrationRangeCommand never receives a
            // null range from here.
            if (!dialog.isCancelled() && (range != null))
            {
                ConcentrationRangeCommand filter =
                    new ConcentrationRangeCommand(profiler,
                        range,
                        /* roundValues = */ false);
                // The range is not rounded here, but the range command still normalizes it through
                // its formatter.
                profiler.submit(filter, /* absorb = */ false);
            }
            else
            {
                setSilent(true);
            }
        }
    }

    /** action that causes this command to run */
    public static class FilterCompoundsAction extends DelegatingAction
    {
        public FilterCompoundsAction(ActionListener target)
        {
            super(target);
            name = ProfilerMessages.filterCompoundActionName$;
            actionCommandKey = "filter-compounds-command";
            iconName = "/graphics/icons/profiler/24x24/location.filter.png";
            applyPending();
        }
    }
}
