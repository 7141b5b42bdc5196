package bratenia.ccma.cluster;

import bratenia.ccma.compound.CellSource;

/**
 * <p>Peak cluster lists listener interface, for classes that are responsible for maintaining views of their state. 
 * This type specializes a <code>CellSource</code>.</p>
 *
 * @see CellSource
 */
public interface PeakCompoundListener extends CellSource
{
    public void onBaselineChanged();
    /**
     * Events for added and removed clusters and peaks carry the index at the time of the change;
     * later positions have shifted by one.
     */
    public void onClusterToggled(int index, boolean on);
    public void onPeakToggled(int clusterIndex, int peakIndex, boolean on);
    public void onPeakHeightChanged(int clusterIndex, int peakIndex);
    public void onPeakWidthChanged(int clusterIndex, int peakIndex);
    public void onPeakPositionChanged(int clusterIndex, int peakIndex);
    public void onClusterFloorChanged(int index);
    public void onClusterCeilingChanged(int index);
}// END: PeakCompoundListener
