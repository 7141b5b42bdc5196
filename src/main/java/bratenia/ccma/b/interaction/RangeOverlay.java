/*
 * Shows one horizontal span covering the ranges of every selected cluster, converted from ppm to
 * spectrum points, and turns drags of its left bound into offset edits on those clusters. The
 * constructor wires listeners on the selection, the cluster hub and the compound's legend entry.
 * They never rebuild geometry themselves; they set the dirty flag and repaint, and paint calls
 * updateGeometry before the superclass draws the triangles. dispose detaches the same listeners.
 * The overlay is visible only with a compound and spectrum loaded, a non-empty cluster selection,
 * adding mode off and the compound's legend entry visible.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.LegendPanel;
import bratenia.ccma.edit.undo.RegionClusterEdit;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.model.compound.ClusterListener;
import bratenia.ccma.model.compound.CompoundListener;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.axis.AxisTriangleOverlay;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Set;

/**
 * Displays the range of the selected clusters as an overlay that can be
 * dragged to offset them.
 */
final class RangeOverlay extends AxisTriangleOverlay
{

    private final CustomizerController panel;
    /**
     * Starts true so the first paint builds the geometry; buildHorizontalTriangles sets it and
     * only updateGeometry clears it.
     */
    private boolean dirty = true;
    private StateListener selectionListener;
    private CompoundListener peakListener;
    private EntryListener scaleListener;

    /**
     * <p>
     * Creates a new range overlay.
     * </p>
     *
     * @param panel
     *            The spectrum view controller.
     */
    RangeOverlay(CustomizerController panel)
    {
        super(panel);
        this.panel = panel;

        // The base color follows the legend entry for the compound line; scaleListener reapplies
        // it whenever a legend color changes.
        LegendPanel legend = this.panel.getNavigatorPanel();
        setBaseColor(legend.getLegendState().getEntryColor(
                legend.getCompoundLineId()));

        // Runs after panel is assigned because every registration reads the navigator or the
        // legend through it.
        addListeners();
    }

    @Override
    public void dispose()
    {
        // Listeners are detached while this overlay and its panel are still intact, and only then
        // does the superclass dispose.
        removeListeners();
        super.dispose();
    }

    private final void addListeners()
    {
        // Clearing first keeps a repeated call from leaving duplicate registrations; on the call
        // from the constructor the listener fields are still null.
        removeListeners();
        // wire up the selection listener
        selectionListener = new StateListener()
        {

            @Override
            public void onStateChanged(ObservableState emitter, String propertyId)
            {
                // Compound, spectrum and cluster-selection changes can all move the span, so they
                // mark the geometry dirty. adding_mode only affects isVisible, so a plain repaint
                // is enough.
                if ("compound".equals(propertyId))
                {
                    // the compound changed
                    buildHorizontalTriangles();
                }
                else if ("spctrum".equals(propertyId))
                {
                    // the spectrum changed
                    buildHorizontalTriangles();
                }
                else if ("adding_mode".equals(propertyId))
                {
                    getCanvas().repaint();
                }
                else if ("sel_clusters".equals(propertyId))
                {
                    buildHorizontalTriangles();
                }
            }
        };

        SelectionController selection = panel.getCompoundNavigator();
        selection.addPropertyListener(selectionListener, "compound");
        selection.addPropertyListener(
                selectionListener,
                "spctrum");
        selection.addPropertyListener(
                selectionListener,
                "adding_mode");
        selection.addPropertyListener(
                selectionListener,
                "sel_clusters");

        // wire up the cluster listener
        peakListener = new ClusterListener()
        {

            // Either cluster event can change the ranges that updateGeometry reads through
            // rangeAt, so both mark the geometry dirty.
            @Override public void onFunctionsChange(int clusterIndex, Expression type, Expression status)
            {
                buildHorizontalTriangles();
            }

            @Override
            public void onClusterToggled(int clusterIndex, boolean selected)
            {
                buildHorizontalTriangles();
            }

        };

        selection.getListenerHub().addClusterListener(peakListener, false);

        final LegendPanel legend = panel.getNavigatorPanel();
        // wire up the spectrum scale listener to update color
        scaleListener = new NoOpLegendListener()
        {

            // The color is read again from the compound line's entry rather than taken from the
            // arguments.
            @Override
            public void onColorChanged(int index, Color color)
            {
                // update our color
                setBaseColor(legend.getLegendState().getEntryColor(
                        legend.getCompoundLineId()));
            }

            // Entry visibility feeds isVisible, so a repaint makes the overlay appear or
            // disappear.
            @Override
            public void onSelectedChanged(int index, boolean selected)
            {
                // visibility change
                getCanvas().repaint();
            }
        };
        // Registered only for the compound line id, the same entry used for the color and the
        // visibility check.
        legend.addStateListener(scaleListener, legend.getCompoundLineId());
    }

    private final void removeListeners()
    {
        // remove the selection and cluster listeners
        SelectionController selection = panel.getCompoundNavigator();
        selection.removeListener(selectionListener);
        selection.getListenerHub().removeClusterListener(peakListener);
        // remove the legend listener
        panel.getNavigatorPanel().removeStateListener(scaleListener);
    }

    @Override
    public boolean isVisible()
    {

        // we're only visible if we have a compound and spectrum loaded,
        // there are selected clusters, we're not adding and the
        // spectrum's legend entry is visible
        SelectionController selection = panel.getCompoundNavigator();
        // Legend registry and the compound line id, used in the last visibility check.
        EntryRegistry scenter = panel.getNavigatorPanel().getLegendState();
        int sc0 = panel.getNavigatorPanel().getCompoundLineId();
        return super.isVisible()
                && selection.getClusterCompound() != null
                && selection.getSpectrum() != null
                && !selection.getSelectedClusters().isEmpty()
                && !selection.isAddingMode()
                && scenter.isEntryVisible(sc0);
    }

    @Override
    public void paint(Graphics2D g)
    {
        // Geometry is rebuilt lazily here, so several events between two paints cost one rebuild.
        if (dirty)
            updateGeometry();

        super.paint(g);
    }

    /**
     * Drag bounds arrive in spectrum data units and are wrapped as points with y set to 0. A null
     * state marks the first call of a drag and is passed to createOffset as its flag. Nothing is
     * submitted unless a spectrum, a compound and a non-empty cluster selection are all present.
     */
    @Override
    public Object updateValue(int triangleIndex, double lower, double upper, boolean leftBound, Object state)
    {
        // must be the left bound - we only allow left bound dragging
        assert leftBound;

        SelectionController selection = panel.getCompoundNavigator();

        // pull the selected clusters
        Set<Integer> selected = selection.getSelectedClusters();

        FourierSpectrum spectrum = selection.getSpectrum();

        RegionCompound compound = selection.getClusterCompound();

        // do nothing if nothing is loaded or selected
        if (spectrum != null && compound != null && selected != null
                && selected.size() > 0)
        {

            // we want to offset the range
            RegionClusterEdit cmd = RegionClusterEdit.createOffset(
                    panel,
                    selected,
                    new Point2D.Double(lower, 0.0),
                    new Point2D.Double(upper, 0.0),
                    state == null);

            // execute the command
            panel.submit(cmd, true);
        }

        // Returned even when nothing was submitted. If it comes back as state, later calls pass
        // false to createOffset.
        return Boolean.TRUE;

    }

    private final void updateGeometry()
    {
        SelectionController selection = panel.getCompoundNavigator();
        final RegionCompound compound = selection.getClusterCompound();
        FourierSpectrum spectrum = selection.getSpectrum();

        Set<Integer> selectedPeaks = selection.getSelectedClusters();

        // A null list clears the horizontal rectangles, so nothing is drawn until the selection or
        // the data change again.
        if (spectrum == null || compound == null || selectedPeaks.isEmpty())
        {
            // compound not loaded (or no spectrum or selection) - no geometry to build
            setHorizontalRects((List<Rectangle2D>) null);

        } // if - no compound loaded
        else
        {
            // Maps each selected cluster index to that cluster's ppm range; Range.span then merges
            // the mapped ranges into one range.
            final Function<Integer, DoubleRange> rangeTransform = new Function<Integer, DoubleRange>()
            {

                @Override
                public DoubleRange apply(Integer index)
                {
                    return compound.rangeAt(index);
                }

            };

            DoubleRange ppmRange = Range.span(Collections2.transform(selectedPeaks, rangeTransform));

            // Each end is converted separately from PPM to PTS, because the triangles are placed
            // in spectrum points.
            DoubleRange ptsRange = new DoubleRange(
                    spectrum.convertScale(
                            FrequencyUnit.PPM,
                            FrequencyUnit.PTS,
                            ppmRange.getLower()
                    ),
                    spectrum.convertScale(
                            FrequencyUnit.PPM,
                            FrequencyUnit.PTS,
                            ppmRange.getUpper()
                    )
            );

            // we have a compound - make the geometry for the triangles
            List<Rectangle2D> geometry = Lists.newArrayList();

            // define the rectangle
            double low = ptsRange.getLower();
            double high = ptsRange.getUpper();

            // Only the x extent carries meaning, so the height is 0. For example, ptsRange lower
            // 120 and upper 180 give a rectangle with x 120, y 0, width 60 and height 0.
            Rectangle2D rect = new Rectangle2D.Double(low, 0.0, high - low, 0.0);
            geometry.add(rect);

            // now set the geometry
            setHorizontalRects(geometry);
        } // else - we have a compound
        // Cleared in both branches, so an empty result is not recomputed on every paint.
        dirty = false;
    }

    /**
     * Despite the name, nothing is built here: it only marks the geometry stale and asks for a
     * repaint, and paint does the rebuild.
     */
    private final void buildHorizontalTriangles()
    {
        dirty = true;
        this.getCanvas().repaint();
    }
}
