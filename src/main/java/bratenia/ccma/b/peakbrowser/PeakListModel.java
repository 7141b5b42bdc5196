package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.model.compound.ClusterListener;
import bratenia.ccma.model.compound.CompoundListener;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.expression.Expression;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;

/******************************************************************************
 * A list model for the peak browser.
 *
 ******************************************************************************/

final class PeakListModel extends AbstractListModel
{
    /** List of peaks that are currently being displayed, in sorted order. */
    private final List peaks = new ArrayList();

    /** Owning controller. */
    private final CustomizerController owner;

    //  Sorting ================================================================

    /** Comparator determines the sorting order. */
    private Comparator comparator = null;

    /** Indicates whether or not we are updating. */
    private boolean updating = false;

    //  Listeners / Events =====================================================

    /** Responds to compound changes. */
    private StateListener compoundListener;

    /** Responds to spectrum changes. */
    private CompoundListener spectrumListener;

//  Constructors ---------------------------------------------------------------------------------

    /** Creates a model for the peak browser list. */
    PeakListModel(final CustomizerController owner)
    {
        Preconditions.checkNotNull(owner);
        this.owner = owner;

        final RegionCompound compound = owner.getCompoundNavigator().getClusterCompound();
        this.comparator = (compound == null) ? null : new PeakIndexComparator(compound);

        registerListeners();
        reloadPeaks();
    }

//  Public Methods and Interfaces ----------------------------------------------------------------

    public void dispose()
    {
        unregisterListeners();
    }

    /** Returns the number of items in this list. */
    @Override
    public int getSize()
    {
        return peaks.size();
    }

    /** Returns the peak at the specified index. */
    @Override
    public Object getElementAt(final int ix)
    {
        return this.peaks.get(ix);
    }

    /** Indicates whether or not the peak list is currently updating. */
    boolean isUpdating()
    {
        return this.updating;
    }

    /** Finds the position of the peak with the specified index in this model. Returns -1 if not found. */
    @SuppressWarnings("boxing")
    int indexOfPeak(final int peakIndex)
    {
        // The int is boxed to Integer, so List.indexOf compares values and not object references.
        return this.peaks.indexOf(peakIndex);
    }

//  Internal Methods -----------------------------------------------------------------------------

    /** Registers with event sources. */
    private void registerListeners()
    {
        //  Register compound/spectrum change listeners
        final SelectionController selection = owner.getCompoundNavigator();
        compoundListener = new StateListener()
        {
            @Override
            public void onStateChanged(final ObservableState state, final String key)
            {
                if ("compound".equals(key))
                {
                    //  Match the comparator to the current compound
                    final RegionCompound compound = selection.getClusterCompound();
                    // A new comparator is built for each compound, because it holds that compound
                    // and would otherwise sort against stale ranges.
                    comparator = (compound == null) ? null : new PeakIndexComparator(compound);

                    // The comparator is replaced before reloading, because reloadPeaks sorts with
                    // this field.
                    reloadPeaks();
                }
                else if ("spctrum".equals(key))
                {
                    // A "spctrum" change keeps the same peaks and only reorders them.
                    sortPeaks();
                }
            }
        };
        selection.addPropertyListener(compoundListener, "compound");
        selection.addPropertyListener(compoundListener, "spctrum");

        spectrumListener = new ClusterListener()
        {
            @Override
            public void onFunctionsChange(int index, Expression amplitude, Expression ppmOffset)
            {
                // A value change can move a peak's position, so only the order is refreshed.
                sortPeaks();
            }

            @Override
            public void onClusterToggled(final int index, final boolean checked)
            {
                // Checking or unchecking an item reloads the whole list.
                reloadPeaks();
            }
        };
        selection.getListenerHub().addClusterListener(spectrumListener, false);
    }

    /** Unregisters from event sources. */
    private void unregisterListeners()
    {
        this.owner.getCompoundNavigator().removeListener(compoundListener);

        //  Unregister composite change listeners from spectrum
        this.owner.getCompoundNavigator().getListenerHub().removeClusterListener(spectrumListener);
    }

    /** Re-sorts the peaks. This is called when the spectrum itself is modified. */
    private void sortPeaks()
    {
        if (this.comparator != null)
        {
            Collections.sort(this.peaks, this.comparator);
            // On an empty list this fires the range 0 to -1.
            fireContentsChanged(this, 0, getSize() - 1);
        }
        else
        {
            // Without a comparator there is no compound, so the list must already be empty; any
            // other state throws IllegalStateException.
            Preconditions.checkState(this.peaks.isEmpty());
        }
    }

    /**
     * Repopulates the list with peaks from the compound.
     * This just reloads everything, discards existing items and adds new items.
     */
    @SuppressWarnings("boxing")
    private void reloadPeaks()
    {
        final SelectionController selection = owner.getCompoundNavigator();
        final List list = new LinkedList();
        // The updating flag is exposed through isUpdating, so listeners can tell when remove and
        // add events come from a reload.
        this.updating = true;

        // Peak compounds are not listed; for them the list ends up empty.
        if (!selection.isPeakCompound())
        {
            final RegionCompound compound = selection.getClusterCompound();

            if (compound != null)
            {
                final int peakCount = compound.size();
                for (int i = 0; i < peakCount; ++i)
                    list.add(i);

                // Passing a null comparator sorts by natural Integer order.
                Collections.sort(list, this.comparator);
            }
        }

        //  Remove all old peak items
        final int size = this.peaks.size();

        // The list is cleared and refilled with two events, so list views never see a partial
        // change.
        if (size > 0)
        {
            this.peaks.clear();
            fireIntervalRemoved(this, 0, size - 1);
        }

        //  Add all new peak items
        if (!list.isEmpty())
        {
            this.peaks.addAll(list);
            fireIntervalAdded(this, 0, this.peaks.size() - 1);
        }

        this.updating = false;
    }

} // class PeakListModel
