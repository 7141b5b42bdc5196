package bratenia.ccma.j.overlay;

import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.simulator.SimulatorConstants;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.IndexPair;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.j.coupling.SimulatorListener;
import bratenia.ccma.j.jmodifier.command.EditJValueCommand;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Scalar coupling modifier
 */
class CouplingDraggerOverlay extends PlotComponentState
{
    /**
     * Constructor
     *
     * @param model chart
     */
    public CouplingDraggerOverlay(final SimulatorController model)
    {
        // Listeners are attached before the layout is marked dirty, so the first paint always
        // rebuilds the indicator rows.
        super(model);
        registerListeners();
        dirty = true;
    }


    /**
     * Release resources
     */
    public void release()
    {
        // Detaches every listener added in registerListeners; without this the model and view keep
        // this overlay reachable and keep calling repaint on it.
        unregisterListeners();
    }


    /**
     * Attach state listeners
     */
    private void registerListeners()
    {
        // Remove old listeners
        unregisterListeners();

        // Selected spin/peak changed
        listener = new StateListener() {
            @Override
            public void onStateChanged(final ObservableState ob, final String fld)
            {
                // Any of the watched properties can change which items exist or where they sit, so
                // the cached paths are discarded and rebuilt on the next paint.
                dirty = true;
                getDataSet().repaint();
            }
        };
        final Simulator model = getSimulator();
        model.addPropertyListener(listener, "spinsys");
        model.addPropertyListener(listener, "sel_defs");
        model.addPropertyListener(listener, "sel_splits");
        model.addPropertyListener(listener, "sel_cplings");
        model.addPropertyListener(listener, "sim");
        model.addPropertyListener(listener, "spctrum");
        model.addPropertyListener(listener, "show_couplings");
        model.addPropertyListener(listener, "show_nav");
        model.addPropertyListener(listener, "adding_mode");

        selectionListener = new SpinModelAdapter()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onCouplingChanged(final int spinIndex, final int i, final int j)
            {
                // Only couplings currently shown as indicators trigger a rebuild; changes to
                // unselected couplings leave the cached layout valid.
                final IndexPair pair = new IndexPair(i, j);
                if (getSimulator().getSelectedCouplings().contains(pair))
                {
                    dirty = true;
                    getDataSet().repaint();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onSplitJValueChanged(final int spinIndex, final int peakIndex,
                final int splitIndex)
            {
                // Only splits currently shown as indicators trigger a rebuild.
                if (getSimulator().getSelectedSplits().contains(splitIndex))
                {
                    dirty = true;
                    getDataSet().repaint();
                }
            }
        };
        model.getListener().addListener(selectionListener);

        // Range changed
        viewListener = new EmptyGraphListener()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClose()
            {
                // The layout depends on the view's screen mapping, so any close or range change
                // invalidates the cached pixel positions.
                dirty = true;
                getDataSet().repaint();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onRangeChanged(final ViewBox view)
            {
                dirty = true;
                getDataSet().repaint();
            }
        };
        getDataSet().addListener(viewListener);
    }


    /**
     * Detach state listeners
     */
    private void unregisterListeners()
    {
        // Called from registerListeners before the fields are first assigned, so on the first call
        // the listener fields are still null.
        final Simulator model = getSimulator();
        final SimulatorListener listener2 = model.getListener();
        model.removeListener(listener);
        listener2.removeListener(selectionListener);
        getDataSet().removeListener(viewListener);
    }

    /**
     * Retrieve shape bounding region
     *
     * @return bounds - may not be null
     */
    @Override
    public Shape getShape()
    {
        // Return bounding region containing all the "I" figures
        return (outline != null && isVisible()) ? outline : EMPTY_BOUNDS;
    }


    /**
     * Apply drag action
     *
     * @param start beginning of drag action
     * @param end end of drag action
     * @param object index of the dragged indicator, or null to hit test the start position
     *
     * @return index of the dragged indicator, or null if none
     */
    @Override
    public Object applyDrag(final Point2D start, final Point2D end, final Object object)
    {
        // The returned index is passed back as the object argument on later drag events, so the
        // hit test only runs on the first one.
        Integer result = null;

        // Identify clicked drag indicator
        int index = -1;

        // Clicking out the arrows, we already know which one is clicked
        if (object != null)
        {
            // The object is the index returned by an earlier call, so it is used without repeating
            // the hit test.
            index = (Integer) object;
            result = index;
        }

        // Dragging the arrows, hit test where the start position is
        else
        {
            // No break: if hit zones overlap, the last matching row wins.
            for (int i = 0; i < hitPaths.size(); ++i)
            {
                final GeneralPath path = hitPaths.get(i);
                if (path.contains(start))
                {
                    index = i;
                    result = i;
                }
            }
        }

        // Let's ignore drag we aren't starting on
        if (index != -1)
        {
            final SpectrumView plotPanel = getDataSet();
            // Both ends are converted to data points along x only; the vertical part of the drag
            // is ignored.
            final double startPts = plotPanel.screenToDataValue(start.getX(), true);
            final double endPts = plotPanel.screenToDataValue(end.getX(), true);

            // Edit the J value
            applyDrag(index, startPts, endPts, object == null);
        }

        return result;
    }


    /**
     * Apply user drag to the appropriate J value.
     *
     * @param index indicator index
     * @param startPts start point
     * @param endPts end point
     * @param byHitTest true if the indicator was found by hit test
     */
    private void applyDrag(final int index, final double startPts, final double endPts,
        final boolean byHitTest)
    {
        // Retrieve spin selection
        final Simulator model = getSimulator();
        final ValidatedSpinModel spinSys = model.getSpinSystem();
        final int spin = model.getSelectedSpin();
        // isVisible only shows the overlay when exactly one definition is selected, so first() is
        // that single peak.
        final int peak = model.getSelectedDefs().first();

        // Drags only reach this method while isVisible holds, and isVisible requires a spin system
        // and a selected spin.
        assert spinSys != null && spin != -1;

        // Retrieve previous J value
        final Object object = items.get(index);
        // Items are IndexPair for couplings and Integer split indices for splits, matching the
        // order built in rebuildLayout.
        double jValue;

        // Initial value
        if (object instanceof IndexPair)
        {
            final IndexPair pair = (IndexPair) object;
            // The coupling is read from the selected peak toward the other peak in the pair.
            jValue = spinSys.getCoupling(spin, peak, pair.getOther(peak));
        }
        else
        {
            final int splitIndex = (Integer) object;
            jValue = spinSys.getSplitJValueHz(spin, peak, splitIndex);
        }

        // Compute new value
        final FourierSpectrum spectrum = model.getSpectrum();
        // The drag distance in points is converted to a Hz change and added to the current J
        // value.
        final double deltaHz = spectrum.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ,
            endPts - startPts);

        // Enforce coupling range
        jValue = scale.clamp(jValue + deltaHz);

        // Submit edit command
        final SimulatorController chart = (SimulatorController) getModel();
        final EditJValueCommand command = new EditJValueCommand(chart,
            spin, peak, object, jValue, byHitTest);

        // The edit runs through the command manager rather than writing the model directly.
        chart.getTaskRunner().execute(command);
    }


    /**
     * @return true if we should plot the overlay
     */
    @Override
    public boolean isVisible()
    {
        boolean _visible = super.isVisible();
        if (_visible)
        {
            final Simulator model = getSimulator();
            final ValidatedSpinModel spinSystem = model.getSpinSystem();
            final int spin = model.getSelectedSpin();
            final Set<Integer> peaks = model.getSelectedDefs();
            // Requires exactly one selected definition, because the layout and drag code read
            // getSelectedDefs().first() as the single peak.
            _visible = model.isShowCouplings() && spinSystem != null
                && !model.isAddingMode() && peaks.size() == 1 && (spin >= 0);
        }
        return _visible;
    }


    /**
     * Paint the component
     *
     * @param graphics graphics context
     */
    @Override
    public void paint(final Graphics2D graphics)
    {
        // Paths and labels are rebuilt lazily here; listeners only set the flag and request a
        // repaint.
        if (dirty)
            rebuildLayout();

        // rebuildLayout always adds one line, one arrow and one hit path per item, so these lists
        // stay the same length.
        final boolean linesAndFillerMatch = linePaths.size() == fillPaths.size();

        assert linesAndFillerMatch;

        // Fill/draw arrows
        for (final GeneralPath path : linePaths)
            graphics.draw(path);

        // Fill/draw arrows
        assert fillPaths != null;
        for (final GeneralPath path : fillPaths)
            graphics.fill(path);

        assert leftTexts.size() == hitPaths.size();
        assert rightTexts.size() == hitPaths.size();

        // Paint text labels
        graphics.setFont(labelFont);
        FontMetrics fontMetrics = getDataSet().getFontMetrics(labelFont);
        // All left labels are right-aligned to the widest one, so the indicators start at a common
        // x.
        final double width = maxLabelWidth();
        double labelCy = getLabelY();
        for (int i = 0; i < linePaths.size(); ++i)
        {
            final String leftText = leftTexts.get(i);
            final String rightText = rightTexts.get(i);

            // Center left label horizontally
            Rectangle2D bounds = fontMetrics.getStringBounds(
                leftText.toCharArray(), 0, leftText.length(), graphics);
            final double labelWidth = fontMetrics.stringWidth(leftText);
            final double labelX = getLabelX() + (width - labelWidth);
            // Vertically centres the text on the indicator's horizontal line, which sits
            // CRAWER_RADIUS below the row top.
            final double labelY = labelCy + CRAWER_RADIUS
                + Math.abs(bounds.getMinY()) / 2 - 1;
            graphics.drawString(leftText, (float) labelX, (float) labelY);

            // Right label
            final Rectangle xBounds = linePaths.get(i).getBounds();
            final Rectangle fBounds = fillPaths.get(i).getBounds();
            // The value label follows the line and arrow with a 5-pixel margin on each side, the
            // same spacing rebuildLayout uses for its width.
            final double labelX2 = getLabelX() + width + 5 +
                xBounds.getWidth() + fBounds.getWidth() + 5;

            // Indicator hidden: show placeholder text instead of the value
            final String message = (xBounds.getWidth() + fBounds.getWidth() == 0) ?
                SimulatorMessages.jvaluesDraggerUndisplayableLabelText$ : rightText;
            graphics.drawString(message, (float) labelX2, (float) labelY);
            // Each row is GAP pixels below the previous one, the same step rebuildLayout uses.
            labelCy += GAP;
        }
    }


    /**
     * Retrieve the simulator control model
     *
     * @return model
     */
    public Simulator getSimulator()
    {
        // The cast relies on the chart passed to the constructor yielding a Simulator.
        return (Simulator) super.getChart();
    }


    /**
     * Rebuild components
     */
    private void rebuildLayout()
    {
        // Rebuild list of items that can be dragged
        items.clear();
        // Couplings come first, then splits; leftTexts, rightTexts and all path lists are indexed
        // in this same order.
        for (final IndexPair pair : getSimulator().getSelectedCouplings())
            items.add(pair);
        for (final int split : getSimulator().getSelectedSplits())
            items.add(split);

        final int numItems = items.size();

        // Generate labels for all items
        leftTexts.clear();
        rightTexts.clear();
        for (int i = 0; i < numItems; ++i)
        {
            leftTexts.add(buildLabelText(i));
            rightTexts.add(buildHzText(i));
        }

        final Rectangle area = getDataSet().getPlotBounds();
        final FontMetrics fontMetrics = getDataSet().getFontMetrics(labelFont);

        double maxWidth = 0;
        double height = 0;
        outline.reset();
        hitPaths.clear();
        linePaths.clear();
        fillPaths.clear();

        // Compute label positions
        final double width = maxLabelWidth();
        // Indicators start 5 pixels to the right of the widest label.
        final double startCx = getLabelX() + width + 5;
        double labelCy = getLabelY();
        for (int i = 0; i < numItems; ++i)
        {
            // The value is the indicator's length in pixels for the item's J value, not a
            // y-coordinate.
            final double dx = computeY(i);

            // Line segments
            GeneralPath linePath = buildLine(startCx, labelCy, dx);

            // Drag indicators
            GeneralPath fillPath = buildArrow(startCx, labelCy, dx);

            // Hit zones
            GeneralPath hitPath = buildHighlight(startCx, labelCy, dx);

            // Hide indicators if they draw themselves off the graph area
            if (fillPath.getBounds().getMaxX() > area.getMaxX())
            {
                hitPath = new GeneralPath();
                fillPath = hitPath;
                linePath = hitPath;
            }

            linePaths.add(linePath);
            fillPaths.add(fillPath);
            hitPaths.add(hitPath);
            // The outline joins every hit zone and is what getShape reports as this overlay's
            // region.
            outline.append(hitPath, false);

            // Accumulate metrics
            final double w = width + 5 + linePath.getBounds().getWidth()
                + fillPath.getBounds().getWidth() + 5
                + fontMetrics.stringWidth(rightTexts.get(i));
            maxWidth = (w > maxWidth) ? w : maxWidth;
            labelCy += GAP;
            height += GAP;
        }

        // Compute component size
        bounds.setBounds((int) getLabelX(), (int) getLabelY(), (int) maxWidth, (int) height);

        dirty = false;
    }


    /**
     * Build label text for the item at the given index.
     *
     * @param index indicator index
     *
     * @return text
     */
    private String buildLabelText(final int index)
    {
        final Simulator model = getSimulator();
        final ValidatedSpinModel spinSystem = model.getSpinSystem();
        final int spin = model.getSelectedSpin();
        final int peak = model.getSelectedDefs().first();

        final Object object = items.get(index);

        final String text;

        // Coupling
        if (object instanceof IndexPair)
        {
            final IndexPair pair = (IndexPair) object;
            final int other = pair.getOther(peak);
            text = SimulatorMessages.printf(SimulatorMessages.jvaluesDraggerCouplingLabelText$,
                other);
        }

        // Split
        else
        {
            final int splitIndex = (Integer) object;
            // Split labels show the split factor; coupling labels show the index of the other
            // peak.
            final int factor = spinSystem.getSplitFactor(spin, peak, splitIndex);
            text = SimulatorMessages.printf(SimulatorMessages.jvaluesDraggerSplitLabelText$,
                factor);
        }

        return text;
    }


    /**
     * Build "Hz" text for the item at the given index.
     *
     * @param index indicator index
     *
     * @return text
     */
    private String buildHzText(final int index)
    {
        final Simulator model = getSimulator();
        final ValidatedSpinModel spinSystem = model.getSpinSystem();
        final int spin = model.getSelectedSpin();
        final int peak = model.getSelectedDefs().first();

        final Object object = items.get(index);

        final double value;

        // Coupling
        if (object instanceof IndexPair)
        {
            final IndexPair pair = (IndexPair) object;
            value = spinSystem.getCoupling(spin, peak, pair.getOther(peak));
        }

        // Split
        else
        {
            final int splitIndex = (Integer) object;
            value = spinSystem.getSplitJValueHz(spin, peak, splitIndex);
        }

        return SimulatorMessages.printf(SimulatorMessages.jvaluesDraggerHzValueText$,
            hzFormat.format(value));
    }


    /**
     * @return position of an indicator for the item at the given index
     */
    private double computeY(final int index)
    {
        final Simulator model = getSimulator();
        final ValidatedSpinModel spinSystem = model.getSpinSystem();
        final int spin = model.getSelectedSpin();
        final int peak = model.getSelectedDefs().first();

        final Object object = items.get(index);

        final double jValue;

        // Coupling
        if (object instanceof IndexPair)
        {
            final IndexPair pair = (IndexPair) object;
            jValue = spinSystem.getCoupling(spin, peak, pair.getOther(peak));
        }

        // Split
        else
        {
            final int splitIndex = (Integer) object;
            jValue = spinSystem.getSplitJValueHz(spin, peak, splitIndex);
        }

        // Compute position along the graph from the Hz value
        final SpectrumView plotPanel = getDataSet();
        final FourierSpectrum spectrum = getSimulator().getSpectrum();
        if (spectrum == null)
            return 0;
        // Converts the Hz value to a distance in points.
        final double dx = spectrum.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, jValue);

        // Maps the point distance to pixels by offsetting from the data value at screen x 0 and
        // mapping back, which yields a length on screen rather than an absolute position.
        return plotPanel.dataToScreenValue(plotPanel.screenToDataValue(0, true) + dx, true);
    }


    /**
     * @return the pixel width of the widest label
     */
    private double maxLabelWidth()
    {
        final FontMetrics fontMetrics = getDataSet().getFontMetrics(labelFont);
        double width = 0;
        for (int i = 0; i < items.size(); ++i)
        {
            // Rebuilds every label text on each call, so this costs one buildLabelText per item.
            final int w = fontMetrics.stringWidth(buildLabelText(i));
            width = (w > width) ? w : width;
        }

        return width;
    }


    /**
     * Draw line segments
     *
     * @param startCx left x-coordinate
     * @param labelCy label y-position
     * @param dx distance from startCx where segments end
     *
     * @return line path
     */
    private GeneralPath buildLine(final double startCx, final double labelCy, final double dx)
    {
        final GeneralPath path = new GeneralPath();
        if (getSimulator().getSpectrum() != null)
        {
            final double endCx = startCx + dx;

            // Draw leader
            path.moveTo(startCx, labelCy);
            // Draws a vertical tick 2 * CRAWER_RADIUS tall at the start, then a horizontal line at
            // its midpoint out to the arrow.
            path.lineTo(startCx, labelCy + CRAWER_RADIUS * 2);
            path.moveTo(startCx, labelCy + CRAWER_RADIUS);
            path.lineTo(endCx, labelCy + CRAWER_RADIUS);
        }

        return path;
    }


    /**
     * Draw a drag arrow indicator
     *
     * @param startCx left x-coordinate
     * @param labelCy label y-position
     * @param dx distance from startCx where segments end
     *
     * @return arrow
     */
    private GeneralPath buildArrow(final double startCx, final double labelCy,
        final double dx)
    {
        final GeneralPath arrow = new GeneralPath();
        if (getSimulator().getSpectrum() != null)
        {
            final double endCx = startCx + dx;
            final double startCy = labelCy + CRAWER_RADIUS;
            final double baseY = startCy - CRAWER_RADIUS;
            final double baseY2 = startCy + CRAWER_RADIUS;
            // The arrowhead extends 12 pixels past the end of the line, pointing to the right.
            final double arrowEndCx = endCx + 12;

            // Build arrow
            arrow.moveTo(endCx, baseY);
            arrow.lineTo(endCx, baseY2);
            arrow.lineTo(arrowEndCx, startCy);
            arrow.lineTo(endCx, baseY);
        }

        return arrow;
    }


    /**
     * Build highlight rectangle to enforce a minimum size on highlight area
     *
     * @param startCx left x-coordinate
     * @param labelCy label y-position
     * @param dx distance from startCx where segments end
     *
     * @return highlight rectangle
     */
    private GeneralPath buildHighlight(final double startCx, final double labelCy,
        final double dx)
    {
        final GeneralPath hitPath = new GeneralPath();
        if (getSimulator().getSpectrum() != null)
        {
            // The hit zone starts 3 pixels above the row and is GAP tall, so adjacent rows' zones
            // stay close to the row spacing.
            final double baseY = labelCy - 3;
            final Rectangle2D hotRect = new Rectangle2D.Double(startCx - CRAWER_RADIUS, baseY,
                CRAWER_RADIUS * 2 + dx + CRAWER_RADIUS * 2, GAP);
            hitPath.append(hotRect, false);
        }

        return hitPath;
    }


    /**
     * @return x-position of labels
     */
    private double getLabelX()
    {
        // Labels are inset 10 pixels from the left edge of the plot area.
        return getDataSet().getPlotBounds().getX() + 10;
    }


    /**
     * @return y-position of first label
     */
    private double getLabelY()
    {
        final SpectrumPanel widgetPanel = (SpectrumPanel) getDataSet();
        // The first row starts 15 pixels below the bottom of the rectangle that getNavigatorBounds
        // returns.
        return widgetPanel.getNavigatorBounds().getMaxY() + 15;
    }


    /**
     * @return the owning simulation model
     */
    @Override
    public GraphSettings getChart()
    {
        return getSimulator();
    }


    /** Listen for simulator property changes */
    private StateListener listener;

    /** Listen for model changes */
    private SpinModelListener selectionListener;

    /** Listen for view changes */
    private GraphViewListener viewListener;

    /** Drag indicators (1 for each J value) */
    private final List<Object> items = Lists.newArrayList();

    /** Bounding path comprised of all I shapes */
    private final GeneralPath outline = new GeneralPath();

    /** Invisible hit area */
    private final List<GeneralPath> hitPaths = new ArrayList<>(10);

    /** Line segments */
    private final List<GeneralPath> linePaths = new ArrayList<>(10);

    /** Arrows */
    private final List<GeneralPath> fillPaths = new ArrayList<>(10);

    /** Label text for each drag indicator */
    private final List<String> leftTexts = new ArrayList<>(10);

    /** Value text for each drag indicator */
    private final List<String> rightTexts = new ArrayList<>(10);

    /** Shared bounds */
    private final Rectangle bounds = new Rectangle();

    /** True if component positions need to be re-calculated */
    private boolean dirty;

    /** Half-height of an indicator */
    private static final double CRAWER_RADIUS = 6;

    /** Vertical distance between indicator rows */
    private static final double GAP = 18;

    /** Label font */
    private static final Font labelFont = GraphPanel.DEFAULT_FONT;

    /** Format for Hz values */
    private static final NumberFormat hzFormat = SimulatorConstants.shiftRange.createFormat();

    /** Drag indicator range */
    private static final DoubleRange scale = new DoubleRange(
        SimulatorConstants.shiftRange.getMin().doubleValue(),
        SimulatorConstants.shiftRange.getMax().doubleValue());
}
