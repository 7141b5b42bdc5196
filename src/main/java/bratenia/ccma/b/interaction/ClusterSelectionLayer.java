/*
 * Draws the ranges of the currently selected clusters as draggable shapes over the spectrum and
 * turns mouse clicks and drags on them into selection commands and undoable region edits.
 * Listeners installed by rebuildGeometry only set strokeDirty and repaint, and paint later
 * rebuilds the ranges through updateStroke, so recomputation happens at most once per repaint.
 * Drawn ranges are in points, stored cluster ranges are in PPM, and they are converted on the way
 * in and out. Range positions follow the sorted order of the selected cluster ids, so index-based
 * lookups and the lists passed to applyRanges all rely on that order. The selectedCluster field is
 * the anchor used for shift-click range selection.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.model.compound.ClusterListener;
import bratenia.ccma.model.compound.CompoundListener;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.plot.range.RangeDragger;
import bratenia.ccma.plot.range.RangeRenderer.AlphaLevel;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.customizer.CompoundPopupMenu;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.LegendPanel;
import bratenia.ccma.b.b.peakselect.SelectAllPeaksCommand;
import bratenia.ccma.b.b.peakselect.SelectIndicesCommand;
import bratenia.ccma.b.b.peakselect.SelectRangeCommand;
import bratenia.ccma.b.toggle.PeakSelectionToggle;
import bratenia.ccma.edit.undo.RegionClusterEdit;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.CommandInvoker;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * This layer manages interactions that select a single cluster.  It is
 * responsible for handling the initial mouse click, selecting the appropriate
 * cluster, and dragging the cluster to resize/move it.  It is utilizing the
 * range select functionality in the parent class, configuring it to paint in
 * a particular fashion.
 */

final class ClusterSelectionLayer extends RangeDragger
{
    // Context
    private final CustomizerController customizer;

    /** Child overlay layer. */
    private final CompoundPopupMenu overlay;

    /** The selected cluster, or null if there is none. */
    private Integer selectedCluster = null;

    /**
     * Starts true, but the constructor calls updateStroke, which clears it before the first paint.
     */
    private boolean strokeDirty = true;

    /** Listens for selection changes */
    private StateListener selectionListener;

    /** Listens to all changes on the cluster compound */
    private CompoundListener clusterListener;

    /** Listens for changes to the data view. */
    private GraphViewListener viewListener;

    /** Constructs a new, empty cluster selection listener. */
    ClusterSelectionLayer(CustomizerController customizer)
    {
        // The parent is given the controller as its model; applyRanges and updateStroke read it
        // back through getModel and cast it to CustomizerController.
        super(customizer);
        this.customizer = customizer;

        // Initialize properties
        setShowShape(true);
        setAlphaLevel(AlphaLevel.MED_ALPHA);
        setHighlighted(true);
        setLinked(true);

        // Bind to the compound line of the navigator panel
        LegendPanel panel = this.customizer.getNavigatorPanel();
        // Links the drawn ranges to the navigator panel's compound line entry.
        bind(
            panel,
            panel.getCompoundLineId()
        );

        // Create overlay
        overlay = new CompoundPopupMenu(customizer, false, false);
        // The overlay is kept in a field so that dispose can release it.
        setPopupMenu(overlay);
        // Listeners must be installed before updateStroke so that later selection changes keep the
        // ranges current.
        rebuildGeometry();
        updateStroke();
    }

    @Override
    public void dispose()
    {
        // Detaches from the panel entry first, then removes the three listeners so that no
        // callback marks this layer dirty after disposal.
        unbind();
        repaintIfVisible();
        // The popup's release clears the items' actions; no show calls it.
        overlay.release();
        super.dispose();
    }

    private final void rebuildGeometry()
    {
        // Removes any listeners from an earlier call before new ones are created, so repeated
        // calls never leave duplicate registrations.
        repaintIfVisible();

        // Listen for selection changes
        final SelectionController selection = customizer.getCompoundNavigator();
        selectionListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState source, String key)
            {
                // Any of the three watched keys invalidates the drawn ranges; the cluster
                // bookkeeping below runs for every notification.
                if ("spctrum".equals(key) ||
                    "compound".equals(key) ||
                    "sel_clusters".equals(key))
                {
                    markDirty();
                }

                SortedSet<Integer> clusters = selection.getSelectedClusters();
                if ("compound".equals(key))
                {
                    // A new compound makes the old cluster id meaningless, so the anchor is
                    // dropped.
                    setSelectedCluster(null);
                }
                else if ("sel_clusters".equals(key))
                {
                    // When exactly one cluster is selected it becomes the anchor, for example a
                    // selection of {5} sets it to 5.
                    if (clusters.size() == 1)
                    {
                        setSelectedCluster(
                            Iterables.getFirst(clusters, null)
                        );
                    }
                    // Drops an anchor that has left the selection, for example anchor 4 with a new
                    // selection of {2, 7}; with {2, 4, 7} the anchor 4 is kept.
                    if (selectedCluster != null && !clusters.contains(selectedCluster))
                    {
                        setSelectedCluster(null);
                    }
                }
            }
        };
        selection.addPropertyListener(selectionListener, "spctrum");
        selection.addPropertyListener(selectionListener, "compound");
        selection.addPropertyListener(selectionListener, "sel_clusters");

        // Listen for cluster changes
        clusterListener = new ClusterListener()
        {
            @Override
            public void onClusterToggled(int id, boolean active)
            {
                SortedSet<Integer> clusters =
                    customizer.getCompoundNavigator()
                        .getSelectedClusters();
                // Only toggles of clusters that are currently drawn need a redraw.
                if (clusters.contains(id))
                {
                    markDirty();
                }

                // Deactivating the anchor cluster clears it; the null check also stops
                // auto-unboxing of a null anchor in the comparison.
                if (!active && selectedCluster != null)
                {
                    if (id == selectedCluster)
                    {
                        setSelectedCluster(null);
                    }
                }
            }

            @Override
            public void onFunctionsChange(int id, Expression before, Expression after)
            {
                // A function change only affects the drawing when it belongs to a selected
                // cluster.
                if (customizer.getCompoundNavigator().getSelectedClusters().contains(id))
                {
                    markDirty();
                }
            }
        };
        // The listener is added with a false flag on the controller's listener hub, in the same
        // way as the other layers.
        selection.getListenerHub().addClusterListener(clusterListener, false);

        // Listen for view changes
        viewListener = new EmptyGraphListener()
        {
            @Override
            public void onClose()
            {
                markDirty();
            }

            @Override
            public void onRangeChanged(ViewBox before)
            {
                markDirty();
            }
        };
        // Closing the view or changing its visible box invalidates the drawn ranges.
        customizer.getDataView().addListener(viewListener);
    }

    private final void repaintIfVisible()
    {
        final SelectionController selection = customizer.getCompoundNavigator();
        selection.removeListener(selectionListener);
        selection.getListenerHub().removeClusterListener(clusterListener);

        customizer.getDataView().removeListener(viewListener);
    }

    /** @return The cluster that this cluster selection layer is displaying. */
    Integer getSelectedCluster()
    {
        return selectedCluster;
    }

    /** Set the cluster that this range selection layer represents. */
    void setSelectedCluster(Integer selectedCluster)
    {
        // The value is stored only when it differs; a null argument clears the anchor.
        if (!GuiUtils.safeEquals(this.selectedCluster, selectedCluster))
        {
            this.selectedCluster = selectedCluster;
        }
    }

    @SuppressWarnings("unchecked")
	@Override
	protected void applyRanges(List ranges, final boolean snap, final DragMode mode)
    {
        // Only move and resize drags produce an edit; any other drag mode is ignored here.
        if (mode == DragMode.DRAG_MOVE || mode == DragMode.DRAG_RESIZE)
        {
            CustomizerController model = (CustomizerController) this.getModel();
            final SelectionController selection = model.getCompoundNavigator();
            final FourierSpectrum spectrum = selection.getSpectrum();
            SortedSet<Integer> clusters = selection.getSelectedClusters();
            // Ranges arrive in the same sorted order that updateStroke used to build them, so the
            // i-th range belongs to the i-th selected cluster id.
            assert clusters.size() == ranges.size();

            int i = 0;
            Map<Integer, DoubleRange> converted = new HashMap<Integer, DoubleRange>();
            for (int id : clusters)
            {
                // Each dragged range is in points and is converted back to PPM before it is
                // stored, the reverse of updateStroke.
                DoubleRange range = (DoubleRange) ranges.get(i++);
                converted.put(
                    id,
                    new DoubleRange(
                        spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, range.getLower()),
                        spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, range.getUpper())
                    )
                );
            }

            // An empty selection produces no edit, so nothing is added to the undo history.
            if (!converted.isEmpty())
            {
                // Send these off to be stored in an edit!
                Command edit = RegionClusterEdit.createFromRanges(
                    customizer,
                    converted,
                    mode == DragMode.DRAG_MOVE,
                    snap
                );
                // Submits the edit built from the converted ranges, then redraws so the shapes
                // match the stored ranges.
                customizer.submit(edit, true);
                markDirty();
            }
        }
    }

    @Override
    public boolean isVisible()
    {
        final SelectionController selection = customizer.getCompoundNavigator();
        // Hidden unless a cluster compound and a spectrum exist and at least one cluster is
        // selected.
        return (super.isVisible() &&
            selection.getClusterCompound() != null &&
            selection.getSpectrum() != null &&
            !selection.getSelectedClusters().isEmpty()
        );
    }

    @Override
    public void paint(Graphics2D graphics)
    {
        if (strokeDirty)
        {
            // Rebuilds the ranges lazily, at most once for any number of markDirty calls before
            // this repaint.
            updateStroke();
            assert !strokeDirty;
        }
        super.paint(graphics);
    }

    @Override
    public void mouseClicked(MouseEvent e) {

    	super.mouseClicked(e);

    	if (e.getButton() == MouseEvent.BUTTON1) {

    		// Set GraphView lastPoint
    		java.awt.geom.Point2D.Double lastPoint = new Point2D.Double(e.getPoint().getX(), e.getPoint().getY());
    		customizer.getDataView().screenToData(lastPoint);

    		SelectionController selection = customizer.getCompoundNavigator();

    		// Clicks do nothing when there is no cluster compound.
    		if (selection.getClusterCompound() != null) {

	            SortedSet<Integer> clusters = selection.getSelectedClusters();

	            // Get the current selected cluster (if any)
	            Integer cluster = null;
	            // indexAt gives -1 when no drawn range is under the point; otherwise the index
	            // follows the sorted selection order, so Iterables.get maps it back to a cluster
	            // id.
	            int index = indexAt(e.getPoint());
	            if (index != -1)
	            {
	                cluster = Iterables.get(clusters, index);
	            }

	            // If we have found a cluster, then execute
	            // the click and add it to the undoable history
	            if (cluster != null)
	            {

	            	boolean isPrimaryButton1Only = UiHelper.isShiftOnly(e);
	                boolean isPrimaryButton2Only = UiHelper.isPrimaryModifierOnly(e);
	                boolean areBothPrimaryButtons = UiHelper.isShiftPrimary(e);

	                // Shift alone or shift with the primary modifier extends a range; the primary
	                // modifier alone toggles; any other combination does a plain select.
	                if (isPrimaryButton1Only || areBothPrimaryButtons) {
	                	// Shift-primary
	                	this.selectRange(e, cluster);
	                }
	                else if (isPrimaryButton2Only) {
	                	// Primary
	                	this.toggleSelection(e, cluster);
	                }
	                else {
	                	// Default for primary
	                	this.selectCluster(e, cluster);
	                }

	            }
            }
    	}
    }

    /** Helper method to select a single cluster depending on what was clicked. */
    private final void selectCluster(MouseEvent e, Integer id)
    {
        Preconditions.checkNotNull(e);
        Preconditions.checkNotNull(id);
        CommandInvoker taskRunner = customizer.getTaskRunner();

        // The click count separates a single click from a double click.
        int clicks = e.getClickCount();

        // A single click selects this cluster's peaks and makes it the anchor for later
        // shift-clicks.
        if (clicks == 1)
        {
            // If left clicking with no modifier...
            Command c = new SelectIndicesCommand(customizer, id);
            taskRunner.executeNow(c);

            // ...and set the selected cluster
            setSelectedCluster(id);
        }
        else if (clicks >= 2)
        {
            // A second click in the same gesture runs the select-all-peaks command and leaves the
            // anchor set by the first click.
            Command c = new SelectAllPeaksCommand(customizer);
            taskRunner.executeNow(c);
        }
    }

    /** Helper mehtod that controls toggling of cluster */
    private final void toggleSelection(MouseEvent e, Integer id)
    {
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(e);

        CommandInvoker taskRunner = customizer.getTaskRunner();

        // The toggle runs immediately and the clicked cluster then becomes the anchor even if it
        // was just deselected.
        taskRunner.executeNow(new PeakSelectionToggle(customizer, id));
        setSelectedCluster(id);
    }

    /** Helper method that controls shift-clicking to select a range of clusters */
    private final void selectRange(MouseEvent e, Integer id)
    {
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(e);
        CommandInvoker taskRunner = customizer.getTaskRunner();

        // With an anchor, selects from the anchor to the clicked cluster; the anchor is kept so
        // several shift-clicks extend from the same start.
        if (selectedCluster != null)
        {
            taskRunner.executeNow(new SelectRangeCommand(customizer, selectedCluster, id));
        }
        else
        {
            // Without an anchor, behaves like a plain single click and makes the clicked cluster
            // the anchor.
            taskRunner.executeNow(new SelectIndicesCommand(customizer, id));
            setSelectedCluster(id);
        }

    }

    /** Helper method to update the stroke position. */
    private void updateStroke()
    {
        // Stays empty when the compound or spectrum is missing, so setValues clears any drawn
        // ranges.
        List<DoubleRange> ranges = Lists.newArrayList();
        SelectionController selection = ((CustomizerController) getModel()).getCompoundNavigator();
        FourierSpectrum spectrum = selection.getSpectrum();
        RegionCompound compound = selection.getClusterCompound();

        if (compound != null && spectrum != null)
        {
            SortedSet<Integer> clusters = selection.getSelectedClusters();
            // Iterates in sorted id order, which indexAt and applyRanges rely on.
            for (int id : clusters)
            {
                // Stored cluster ranges are in PPM and are converted to points for drawing.
                DoubleRange r = compound.rangeAt(id);
                ranges.add(
                    new DoubleRange(
                        spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, r.getLower()),
                        spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, r.getUpper())
                    )
                );
            }
        }

        setValues(ranges);
        // Cleared only after the new ranges are set, which the assertion in paint checks.
        strokeDirty = false;
    }

    /** Helper method to mark the stroke as dirty and needing an update. */
    private final void markDirty()
    {
        strokeDirty = true;
        // Only schedules a repaint; the ranges are recomputed in paint.
        getCanvas().repaint();
    }
}
