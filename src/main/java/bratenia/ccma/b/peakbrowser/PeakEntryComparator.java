package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;

import java.util.Comparator;

/**
 * Performs comparing of PeakIndex
 * instances based on intensity values in the PeakCompound.
 *
 * \ingroup Service
 */

public final class PeakEntryComparator
implements Comparator {
    /** The PeakCompound from which intensity values are retrieved. */
    private final PeakCompound peaks;

    /**
     * Class default constructor accepts a PeakCompound.
     * @param _peaks PeakCompound that provides intensity values.
     * @precondition {@code _peaks != null}.
     */

    public PeakEntryComparator(
        final PeakCompound      _peaks
    ) {
        // Make sure the arguments are valid.
        if (_peaks == null) {
            throw new IllegalArgumentException();
        }

        peaks = _peaks;
    }

    /**
     * Compares two peakIndices by intensity values.
     * @param _bInt1 1st entry.
     * @param _bInt2 2nd entry.
     * @return - 1 if _bInt1 < _bInt2
     *           1 if _bInt1 > _bInt2
     *           0 if _bInt1 = _ _bInt2
     */

    public int compareByIntensity(
        final PeakIndex     _bInt1,
        final PeakIndex     _bInt2
    ) {
        // Compare by intensity value.
        final double intensity1 = peaks.scaledAt(_bInt1.getClusterIndex(), _bInt1.getPeakIndex());
        final double intensity2 = peaks.scaledAt(_bInt2.getClusterIndex(), _bInt2.getPeakIndex());
        if (intensity1 < intensity2) {
            return -1;
        }
        if (intensity1 > intensity2) {
            return 1;
        }

        // Order by cluster entries.
        if (_bInt1.getClusterIndex() < _bInt2.getClusterIndex()) {
            return -1;
        }
        if (_bInt1.getClusterIndex() > _bInt2.getClusterIndex()) {
            return 1;
        }

        // Order by peak entries.
        if (_bInt1.getPeakIndex() < _bInt2.getPeakIndex()) {
            return -1;
        }
        if (_bInt1.getPeakIndex() > _bInt2.getPeakIndex()) {
            return 1;
        }
        return 0;
    }

    /**
     * {@code compare(Object, Object)}
     * @param _bInt1 1st entry.
     * @param _bInt2 2nd entry.
     * @return -1 if _bInt1 < _bInt2
     *          1 if _bInt1 > _bInt2
     *          0 if _bInt1 = _bInt2.
     */

    @Override
    public int compare(
        final Object  _bInt1,
        final Object  _bInt2
    ) {
        // Non-PeakIndex arguments throw ClassCastException.
        return compareByIntensity((PeakIndex)_bInt1, (PeakIndex)_bInt2);
    }
}
