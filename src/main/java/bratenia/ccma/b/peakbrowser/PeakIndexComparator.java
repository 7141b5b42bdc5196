/*
 * Orders Integer indices by the ranges that a RegionCompound holds at those indices, so sorting a
 * list of indices follows range order, not numeric order. The raw compare casts both arguments and
 * hands them to compareIndices, which does the work.
 */
package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.model.compound.RegionCompound;

import com.google.common.base.Preconditions;

import java.util.Comparator;

public final class PeakIndexComparator
        implements Comparator
{
    private final RegionCompound    compound;

    public PeakIndexComparator(final RegionCompound compound)
    {
        Preconditions.checkNotNull(compound);
        this.compound = compound;
    }

    /** Compares two peak indices by the ranges that the compound holds at those indices. */
    @SuppressWarnings("boxing")
    public int compareIndices(final Integer index1, final Integer index2)
    {
        return compound.rangeAt(index1).compareRange(compound.rangeAt(index2));
    }

    //
    //  Implements Comparator
    //

    @Override
    @SuppressWarnings("boxing")
    public int compare(final Object object1, final Object object2)
    {
        // A non-Integer argument fails here with a ClassCastException.
        return compareIndices((Integer)object1, (Integer)object2);
    }
}
