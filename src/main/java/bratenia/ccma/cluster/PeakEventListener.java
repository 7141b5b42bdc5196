/*
 * Gives every cluster and peak callback of the listener interface an empty body, so a subclass
 * overrides only the events it cares about and stays compiling when it ignores the rest.
 */
package bratenia.ccma.cluster;

/**
 * An adapter for {@link PeakCompoundListener}: every event is ignored unless overridden.
 */
public abstract class PeakEventListener implements PeakCompoundListener
{
    public void onBaselineChanged()
    {
    }

    public void onClusterToggled(int index, boolean on)
    {
    }

    public void onPeakToggled(int clusterIndex, int peakIndex, boolean on)
    {
    }

    public void onPeakHeightChanged(int clusterIndex, int peakIndex)
    {
    }

    public void onPeakWidthChanged(int clusterIndex, int peakIndex)
    {
    }

    public void onPeakPositionChanged(int clusterIndex, int peakIndex)
    {
    }

    public void onClusterFloorChanged(int index)
    {
    }

    public void onClusterCeilingChanged(int index)
    {
    }
}
