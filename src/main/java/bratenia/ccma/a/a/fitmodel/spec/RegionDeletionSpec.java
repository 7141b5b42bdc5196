/*
 * Holds a points range parsed from two text values and, once isValid accepts it, turns it into a
 * RegionDeletion effect; the acquisition settings are not used. A failed parse puts back the
 * shared sentinel range, which isValid rejects.
 */
package bratenia.ccma.a.a.fitmodel.spec;

import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

/** Region deletion specification builder. */
public final class RegionDeletionSpec extends FitComponent {
    /**
     * Sentinel for "no range set"; isValid tests it by reference, not by value.
     */
    private static final DoubleRange emptyRange = new DoubleRange(-100.0, -200.0);

    /** points to delete. Ignore <code>emptyRange</code> */
    private DoubleRange rangePts;


    /** Constructs a region deletion specification builder. */
    public RegionDeletionSpec() {
        rangePts = emptyRange;
    }


    @Override
    boolean isValid() {
        boolean result = true;

        // Rejected when still the sentinel, of zero length, or with either end below zero.
        if (rangePts == emptyRange || rangePts.length() == 0D ||
            rangePts.getLower() < 0D || rangePts.getUpper() < 0D) {
            Log.log(" * bad region deletion range");
            result = false;
        }

        return result;
    }


    /** Specifies the points to delete from the dataset. */
    public final void setRangePts(final String lowPtString, final String highPtString) {
        try {
            final double lowPt = Double.parseDouble(lowPtString);
            final double highPt = Double.parseDouble(highPtString);
            rangePts = new DoubleRange(lowPt, highPt);
        } catch (final NumberFormatException bad) {
            // Either text failing to parse drops any range set by an earlier call.
            rangePts = emptyRange;
        }
    }


    @Override
    Effect buildEffect(final AcquisitionSettings ignored) {
        // The assert only runs with assertions enabled, so callers check isValid first.
        assert isValid();

        // construct the region deletion term
        return new RegionDeletion(rangePts);
    }
}
