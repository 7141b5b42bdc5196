/*
 * Draws marker rectangles on both chart axes for the span of the csi peak, and turns drags on
 * those markers into edits of the tab's target. The rectangles are cached and rebuilt on the first
 * paint after the dirty flag is set. The flag is set on chart close or range change and whenever
 * the tab calls markDirty. A preference listener keeps the base color in step with the
 * processing-tools color; both listeners are attached in the constructor and removed in release.
 */
package bratenia.ccma.g.f.ccsi;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.axis.AxisTriangleOverlay;
import bratenia.ccma.graph.zoom.ViewBox;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Marks the range covered by the csi peak on the chart axes.
 */
final class RangeRenderer extends AxisTriangleOverlay {

    private final CcsiTab tab;
    private final SpectrumView chart;

    /**
     * Shape of the current peak, rebuilt together with the rectangles; its value at the center
     * gives the marker height.
     */
    private RangeShape rangeShape;
    /**
     * Starts true so the first paint builds the rectangles.
     */
    private boolean dirty = true;

    private GraphViewListener redrawListener;
    private PrefListener colorListener;

    // ------------------------------------------------------------------------
    //
    //  CONSTRUCTORS
    //
    // ------------------------------------------------------------------------

    RangeRenderer(final CcsiTab tab) {
        super(tab.getHost());
        this.tab = tab;
        // The processor pipeline view, whose close and range changes invalidate the markers.
        chart = tab.getHost().getProcessorPipeline();

        updateColor();
        setLayer(92);

        // This attaches the chart and preference listeners; refresh detaches
        // them.
        addListeners();
    }

    // ------------------------------------------------------------------------
    //
    //  API
    //
    // ------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        // Detaches the listeners before the parent release, matching the attach made in the
        // constructor.
        removeListeners();
        super.release();
    }

    private void addListeners() {
        redrawListener = new EmptyGraphListener() {
            @Override public void onClose() {
                markShapeDirty();
            }
            @Override public void onRangeChanged( ViewBox viewBox ) {
                markShapeDirty();
            }
        };

        chart.addListener( redrawListener );

        colorListener = new PrefListener() {
            @Override public void prefChanged( String path ) {
                 // Only the processing-tools color key triggers a recolor; any other key is
                 // ignored.
                 if ("processor.color.processingtools".equals( path)) {
                     updateColor();
                 }
            }
        };

        Prefs.addListener( colorListener, "processor.color.processingtools" );
    }

    private void removeListeners() {
        chart.removeListener( redrawListener );
        Prefs.removeListener( colorListener );
    }

    @Override
    public void paint(Graphics2D g2) {
        if (dirty) {
            // The shape is rebuilt before rebuildRanges because the marker height is read from it.
            rangeShape = new RangeShape(tab);
            rebuildRanges();
        }

        super.paint(g2);
    }

    void markDirty() {
        markShapeDirty();
    }

    // ------------------------------------------------------------------------
    //
    //
    //
    // ------------------------------------------------------------------------

    private void markShapeDirty() {
        dirty = true;
        // The repaint schedules the paint that does the rebuild.
        chart.repaint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object updateValue( int index, double begin, double end, boolean isXAxis, Object stateToken ) {
        CsiExpression point;
        // Drags on the horizontal axis move the peak along ppm, and drags on the vertical axis
        // rescale its intensity; the unused coordinate is NaN.
        if (isXAxis) {
            Point2D first = new Point2D.Double(begin, Double.NaN);
            Point2D second = new Point2D.Double(end, Double.NaN);
            point = LineFactory.createPpmLine( tab, first, second );
        }
        else {
            Point2D first = new Point2D.Double(Double.NaN, begin);
            Point2D second = new Point2D.Double(Double.NaN, end);
            point = LineFactory.createScaledLine( tab, first, second );
        }

        // applyChange receives true only when no state token was passed.
        tab.applyChange( point, (stateToken == null) );
        return Boolean.TRUE;
    }

    private void updateColor() {
        int colorIn = Prefs.getInt("processor.color.processingtools");
        setBaseColor( new Color( colorIn ) );
    }

    // ------------------------------------------------------------------------
    //
    //
    //
    // ------------------------------------------------------------------------

    private final void rebuildRanges() {
        final CsiExpression m = tab.getTarget();

        FourierSpectrum spectrum = tab.getHost().getProcessorState().getSpectrum();
        if (spectrum == null) {
            // The cast picks the List overload; with no spectrum, neither axis gets any
            // rectangles.
            setHorizontalRects( (List<Rectangle2D>) null ); // ambiguous call otherwise
            setVerticalRects( null );
        }
        else {
            // Grab the center (ppm), the width and the height.  Return
            // this in the typical two-rectangle format.
            double center = spectrum.convertScale( FrequencyUnit.PPM, FrequencyUnit.PTS, m.phAbsorbance( spectrum.getPh() ) );
            // The width is three times the peak's span in points. For example, a span of 10 points
            // around center 100 gives startX 85, endX 115 and a rectangle 30 wide.
            double width = 3 * ( spectrum.spanPoint() * m.absorbanceAt( spectrum.getPh(),
                                                                spectrum.getTemperature() ) );
            double startX = center - ( width / 2 );
            double endX = center + ( width / 2 );

            // The height is the bump curve's value at its own center.
            double arrowHeight = rangeShape.evaluate(center);

            List<Rectangle2D> rects = Lists.newArrayList();
            rects.add( new Rectangle2D.Double( startX, 0, (endX - startX), arrowHeight ) );
            setHorizontalRects( rects );
            // The same single rectangle is used on both axes.
            setVerticalRects( rects );
        }

        // Cleared in both branches, so a missing spectrum does not force a rebuild on every paint.
        dirty  = false;
    }
}
