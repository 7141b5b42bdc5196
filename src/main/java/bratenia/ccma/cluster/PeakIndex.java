package bratenia.ccma.cluster;

import bratenia.util.Strings;

import com.google.common.base.Preconditions;

/**
 * <p>This class denotes the relative position of a peak in relation to the entire peak cluster list. A peak index is 
 * a particular relation between cluster segments and the peaks to to them.</p>
 */
public final class PeakIndex implements Comparable
{
    //============================================================
    // Constructors
    //============================================================
    /**
     * <p>This function/constructor initializes a new peak index object with the corresponding cluster and peak 
     * indices.</p>
     *
     * @param clusterIndex Index of the cluster to which this peak belongs in the container signal at the 
     * time of this object's creation.
     * @param peakIndex Index of the actual peak inside it's cluster.
     */        
    public PeakIndex(int clusterIndex, int peakIndex)
    {
        // Negative indices are rejected, so every index is zero or more.
        Preconditions.checkArgument(clusterIndex >= 0);
        Preconditions.checkArgument(peakIndex >= 0);
        this.clusterIndex = clusterIndex;
        this.peakIndex = peakIndex;
    }
    //============================================================
    // State Query.
    //============================================================
    public final int getClusterIndex()
    {
        return clusterIndex;
    }
    public final int getPeakIndex()
    {
        return peakIndex;
    }
    @Override public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof PeakIndex)
        {
            PeakIndex other = (PeakIndex)o;
            result = (clusterIndex == other.getClusterIndex()) && (peakIndex == other.getPeakIndex());
        }
        return result;
    }
    @Override public int hashCode()
    {
        // For example, cluster 2 and peak 1 give 26 + 15000 = 15026.
        return clusterIndex * 13 + peakIndex * 15000;
    }
    //============================================================
    // Comparable implementation.
    //============================================================
    /**
     * <p>Compares the peak indexing values contained in a <code>PeakIndex</code> object as an integer (as done by 
     * the <code>Comparable</code> interface). For ordering purposes, a peak index object is always smaller if its 
     * cluster is smaller. If their clusters are the same, the object with the smaller peak would be the smaller 
     * object. In an ordered tree, <code>o1</code> would be a lefter node in relation to <code>o2</code> if 
     * <code>o1.compareIndex(o2) < 0</code>.</p>
     *
     * @param other Peak index to compare to.
     * @return <code>int</code> The ordering that this peak index should have in relation to <code>other</code>.
     *
     * @see Comparable
     */
    public int compareIndex(PeakIndex other)
    {
        PeakIndex a = this;
        // The order is cluster first and then peak, which is the same order removePeaks uses
        // within one cluster.
        if (a.getClusterIndex() < other.getClusterIndex())
            return -1;
        else if (a.getClusterIndex() > other.getClusterIndex())
            return 1;
        else if (a.getPeakIndex() < other.getPeakIndex())
            return -1;
        else if (a.getPeakIndex() > other.getPeakIndex())
            return 1;
        else
            return 0;
    }

    /**
     * <p>This function/method generates a string representation of this object.</p>
     *
     * @return <code>string</code> A well formatted string representation of this object.
     */        
    //============================================================
    // Overridden Methods.
    //============================================================
    @Override public String toString()
    {
        return Strings.format("[Cluster %d, Peak %d]", getClusterIndex(), getPeakIndex());
    }
    //============================================================
    // Comparable implementation.
    //============================================================
    @Override public int compareTo(Object other)
    {
        return compareIndex((PeakIndex)other);
    }
    //============================================================
    // Attributes
    //============================================================
    // Key
    private final int clusterIndex;
    private final int peakIndex;
}// END: PeakIndex
