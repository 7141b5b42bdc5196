package bratenia.ccma.library;

import bratenia.util.Strings;
import bratenia.util.expression.Expression;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A cluster of a library compound: its floor and ceiling expressions and its peaks, in the order
 * they were added.
 */
public final class Cluster implements Iterable
{
    private final LibraryCompound compound;
    private final int index;
    private final Expression floor;
    private final Expression ceiling;
    private final List peaks = Lists.newArrayList();

    /**
     * Only compound is checked. floor and ceiling may be null, and index is not checked for
     * uniqueness.
     */
    public Cluster(final LibraryCompound compound, final int index, final Expression floor,
        final Expression ceiling)
    {
        if (compound == null) { throw new IllegalArgumentException("received null argument"); }
        this.compound = compound;
        this.index = index;
        this.floor = floor;
        this.ceiling = ceiling;
    }

    /** Adds a peak built from a copy of the given data; invalid data is rejected by Peak. */
    public void addPeak(final PeakData peakData)
    {
        peaks.add(new Peak(this, peakData));
    }

    public LibraryCompound getCompound()
    {
        return compound;
    }

    public int getIndex()
    {
        return index;
    }

    public Expression getFloor()
    {
        return floor;
    }

    public Expression getCeiling()
    {
        return ceiling;
    }

    public int getPeakCount()
    {
        return peaks.size();
    }

    @Override
    public Iterator iterator()
    {
        // The view is read-only, so peaks can only be added through addPeak.
        return Collections.unmodifiableList(peaks).iterator();
    }

    @Override
    public String toString()
    {
        // For example, index 3 gives "{Cluster 3}".
        return Strings.format("{Cluster %d}", index);
    }
}
