/*
 * Paints a translucent area under a baseline correction curve, across the x span from its first to
 * its last point, clipped to the plot's horizontal bounds. The path is kept in screen coordinates
 * and rebuilt lazily inside paint whenever the dirty flag is set. View close and range changes,
 * the owning plot's markDirty calls and color preference changes all request a repaint. The
 * constructor registers the view and preference listeners, and detach must be called to remove
 * them again.
 */
package bratenia.ccma.g.f.baseline;

import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.render.base.PlotComponentBase;
import bratenia.util.ImageUtils;
import bratenia.util.range.DoubleRange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

class AreaOverlay extends PlotComponentBase
{
    private static final BasicStroke    OUTLINE_STROKE  = new BasicStroke(1.5f);
    /**
     * Reused across rebuilds and reset at the start of each one, so a correction with fewer than
     * two points, or a span wholly outside the plot, leaves it empty and nothing visible is
     * painted.
     */
    private final GeneralPath           areaPath        = new GeneralPath();

    private final BaselinePlot          host;
    private Color                       lineColor;
    private Color                       fillColor;
    /**
     * Starts true so the first paint builds the path; only rebuildPath clears it.
     */
    private boolean                     dirty           = true;

    private GraphViewListener           repaintListener;
    private PrefListener                colorListener;


    // ==================================================
    // Constructor(s)
    // ==================================================
    AreaOverlay(BaselinePlot host)
    {
        super(host.getHost());
        this.host = host;

        updateColors();
        // One layer below the BreakpointEditor, which uses 37.
        setLayer(36);
        registerListeners();
    }


    // ==================================================
    // Superclass Methods
    // ==================================================

    public void detach()
    {
        // Must run before this overlay is dropped, or the view and preference lists keep it
        // reachable and it keeps repainting.
        unregisterListeners();
    }


    @Override
    public Shape getShape()
    {
        // no hit shape; the area is only drawn
        return null;
    }


    @Override
    public void paint(Graphics2D g2)
    {
        // The path is rebuilt here rather than in the listeners, so several changes between two
        // paints cost one rebuild.
        if (dirty) {
            rebuildPath();
        }

        if (areaPath != null) {
            // The outline is drawn before the fill, so the translucent fill also tints the inner
            // half of the 1.5 pixel outline.
            g2.setColor(lineColor);
            g2.setStroke(OUTLINE_STROKE);
            g2.draw(areaPath);

            g2.setColor(fillColor);
            g2.fill(areaPath);
        }
    }


    // ==================================================
    // Our Methods
    // ==================================================
    void markDirty()
    {
        // Called by the owning BaselinePlot when its target changes; the path itself is not
        // rebuilt until the next paint.
        dirty = true;
        getDataSet().repaint();
    }


    // ==================================================
    // Private Methods
    // ==================================================
    private void registerListeners()
    {
        repaintListener = new EmptyGraphListener() {
            @Override
            public void onClose()
            {
                // Screen coordinates depend on the view range, so the cached path is stale after
                // these events.
                dirty = true;
                getDataSet().repaint();
            }


            @Override
            public void onRangeChanged(ViewBox oldBox)
            {
                dirty = true;
                getDataSet().repaint();
            }
        };
        getDataSet().addListener(repaintListener);

        // handle color changes
        colorListener = new PrefListener() {
            @Override
            public void prefChanged(String key)
            {
                if ("processor.color.processingtools".equals(key)) {
                    updateColors();
                }
            }
        };
        Prefs.addListener(colorListener, "processor.color.processingtools");
    }


    /**
     * Remove all listeners added by {@link #registerListeners()}.
     */
    private void unregisterListeners()
    {
        getDataSet().removeListener(repaintListener);
        Prefs.removeListener(colorListener);
    }


    private void updateColors()
    {
        lineColor = Prefs.getColor("processor.color.processingtools");
        // The fill is the line color at 20% opacity, so only the outline shows the full preference
        // color.
        fillColor = ImageUtils.withOpacity(lineColor, 0.2f);

        getDataSet().repaint();
    }


    /**
     * Rebuild the area between the first and last breakpoints, under the baseline curve.
     */
    private void rebuildPath()
    {
        final int DRAW_GRANULARITY = 4;

        areaPath.reset();
        SpectrumView view = getDataSet();
        // The baseline curve comes from the host plot's current target, read fresh on every
        // rebuild.
        BaselineCorrection bc = (BaselineCorrection) this.host.getTarget();
        int numPts = bc.pointCount();
        if (numPts >= 2) {
            /*
             * clamp the drawn range to the plot bounds
             */
            Rectangle plotBounds = view.getPlotBounds();
            // dataToScreenValue is called with true for x positions and with false for the curve's
            // y values.
            double start = view.dataToScreenValue(bc.getPoint(0).getX(), true);
            double end = view.dataToScreenValue(bc.getPoint(numPts - 1).getX(), true);

            // The intersection is null when the point span lies entirely outside the plot, which
            // leaves the path empty.
            DoubleRange intersection = new DoubleRange(start, end).intersectWith(new DoubleRange(plotBounds.x,
                    plotBounds.x + plotBounds.width));
            boolean drawArea = intersection != null;
            if (drawArea) {
                start = intersection.getLower();
                end = intersection.getUpper();
            }
            // The bottom edge sits 5 pixels below the plot so the closing edge of the area stays
            // out of the visible plot.
            int lowerOffset = (int) Math.round(plotBounds.getY() + plotBounds.getHeight() + 5);
            int lastY = lowerOffset;

            // Rounding inward keeps both sampled ends inside the clamped range, e.g. 10.3 to 20.8
            // gives pixels 11 to 20.
            int startX = (int) Math.ceil(start);
            int endX = (int) Math.floor(end);

            // build the path in screen coordinates
            if (drawArea) {
                areaPath.moveTo(startX, lowerOffset);
                int x;
                // Samples the curve every 4 pixels: each screen x goes to data x, through valueAt,
                // and back to a screen y.
                for (x = startX; x < endX; x += DRAW_GRANULARITY) {
                    double y = view.dataToScreenValue(bc.valueAt(view.screenToDataValue(x, true)), false);
                    areaPath.lineTo(x, y);

                    /*
                     * prevent winding past our trim point, in case we got caught in a funny place
                     * due to DRAW_GRANULARITY
                     */
                    if (x + DRAW_GRANULARITY >= endX && x < endX - 1) {
                        x = endX - DRAW_GRANULARITY - 1;
                    }
                }

                if (x < endX - 1) {
                    x = endX - 1;
                    double y = view.dataToScreenValue(bc.valueAt(view.screenToDataValue(x, true)), false);
                    areaPath.lineTo(x, y);
                }

                // Drops to the bottom edge at endX; closePath then returns to the starting point
                // at startX.
                areaPath.lineTo(endX, lastY);
                areaPath.closePath();
            }
        }

        dirty = false;
    }
}
