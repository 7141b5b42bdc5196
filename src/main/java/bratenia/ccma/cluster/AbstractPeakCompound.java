/*
 * Keeps a compound's peak data as an ordered list of PeakCluster objects plus a baseline
 * expression, and offers index-based reads and writes of cluster floor and ceiling and of peak
 * position, height and width. Each mutator calls checkWritable, changes the list or one
 * PeakCluster, then passes a Runnable to runOnEventThread that notifies the enabled listener set
 * and then the disabled set. Property setters notify only when the new value differs by equals,
 * while insertions and removals always notify. Listener registration goes through runOnEventThread
 * too, the same route the notifications use to read the two sets.
 */
package bratenia.ccma.cluster;

import bratenia.ccma.compound.IndexedCompound;
import bratenia.util.expression.Expression;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * <p>This class represents a signal (as a specialization of IndexedCompound) in the form of a list of peak clusters 
 * and their constituent peaks. Each cluster has a floor and a ceiling, and each peak has a position, height and 
 * width.</p>
 */
public abstract class AbstractPeakCompound extends IndexedCompound 
{
    //============================================================
    // Constants
    //============================================================
    static
    {
        // Both constructors start from this shared default of 5.0, and getDefaultBaseline returns
        // it whatever the current baseline is.
        DEFAULT_BASELINE = Expression.fromNumber(5.0);
    }
    //============================================================
    // Attributes
    //============================================================
    // State
    private Expression baseline;

    // Structure
    private final List clusters;
    
    // Event Handling
    private Set enabledListeners;
    /**
     * Listeners added as disabled are kept apart from enabled ones, but every notification in this
     * class still reaches both sets, enabled first; getListeners chooses between them by flag.
     */
    private Set disabledListeners;

    //============================================================
    // Constructors
    //============================================================
    /**
     * <p>Creates a new empty instance.</p>
     */
    AbstractPeakCompound()
    {
        super(true);
        // Starting from the default means baseline is not null from here on, which getBaseline
        // asserts.
        this.baseline = DEFAULT_BASELINE;
        this.clusters = new ArrayList(10);
        // Hash sets, so a listener added twice with the same flag is stored once, and the order of
        // calls within one set is unspecified.
        this.enabledListeners = Sets.newHashSet();
        this.disabledListeners = Sets.newHashSet();
    }
    /**
     * <p>Create a new instance from an existing peak compound.</p>
     *
     * @param other The peak compound from which to create this one.
     */
    AbstractPeakCompound(AbstractPeakCompound other)
    {
        // Only the inherited IndexedCompound state is copied by the super call; the peak data is
        // rebuilt through this class's own mutators, so each step passes checkWritable and queues
        // the usual notifications, and other's listeners are not carried over.
        super(other);
        this.baseline = DEFAULT_BASELINE;
        this.clusters = new ArrayList(10);
        this.enabledListeners = Sets.newHashSet();
        this.disabledListeners = Sets.newHashSet();
        // setBaseline notifies only if other's baseline differs from the default just assigned,
        // and it rejects the Expression.ZERO constant.
        setBaseline(other.getBaseline());
        for (int i = 0; i < other.size(); ++i)
        {
            // Clusters are appended in order, so cluster i of other becomes cluster i here; the
            // new PeakCluster has infinite bounds until the ceiling and floor are set.
            appendCluster();
            setClusterCeiling(i, other.getClusterCeiling(i));
            setClusterFloor(i, other.getClusterFloor(i));            
            // Peaks are appended in order, keeping peak indices equal to other's; the Expression
            // references themselves are shared, not cloned.
            for (int j = 0; j < other.getPeakCount(i); ++j)
                appendPeak(i, other.getPeakPosition(i, j), other.getPeakHeight(i, j), other.getPeakWidth(i, j));
        }
    }
    //============================================================
    // Event Handling.
    //============================================================
    public void addListener(final PeakCompoundListener listener, final boolean enabled)
    {
        // A null listener is ignored rather than rejected.
        if (null != listener)
        {
            // The set is changed inside the runnable given to runOnEventThread, the same route
            // every notification in this class uses to read the sets.
            runOnEventThread(new Runnable() 
            {
                @Override public void run() 
                {
                    // Adding the same listener with the other flag does not remove it from the
                    // first set.
                    if (enabled)
                        enabledListeners.add(listener);
                    else
                        disabledListeners.add(listener);
                }                    
            });
        }
    }
    public void removeListener(final PeakCompoundListener listener)
    {
        if (null != listener)
        {
            runOnEventThread(new Runnable() 
            {
                @Override public void run() 
                {
                    // Removes from both sets, so the caller need not know which flag the listener
                    // was added with.
                    disabledListeners.remove(listener);
                    enabledListeners.remove(listener);
                }                    
            });
        }
    }
    //============================================================
    // State Query.
    //============================================================
    public Expression getBaseline() 
    {
        assert (null != baseline);
        return baseline;
    }
    public Expression getDefaultBaseline()
    {
        return DEFAULT_BASELINE;
    }
    //============================================================
    // State Mutation.
    //============================================================
    public void setBaseline(Expression baseline) 
    {
        Preconditions.checkNotNull(baseline);
        // This is a reference comparison, so only the shared Expression.ZERO constant is rejected;
        // a different object equal to zero passes.
        Preconditions.checkArgument(baseline != Expression.ZERO);
        checkWritable();
        // Setting an equal value changes nothing and notifies no one.
        if (!baseline.equals(this.baseline))
        {
            this.baseline = baseline;
            runOnEventThread(new Runnable() 
            {
                @Override public void run() 
                {
                    // Enabled listeners are called before disabled ones; the same pair of loops
                    // recurs in every notifier below.
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(true))
                        l.onBaselineChanged();
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(false))
                        l.onBaselineChanged();
                }                    
            });
        }
    }
    //============================================================
    // Structure Mutation.
    //============================================================
    public void appendCluster()
    {
        // Appending is inserting at size(), the one index past the end that insertCluster accepts.
        insertNewCluster(this.size());
    }
    public void insertNewCluster(int index)
    {
        insertCluster(index, new PeakCluster());
    }
    protected void insertCluster(final int index, PeakCluster cluster)
    {
        // Valid indices run from 0 to size() inclusive: with 3 clusters, 3 appends and 4 throws.
        // Arguments are checked before checkWritable, so a bad one fails with
        // IllegalArgumentException first.
        if ((index > this.size()) || (index < 0) || (cluster == null))
            throw new IllegalArgumentException();
        checkWritable();
        // The PeakCluster is stored as given, not copied.
        clusters.add(index, cluster);
        // Listeners receive the index the cluster was inserted at; clusters that were at that
        // index or above have moved up by one.
        runOnEventThread(new Runnable() 
        {
            @Override public void run() 
            {
                for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(true))
                    l.onClusterToggled(index, true);
                for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(false))
                    l.onClusterToggled(index, true);
            }                    
        });
    }
    protected List getClusters()
    {
        // The view blocks adding or removing clusters, but its elements are the live PeakCluster
        // objects, which is why PeakCompound.getClusterCopy wraps one in a new PeakCluster before
        // returning it.
        return Collections.unmodifiableList(clusters);
    }
    public void removeCluster(final int index)
    {
        checkWritable();
        // An out-of-range index throws IndexOutOfBoundsException from the list and queues no
        // event; after a removal the clusters above index shift down by one.
        clusters.remove(index);
        runOnEventThread(new Runnable() 
        {
            @Override public void run() 
            {
                for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(true))
                    l.onClusterToggled(index, false);
                for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(false))
                    l.onClusterToggled(index, false);
            }                    
        });
    }
    //============================================================
    // Structure Simple Query.
    //============================================================
    @Override public int size()
    {
        // Size counts clusters, not peaks; getTotalPeakCount gives the peak count.
        return clusters.size();
    }
    //============================================================
    // Structure Compound Query.
    //============================================================
    public void setClusterFloor(final int index, final Expression floor)
    {
        checkWritable();
        PeakCluster cluster = (PeakCluster)clusters.get(index);
        // The old floor is compared before the write. A null floor counts as a change, and
        // PeakCluster.setFloor stores negative infinity in its place.
        boolean notify = !cluster.getFloor().equals(floor);
        cluster.setFloor(floor);
        if (notify)
        {
            runOnEventThread(new Runnable() 
            {
                @Override public void run() 
                {
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(true))
                        l.onClusterFloorChanged(index);
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(false))
                        l.onClusterFloorChanged(index);
                }                    
            });
        }
    }
    public Expression getClusterFloor(int index)
    {
        return ((PeakCluster)clusters.get(index)).getFloor();
    }
    public void setClusterCeiling(final int index, final Expression ceiling)
    {
        checkWritable();
        PeakCluster cluster = (PeakCluster)clusters.get(index);
        // Same pattern as setClusterFloor: a null ceiling counts as a change and is stored as
        // positive infinity.
        boolean notify = !cluster.getCeiling().equals(ceiling);
        cluster.setCeiling(ceiling);
        if (notify)
        {
            runOnEventThread(new Runnable() 
            {
                @Override public void run() 
                {
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(true))
                        l.onClusterCeilingChanged(index);
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(false))
                        l.onClusterCeilingChanged(index);
                }                    
            });
        }
    }
    public Expression getClusterCeiling(int index)
    {
        return ((PeakCluster)clusters.get(index)).getCeiling();
    }
    //============================================================
    // Structure Compound Mutation.
    //============================================================
    /**
     * Appends a peak given as amplitude, center and width: the amplitude is kept as the peak's
     * position expression and the center as its height expression, as valueAt and scaledAt read them.
     */
    public void addPeak(int clusterIndex, Expression amplitude, Expression center, Expression width)
    {
        appendPeak(clusterIndex, amplitude, center, width);
    }
    public void appendPeak(int clusterIndex, Expression position, Expression height, Expression width)
    {
        checkWritable();
        // The current peak count is the insertion index, which places the new peak last;
        // checkWritable runs again inside insertPeak.
        insertPeak(clusterIndex, getPeakCount(clusterIndex), position, height, width);
    }
    public void insertPeak(final int clusterIndex, final int peakIndex, final Expression position, Expression height, Expression width) 
    {
        // PeakCluster.insertPeak throws IllegalArgumentException for any null value, and the lists
        // throw for a peak index outside 0 to the peak count; either way no event is queued.
        checkWritable();
        ((PeakCluster)clusters.get(clusterIndex)).insertPeak(peakIndex, position, height, width);
        // Listeners get the index the peak now occupies; later peaks in the same cluster have
        // moved up by one.
        runOnEventThread(new Runnable() 
        {
            @Override public void run() 
            {
                for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(true))
                    l.onPeakToggled(clusterIndex, peakIndex, true);
                for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(false))
                    l.onPeakToggled(clusterIndex, peakIndex, true);
            }                    
        });
    }
    public void removePeak(final int clusterIndex, final int peakIndex) 
    {
        ((PeakCluster)clusters.get(clusterIndex)).removePeak(peakIndex);
        checkWritable();
        runOnEventThread(new Runnable() 
        {
            @Override public void run() 
            {
                for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(true))
                    l.onPeakToggled(clusterIndex, peakIndex, false);
                for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(false))
                    l.onPeakToggled(clusterIndex, peakIndex, false);
            }                    
        });
    }
    /**
     * <p>This method removes multiple peaks in a single call.</p>
     *
     * @param clusterIndices Indices of the clusters that own the peaks.
     * @param peakIndices Indices of the peaks within their respective clusters.
     */
    public void removePeaks(int[] clusterIndices, int[] peakIndices) 
    {
        checkWritable();
        if ((clusterIndices == null) || (peakIndices == null))
            throw new IllegalArgumentException();
        else if (clusterIndices.length != peakIndices.length)
            throw new IllegalArgumentException("Indices size mismatch");
        else if (clusterIndices.length > 0)
        {
            // Organize by clusters.
            int clusterCount = size();
            // One list of requested peak indices per existing cluster, so a cluster index outside
            // 0 to size()-1 throws from get while sorting, before any peak is removed.
            List indicesByCluster = Lists.newArrayList();
            for (int i = 0; i < clusterCount; ++i)
                indicesByCluster.add(new ArrayList());
            for (int i = 0; i < clusterIndices.length; ++i)
                ((List)indicesByCluster.get(clusterIndices[i])).add(peakIndices[i]);

            // Remove peaks in an efficient manner, from last to first, by cluster.
            for (int i = 0; i < clusterCount; ++i)
            {
                // Each removal goes through removePeak, so listeners get one removal event per
                // peak, clusters in ascending order and peaks in descending order within each.
                List peaks = (List)indicesByCluster.get(i);
                // Avoid empty clusters, thus unnecesary sorting and removal requests.
                if (peaks.size() > 0)
                {
                    Integer[] peakIndices2 = ((Integer[])peaks.toArray(new Integer[0]));
                    // Sorted ascending and walked in reverse below: removing peaks 1 and 3 of a
                    // five-peak cluster takes 3 first, then 1, whereas taking 1 first would move
                    // the original peak 3 to index 2.
                    Arrays.sort(peakIndices2);
                    // Working backwards, always remove last to avoid reindexing.
                    for (int j = peakIndices2.length - 1; j >= 0; --j)    
                        removePeak(i, peakIndices2[j]);
                }
            }
        }
    }
    //============================================================
    // Structure Compound Query.
    //============================================================
    public int getPeakCount(int clusterIndex)
    {
        return ((PeakCluster)clusters.get(clusterIndex)).peakCount();
    }
    /**
     * Sums peakCount over every cluster; a compound with no clusters gives 0.
     */
    public int getTotalPeakCount()
    {
        int sum = 0;
        for (Object c : clusters)
            sum += ((PeakCluster)c).peakCount();
        return sum;
    }
    public void setPeakHeight(final int clusterIndex, final int peakIndex, final Expression height)
    {
        checkWritable();
        PeakCluster cluster = (PeakCluster)clusters.get(clusterIndex);
        // Compared before writing: a null height counts as a change, but PeakCluster.setHeight
        // then throws IllegalArgumentException before any event is queued.
        boolean notify = !cluster.getHeight(peakIndex).equals(height);
        cluster.setHeight(peakIndex, height);
        if (notify)
        {
            runOnEventThread(new Runnable() 
            {
                @Override public void run() 
                {
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(true))
                        l.onPeakHeightChanged(clusterIndex, peakIndex);
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(false))
                        l.onPeakHeightChanged(clusterIndex, peakIndex);
                }                    
            });
        }
    }
    public Expression getPeakHeight(int clusterIndex, int peakIndex)
    {
        return ((PeakCluster)clusters.get(clusterIndex)).getHeight(peakIndex);
    }
    public void setPeakWidth(final int clusterIndex, final int peakIndex, final Expression width)
    {
        checkWritable();
        PeakCluster cluster = (PeakCluster)clusters.get(clusterIndex);
        // Same compare-then-write order as setPeakHeight, with the same null behaviour.
        boolean notify = !cluster.getWidth(peakIndex).equals(width);
        cluster.setWidth(peakIndex, width);
        if (notify)
        {
            runOnEventThread(new Runnable() 
            {
                @Override public void run() 
                {
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(true))
                        l.onPeakWidthChanged(clusterIndex, peakIndex);
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(false))
                        l.onPeakWidthChanged(clusterIndex, peakIndex);
                }                    
            });
        }
    }
    public Expression getPeakWidth(int clusterIndex, int peakIndex)
    {
        return ((PeakCluster)clusters.get(clusterIndex)).getWidth(peakIndex);
    }
    public void setPeakPosition(final int clusterIndex, final int peakIndex, final Expression position)
    {
        checkWritable();
        PeakCluster cluster = (PeakCluster)clusters.get(clusterIndex);
        // Same compare-then-write order as setPeakHeight, with the same null behaviour.
        boolean notify = !cluster.getPosition(peakIndex).equals(position);
        cluster.setPosition(peakIndex, position);
        if (notify)
        {
            runOnEventThread(new Runnable() 
            {
                @Override public void run() 
                {
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(true))
                        l.onPeakPositionChanged(clusterIndex, peakIndex);
                    for (PeakCompoundListener l: (Set<PeakCompoundListener>)getListeners(false))
                        l.onPeakPositionChanged(clusterIndex, peakIndex);
                }                    
            });
        }
    }
    public Expression getPeakPosition(int clusterIndex, int peakIndex)
    {
        return ((PeakCluster)clusters.get(clusterIndex)).getPosition(peakIndex);
    }
    //============================================================
    // Utility methods.
    //============================================================
    @Override protected Set getListeners(boolean enabled)
    {
        // The fields are null only before this class's constructor body assigns them, as when a
        // superclass constructor calls this override; the empty set then makes every notification
        // loop do nothing.
        Set listeners = enabled ? enabledListeners : disabledListeners;
        if (listeners == null)
            listeners = Collections.emptySet();
        return listeners;
    }
    //============================================================
    // Overridden Methods.
    //============================================================
    @Override public boolean equals(Object o)
    {
        // Cluster data is compared only once the inherited comparison agrees; an object that
        // passes it but is not an AbstractPeakCompound is still unequal.
        boolean result = super.equals(o);
        if (result)
        {
            if (o instanceof AbstractPeakCompound)
            {
                AbstractPeakCompound other = (AbstractPeakCompound)o;
                // The lists compare element by element with PeakCluster.equals, so order, bounds
                // and every peak value must match; listeners play no part.
                result = baseline.equals(other.baseline) && clusters.equals(other.clusters);
            }
            else
                result = false;
        }
        return result;
    }
    @Override public int hashCode()
    {
        // Only inherited state feeds the hash; baseline and clusters are left out of it.
        return super.hashCode();
    }
    //============================================================
    // Attributes
    //============================================================
    private static final Expression DEFAULT_BASELINE;
}// END: AbstractPeakCompound
