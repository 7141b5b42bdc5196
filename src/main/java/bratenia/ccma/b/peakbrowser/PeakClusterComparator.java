package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;

import java.util.Comparator;

/**
 * Compares cluster indices by center position, then by lowest peak
 * intensity in the PeakCompound, then by index.
 */

public final class PeakClusterComparator
implements Comparator {
    /** The PeakCompound from which intensity values are retrieved. */
    private final PeakCompound peaks;

    /**
     * Class default constructor accepts a PeakCompound.
     * @param _peaks PeakCompound that provides intensity values.
     * @precondition {@code _peaks != null}.
     */

    public PeakClusterComparator(
        final PeakCompound      _peaks
    ) {
        // Make sure the arguments are valid.
        if (_peaks == null) {
            throw new IllegalArgumentException();
        }

        // The comparator stays bound to this compound. A different compound needs a new
        // comparator.
        peaks = _peaks;
    }

    /**
     * Compares two cluster indices.
     * @precondition {@code _bInt1 >= 0 && _bInt1 < getClusterCount()}.
     * @precondition {@code _bInt2 >= 0 && _bInt2 < getClusterCount()}.
     * @param _bInt1 1st entry specified by index within PeakCompound.
     * @param _bInt2 2nd entry specified by index within PeakCompound.
     * @return - 1 if _bInt1 < _bInt2
     *           1 if _bInt1 > _bInt2
     *           0 if _bInt1 = _ _bInt2
     */

    public int compareIndices(
        final Integer  _bInt1,
        final Integer  _bInt2
    ) {
        // Compare by center frequency.
        final double centerFreq1 = peaks.midpoint(_bInt1.intValue());
        final double centerFreq2 = peaks.midpoint(_bInt2.intValue());
        // Midpoints 1.2 and 3.4 give -1. If either midpoint is NaN, both tests fail and the
        // comparison falls through to the next key.
        if (centerFreq1 < centerFreq2) {
            return -1;
        }
        if (centerFreq1 > centerFreq2) {
            return 1;
        }

        // Compare by peak intensity.
        final int peakCount1 = ((AbstractPeakCompound)peaks).getPeakCount(_bInt1.intValue());
        // Both casts assume the compound is an AbstractPeakCompound. Any other PeakCompound throws
        // ClassCastException here.
        final int peakCount2 = ((AbstractPeakCompound)peaks).getPeakCount(_bInt2.intValue());
        // The height step is skipped if either cluster has no peaks, and comparison falls through
        // to the index.
        if ((peakCount1 > 0) && (peakCount2 > 0)) {
            // Clusters with heights {5,2} and {3,4} have minima 2 and 3, so the first cluster
            // sorts earlier.
            double minimum1 = peaks.scaledAt(_bInt1.intValue(), 0);
            // Seeding with peak 0 is only reached when both counts are positive, so index 0
            // exists.
            double minimum2 = peaks.scaledAt(_bInt2.intValue(), 0);
            for (int i = 1; i < peakCount1; i++) {
                minimum1 = Math.min(minimum1, peaks.scaledAt(_bInt1.intValue(), i));
            }
            for (int i = 1; i < peakCount2; i++) {
                minimum2 = Math.min(minimum2, peaks.scaledAt(_bInt2.intValue(), i));
            }
            // Equal minima fall through to the index comparison.
            if (minimum1 < minimum2) {
                return -1;
            }
            if (minimum1 > minimum2) {
                return 1;
            }
        }

        // Order by peakIndex entries.
        if (_bInt1.intValue() < _bInt2.intValue()) {
            // Ordering by index makes the order total. Two distinct indices never compare equal,
            // so repeated sorts give the same order.
            return -1;
        }
        if (_bInt1.intValue() > _bInt2.intValue()) {
            return 1;
        }
        // Reached only when both arguments hold the same index.
        return 0;
    }

    /**
     * {@code compare(Object, Object)}
     * @precondition {@code _bInt1 >= 0 && _bInt1 < getClusterCount()}.
     * @precondition {@code _bInt2 >= 0 && _bInt2 < getClusterCount()}.
     * @param _bInt1 1st entry specified by index within PeakCompound.
     * @param _bInt2 2nd entry specified by index within PeakCompound.
     * @return -1 if _bInt1 < _bInt2
     *          1 if _bInt1 > _bInt2
     *          0 if _bInt1 = _bInt2.
     */

    @Override
    public int compare(
        final Object  _bInt1,
        final Object  _bInt2
    ) {
        // Non-Integer arguments throw ClassCastException.
        return compareIndices((Integer)_bInt1, (Integer)_bInt2);
    }
}
