package bratenia.ccma.b.c.sensitivitychart;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.customizer.Messages;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;
import com.imsl.chart.Axis1D;
import com.imsl.chart.AxisXY;
import com.imsl.chart.Chart;
import com.imsl.chart.ChartFunction;
import com.imsl.chart.ChartTitle;
import com.imsl.chart.Data;
import com.imsl.chart.JPanelChart;
import com.imsl.chart.Legend;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * A specialized panel to show an array of {@link UnivariateFunction}s. This
 * panel has built in support for showing sets of points as well as a window
 * into each function and a center value through each function. There is also
 * support to display another set of functions and a scaling factor for these
 * functions.
 */
@SuppressWarnings("serial")
final class SensitivityChartPanel extends JPanel {

    // ///////////////////////////////////////////////////////////////////////
    // Variables
    // ///////////////////////////////////////////////////////////////////////

    /** Initial preferred size of this panel. */
    private static final Dimension preferredSize = new Dimension(800, 500);

    /** Format for the center value lines. */
    private static final NumberFormat centerFormat = ParameterRanges.pHSpinner.createFormat();

    /** Format for the xform scale value. */
    private static final NumberFormat xformFormat = ParameterRanges.pHSpinnerRange.createFormat();

    /** Tab bar component. */
    private final JTabbedPane tabbedPane;

    /** The function entries shown in each tab. */
    private final List centerEntries;

    /** The transformed function entries shown in each tab. */
    private final List xformEntries;

    /** The alternate function entries shown in each tab. */
    private final List altEntries;

    /** An original point value shown in each tab. */
    private final List originalPoints;

    /** The data points shown in each tab. */
    private final List dataPoints;

    /** The initial view range, values can extend beyond this range. */
    private DoubleRange yRange;

    /** Original center value shown in the title of the original point. */
    private double originalX;

    /** Scaling factor shown in the title of the transformed lines. */
    private double xformFactor;

    /**
     * Flag whether the components are invalid and need re-writing to the canvas.
     */
    private boolean dirty;


    // ///////////////////////////////////////////////////////////////////////
    // Initialization
    // ///////////////////////////////////////////////////////////////////////

    public SensitivityChartPanel () {
        this.tabbedPane = new JTabbedPane();
        this.centerEntries = Lists.newLinkedList();
        this.xformEntries = Lists.newLinkedList();
        this.altEntries = Lists.newLinkedList();
        this.originalPoints = Lists.newLinkedList();
        this.dataPoints = Lists.newLinkedList();

        // These are the defaults until setView is called: the whole pH range, the default pH as
        // the original center, and a factor of 0.5.
        this.yRange = PHValue.RANGE;
        this.originalX = PHValue.DEFAULT.getValue();
        this.xformFactor = 0.5;
        this.dirty = true;

        initUi();
    }

    private void initUi () {
        // single tabbed pane is all we hold
        this.setLayout(new BorderLayout());
        this.add(tabbedPane, BorderLayout.CENTER);
        this.setPreferredSize(preferredSize);

        // configure the tabbed pane scrolling
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        // make the arrow keys switch tabs anywhere in the focused window
        KeyStroke left = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
        KeyStroke up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
        KeyStroke right = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
        KeyStroke down = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);

        InputMap keyMap = tabbedPane.getInputMap();
        InputMap condMap = tabbedPane.getInputMap(WHEN_IN_FOCUSED_WINDOW);

        // Copy the tab pane's focused-state arrow bindings into the window map, so the arrows
        // switch tabs even when the focus is elsewhere in the window.
        condMap.put(up, keyMap.get(up));
        condMap.put(down, keyMap.get(down));
        condMap.put(left, keyMap.get(left));
        condMap.put(right, keyMap.get(right));

        rebuildTabs();
    }


    // ///////////////////////////////////////////////////////////////////////
    // SensitivityChartPanel methods
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Set the functions and original points shown in the tabs. All lists must
     * have the same size; the center functions and original points must not
     * contain nulls.
     */
    public void setData (List centers, List xforms, List alts, List originals) {
        // clear old state
        centerEntries.clear();

        // convert and wrap the incoming entries
        if (centers != null) {
            for (UnivariateFunction entry : (List<UnivariateFunction>) centers) {
                // catch null entries and throw an exception now before any
                // chart material is created from the array
                if (entry == null) {
                    // centerEntries is already cleared and may hold some entries when this throws,
                    // so the panel is left with partial data.
                    throw new IllegalArgumentException();
                }
                centerEntries.add(entry);
            }
        }

        // clear previous junk
        originalPoints.clear();

        // convert and wrap the incoming entries
        if (originals != null) {
            for (KeyValue original : (List<KeyValue>) originals) {
                // catch null entries and throw an exception now before any
                // chart material is created from the array
                if (original == null) {
                    throw new IllegalArgumentException();
                }
                originalPoints.add(original);
            }
        }

        // here we want the xform entries and alt entries to line up precisely
        // even to nulls inline so clear and add them as they are
        xformEntries.clear();
        if (xforms != null) {
            // Nulls are kept so index i lines up with centerEntries. A null means that tab draws
            // no curve of this kind.
            xformEntries.addAll(xforms);
        }

        altEntries.clear();
        if (alts != null) {
            altEntries.addAll(alts);
        }

        // final check on consistent data
        if (!( centerEntries.size() == xformEntries.size() &&
               xformEntries.size() == altEntries.size() &&
               altEntries.size() == originalPoints.size())) {

            // Clearing on a mismatch leaves centerEntries empty, so rebuildTabs builds no tabs
            // rather than indexing lists of different lengths.
            centerEntries.clear();
            altEntries.clear();
            xformEntries.clear();
            throw new IllegalArgumentException();
        }

        // data is realized above but components are invalid, and validate/paint
        // is called in this call to repaint()
        this.dirty = true;
        // Only the flag is set here. The tab rebuild happens in paintComponent, so several setter
        // calls before a paint cause just one rebuild.
        this.repaint();
    }

    /**
     * Set the data points shown in the tabs.
     */
    public void setDataPoints (List list) {
        // clear old points
        dataPoints.clear();

        // copy the new points if any, replacing null entries with empty lists
        if (list != null) {
            for (OrderedValueList points : (List<OrderedValueList>) list) {
                // guard against null
                if (points == null) {
                    // An empty list stands in for null, so rebuildTabs can call size() on every
                    // entry without checking.
                    points = new OrderedValueList();
                }
                dataPoints.add(points);
            }
        }

        // data is realized above but components are invalid, and validate/paint
        // is called in this call to repaint()
        this.dirty = true;
        this.repaint();
    }

    /**
     * Set the view range, the original center value and the scaling factor.
     */
    public void setView (DoubleRange range, double originalX, double xformFactor) {

        // validate the arguments before changing any state
        if ( range == null || range.isInfinite() || Double.isNaN(originalX) ||
                Double.isInfinite(originalX) || Double.isNaN(xformFactor) ||
                Double.isInfinite(xformFactor)) {

            // All arguments are checked before any field changes, so a rejected call leaves the
            // previous view intact. A point range is accepted here and replaced in rebuildTabs.
            throw new IllegalArgumentException();
        }

        // save the new view range
        this.yRange = range;
        this.originalX = originalX;
        this.xformFactor = xformFactor;

        // data is realized above but components are invalid, and validate/paint
        // is called in this call to repaint()
        this.dirty = true;
        this.repaint();
    }


    /* (non-Javadoc)
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    protected void paintComponent (Graphics g) {

        // conditionally rebuild the tabs
        if (dirty) {

            // reset the dirty flag
            dirty = false;
            rebuildTabs();
        }

        // pass on
        super.paintComponent(g);
    }

    /**
     * Completely rebuild the tabs. The tab contents consist of charts and
     * other data set in previous calls for this ui object.
     */
    private void rebuildTabs () {

        // clear the table completely and rebuild over top
        final int selectedIndex = tabbedPane.getSelectedIndex();
        // The tabs are always rebuilt from scratch, so each tab reflects only the current lists.
        while (tabbedPane.getTabCount() > 0) {
            tabbedPane.removeTabAt(0);
        }

        // limit the view range to the pH range, falling back to the whole pH
        // range when nothing or only a point is left
        DoubleRange yRange = this.yRange.intersectWith(PHValue.RANGE);
        // The intersection can be null when the view range lies entirely outside the pH range. A
        // point range would give computeRange a zero-width window, which it rejects.
        if (yRange == null || yRange.isPoint()) {
            yRange = PHValue.RANGE;
        }

        final DoubleRange viewRange = yRange;

        // generate the count of tabs that can be configured now
        final int count = centerEntries.size();

        for (int i = 0; i < count; i++) {
            // must wrap each function we show for the chart library
            UnivariateFunction entry = (UnivariateFunction) centerEntries.get(i);
            ChartFunction function = new EntryFunction(entry);

            UnivariateFunction alt = (UnivariateFunction) altEntries.get(i);
            // Only the center function is required. Missing alt or xform functions are passed to
            // computeRange as nulls, which it skips.
            ChartFunction altFunction = alt == null ? null : new EntryFunction(alt);

            UnivariateFunction xform = (UnivariateFunction) xformEntries.get(i);
            ChartFunction xformFunction = xform == null ? null : new EntryFunction(xform);


            // ///////////////////////////////////////////////////////////////////////
            // X-Axis Range Algorithm
            //
            // The goal here is to always show the interesting points (custom data
            // or the original point) and to expand the range of the view as
            // needed to include them.
            //
            // 1) Use the yRange property as a default/starting range.
            // 2) For all points in dataPoints, check to exceed the original range.
            // 3) For the original point, check to exceed the original range.
            // 4) Set the range accordingly.
            // ///////////////////////////////////////////////////////////////////////


            // starting range
            double xStart = viewRange.getLower();
            double xScaleStart = xStart;
            double xStop = viewRange.getUpper();

            // scan range
            if (dataPoints.size() > i) {
                OrderedValueList points = (OrderedValueList) dataPoints.get(i);
                for (int j = 0; j < points.size(); j++) {
                    double x = points.getKey(j).getValue();

                    // The x-range only ever grows to include data points, never shrinks below the
                    // view range, so every point stays visible.
                    xStop = Math.max(xStop, x);
                    xScaleStart = Math.min(xScaleStart, x);
                }
            }

            // scan range
            if (originalPoints.size() > i) {
                KeyValue point = (KeyValue) originalPoints.get(i);
                double x = point.getKey().getValue();

                xStop = Math.max(xStop, x);
                xScaleStart = Math.min(xScaleStart, x);
            }

            // assign range
            double xScaleStop = xStop;
            yRange = new DoubleRange(xScaleStart, xStop);


            // ///////////////////////////////////////////////////////////////////////
            // Y-Axis Range Algorithm
            //
            // The goal of this algorithm is to scale all functions of this
            // component together, as the primary, alt and xform functions are
            // likely to differ in minimums and maximums.
            //
            // 1) Scan the functions over the x-range for min/max.
            // 2) Test the custom data points.
            // 3) Test the original point.
            // 4) Bound min/max to finite limits.
            // 5) Increase min/max range by a percentage
            // 6) Increase min/max range to add up to at least a minimum height.
            // 7) Set the y-axis range using the min/max bounded values.
            // ///////////////////////////////////////////////////////////////////////


            // ensure we conditionally calculate and test these values from the
            // default functions before any other test
            DoubleRange functionRange = computeRange(yRange, function, altFunction, xformFunction);
            double minY = functionRange.getLower();
            double maxY = functionRange.getUpper();

            // high/low test on custom data points
            if (dataPoints.size() > i) {
                OrderedValueList points = (OrderedValueList) dataPoints.get(i);
                for (int j = 0; j < points.size(); j++) {
                    double y = points.getValue(j);
                    maxY = Math.max(maxY, y);
                    minY = Math.min(minY, y);
                }
            }

            // high/low test on original point
            if (originalPoints.size() > i) {
                KeyValue point = (KeyValue) originalPoints.get(i);
                double y = point.getValue();
                maxY = Math.max(maxY, y);
                minY = Math.min(minY, y);
            }

            // bound the range to finite limits
            minY = Math.max(minY, -999.0);
            maxY = Math.min(maxY, 999.0);

            // widen the range by a percentage
            double percent = 0.1;
            // The margin is 10% of the span on each side. For example, min 2 and max 12 give a
            // margin of 1, so the window is 1 to 13.
            double scale = ( maxY - minY ) * percent;

            // make sure the range is at least twice the minimum half window
            double revisedRange = maxY + scale - (minY - scale);
            if (revisedRange < ParameterRanges.halfWindowMin * 2) {
                // Grow the margin so the window is at least twice halfWindowMin tall. For example,
                // with halfWindowMin = 0.5 and a flat curve at y = 7, the margin goes from 0 to
                // 0.5, giving a window of 6.5 to 7.5.
                scale += ParameterRanges.halfWindowMin - revisedRange / 2;
            }

            double scaleStart = minY - scale;
            double scaleStop = maxY + scale;


            // ////////////////////////////////////////////////////////////////////////
            // Build the components for this tab
            // ////////////////////////////////////////////////////////////////////////

            // create the chart
            JPanelChart chartPanel = new JPanelChart();
            Chart chart = chartPanel.getChart();

            // enable anti-aliasing
            Object aa = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            chart.setAttribute("RenderingHints", aa);


            // configure title
            ChartTitle title = chart.getChartTitle();
            title.setTitle(Messages.printf(Messages.phSensitivitiesChartTitleText$, i));
            title.setFontSize(16);
            title.setFontStyle(Font.BOLD);

            // move title further left and up
            double[] viewPort = title.getViewport();
            // Index 0 is the left edge and index 2 the top of the title viewport. Subtracting
            // moves the title left and up.
            viewPort[0] -= 0.15;
            viewPort[2] -= 0.05;
            title.setViewport(viewPort);

            // configure the axes in the same way, notice that the ranges used are
            // the outside limits of all data of this entry
            AxisXY axes = configureAxes(chart, this.yRange, xScaleStart, xScaleStop, scaleStart, scaleStop);

            // plot the center function over the x-range
            double t1 = yRange.getLower();
            double t2 = yRange.getUpper();
            // All curves are plotted over the same x-range used for scaling, so no curve runs past
            // the computed y-window.
            Data entryData = new Data(axes, function, t1, t2);
            entryData.setLineWidth(1.3);
            entryData.setLineColor(Color.BLUE);
            entryData.setTitle(Messages.phSensitivitiesCenterLineTitle$);

            // use the same dash interval on all derivative functions
            final double[] dashInterval = { 2, 6 };

            // derivative function, same ranges, but looks dashed and light grey
            if (xformFunction != null) {
                Data xformData = new Data(axes, xformFunction, t1, t2);
                xformData.setLineDashPattern(dashInterval);
                xformData.setLineWidth(1.5);
                xformData.setLineColor(Color.LIGHT_GRAY);

                xformData.setTitle(Messages.printf(Messages.phSensitivitiesXformLinesTitle$, xformFormat.format(xformFactor)));
            }

            // alternate function, same ranges, but looks dashed and light grey
            if (altFunction != null) {
                Data altData = new Data(axes, altFunction, t1, t2);
                altData.setLineDashPattern(dashInterval);
                altData.setLineWidth(1.5);
                altData.setLineColor(Color.LIGHT_GRAY);
            }

            // draw actual data points if any exist
            if (dataPoints.size() > i) {
                OrderedValueList points = (OrderedValueList) dataPoints.get(i);
                if (points.size() > 0) {

                    double[] xpts = new double[points.size()];
                    double[] ypts = new double[xpts.length];

                    for (int j = 0; j < points.size(); j++) {
                        xpts[j] = points.getKey(j).getValue();
                        ypts[j] = points.getValue(j);
                    }

                    // create a scatter plot (data type 2 draws markers)
                    Data data = new Data(axes, xpts, ypts);
                    // Markers are drawn without connecting lines, so the points are not read as a
                    // curve.
                    data.setDataType(2);
                    data.setMarkerColor(Color.RED);
                    data.setMarkerType(15);
                    data.setMarkerSize(0.6);
                    data.setTitle(Messages.phSensitivitiesDataPointsTitle$);
                }
            }

            // draw the original point if it exists
            if (originalPoints.size() > i) {
                KeyValue original = (KeyValue) originalPoints.get(i);
                double x = original.getKey().getValue();
                double y = original.getValue();

                // create a scatter plot (data type 2 draws markers)
                Data data = new Data(axes, new double[] { x }, new double[] { y });
                data.setDataType(2);
                data.setMarkerColor(Color.GREEN.darker());
                data.setMarkerType(7);
                data.setMarkerThickness(1.3);
                data.setMarkerSize(1.1);
                data.setTitle(Messages.printf(Messages.phSensitivitiesOrigCenterTitle$, centerFormat.format(originalX)));
            }


            Color fillColor = Color.WHITE;

            JPanel panel = new JPanel(new BorderLayout());
            panel.setOpaque(true);
            panel.setBackground(fillColor);
            panel.add(chartPanel, BorderLayout.CENTER);

            // let the white panel show through and set the tab content
            // background for the Quaqua look and feel
            chartPanel.setOpaque(false);
            // This client property only affects the Quaqua look and feel. Other look and feels
            // ignore it, and the opaque white panel supplies the background instead.
            panel.putClientProperty("Quaqua.TabbedPaneChild.contentBackground", fillColor);

            // add the actual tab
            tabbedPane.addTab(Messages.printf(Messages.phSensitivitiesClusterTabText$, i), panel);
        }

        // restore a sane selected tab if it had one
        if (tabbedPane.getTabCount() > selectedIndex && selectedIndex >= 0) {
            tabbedPane.setSelectedIndex(selectedIndex);
        }
    }

    /**
     * Compute a double-range on the give function entries over the given range.
     *
     * @param range
     *        the window into which each function is scanned
     *
     * @param entries
     *        an array of function entries, null entries are skipped
     *
     * @return the double-range for which all values of the entry fall
     *
     * @throws IllegalArgumentException
     *         if the range is null, a point or infinite, or if the functions
     *         produce infinite or NaN values
     */
    private DoubleRange computeRange (final DoubleRange range, final ChartFunction...entries) {
        // This sampling step is in x units. A smaller step catches narrower peaks but costs more
        // function calls for each tab on every rebuild.
        final double STEP = 0.25;

        // always require a finite range so we can scan each function with our
        // own step size
        if (range == null || range.isPoint() || range.isInfinite()) {
            // A point range would produce a one-value scan and an infinite range would never end,
            // so both are rejected before any evaluation.
            throw new IllegalArgumentException();
        }

        // scan each function through its allowed range
        double start = range.getLower();
        double stop = range.getUpper();

        double yRangeMin = Double.POSITIVE_INFINITY;
        double yRangeMax = Double.NEGATIVE_INFINITY;

        // test the values at both ends of the range
        for (ChartFunction entry : entries) {
            if (entry != null) {
                // get and test the starting value
                double y1 = entry.f(start);
                double y2 = entry.f(stop);
                yRangeMin = y1 < yRangeMin ? y1 : yRangeMin;
                yRangeMax = y1 > yRangeMax ? y1 : yRangeMax;
                // get and test the ending value
                yRangeMin = y2 < yRangeMin ? y2 : yRangeMin;
                yRangeMax = y2 > yRangeMax ? y2 : yRangeMax;
            }
        }

        // test all samples throughout this range
        for (ChartFunction entry : entries) {
            if (entry != null) {
                // iterate samples throughout the given range and test them
                double value = start;
                // Samples run from start in 0.25 steps, strictly below stop, so 2..12 gives 40
                // samples. The stop value itself is covered by the endpoint pass above.
                while (value < stop) {
                    double y = entry.f(value);

                    yRangeMin = y < yRangeMin ? y : yRangeMin;
                    yRangeMax = y > yRangeMax ? y : yRangeMax;

                    value += STEP;
                }
            }
        }

        // If every entry is null, min and max stay infinite, so this also throws when there are no
        // functions to scan.
        if (Double.isInfinite(yRangeMax) ||
                Double.isNaN(yRangeMax) ||
                Double.isInfinite(yRangeMin) ||
                Double.isNaN(yRangeMin)) {

            throw new IllegalArgumentException("expressions produced bad values");
        }

        // specify the range of each function
        return new DoubleRange(yRangeMin, yRangeMax);
    }

    /**
     * Configure the axis for this chart based on the given range and return an
     * axes object for creating and configuring Data objects. Each chart gets
     * the exact same configuration.
     *
     * @param chart
     *        the chart instance to configure
     *
     * @param range
     *        the range used to generate the x-axis title
     *
     * @return the axes on which curves and data points can be drawn
     */
    private AxisXY configureAxes (Chart chart, DoubleRange range, double xScaleFunctionMin,
            double xScaleFunctionMax, double yScale, double yScaleMax) {

        AxisXY axes = new AxisXY(chart);
        // Autoscaling is turned off so the windows set below stay fixed and every tab has the same
        // layout.
        axes.setAutoscaleOutput(0);
        axes.setDensity(1);

        // set the outer chart limits, we want the chart to be the same in all
        // cases, meaning the range is irrelevant here, this way all the axes
        // lines up for all the charts
        chart.setViewport(-0.13, 1.20, 0.055, 1.05);


        Legend legend = chart.getLegend();
        legend.setPaint(true);
        legend.setViewport(0.62, 1.0, -0.035, 1.0);


        Axis1D yAxis1D = axes.getAxisY();

        // use a DecimalFormat with a fixed number of fraction digits
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(5);
        df.setMaximumFractionDigits(5);

        yAxis1D.setWindow(yScale, yScaleMax);
        yAxis1D.setTitle(Messages.phSensitivitiesYAxisTitle$);
        yAxis1D.getTitle().setOffset(3);
        yAxis1D.getAxisUnit().setTitle("");
        yAxis1D.getAxisLabel().setTextFormat(df);


        // configure the x-axis
        Axis1D xAxis1D = axes.getAxisX();

        // configure the axes details
        double start = range.getLower();
        double stop = range.getUpper();

        DecimalFormat nf = new DecimalFormat();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);


        xAxis1D.setWindow(xScaleFunctionMin, xScaleFunctionMax);

        // A point range uses the singular title with one value, otherwise the plural title shows
        // both bounds.
        if (range.isPoint()) {
            String titleFmt = Messages.singular(Messages.phSensitivitiesXAxisTitle$);
            xAxis1D.setTitle(Messages.printf(titleFmt, nf.format(start)));

        } else {
            String titleFmt = Messages.plural(Messages.phSensitivitiesXAxisTitle$);
            xAxis1D.setTitle(Messages.printf(titleFmt, nf.format(start), nf.format(stop)));
        }

        // never change width of the x axis title region
        xAxis1D.getTitle().setOffset(2);
        xAxis1D.getAxisUnit().setTitle("");

        // place tick marks on whole numbers, every second one for wide ranges
        final int minTicks = 9;
        final int step = 1;
        final int bigStep = 2;

        // Ticks sit only on whole numbers inside the window. If the window holds fewer than two of
        // them, no ticks are set and the axis keeps its default labelling.
        double tickStart = Math.ceil(xScaleFunctionMin);
        double tickStop = Math.floor(xScaleFunctionMax);

        xAxis1D.getAxisLabel().setTextFormat(nf);

        if (tickStart < tickStop) {

            double[] ticks;

            // generate the tick marks based on high or low range
            if ((tickStop - tickStart) >= minTicks) {
                // add a tick next to every second whole number
                int count = (int) ((tickStop - tickStart) / bigStep) + 1;
                ticks = new double[count];
                for (int i = 0; i < count; i++) {
                    ticks[i] = tickStart + i * bigStep;
                }

            } else {
                // add a tick next to each whole number
                int count = (int) (tickStop - tickStart) + 1;
                ticks = new double[count];
                for (int i = 0; i < count; i++) {
                    ticks[i] = tickStart + i * step;
                }
            }

            xAxis1D.setTicks(ticks);
        }

        return axes;
    }


    // ///////////////////////////////////////////////////////////////////////
    // Helper classes
    // ///////////////////////////////////////////////////////////////////////

    /**
     * A simple wrapper to convert from univariate function to chart function.
     */
    private static class EntryFunction implements ChartFunction {

        /** Entry function. */
        private final UnivariateFunction entry;

        public EntryFunction (UnivariateFunction entry) {
            // null not allowed
            if (entry == null) {
                // Rejecting null here means f never has to guard against a missing function.
                throw new IllegalArgumentException();
            }

            this.entry = entry;
        }

        /** See {@link ChartFunction#f(double)}. */
        @Override
        public double f (double x) {
            return entry.evaluate(x);
        }
    }
}
