package bratenia.ccma.b.interaction;

import bratenia.ccma.customizer.CompoundPopupMenu;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.LegendPanel;
import bratenia.ccma.edit.undo.CompoundEdit;
import bratenia.ccma.b.b.peakselect.ClearSelectionCommand;
import bratenia.ccma.b.b.peakselect.SelectAllPeaksCommand;
import bratenia.ccma.b.b.peakselect.SelectIndicesCommand;
import bratenia.ccma.b.b.peakselect.SelectPointsCommand;
import bratenia.ccma.b.b.peakselect.SelectRangeCommand;
import bratenia.ccma.b.b.peakselect.SelectValueRangeCommand;
import bratenia.ccma.b.toggle.ItemSelectionToggle;
import bratenia.ccma.b.toggle.PeakSelectionToggle;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakCompoundListener;
import bratenia.ccma.cluster.PeakEventListener;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.ccma.render.plot.ChangeNotifyingPlot;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.util.GuiUtils;
import bratenia.util.command.CommandInvoker;
import bratenia.util.range.DoubleRange;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Set;
import java.util.SortedSet;

/**
 * Displays the selected peaks and handles selecting peaks with the mouse.
 */
final class SelectionTool extends ChangeNotifyingPlot
{

    private final CustomizerController panel;
    private final CompoundPopupMenu dragTool;
    private Curve curve = null;
    private PeakIndex anchorPeak = null;
    private StateListener modeListener;
    private PeakCompoundListener dataListener;
    private GraphViewListener repaintListener;

    /**
     * <p>
     * Creates a new selection plot for the specified panel.
     * </p>
     *
     * @param panel
     *            The spectrum view controller.
     */
    SelectionTool(CustomizerController panel)
    {
        super(panel);
        this.panel = panel;
        // Fills the selected peaks heavily and allows them to be dragged to adjust the compound.
        setFilled(true);
        setFillLevel(StyledPlot.FillLevel.HEAVY_ALPHA);
        setShowOutline(true);

        // add the legend listener so the color changes
        final LegendPanel spectrumScenter = this.panel.getNavigatorPanel();
        bind(spectrumScenter, spectrumScenter.getCompoundLineId());

        dragTool = new CompoundPopupMenu(this.panel, true, false);
        setPopupMenu(dragTool);
        installListeners();
    }

    @Override
    public void dispose()
    {
        // Detaches from the view before removing listeners so no refresh comes in while the tool
        // is half torn down.
        stop();
        removeListeners();
        dragTool.release();
        super.dispose();
    }

    /**
     * Returns the peak to anchor the selection from.
     *
     * @return May be {@code null}.
     */
    PeakIndex getAnchorPeak()
    {
        return anchorPeak;
    }

    /**
     * The anchor is where range selection starts; it may be null and is only reassigned when it
     * differs.
     */
    void setAnchorPeak(PeakIndex anchor)
    {
        if (!GuiUtils.safeEquals(anchorPeak, anchor))
        {
            anchorPeak = anchor;
        }
    }

    private final void installListeners()
    {
        removeListeners();
        final SelectionController selection = panel.getCompoundNavigator();
        // listen to when the compound, spectrum or selection are changed
        // and refresh the repaint
        modeListener = new StateListener()
        {

            @Override
            public void onStateChanged(ObservableState emitter, String propertyId)
            {
                // Refresh drops the cached sampling curve; a plain repaint would keep drawing the
                // stale one.
                if ("spctrum".equals(propertyId)
                        || "compound".equals(propertyId)
                        || "sel_peaks".equals(propertyId))
                {
                    // make sure to call refresh (not repaint) because we
                    // have to pick up our sampling curve adjustments too
                    refresh();
                }

                Set<PeakIndex> peaks = selection.getSelectedPeaks();
                // a new compound resets the anchor
                if ("compound".equals(propertyId))
                {
                    setAnchorPeak(null);
                }
                //If the peaks selection changed
                else if ("sel_peaks".equals(propertyId))
                {
                    //If there's only one peak
                    SelectionController.SelectMode mode = selection.getSelectMode();
                    // In peak mode, a selection of exactly one peak becomes the anchor.
                    if (mode == SelectionController.SelectMode.PEAK && peaks.size() == 1)
                    {
                        //set the anchor peak to it
                        for (PeakIndex index : peaks)
                        {
                            setAnchorPeak(index);
                        }
                    } //If all selected peaks are in a single cluster
                    else if (mode == SelectionController.SelectMode.CLUSTER)
                    {
                        // In cluster mode, the first selected peak becomes the anchor only when
                        // every selected peak is in the same cluster.
                        boolean singleCluster = true;
                        PeakIndex anchor = null;
                        for (PeakIndex index : peaks)
                        {
                            int cluster = index.getClusterIndex();
                            if(anchor == null)
                                anchor = index;
                            else if (anchor.getClusterIndex() != cluster)
                            {
                                singleCluster = false;
                                break;
                            }
                        }
                        //Set the anchor point
                        if(singleCluster && anchor != null)
                            setAnchorPeak(anchor);
                    }
                    //Reset the anchor point
                    if(anchorPeak != null)
                    {
                        // An anchor that has left the selection is dropped so a range never starts
                        // from an unselected peak.
                        if(!peaks.contains(anchorPeak))
                            setAnchorPeak(null);
                    }
                }
                //If the selection mode changed, reset it
                else if("sel_mode".equals(propertyId))
                    setAnchorPeak(null);

            }

        };
        selection.addPropertyListener(
                modeListener,
                "spctrum");
        selection.addPropertyListener(
                modeListener,
                "compound");
        selection.addPropertyListener(
                modeListener,
                "sel_peaks");
        selection.addPropertyListener(
                modeListener,
                "sel_mode");


        // refresh when the selected peaks or clusters of the compound change
        dataListener = new PeakChangeListener();

        selection.getListenerHub().addPeakListener(dataListener, false);

        // refresh when the view changes
        repaintListener = new EmptyGraphListener()
        {

            @Override
            public void onClose()
            {
                refresh();
            }

            @Override
            public void onRangeChanged(ViewBox viewBox)
            {
                refresh();
            }
        };
        panel.getDataView().addListener(repaintListener);

    }

    private final void removeListeners()
    {
        SelectionController selection = panel.getCompoundNavigator();
        selection.removeListener(modeListener);
        selection.getListenerHub().removePeakListener(dataListener);
        panel.getDataView().removeListener(repaintListener);
    }

    /**
     * The curve is built from the current compound and selection and reused until the next refresh
     * clears it.
     */
    @Override
    public Curve createSampler(DoubleRange xRange)
    {
        // the curve is cached until the next refresh
        if (curve == null)
        {
            SelectionController selection = panel.getCompoundNavigator();
            PeakCompound compound = selection.getPeakCompound();
            SortedSet<PeakIndex> selectedIndices = selection.getSelectedPeaks();
            curve = new WorkoutCurve(compound, selectedIndices, getModel());
        }
        return curve;
    }

    @Override
    public boolean isVisible()
    {
        SelectionController selection = panel.getCompoundNavigator();
        return super.isVisible()
                && selection.getPeakCompound() != null
                && selection.getSpectrum() != null
                && !selection.getSelectedPeaks().isEmpty();
    }

    /**
     * The drag state carries the weights: they are computed once on the first step and passed back
     * for each later step of the same drag.
     */
    @Override
    public Object applyDrag(Point2D start, Point2D end, Object dragState)
    {
        // translate into spectrum points
        Axis axis = panel.getDataView();
        Point2D.Double dataStart = new Point2D.Double(start.getX(), start.getY());
        Point2D.Double dataEnd = new Point2D.Double(end.getX(), end.getY());
        axis.screenToData(dataStart);
        axis.screenToData(dataEnd);

        SpectrumHelper.PointWeights updatedWeights = null;

        SelectionController selection = panel.getCompoundNavigator();

        FourierSpectrum spectrum = selection.getSpectrum();
        PeakCompound compound = selection.getPeakCompound();
        Set<PeakIndex> selected = selection.getSelectedPeaks();
        if (spectrum != null && compound != null && !selected.isEmpty())
        {
            // Only the first step asks the command to record the starting state for undo.
            boolean firstAdjust = (dragState == null);

            if (firstAdjust)
            {
                // first point - pull the weights
                updatedWeights = SpectrumHelper.computeNormalizedWeights(compound, selected);
            } // if - first adjust
            else
            {
                // cast the dragState
                updatedWeights = (SpectrumHelper.PointWeights) dragState;
            } // else - subsequent adjustments

            // create the undo-able command
            CompoundEdit cmd = CompoundEdit.createRange(
                    panel,
                    updatedWeights,
                    dataStart,
                    dataEnd,
                    firstAdjust);

            // execute the command
            panel.getTaskRunner().executeNow(cmd);

        } // if - we have drag functionality in context

        // Returns null when nothing is loaded or selected, so the next step is treated as a new
        // first step.
        return updatedWeights;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        super.mouseClicked(e);

        // only worry about the first button
        if (e.getButton() != 1)
            // not our business
            return;
        // then pull the point where we clicked
        Point2D original = new Point2D.Double(
                e.getPoint().getX(),
                e.getPoint().getY()
        );
        panel.getDataView().screenToData(original);

        SelectionController selection = panel.getCompoundNavigator();

        FourierSpectrum spectrum = selection.getSpectrum();
        PeakCompound compound = selection.getPeakCompound();
        if (spectrum == null || compound == null)
            // nothing loaded - no point to our business
            return;

        // With no distance limit the closest peak is always taken, and null means the compound has
        // no candidate.
        PeakIndex foundPeak = SpectrumHelper.findClosestPoint(
                compound,
                spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, original.getX()),
                Double.MAX_VALUE,
                selection.getSelectedPeaks());
        if (foundPeak == null)
            // did not find anything close
            return;

        // then check for modifiers
        final boolean alone = UiHelper.isShiftOnly(e);
        final boolean pmo = UiHelper.isPrimaryModifierOnly(e);
        final boolean sp = UiHelper.isShiftPrimary(e);
        // Shift or shift-plus-primary selects a range from the anchor; primary alone toggles; no
        // modifier replaces the selection.
        if (alone || sp)
        {
            // select the range from the anchor
            toggleSelection(e, foundPeak);
        } // if - range selection
        else if (pmo)
        {
            // Extend the current selection
            extendSelection(e, foundPeak);
        }
        else
        {
            // then select the single point closest to the click
            selectPeak(e, foundPeak);
        }
    }


    /**
     * <p>
     * Selects the specified point.
     * </p>
     *
     * @param e
     *            The mouse event.
     * @param peak
     *            The peak the user clicked closest to.
     */
    private final void selectPeak(MouseEvent e, PeakIndex peak)
    {
        if (e == null || peak == null) throw new IllegalArgumentException();

        SelectionController.SelectMode mode = panel.getCompoundNavigator().getSelectMode();
        int cluster = peak.getClusterIndex();

        CommandInvoker invoker = panel.getTaskRunner();

        // A single click replaces the selection with the peak, or with its whole cluster in
        // cluster mode, and moves the anchor there.
        if (e.getClickCount() == 1)
        {
            if(mode == SelectionController.SelectMode.CLUSTER)
            {
                invoker.executeNow(new SelectIndicesCommand(panel, cluster));
                // A new anchor point is selected
                setAnchorPeak(peak);
            }
            else
            {
                // clear the selection (as a command)
                invoker.executeNow(new ClearSelectionCommand(panel));
                // select a single point under the command
                invoker.executeNow(new SelectPointsCommand(panel, peak));
                // A new anchor point is selected
                setAnchorPeak(peak);
            }
        }
        // A double click widens the selection by one level, from peak to cluster or from cluster
        // to everything, without moving the anchor.
        if (e.getClickCount() == 2)
        {
            if(mode == SelectionController.SelectMode.CLUSTER)
            {
                invoker.executeNow(new SelectAllPeaksCommand(panel));
            }
            else
                invoker.executeNow(new SelectIndicesCommand(panel, cluster));
        }
        else if (e.getClickCount() == 3)
        {
            // select all
            invoker.executeNow(new SelectAllPeaksCommand(panel));
        }
    }

    /**
     * <p>
     * Extends the selection by the specified point.
     * </p>
     *
     * @param e
     *            The mouse event.
     * @param peak
     *            The peak the user clicked closest to.
     */
    private final void extendSelection(
            MouseEvent e,
            PeakIndex peak)
    {
        if (e == null || peak == null) throw new IllegalArgumentException();

        SelectionController.SelectMode mode = panel.getCompoundNavigator().getSelectMode();
        int cluster = peak.getClusterIndex();

        CommandInvoker invoker = panel.getTaskRunner();

        //In cluster mode, toggle the whole cluster
        if(mode == SelectionController.SelectMode.CLUSTER)
        {
            invoker.executeNow(new PeakSelectionToggle(panel, cluster));
            setAnchorPeak(peak);
        }
        else
        {//peak selection mode, much like cluster mode, toggle the peak and create a new anchor
            invoker.executeNow(new ItemSelectionToggle(panel, peak));
            setAnchorPeak(peak);
        }
    }

    /**
     * <p>
     * Selects the range from the anchor to the specified point, or the point
     * itself if there is no anchor.
     * </p>
     *
     * @param e
     *            The mouse event.
     * @param peak
     *            The peak the user clicked closest to.
     */

    private void toggleSelection(MouseEvent e, PeakIndex peak)
    {
        if(e == null || peak == null) throw new IllegalArgumentException();

        //for cluster or peak mode, select from the anchor point (cluster or peak) to the one under the mouse
        //...as long as there is an anchor
        SelectionController.SelectMode mode = panel.getCompoundNavigator().getSelectMode();
        int cluster = peak.getClusterIndex();

        CommandInvoker invoker = panel.getTaskRunner();

        // Without an anchor the range collapses to the clicked cluster or peak, which then becomes
        // the anchor.
        if(mode == SelectionController.SelectMode.CLUSTER)
        {
            //Create a range of clusters, if there is an anchored peak
            if(anchorPeak != null)
            {
                invoker.executeNow(new SelectRangeCommand(panel, anchorPeak.getClusterIndex(), cluster));
            }
            else
            {//Make the current cluster a part of a selection
                invoker.executeNow(new SelectIndicesCommand(panel, cluster));
                // A new anchor peak index is selected
                setAnchorPeak(peak);
            }
        }
        else
        {
            if(anchorPeak != null)
            {
                invoker.executeNow(new SelectValueRangeCommand(panel, anchorPeak, peak));
            }  
            else
            {
                invoker.executeNow(new SelectPointsCommand(panel, peak));
                // A new anchor peak index is selected
                setAnchorPeak(peak);
            }
        }
    }

    /**
     * Clears the cached curve and plot data so the next paint is built from the current selection.
     */
    private final void refresh()
    {
        // nuke the curve
        curve = null;

        refreshData();
        fireChangeListener();

        getCanvas().repaint();
    }

    private final class PeakChangeListener extends PeakEventListener
    {
        @Override
        public void onClusterToggled(int clusterIndex, boolean added)
        {
            //If the cluster is part of the selection
            if(panel.getCompoundNavigator().getSelectedClusters().contains(clusterIndex))
            {
                //Adjust the selection highlights
                refresh();
            }

            // The flag is false when the cluster was removed, which clears the anchor.
            if (!added && anchorPeak != null && clusterIndex == anchorPeak.getClusterIndex())
            {
                //Remove the anchor point
                setAnchorPeak(null);
            }
        }

        @Override
        public void onPeakWidthChanged(int clusterIndex, int peakIndex)
        {
            if(panel.getCompoundNavigator().getSelectedPeaks().contains(
                    new PeakIndex(clusterIndex, peakIndex)))
            {
                refresh();
            }
        }

        @Override
        public void onPeakPositionChanged(int clusterIndex, int peakIndex)
        {
            if(panel.getCompoundNavigator().getSelectedPeaks().contains(
                    new PeakIndex(clusterIndex, peakIndex)))
            {
                refresh();
            }
        }

        @Override
        public void onPeakHeightChanged(int clusterIndex, int peakIndex)
        {
            if(panel.getCompoundNavigator().getSelectedPeaks().contains(
                    new PeakIndex(clusterIndex, peakIndex)))
            {
                refresh();
            }
        }

        @Override
        public void onPeakToggled(int clusterIndex, int peakIndex, boolean repeated)
        {
            if(panel.getCompoundNavigator().getSelectedPeaks().contains(
                    new PeakIndex(clusterIndex, peakIndex)))
            {
                refresh();
            }
        }

    }

}
