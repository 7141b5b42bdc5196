/*
 * Assigns colors to the overlay legend entries that have a spectrum id, using either one fixed
 * color or successive colors from the model's color iterator. run reads the color preference,
 * builds an endless iterator and walks the model's entry indices in order, setting one color per
 * kept entry on the legend state. hasDifferentColors reads the same entries back and reports
 * whether their colors differ.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ApplyOverlayColorsCommand extends SimpleCommand
{
    private final OverlayContext context;
    private final boolean cycleColors;

    public ApplyOverlayColorsCommand(OverlayContext context, boolean cycleColors)
    {
        super(true, false);

        Preconditions.checkNotNull(context);

        this.cycleColors = cycleColors;
        this.context = context;
    }

    @Override public void run()
    {
        super.run();
        final OverlayLegend model = context.getOverlayModel();
        final EntryRegistry state = model.getLegendState();
        // With no color preference set, the single color is black.
        final Color singleColor = model.getColorPreference() == null ? Color.BLACK : Prefs.getColor(model.getColorPreference());
        // Iterables.cycle over one element repeats it without end, so iterator.next() in the loop
        // below cannot run out in single-color mode.
        final Iterator<Color> iterator = cycleColors ? model.createColorIterator() : Iterables.cycle(singleColor).iterator();
        final Set<Integer> entries = model.getSpectrumIdsByEntry().keySet();

        final List<Integer> ids = model.getEntryIndices();
        // Drops indices that have no spectrum id, so only mapped entries are colored, in the order
        // getEntryIndices gives; e.g. indices 2,3,5 with ids for 3 and 5 give entry 3 the first
        // color and entry 5 the second.
        ids.retainAll(entries);
        for (final Integer id : ids) state.setEntryColor(id.intValue(), iterator.next());
    }

    /**
     * Compares each entry's color with the first one found and stops at the first mismatch; an
     * empty set or a single entry returns false.
     */
    protected static boolean hasDifferentColors(OverlayLegend model)
    {
        Color firstColor = null;
        boolean areSame = true;
        final EntryRegistry state = model.getLegendState();
        final Set<Integer> entries = model.getSpectrumIdsByEntry().keySet();
        for (final Integer id : entries)
        {
            final Color nextColor = state.getEntryColor(id);
            if (firstColor != null)
            {
                if (!firstColor.equals(nextColor))
                {
                    areSame = false;
                    break;
                }
                continue;
            }
            firstColor = nextColor;
        }
        return !areSame;
    }
}
