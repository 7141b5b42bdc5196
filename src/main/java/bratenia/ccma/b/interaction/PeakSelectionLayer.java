package bratenia.ccma.b.interaction;

import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakCompoundListener;
import bratenia.ccma.cluster.PeakEventListener;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.axis.AbstractRangeRenderer;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.LegendPanel;
import bratenia.ccma.edit.undo.TransformEdit;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This layer/overlay manages the selection area around the peaks that are selected by the user.
 * It is responsible for creating the selection area, listening for its own dragging, and turning
 * such drags into shift transforms.
 */
final class PeakSelectionLayer extends AbstractRangeRenderer
{
    /** The context document. */
    private final CustomizerController document;

    /**
     * The cluster whose peaks are all selected, or -1 if there is no such cluster.
     */
    private int peakIndex = -1;
    /**
     * Set by any selection or cluster floor and ceiling change affecting the drawn region;
     * rebuildOutline clears it during paint.
     */
    private boolean outlineDirty = true;

    /** Listens for changes in the selection */
    private StateListener selectionListener;

    /** Listens for property changes to peak compound */
    private PeakCompoundListener peakListener;

    /** Listens for changes to the legend entry of the compound line */
    private EntryListener spectrumListener;

    /** Creates a new, empty peak selection layer. */
    PeakSelectionLayer(CustomizerController document)
    {
        super(document, true);
        this.document = document;

        // Set our colors based off of the color of the compound line
        LegendPanel panel = this.document.getNavigatorPanel();
        EntryRegistry table = panel.getLegendState();
        setFillColor(table.getEntryColor(
            panel.getCompoundLineId()
        ));
        // Called last so listeners see the fill color already set.
        installListener();
    }

    @Override
    public void clearRanges()
    {
        // Clearing ranges also detaches all listeners, so the layer stops updating after this
        // call.
        uninstallListener();
        super.clearRanges();
    }

    /** Disposing the layer clears it, which detaches its listeners from the compound. */
    @Override
    public void dispose()
    {
        clearRanges();
    }

    /** Install the listeners that keep the peak selection current */
    private final void installListener()
    {
        // Avoids double registration if this is called again.
        uninstallListener();

        selectionListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState source, String key)
            {
                if ("compound".equals(key) ||
                    "spctrum".equals(key) ||
                    "sel_clusters".equals(key) ||
                    "sel_peaks".equals(key))
                {
                    outlineDirty = true;

                    // Schedule a repaint
                    getCanvas().repaint();
                }
                else if ("adding_mode".equals(key))
                {
                    // Schedule a repaint of the whole data view
                    document.getDataView().repaint();
                }
            }
        };
        SelectionController peaksModel = document.getCompoundNavigator();
        peaksModel.addPropertyListener(
            selectionListener,
            "compound"
        );
        peaksModel.addPropertyListener(
            selectionListener,
            "spctrum"
        );
        peaksModel.addPropertyListener(
            selectionListener,
            "adding_mode"
        );
        peaksModel.addPropertyListener(
            selectionListener,
            "sel_clusters"
        );
        peaksModel.addPropertyListener(
            selectionListener,
            "sel_peaks"
        );

        // The peak selection layer also listens to changes in the peak compound
        // If the changed cluster is the selected one, the selection region is rebuilt
        peakListener = new PeakEventListener()
        {
            @Override
            public void onClusterFloorChanged(int cluster)
            {
                // Only the cluster currently outlined, as recorded by rebuildOutline, triggers a
                // rebuild; when no cluster is outlined, peakIndex is -1 and never matches.
                if (cluster == peakIndex)
                {
                    outlineDirty = true;

                    // Schedule a repaint
                    getCanvas().repaint();
                }
            }

            @Override
            public void onClusterCeilingChanged(int cluster)
            {
                if (cluster == peakIndex)
                {
                    outlineDirty = true;

                    // Schedule a repaint
                    getCanvas().repaint();
                }
            }
        };
        peaksModel.getListenerHub().addPeakListener(peakListener, false);

        // Listen for color changes
        final LegendPanel panel = document.getNavigatorPanel();
        spectrumListener = new NoOpLegendListener()
        {
            @Override
            public void onColorChanged(int spectrumId, Color c)
            {
                // The fill follows the compound line color, regardless of which entry id the event
                // reports.
                setFillColor(panel.getLegendState().getEntryColor(
                    panel.getCompoundLineId()
                ));
            }

            @Override
            public void onSelectedChanged(int spectrumId, boolean selected)
            {
                // Schedule a repaint
                getCanvas().repaint();
            }
        };
        panel.addStateListener(
            spectrumListener,
            panel.getCompoundLineId()
        );
    }

    /** Uninstall the listeners so that they do not respond to any changes/events */
    private final void uninstallListener()
    {
        SelectionController peaksModel = document.getCompoundNavigator();
        peaksModel.removeListener(selectionListener);
        peaksModel.getListenerHub().removePeakListener(peakListener);
        document.getNavigatorPanel().removeStateListener(spectrumListener);
    }

    @Override
    public boolean isVisible()
    {
        final SelectionController selection = document.getCompoundNavigator();
        final EntryRegistry table = document.getNavigatorPanel().getLegendState();
        final int id = document.getNavigatorPanel().getCompoundLineId();

        return (super.isVisible() &&
            selection.getPeakCompound() != null &&
            selection.getSpectrum() != null &&
            !selection.getSelectedPeaks().isEmpty() &&
            !selection.isAddingMode() && // not while in peak-add mode
            table.isEntryVisible(id)
        );
    }

    /** Paints the peak selection area that the user views */
    @Override
    public void paint(Graphics2D graphics) {

    	if (outlineDirty) {
            // Rebuild the selection region
    		rebuildOutline();
        }

        super.paint(graphics);

    }

    @Override
    protected void moveRange(int index, double delta, boolean snap, boolean commit)
    {
        // rebuildOutline supplies at most one range, so only index 0 can be dragged.
        assert index == 0;
        Axis dataView = document.getDataView();

        // Converting the pixel delta relative to pixel zero gives a value distance, not an
        // absolute position.
        double origin = dataView.screenToDataValue(0.0, true);
        double shift = dataView.screenToDataValue(delta, true) - origin;

        // Create a shift transform for the dragged distance
        TransformEdit transform = TransformEdit.createShifted(
            document,
            shift,
            snap,
            commit
        );

        document.getTaskRunner().executeNow(transform);
    }

    /** Helper method to rebuild the ranges for the peak selection region. */
    private final void rebuildOutline()
    {
        // Reset first so floor and ceiling events are ignored unless a fully selected cluster is
        // found again.
        peakIndex = -1;
        final SelectionController selection = document.getCompoundNavigator();
        Set<PeakIndex> peaks = selection.getSelectedPeaks();
        PeakCompound compound = selection.getPeakCompound();
        FourierSpectrum s = selection.getSpectrum();
        List<DoubleRange> values = Lists.newLinkedList();

        if (compound != null && s != null)
        {
            int activeCluster = -1;
            int active = 0;
            int total = 0;
            Iterator<PeakIndex> iterator = peaks.iterator();
            // Counting stops once a second cluster is seen, since active above 1 already rules out
            // a region; total is then incomplete but unused. This assumes peaks of one cluster are
            // adjacent in the set iteration.
            while (iterator.hasNext() && active <= 1)
            {
                PeakIndex idx = iterator.next();
                if (activeCluster != idx.getClusterIndex())
                {
                    active++;
                    activeCluster = idx.getClusterIndex();
                }
                total++;
            }

            // We know that only one cluster is selected and then we are
            //  able to create a new selection region.
            // Also, we need to then check if all peaks within the cluster
            //  are selected. If they are, then we can create a region.
            if (active == 1)
            {
                assert activeCluster != -1;

                // A region is drawn only when the selected peaks are every peak of that single
                // cluster.
                if (((AbstractPeakCompound) compound).getPeakCount(activeCluster) == total)
                {
                    this.peakIndex = activeCluster;
                    DoubleRange r = compound.valueRange(activeCluster);
                    if (!r.isPoint())
                    {
                        // Upper and lower are swapped during conversion because the ppm to points
                        // mapping may reverse direction, keeping the point range ordered.
                        r = new DoubleRange(
                            s.convertScale(
                                FrequencyUnit.PPM,
                                FrequencyUnit.PTS,
                                r.getUpper()
                            ),
                            s.convertScale(
                                FrequencyUnit.PPM,
                                FrequencyUnit.PTS,
                                r.getLower()
                            )
                        );
                        values.add(r);
                    }
                    else
                    {
                        // A null entry keeps exactly one slot at index 0, matching the assert in
                        // moveRange, while drawing nothing.
                        values.add(null);
                    }
                }
                else
                {
                    values.add(null);
                }
            }
            else
            {
                values.add(null);
            }
        }

        // With no compound or spectrum the list is empty rather than holding a null entry.
        setRanges(values);
        outlineDirty = false;
    }
}
