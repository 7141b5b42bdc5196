/*
 * Fills the area under the csi peak curve and turns drags on it into combined ppm and intensity
 * edits of the tab's target. The curve is a cached RangeShape, rebuilt on paint or on a sampler
 * request whenever the dirty flag is set. The flag is set by data-set close and range events and
 * by invalidateShape from the tab. The outline color follows the processing-tools preference
 * through a listener, and both listeners are removed in dispose.
 */
package bratenia.ccma.g.f.ccsi;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.render.plot.ChangeNotifyingPlot;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.util.range.DoubleRange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Draws a semi-transparent shading to indicate the area under the csi curve.
 */
final class ShadedRangeRenderer extends ChangeNotifyingPlot {

    private final CcsiTab tab;
    /**
     * Cached curve; the constructor builds it, so it is set before any paint or sampler request.
     */
    private RangeShape ranges;
    private boolean dirty = true;

    private GraphViewListener redrawListener;
    private PrefListener colorListener;

    // ------------------------------------------------------------------------
    //
    //  CONSTRUCTORS
    //
    // ------------------------------------------------------------------------

    public ShadedRangeRenderer(final CcsiTab tab) {
        super(tab.getHost());
        this.tab = tab;

        // Built immediately so createSampler has a curve even before the first paint.
        rebuildRanges();
        applyColor();

        setLayer( 36 );
        setShowOutline( true );
        setFillLevel( StyledPlot.FillLevel.HEAVY_ALPHA );
        setFilled( true );

        // This attaches the listeners; removeListeners, called from dispose,
        // detaches them.
        addListeners();
    }

    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }

    // ------------------------------------------------------------------------
    //
    //  PRIVATE  METHODS
    //
    // ------------------------------------------------------------------------

    private final void addListeners() {
        redrawListener = new EmptyGraphListener() {
            @Override public void onClose() {
                markDirty();
            }
            @Override public void onRangeChanged( ViewBox viewBox ) {
                markDirty();
            }
        };

        getDataSet().addListener( redrawListener );

        colorListener = new PrefListener() {
            @Override public void prefChanged( String path ) {
                 if ("processor.color.processingtools".equals( path)) {
                     applyColor();
                 }
            }
        };

        Prefs.addListener( colorListener, "processor.color.processingtools" );
    }

    private final void removeListeners() {
        getDataSet().removeListener( redrawListener );
        Prefs.removeListener( colorListener );
    }

    @Override
    public void paint( Graphics2D g2 ) {
        if (dirty) {
            rebuildRanges();
        }

        super.paint( g2 );
    }

    @Override
    public Curve createSampler( DoubleRange range ) {
        if (dirty) {
            rebuildRanges();
        }

        // The requested range is ignored; the whole cached curve is returned.
        return ranges;
    }

    void invalidateShape() {
        markDirty();
    }

    private void markDirty() {
        dirty = true;
        // Besides setting the flag, this refreshes the plot's data and repaints the canvas so the
        // change shows.
        refreshData();
        getCanvas().repaint();
    }

    // ------------------------------------------------------------------------
    //
    //
    //
    // ------------------------------------------------------------------------


    @Override
    public Object applyDrag(Point2D start, Point2D end, Object stateInfo) {
        SpectrumView chart = tab.getHost().getProcessorPipeline();

        // screenToData converts its argument in place, so the clones keep the caller's start and
        // end unchanged.
        Point2D first = (Point2D) start.clone();
        chart.screenToData( first );
        Point2D second = (Point2D) end.clone();
        chart.screenToData( second );

        CsiExpression point = LineFactory.createCombinedLine( tab, first, second );
        // applyChange receives true only when no state info was passed.
        tab.applyChange( point, (stateInfo == null) );
        return Boolean.TRUE;
    }

    private void rebuildRanges() {
        // Reads the tab's current target and spectrum at the moment of the call.
        ranges = new RangeShape( tab );
        dirty = false;
    }

    /*
     * The outline uses the processing tools color preference.
     */
    private void applyColor() {
        int color = Prefs.getInt( "processor.color.processingtools" );
        setLineColor( new Color(color ));
    }
}
