package bratenia.ccma.customizer;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.mirror.ZoomBoxTool;
import bratenia.ccma.overlay2.OverlayWatcher;
import bratenia.ccma.compound2.CompoundObserver;
import bratenia.ccma.customizer.compound.CompoundObserverAdapter;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.expression.Expression;

/**
 * Clears the stencil box whenever the compound, the peak or cluster selection, or the selected
 * items change, so a stale stencil is never left on screen.
 */
final class PeakPanelController extends OverlayWatcher
{
    private final CustomizerController  owner;
    private ZoomBoxTool                 summaryPanel;
    private StateListener               selectionListener = null;
    private CompoundObserver        	spectrumListener = null;

//  ctor, initialization ---------------------------------------------------------------------------------------

    public PeakPanelController(final CustomizerController owner)
    {
        super(owner);
        this.owner = owner;
        // The tools must exist before listeners are attached, because every listener callback
        // reaches the stencil box.
        initMirror();
        attachListeners();
    }

    @Override
    public void initMirror()
    {
        super.initMirror();
        // Priority 10 for the stencil box against 90 for the summary panel sets their relative
        // order among the tools.
        getMirror().setLayer(10);

        summaryPanel = new ZoomBoxTool(this);
        summaryPanel.setLayer(90);
        addItem(summaryPanel);
    }

    /******************************************************************************
     * Interface OverlayWatcher
     *
     * Overridden to detach the listeners and to dispose the summary panel as well.
     *
     ******************************************************************************/

	@Override
	public void clear()
	{
        // Listeners are detached before the superclass clears, so no notification reaches a
        // controller that is being torn down.
        detachListeners();
		super.clear();
		// The summary panel is disposed last because it was created here and not by the
		// superclass.
		summaryPanel.dispose();
	}

/*******************************************************************************
 * Listener Installation
 *
 ******************************************************************************/

    /** Adds a new state listener in the owning context.  */
    private void attachListeners()
    {
        // Removing first keeps a repeated call from registering the same listeners twice.
        detachListeners();

        // A state change will cause us to clear the stencil box. This will usually happen when
        // the compound changes or the selection changes.
        selectionListener = new StateListener()
        {
        	@Override
        	public void onStateChanged(final ObservableState state, final String key)
        	{
        	    getMirror().scheduleUpdate(false);
        	}
        };
        final SelectionController selection = owner.getCompoundNavigator();
        // One listener instance is registered under three keys, so a single removeStateListener
        // call detaches all of them.
        selection.addPropertyListener(selectionListener, "compound");
        selection.addPropertyListener(selectionListener, "sel_peaks");
        selection.addPropertyListener(selectionListener, "sel_clusters");

        // If the selected peak(s) emit change notifications, then we need to clear the stencil
        // box in response.
        spectrumListener = new PeakChangeListener();
        // The second argument is false here and in every other registration on this hub.
        selection.getListenerHub().addListener(spectrumListener, false);
    }

    /** Removes an existing state listener from the owning context. */
    private void detachListeners()
    {
        //  Detach the listeners added by this controller
        final SelectionController selection = owner.getCompoundNavigator();
        // On the first call from attachListeners both fields are still null, so these removals are
        // given null listeners.
        selection.removeListener(selectionListener);
        selection.getListenerHub().removeListener(spectrumListener);
    }

/*******************************************************************************
 * Listener Implementations
 *
 ******************************************************************************/

    /** Compound change listener for spectrum item changes. */
    private final class PeakChangeListener extends CompoundObserverAdapter
	{
        /**
         * Every kind of item change hides the stencil box, because any edit to the peaks can
         * invalidate it.
         */
        @Override
        public void onClusterToggled(int index, boolean checked) { getMirror().scheduleUpdate(false); }
        @Override
        public void onClusterFloorChanged(int index) { getMirror().scheduleUpdate(false); }
        @Override
        public void onPeakHeightChanged(int i, int j) { getMirror().scheduleUpdate(false); }
        @Override
        public void onPeakWidthChanged(int i, int j) { getMirror().scheduleUpdate(false); }
        @Override
        public void onPeakToggled(int i, int j, boolean checked) { getMirror().scheduleUpdate(false); }
        @Override
        public void onPeakPositionChanged(int i, int j) { getMirror().scheduleUpdate(false); }
        @Override
        public void onClusterCeilingChanged(int index) { getMirror().scheduleUpdate(false); }
        @Override
        public void onBaselineChanged() { getMirror().scheduleUpdate(false); }

        @Override
        public void onFunctionsChange(int index, Expression value, Expression ppm)
        {
            getMirror().scheduleUpdate(false);
        }
	}

} // class PeakPanelController
