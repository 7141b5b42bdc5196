package bratenia.ccma.j.overlay;

/**
 * Sort key identifying a peak within a spin system.
 */
public final class ClusterKey implements Comparable
{
    /**
     * Constructor
     *
     * @param spinIndex spin index
     * @param peakIndex peak index
     */
    public ClusterKey(final int spinIndex, final int peakIndex)
    {
        if (spinIndex < 0 || peakIndex < 0)
        {
            throw new IllegalArgumentException();
        }
        this.spinIndex = spinIndex;
        this.peakIndex = peakIndex;
    }


    /**
     * @return the spinIndex
     */
    public final int getSpinIndex()
    {
        return spinIndex;
    }


    /**
     * @return the peakIndex
     */
    public final int getPeakIndex()
    {
        return peakIndex;
    }


    /**
     * Compare for sorting
     *
     * @param that other key
     *
     * @return 0 if equal, -1 if less than, +1 is greater than
     */
    public int compareKeys(final ClusterKey that)
    {
        // Orders by spin index first, then peak index, which gives the navigator's TreeSet order.
        if (this.spinIndex < that.spinIndex)
        {
            return -1;
        }
        if (this.spinIndex > that.spinIndex)
        {
            return 1;
        }
        if (this.peakIndex < that.peakIndex)
        {
            return -1;
        }
        if (this.peakIndex > that.peakIndex)
        {
            return 1;
        }
        return 0;
    }


    /**
     * Test key equality.
     *
     * @param obj key to compare
     */
    @Override
    public boolean equals(final Object obj)
    {
        boolean result = false;
        if (obj instanceof ClusterKey)
        {
            final ClusterKey that = (ClusterKey) obj;
            result = this.spinIndex == that.spinIndex
                    && this.peakIndex == that.peakIndex;
        }
        return result;
    }


    /**
     * Use a hash code compatible with the equals method.
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Equal keys give equal hashes, as equals requires; different keys may collide.
        return spinIndex * 43 + peakIndex * 27;
    }


    /**
     * Compare for sorting
     *
     * @param that other key
     *
     * @return 0 if equal, -1 if less than, +1 is greater than
     */
    @Override
    public int compareTo(final Object that)
    {
        // Raw Comparable; a non-ClusterKey argument throws ClassCastException.
        return compareKeys((ClusterKey) that);
    }

    /** Spin system index */
    private final int spinIndex;

    /** Peak index within a spin system */
    private final int peakIndex;
}
