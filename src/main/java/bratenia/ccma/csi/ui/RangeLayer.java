package bratenia.ccma.csi.ui;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.axis.AxisTriangleOverlay;
import bratenia.ccma.spectrum.CalibrationPeak;

import com.google.common.collect.ImmutableList;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Marks the range of the calibration peak on the chart axes: dragging the horizontal triangles
 * moves the peak, dragging the vertical ones changes its height.
 */
final class RangeLayer extends AxisTriangleOverlay {
    private static final String COLOR_KEY = "processor.color.csi";

    private final CsiModule module;
    private final PrefListener colorListener;
    /**
     * Starts true so the first paint builds the triangles.
     */
    private boolean dirty = true;

    RangeLayer(CsiModule module) {
        super(module.getHost());
        this.module = module;
        setBaseColor(Prefs.getColor(COLOR_KEY));
        colorListener = new PrefListener() {
            @Override
            public void prefChanged(String key) {
                setBaseColor(Prefs.getColor(COLOR_KEY));
            }
        };
        Prefs.addListener(colorListener, COLOR_KEY);
    }

    /** Rebuilds the triangles from the module's target on the next paint. */
    void addListeners() {
        // The rebuild waits for paint, which reads the target at that time.
        dirty = true;
        getDataSet().repaint();
    }

    @Override
    public void dispose() {
        Prefs.removeListener(colorListener);
        super.dispose();
    }

    @Override
    public void paint(Graphics2D g2) {
        if (dirty) {
            CalibrationPeak peak = (CalibrationPeak) module.getTarget();
            // the range spans three line widths around the peak, up to its height
            double width = 3 * peak.getLinewidth();
            // Example: position 2.0 and line width 0.01 give width 0.03, covering 1.985 to 2.015,
            // with y from 0 to the tolerance.
            List<Rectangle2D> rects = ImmutableList.<Rectangle2D>of(new Rectangle2D.Double(
                peak.getPosition() - width / 2, 0, width, peak.getTolerance()));
            // One rectangle serves both axes.
            setHorizontalRects(rects);
            setVerticalRects(rects);
            dirty = false;
        }
        super.paint(g2);
    }

    @Override
    protected Object updateValue(int index, double begin, double end, boolean isXAxis, Object stateToken) {
        CalibrationPeak peak;
        if (isXAxis) {
            peak = CsiGeometry.dragScale(module, new Point2D.Double(begin, Double.NaN),
                new Point2D.Double(end, Double.NaN));
        } else {
            // A vertical drag uses only y, so x is NaN.
            peak = CsiGeometry.dragRange(module, new Point2D.Double(Double.NaN, begin),
                new Point2D.Double(Double.NaN, end));
        }
        // Only the first step of a drag, with no state token yet, records an undo state.
        module.applyChange(peak, stateToken == null);
        // The change moves the peak, so the triangles are rebuilt from the new target on the next
        // paint.
        dirty = true;
        // The non-null answer is what a later step sees as its state token, so only the first step
        // records undo.
        return Boolean.TRUE;
    }
}
