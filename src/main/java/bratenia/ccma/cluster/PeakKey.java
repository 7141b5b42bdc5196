package bratenia.ccma.cluster;

import bratenia.ccma.compound.CompoundKey;

import com.google.common.base.Preconditions;

/**
 * <p>This class denotes the unique identification for a peak segment within the collection of peak cluster segments 
 * of a compound.</p>
 */
public final class PeakKey implements Comparable
{
    //============================================================
    // Constructors
    //============================================================
    /**
     * <p>Create a new key pointing to a peak.</p>
     *
     * @param key Key of the signal (cluster collection) to which this peak segment belongs. This field is required.
     * @param clusterIndex Index of the cluster within the signal (cluster collection). This field is required.
     * @param peakIndex Index of the peak within the cluster.
     */
    public PeakKey(CompoundKey key, int clusterIndex, int peakIndex)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(clusterIndex >= 0);
        Preconditions.checkArgument(peakIndex >= 0);
        // This builds the same kind of ClusterKey as the other constructor, so keys made either
        // way compare equal.
        this.clusterKey = new ClusterKey(key, clusterIndex);
        this.peakIndex = peakIndex;
    }
    /**
     * <p>Create a new key pointing to a peak.</p>
     *
     * @param key Key of the cluster to which this peak segment belongs. This field is required.
     * @param peakIndex Index of the peak within the cluster.
     */
    public PeakKey(ClusterKey key, int peakIndex)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(peakIndex >= 0);
        this.clusterKey = key;
        this.peakIndex = peakIndex;
    }
    //============================================================
    // State Query.
    //============================================================
    public CompoundKey getCluster()
    {
        return clusterKey.getCluster();
    }
    public int getClusterIndex()
    {
        return clusterKey.getIndex();
    }
    public int getPeakIndex()
    {
        return peakIndex;
    }
    //============================================================
    // Overridden Methods.
    //============================================================
    @Override public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof PeakKey)
        {
            PeakKey other = (PeakKey)o;
            result = clusterKey.equals(other.clusterKey) && (peakIndex == other.peakIndex);
        }
        return result;
    }
    @Override public int hashCode()
    {
        // For example, peak 4 adds 40 to the cluster key's hash.
        return clusterKey.hashCode() + peakIndex * 10;
    }
    @Override public String toString()
    {
        return "[" + getCluster().getName() + ", Cluster " + getClusterIndex() + ", Peak " + 
                getPeakIndex() + "]";
    }
    //============================================================
    // Comparable implementation.
    //============================================================
    public int comparePeakKey(PeakKey other)
    {
        int result = clusterKey.compareKey(other.clusterKey);
        if (result == 0)
            result = peakIndex - other.peakIndex;
        return result;
    }
    @Override public int compareTo(Object o)
    {
        return comparePeakKey((PeakKey)o);
    }
    //============================================================
    // Attributes
    //============================================================
    // Key
    private final ClusterKey clusterKey;
    private final int peakIndex;
}// END: PeakKey
