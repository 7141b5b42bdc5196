package bratenia.ccma.cluster;

import bratenia.ccma.compound.CompoundKey;

import com.google.common.base.Preconditions;

/**
 * <p>This class denotes the unique identification for a cluster segment within the collection of peak cluster segments 
 * of a compound.</p>
 */
public final class ClusterKey implements Comparable
{
    //============================================================
    // Constructors
    //============================================================
    /**
     * <p>Create a new key pointing to a cluster.</p>
     *
     * @param cluster Key of the signal (cluster collection) to which this cluster segment belongs.
     * @param index Index of the cluster whithin the signal (cluster collection).
     */
    public ClusterKey(CompoundKey cluster, int index)
    {
        Preconditions.checkNotNull(cluster);
        Preconditions.checkArgument(index >= 0);
        this.cluster = cluster;
        this.index = index;
    }
    //============================================================
    // State Query.
    //============================================================
    public CompoundKey getCluster()
    {
        return cluster;
    }
    public int getIndex()
    {
        return index;
    }
    //============================================================
    // Overridden Methods.
    //============================================================
    @Override public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof ClusterKey)
        {
            ClusterKey other = (ClusterKey)o;
            result = cluster.equals(other.cluster) && (index == other.index);
        }
        return result;
    }
    @Override public int hashCode()
    {
        // For example, index 3 adds 3000 to the compound key's hash.
        return cluster.hashCode() + index * 1000;
    }
    @Override public String toString()
    {
        return "[ClusterKey: " + cluster.getName() + ", " + index + "]";
    }
    //============================================================
    // Comparable implementation.
    //============================================================
    public int compareKey(ClusterKey other)
    {
        // Keys are ordered first by compound key, then by cluster index. Subtracting the indices
        // cannot overflow, because both are at least zero.
        int result = cluster.compareKeys(other.cluster);
        if (result == 0)
            result = index - other.index;
        return result;
    }
    @Override public int compareTo(Object o)
    {
        return compareKey((ClusterKey)o);
    }
    //============================================================
    // Attributes
    //============================================================
    // Key
    private final CompoundKey cluster;
    private final int index;
}// END: ClusterKey
