package bratenia.ccma.customizer.compound;

import bratenia.ccma.compound2.CompoundObserver;
import bratenia.util.expression.Expression;

/**
 * A {@link CompoundObserver} that ignores every event of the compound. Subclasses override the
 * events they need, or {@link #compoundChanged()} (or {@link #refresh()}), which every event not
 * overridden leads to.
 */
public abstract class CompoundObserverAdapter implements CompoundObserver
{
    /** Called for every change of the compound; calls {@link #refresh()}. */
    public void compoundChanged()
    {
        // Subclasses overriding compoundChanged without calling super never get refresh.
        refresh();
    }

    /** Called for every change of the compound, unless compoundChanged is overridden. */
    public void refresh()
    {
    }

    @Override
    public void onBaselineChanged()
    {
        // Every event ends here, and indices, flags and expressions are dropped. A subclass that
        // needs them overrides the specific event.
        compoundChanged();
    }

    @Override
    public void onClusterToggled(final int index, final boolean on)
    {
        compoundChanged();
    }

    @Override
    public void onPeakToggled(final int clusterIndex, final int peakIndex, final boolean on)
    {
        compoundChanged();
    }

    @Override
    public void onPeakHeightChanged(final int clusterIndex, final int peakIndex)
    {
        compoundChanged();
    }

    @Override
    public void onPeakWidthChanged(final int clusterIndex, final int peakIndex)
    {
        compoundChanged();
    }

    @Override
    public void onPeakPositionChanged(final int clusterIndex, final int peakIndex)
    {
        compoundChanged();
    }

    @Override
    public void onClusterFloorChanged(final int index)
    {
        compoundChanged();
    }

    @Override
    public void onClusterCeilingChanged(final int index)
    {
        compoundChanged();
    }

    @Override
    public void onFunctionsChange(final int index, final Expression lower, final Expression upper)
    {
        // The lower and upper expressions are passed nowhere.
        compoundChanged();
    }
}
