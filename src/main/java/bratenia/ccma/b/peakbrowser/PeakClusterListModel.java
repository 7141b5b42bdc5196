package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakEventListener;
import bratenia.ccma.cluster.PeakCompoundListener;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.ListenerHub;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model of the cluster indices of the current peak compound.
 */

final class PeakClusterListModel
extends AbstractListModel {
    /**
     * True only while rebuild runs. It is never set by resort.
     */
    private boolean updating;
    private final CustomizerController mainWindow;
    /**
     * Holds Integer cluster indices, kept sorted by the comparator.
     */
    private final List peaks;
    /**
     * Null exactly when there is no current peak compound. It is set here and on every "compound"
     * change.
     */
    private Comparator comparator;
    private StateListener selectionListener;
    private PeakCompoundListener peakListener;

    /**
     *  Constructor
     *  @param _mainWindow {@code CustomizerController} for the application.
     * @precondition {@code _mainWindow != null}.
     */

    PeakClusterListModel(
        final CustomizerController _mainWindow
    ) {
        super();

        // Make sure the arguments are valid.
        if (_mainWindow == null) {
            throw new IllegalArgumentException();
        }

        // Initialize instance variables.
        updating = false;
        mainWindow = _mainWindow;
        // The list is filled on the graphics thread after the constructor returns, so it stays
        // empty until then.
        peaks = Lists.newLinkedList();
        final PeakCompound currentCompound = mainWindow.getCompoundNavigator().getPeakCompound();
        // Built here so that the first rebuild, run later on the graphics thread, finds a
        // comparator whenever a compound exists.
        comparator = (currentCompound == null) ? null : new PeakClusterComparator(currentCompound);

        // Bind the listeners needed for this model.
        bindListeners();

        // Build the peak list for the current peak compound.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run(
            ) {
                // Runs after the constructor and listener binding. A "compound" event that arrives
                // before then also rebuilds, and this rebuild repeats it from the same state.
                rebuild();
            }
        });
    }

    /**
     * Unbinds the listeners of this model.
     */

    public final void release(
    ) {
        // release only detaches listeners. The list keeps its current contents but stops tracking
        // changes.
        unbindListeners();
    }

    /* (non-Javadoc)
     * @see javax.swing.ListModel#getElementAt(int)
     */

    @Override
    public Object getElementAt(
        final int      index
    ) {
        return peaks.get(index);
    }

    /* (non-Javadoc)
     * @see javax.swing.ListModel#getSize()
     */

    @Override
    public int getSize() {
        return peaks.size();
    }

    /**
     * Maps a cluster index to its position in the sorted list.
     * @param _peakIndex Cluster index to be found in the model.
     * @return The position of the specified index or -1 if not present. Warning: the index returned is in the sorted order.
     * @precondition {@code _peakIndex != null}.
     */

    final int indexOf(
        final Integer      _peakIndex
    ) {
        // Make sure the arguments are valid.
        if (_peakIndex == null) {
            throw new IllegalArgumentException();
        }
        // The result is a position in the sorted order. Callers use it as a JList row index, not
        // as a cluster index.
        return peaks.indexOf(_peakIndex);
    }

    /**
     * Indicates whether the model is being updated by a local operation.
     * @return true if updating, else false.
     */

    boolean isUpdating(
    ) {
        return updating;
    }

    /**
     * Sets up bindings to track relevant state changes.
     * @precondition Listeners are not bound.
     * @postcondition Listeners are bound.
     */

    private final void bindListeners(
    ) {
        // Unbinding first makes a repeated bind safe. Fields that are still null at first bind are
        // only removed if present.
        unbindListeners();

        // One listener serves both registered properties. The names tested here must match the
        // ones passed to addPropertyListener below.
        selectionListener = new StateListener() {
            @Override
            public void onStateChanged(
                final ObservableState state,
                final String property
            ) {
                // Handle selection state changes.
                if ("compound".equals(property)) {
                    // The state is the SelectionController this listener was registered on.
                    final PeakCompound peakCompound = ((SelectionController)state).getPeakCompound();
                    if (peakCompound == null) {
                        // The comparator is replaced before rebuild, which asserts it is set
                        // whenever a peak compound exists.
                        comparator = null;
                    }
                    else {
                        comparator = new PeakClusterComparator(peakCompound);
                    }
                    rebuild();
                }
                else if ("spctrum".equals(property)) {
                    // A spectrum change keeps the cluster indices but may move midpoints, so only
                    // the order is refreshed.
                    resort();
                }
            }
        };
        final SelectionController selectionController = mainWindow.getCompoundNavigator();
        final ListenerHub listenerHub = selectionController.getListenerHub();
        selectionController.addPropertyListener(selectionListener, "compound");
        selectionController.addPropertyListener(selectionListener, "spctrum");

        peakListener = new PeakEventListener() {
            @Override
            public void onPeakHeightChanged(
                final int      clusterIndex,
                final int      peakIndex
            ) {
                // A height change can move a cluster, because the lowest peak height is the second
                // sort key.
                resort();
            }

            @Override
            public void onClusterToggled(
                final int      clusterIndex,
                final boolean  isHidden
            ) {
                // Hiding a cluster may change the cluster count, so the list is rebuilt instead of
                // re-sorted.
                rebuild();
            }

            @Override
            public void onPeakToggled(
                final int      clusterIndex,
                final int      peakIndex,
                final boolean  isHidden
            ) {
                // Re-sorts without rebuilding, so the set of cluster indices is taken to be
                // unchanged by a peak toggle.
                resort();
            }
        };
        listenerHub.addPeakListener(peakListener, false);
    }

    /**
     * Tears down bindings to track relevant state changes.
     * @precondition Listeners are bound.
     * @postcondition Listeners are not bound.
     */

    private final void unbindListeners(
    ) {
        final SelectionController selectionController = mainWindow.getCompoundNavigator();
        final ListenerHub listenerHub = selectionController.getListenerHub();
        // On the first call from bindListeners both fields are still null.
        selectionController.removeListener(selectionListener);
        listenerHub.removePeakListener(peakListener);
    }

    /**
     * Re-sorts the list with the current comparator.
     */

    private final void resort(
    ) {
        if (comparator != null) {
            // The list is sorted in place. Every row may move, so the whole range is reported as
            // changed.
            Collections.sort(peaks, comparator);
            fireContentsChanged(this, 0, getSize() - 1);
        }
        else {
            // With no comparator there must be no peak compound, so the list is expected to be
            // empty.
            Preconditions.checkState(peaks.isEmpty());
        }
    }

    /**
     * Rebuilds the list from the current peak compound.
     * @postcondition list is sorted.
     */

    private final void rebuild(
    ) {
        // updating is raised during the rebuild so the panel ignores the selection changes the
        // JList fires while it is cleared and refilled.
        assert(!updating);
        // The assert is only checked with assertions enabled. rebuild must not be re-entered from
        // a listener it triggers.
        updating = true;

        // Go through the peak compound and recreate the peaks.
        final List list = Lists.newLinkedList();
        // The compound is read fresh from the navigator. The comparator must have been built from
        // this same compound for the sort to match.
        final PeakCompound peakCompound = mainWindow.getCompoundNavigator().getPeakCompound();
        if (peakCompound != null) {
            final int peakCount = peakCompound.size();
            for (int index = 0; index < peakCount; index++) {
                // Indices run from 0 to size - 1, one per cluster of the compound.
                list.add(Integer.valueOf(index));
            }
            assert (comparator != null);
            Collections.sort(list, comparator);
        }

        // Tell the JList that the model has changed.
        final int size = peaks.size();
        // Removal and addition are fired as two events so the JList drops every old row before the
        // new ones appear.
        if (size > 0) {
            peaks.clear();
            fireIntervalRemoved(this, 0, size - 1);
        }
        // With no compound, or an empty one, the list ends empty and no add event is fired.
        if (!list.isEmpty()) {
            peaks.addAll(list);
            fireIntervalAdded(this, 0, peaks.size() - 1);
        }

        // Cleanup.
        updating = false;
    }
}
