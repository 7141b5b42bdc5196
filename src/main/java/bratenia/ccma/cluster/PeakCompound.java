/*
 * Adds PeakIndex-based forms of the index-pair operations inherited through CachedValueModel and
 * AbstractPeakCompound, plus validity checks and copy helpers. Each PeakIndex method unpacks the
 * cluster and peak index and delegates, so bounds, writability and notifications are all handled
 * by the inherited methods. The copy helpers produce and consume opaque Object values, an
 * Expression[3] for a peak and a detached PeakCluster for a cluster, and insert them back at a
 * chosen index.
 */
package bratenia.ccma.cluster;

import bratenia.util.expression.Expression;

import com.google.common.base.Preconditions;

/**
 * <p>This class represents a complete model of a collection of <b>Peak Clusters</b>. Allows the user to modify 
 * their properties as well as the individual peaks inside.</p>
 *
 * @see CachedValueModel
 */
public final class PeakCompound extends CachedValueModel
{
    //============================================================
    // Constructors
    //============================================================
    public PeakCompound()
    {
        super();
    }
    public PeakCompound(PeakCompound other)
    {
        super(other);
    }
    //============================================================
    // Query.
    //============================================================
    public boolean isValidPeak(int clusterIndex, int peakIndex)
    {
        // isValidIndex is tested first so the cluster list is read only for an existing cluster;
        // the peak index must then lie in 0 to peakCount()-1.
        return isValidIndex(clusterIndex) && ((peakIndex >= 0) && 
                (peakIndex < ((PeakCluster)getClusters().get(clusterIndex)).peakCount()));
    }
    public boolean hasPeak(PeakIndex peak)
    {
        return isValidPeak(peak.getClusterIndex(), peak.getPeakIndex());
    }
    //============================================================
    // Peak Mutation.
    //============================================================
    public void removePeak(PeakIndex peak)
    {
        removePeak(peak.getClusterIndex(), peak.getPeakIndex());
    }
    public void removePeaks(PeakIndex[] peaks)
    {
        // A null array is ignored; an empty one reaches removePeaks with zero-length arrays and
        // removes nothing.
        if (peaks != null)
        {
            int[] clusterIndices = new int[peaks.length];
            int[] peakIndices = new int[peaks.length];
            // Unpacks into the two parallel arrays the inherited removePeaks expects, keeping
            // element i of each paired.
            for (int i = 0; i < peaks.length; ++i)
            {
                clusterIndices[i] = peaks[i].getClusterIndex();
                peakIndices[i] = peaks[i].getPeakIndex();
            }
            removePeaks(clusterIndices, peakIndices);
        }
    }
    //============================================================
    // Peak Value Mutation.
    //============================================================
    public void setPeakHeight(PeakIndex peak, Expression height) 
    {
        setPeakHeight(peak.getClusterIndex(), peak.getPeakIndex(), height);
    }
    public Expression getPeakHeight(PeakIndex peak)
    {
        return getPeakHeight(peak.getClusterIndex(), peak.getPeakIndex());
    }
    public void setPeakWidth(PeakIndex peak, Expression width) 
    {
        setPeakWidth(peak.getClusterIndex(), peak.getPeakIndex(), width);
    }
    public double getPeakMagnitude(PeakIndex peak) 
    {
        // Magnitude, offset and scale are read from the inherited valueAt, ratioAt and scaledAt
        // for this peak's cluster and peak index.
        return valueAt(peak.getClusterIndex(), peak.getPeakIndex());
    }
    public Expression getPeakWidth(PeakIndex peak)
    {
        return getPeakWidth(peak.getClusterIndex(), peak.getPeakIndex());
    }
    public double getPeakOffset(PeakIndex peak)
    {
        return ratioAt(peak.getClusterIndex(), peak.getPeakIndex());
    }
    public void setPeakPosition(PeakIndex peak, Expression position) 
    {
        setPeakPosition(peak.getClusterIndex(), peak.getPeakIndex(), position);
    }
    public Expression getPeakPosition(PeakIndex peak)
    {
        return getPeakPosition(peak.getClusterIndex(), peak.getPeakIndex());
    }    
    public double getPeakScale(PeakIndex peak)
    {
        return scaledAt(peak.getClusterIndex(), peak.getPeakIndex());
    }
    //============================================================
    // Copy Mutation.
    //============================================================
    public Object getPeakValues(int clusterIndex, int peakIndex)
    {
        // Start allways with position.
        Expression[] values = new Expression[3];
        values[0] = getPeakPosition(clusterIndex, peakIndex);
        values[1] = getPeakHeight(clusterIndex, peakIndex);
        values[2] = getPeakWidth(clusterIndex, peakIndex);
        // The order position, height, width is the order setPeakValues reads back.
        return values;
    }
    public void setPeakValues(int clusterIndex, int peakIndex, Object copy)
    {
        Preconditions.checkArgument(copy instanceof Expression[]);
        Expression[] values = (Expression[])copy;
        // Inserts a new peak at peakIndex rather than overwriting the one there, so pasting a copy
        // moves later peaks up by one.
        insertPeak(clusterIndex, peakIndex, values[0], values[1], values[2]);
    }
    public Object getClusterCopy(int clusterIndex)
    {
        PeakCluster cluster = (PeakCluster)getClusters().get(clusterIndex);
        // The copy owns its lists, so the returned object stays as it is when this compound's
        // cluster is later edited.
        return new PeakCluster(cluster);
    }
    public void setCluster(int index, Object copy)
    {
        Preconditions.checkArgument(copy instanceof PeakCluster);
        // The copy is inserted, not merged: clusters at index and above move up by one, and the
        // object is stored as given.
        insertCluster(index, (PeakCluster)copy);
    }
    //============================================================
    // Overridden Methods.
    //============================================================
    @Override public String toString()
    {
        return "[PeakCompound: " + getName() + "]";
    }
}// END: PeakCompound
