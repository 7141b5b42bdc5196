package bratenia.ccma.cluster.navigator;

import bratenia.util.range.DoubleRange;

/**
 * ClusterAdapter.
 * <p>
 * Used to insulate the ClusterNavigator code from the details of specific cluster types (specifically peaks
 * vs. regions). Note that subclasses MUST be immutable, and must contain whatever "current data" (value,
 * range, etc.) that they wish to report.
 * 
 */
public abstract class ClusterAdapter implements Comparable {

    /**
     * Decides equality, hash and the tie-break in ordering; it must be non-null and mutually
     * Comparable across adapters kept in one set.
     */
    private final Comparable key;

    /**
     * ctor - constructs a <code>ClusterAdapter</code> with non-null <code>key</code> that can be used to fetch
     * fresh properties based on what they were upon ctor.
     * 
     * @param key a non-<code>null</code> key object that can be used to access either mutable or immutable model
     *            classes in order to determine the properties associated with the cluster (m/z, range, etc).
     *            The key decides equality and hash code of the adapter, and breaks ties when two clusters have
     *            the same m/z.
     */
    public ClusterAdapter(Comparable key) {
        this.key = key;
    }

    public Comparable getKey() {
        return key;
    }

    /**
     * Compares two cluster adapters in terms of how they appear along the m/z axis. Note that the key is used
     * as a tie-breaker (which is important, as two clusters may have the same mz but will still have to be
     * zoomed to separately).
     * 
     * @param other the other cluster adapter to compare with.
     * @return 1, -1, or 0, depending on whether this cluster "appears" later than, earlier than, or at the
     *         exact same place as the specified cluster (and therefore is equal).
     */
    public int compareToCluster(ClusterAdapter other) {
        // The ordering reads getMz() on every comparison. If the m/z changes while the adapter is
        // in a TreeSet, that set's order can break.
        double mz = getMz();
        double otherMz = other.getMz();
        if (mz > otherMz) {
            return 1;
        } else if (mz < otherMz) {
            return -1;
        } else {
            // Equal m/z falls back to the key, so two clusters at the same position still count as
            // different entries.
            return key.compareTo(other.key);
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ClusterAdapter) {
            ClusterAdapter other = (ClusterAdapter) obj;
            // Equality uses only the key, while ordering uses m/z first. Two adapters with the
            // same key but different m/z are equal yet compare as unequal.
            result = key.equals(other.key);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "[ClusterAdapter: " + key + "]";
    }

    /**
     * Gets the m/z for this cluster adapter, used for ordering clusters (the zoom is determined by
     * getMzRange).
     * 
     * @return this cluster's current m/z (in points).
     */
    public abstract double getMz();

    /**
     * Gets the current range model for this cluster (i.e. the set of points to zoom to when selected).
     * <p>
     * IMPORTANT: The returned range model must behave as if it were <b>immutable</b> as it will not be copied
     * by the callers.
     * 
     * @return the current range model for which to zoom the cluster, in points.
     */
    public abstract DoubleRange getMzRange();

    /**
     * Delegates to compareToCluster.
     * 
     * @param obj the object to compare with.
     * @return an integer suitable for sorting (see compareToCluster).
     */
    @Override
    public int compareTo(Object obj) {
        return compareToCluster((ClusterAdapter) obj);
    }
}
