package bratenia.ccma.b.interaction;

import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.ui.handles.ArrowHandle;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.LegendPanel;
import bratenia.ccma.edit.undo.AdjustPeakWidths;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * This class is responsible for drawing the selection that is around the
 * collection of peaks that the user has selected. It is also responsible
 * for paying attention to the bounds of the clusters and peaks to ensure
 * that the selection surrounds the correct peak and clusters.
 */
final class RangeSelectionLayer extends ArrowHandle
{
    /** The customizer document. */
    private final CustomizerController document;

    /** The model whose changes mark this layer dirty and which expands the selected range */
    private final SelectionTool rangeModel;

    /** Listens for changes to the range model */
    private ChangeListener modelListener;

    /** Listens for changes to the legend entry of the compound line */
    private EntryListener spectrumListener;

    /** Whether the bounds need to be rebuilt */
    private boolean boundsDirty = false;

    /** The box that creates the selection area around the peaks */
    private Rectangle2D bounds2;

    /** A list containing the indicies to all the peaks that the user has selected */
    private List<PeakIndex> selectedPeaks;

    /**
     * Constructs a new range selector layer whose bounds are controlled by the
     * specified model.
     *
     */
    RangeSelectionLayer(CustomizerController document, SelectionTool model)
    {

        super(document);

        // The model is required because both the listeners and updateBounds use it.
        if (model == null)
        {
            throw new IllegalArgumentException();
        }

        this.document = document;
        this.rangeModel = model;

        // Set our color based off of the color of the compound line
        LegendPanel panel = this.document.getNavigatorPanel();
        EntryRegistry table = panel.getLegendState();
        setColor(table.getEntryColor(
            panel.getCompoundLineId()
        ));

        installListeners();
    }

    public void requestRepaint()
    {
        // Despite its name, this only detaches the listeners, so later model changes no longer
        // mark the layer dirty.
        removeListeners();
    }

    /** Helper method to install listeners to the selection area. */
    private final void installListeners()
    {

        // Install listeners
        removeListeners();
        modelListener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Range model changes are the only trigger here; selection changes are picked up
                // only when the model fires.
                markDirty();
            }
        };

        rangeModel.addChangeListener(modelListener);

        // Listen for color changes
        final LegendPanel panel = document.getNavigatorPanel();
        spectrumListener = new NoOpLegendListener()
        {
            @Override
            public void onColorChanged(int spectrumId, Color c)
            {
                setColor(panel.getLegendState().getEntryColor(
                    panel.getCompoundLineId()
                ));
            }

            @Override
            public void onSelectedChanged(int spectrumId, boolean selected)
            {
                getCanvas().repaint();
            }
        };
        panel.addStateListener(
            spectrumListener,
            panel.getCompoundLineId()
        );
    }

    /** Helper method to remove all listeners. */
    private final void removeListeners()
    {
        rangeModel.removeChangeListener(modelListener);

        // Uninstall listeners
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

    @Override
    public void paint(Graphics2D graphics) {

    	if (boundsDirty) {
    		// Update the bounds
    		updateBounds();
    	}

    	super.paint(graphics);
    }

    @Override
    protected Object moveHandle(double x, double y, boolean snap, Object userData)
    {

        SelectionController selection = document.getCompoundNavigator();
        Axis dataview = document.getDataView();
        PeakCompound compound = selection.getPeakCompound();

        // Uses the peak list captured by the last updateBounds, not the live selection.
        if (compound != null && selectedPeaks != null && !selectedPeaks.isEmpty())
        {
            x = dataview.screenToDataValue(x, true);
            y = dataview.screenToDataValue(y, true);

            // Only the x values matter here; y is set to NaN to mark it as unused.
            Point2D.Double start = new Point2D.Double(x, java.lang.Double.NaN);
            Point2D.Double end = new Point2D.Double(y, java.lang.Double.NaN);

            Map<PeakIndex, Double> originals = Maps.newHashMap();
            for (PeakIndex idx : selectedPeaks)
            {
                originals.put(
                    idx,
                    compound.getPeakOffset(idx)
                );
            }

            // A null userData marks the first move of a drag; Boolean.TRUE is returned so later
            // moves in the same drag pass non-null.
            AdjustPeakWidths adjust = AdjustPeakWidths.ofRange(document, originals, start, end, snap, userData == null);
            document.getTaskRunner().executeNow(adjust);
            return Boolean.TRUE;
        }

        return null;
    }

    /** Helper method to rebuild the selection box. */
    private final void updateBounds()
    {

        final SelectionController selection = document.getCompoundNavigator();
        Set<PeakIndex> peaks = selection.getSelectedPeaks();
        PeakCompound compound = selection.getPeakCompound();

        if (compound != null && !peaks.isEmpty())
        {

            assert compound != null;
            FourierSpectrum s = selection.getSpectrum();
            assert s != null;
            double floor = java.lang.Double.POSITIVE_INFINITY;
            double ceiling = java.lang.Double.NEGATIVE_INFINITY;
            double offset0 = 0.0;
            double offset1 = 0.0;

            selectedPeaks = Lists.newArrayList();
            for (PeakIndex idx : peaks)
            {
                selectedPeaks.add(idx);
                double center = compound.getPeakMagnitude(idx);
                center = s.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, center);

                if (center < floor)
                {
                    floor = center;
                    // Each edge keeps the offset of the peak at that edge, scaled from ppm width
                    // to points by spanPoint.
                    offset0 = compound.getPeakOffset(idx) * s.spanPoint();
                }
                if (center > ceiling)
                {
                    ceiling = center;
                    offset1 = compound.getPeakOffset(idx) * s.spanPoint();
                }
            }

            // Pads the range by a fixed number of pixels on each side and converts
            // the padded edges back to values.
            Axis dataView = document.getDataView();
            DoubleRange sr = rangeModel.sampleRange(floor, ceiling);
            // Edges are widened by the edge peak offsets, for example ceiling 500 with offset 4
            // gives 504 before the 24-pixel padding.
            double rx0 = dataView.dataToScreenValue(floor - 1 * offset0, true);
            double rx1 = dataView.dataToScreenValue(ceiling + 1 * offset1, true);

            // A 24-pixel margin is added on each side in screen space, so the padding looks the
            // same at any zoom.
            double x = dataView.screenToDataValue(rx0 - 24.0, true);
            double y = sr.getUpper();
            double width = dataView.screenToDataValue(rx1 + 24.0, true) - x;
            double height = y;

            // The box starts at 0 and its height comes from the upper end of the expanded range.
            bounds2 = new Rectangle2D.Double(x, 0.0, width, height);

        }
        else
        {
            // With no selection both the box and the peak list are cleared, which stops
            // moveHandle.
            bounds2 = null;
            // Removing the selected peaks
            selectedPeaks = null;
        }

        setBounds(bounds2);
        boundsDirty = false;
    }

    /** Helper method to inform the class that one of the listeners have updated. */
    private final void markDirty()
    {

        boundsDirty = true;
        // The handle is invalidated as well as repainted, so its hit area follows the new bounds.
        invalidate();
        document.getDataView().repaint();
    }

}
