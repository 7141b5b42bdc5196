package bratenia.ccma.chemistry;

import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

/**
 * Tells which pH ranges a compound (or compoundlet) may carry: a finite range that lies within
 * {@link PHValue#RANGE}.
 */
public final class CompoundletFilter
{
    private CompoundletFilter()
    {
    }

    public static boolean accepts(Range range)
    {
        // The range is rejected if it is null or infinite, or if its low end exceeds its high end.
        // For example, 7.0 to 6.5 fails even inside the valid pH range.
        return range != null && !range.isInfinite()
                && range.getLow().doubleValue() <= range.getHigh().doubleValue()
                && PHValue.RANGE.encloses(range);
    }

    public static boolean isValidRange(DoubleRange range)
    {
        return accepts(range);
    }
}
