package bratenia.ccma.library;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * A compound of a legacy library: its data and its clusters. Clusters of one transform group (see
 * {@link CompoundData#getTransformGroup(Integer)}) share one cluster id of the imported compound.
 */
public class LibraryCompound
{
    private final CompoundLibrary library;
    private final CompoundData data;
    private final List clusters = Lists.newArrayList();
    private int[] clusterIds = new int[0];
    private int emptyClusterCount = 0;

    public LibraryCompound(final CompoundLibrary library, final CompoundData data)
    {
        if (library == null || data == null) { throw new IllegalArgumentException("received null argument"); }
        this.library = library;
        // The object that is validated and kept is the new CompoundData built from data, not the
        // argument itself.
        this.data = new CompoundData(data);
        if (!this.data.isValid()) { throw new IllegalArgumentException("can't construct a compound with an invalid CompoundData object"); }
    }

    public LibraryCompound(final CompoundLibrary library, final LibraryCompound compound)
    {
        // Clusters are rebuilt instead of shared, because each Cluster points to its compound;
        // peaks are rebuilt from their data.
        this(library, compound.data);
        for (Iterator i = compound.clusters.iterator(); i.hasNext();) {
            final Cluster cluster = (Cluster) i.next();
            final Cluster copy = new Cluster(this, cluster.getIndex(), cluster.getFloor(), cluster.getCeiling());
            for (Iterator p = cluster.iterator(); p.hasNext();) {
                copy.addPeak(((Peak) p.next()).getPeakData());
            }
            addMultiplet(copy);
        }
        finish();
    }

    public CompoundLibrary getLibrary()
    {
        return library;
    }

    public long getCCID()
    {
        return data.getCCID();
    }

    public long getCcid()
    {
        return getCCID();
    }

    public String getName()
    {
        return data.getName();
    }

    /**
     * @return the name of the library the compound comes from
     */
    public String getLabel()
    {
        return library.getDisplayName();
    }

    public Cluster createMultiplet(final Group group)
    {
        if (group == null || !group.isValid()) { throw new IllegalArgumentException("invalid cluster data"); }
        return new Cluster(this, group.getClusterID(), group.getFloorExpn(), group.getCeilingExpn());
    }

    public void addMultiplet(final Cluster cluster)
    {
        if (cluster == null) { throw new IllegalArgumentException("received null argument"); }
        clusters.add(cluster);
    }

    /**
     * Maps each cluster to the cluster id of the imported compound: the clusters of one transform
     * group share an id, every other cluster gets its own. Called once all clusters are added.
     */
    public void finish()
    {
        // Ids are numbered from 0 in the order each key is first met. Example: clusters with index
        // 0, 1 and 2, where 1 and 2 form one transform group, give ids 0, 1, 1 and a count of 2.
        final Map idsByGroup = Maps.newHashMap();
        // Until this first call the array is empty, so getClusterId returns -1 for every index.
        clusterIds = new int[clusters.size()];
        for (int ii = 0; ii < clusters.size(); ii++) {
            final Integer index = Integer.valueOf(((Cluster) clusters.get(ii)).getIndex());
            final SortedSet group = data.getTransformGroup(index);
            final Object key = (group == null) ? index : group.first();
            Integer id = (Integer) idsByGroup.get(key);
            if (id == null) {
                id = Integer.valueOf(idsByGroup.size());
                idsByGroup.put(key, id);
            }
            clusterIds[ii] = id.intValue();
        }
        emptyClusterCount = idsByGroup.size();
    }

    public int getClusterCount()
    {
        return clusters.size();
    }

    /**
     * @return the number of clusters of the imported compound
     */
    public int getEmptyClusterCount()
    {
        return emptyClusterCount;
    }

    public Cluster getCluster(final int index)
    {
        return (index >= 0 && index < clusters.size()) ? (Cluster) clusters.get(index) : null;
    }

    /**
     * @return the cluster id in the imported compound of the cluster at the given index, or -1
     */
    public int getClusterId(final int index)
    {
        // Gives -1 for an index out of range, or for any index before finish has run.
        return (index >= 0 && index < clusterIds.length) ? clusterIds[index] : -1;
    }

    public int getTotalPeakCount()
    {
        int count = 0;
        for (Iterator i = clusters.iterator(); i.hasNext();) {
            count += ((Cluster) i.next()).getPeakCount();
        }
        return count;
    }

    @Override
    public String toString()
    {
        return "{Compound " + getCCID() + ": " + getName() + "}";
    }
}
