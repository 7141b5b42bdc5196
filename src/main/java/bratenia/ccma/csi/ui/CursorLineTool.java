/*
 * Paints a vertical line across the full plot height at the screen x of the calibration peak held
 * by the module's target, in a color taken from preferences. The view listener repaints when the
 * view's range changes or it closes, and the preference listener refreshes the cached color before
 * repainting; dispose unregisters both.
 */
package bratenia.ccma.csi.ui;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.render.base.PlotComponentBase;
import bratenia.ccma.spectrum.CalibrationPeak;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/**
 * Draws a line across the plot at the position of the calibration peak that the CSI module edits.
 */
final class CursorLineTool extends PlotComponentBase {
    private static final Stroke STROKE = new BasicStroke(1.2f);
    private static final String COLOR_KEY = "processor.color.csi";

    private final CsiModule module;
    private final GraphViewListener viewListener;
    private final PrefListener colorListener;
    /**
     * Read once here and again on each change of the key, so paint uses the cached value.
     */
    private Color color = Prefs.getColor(COLOR_KEY);

    CursorLineTool(CsiModule module) {
        super(module.getHost());
        this.module = module;
        viewListener = new EmptyGraphListener() {
            @Override
            public void onClose() {
                repaintLine();
            }

            @Override
            public void onRangeChanged(ViewBox box) {
                // A zoom or pan moves the peak's screen x, so the line must be redrawn even though
                // the peak itself is unchanged.
                repaintLine();
            }
        };
        getDataSet().addListener(viewListener);
        colorListener = new PrefListener() {
            @Override
            public void prefChanged(String key) {
                color = Prefs.getColor(COLOR_KEY);
                repaintLine();
            }
        };
        Prefs.addListener(colorListener, COLOR_KEY);
    }

    void repaintLine() {
        getDataSet().repaint();
    }

    @Override
    public void dispose() {
        getDataSet().removeListener(viewListener);
        Prefs.removeListener(colorListener);
        super.dispose();
    }

    @Override
    public Shape getShape() {
        return CanvasItem.EMPTY_BOUNDS;
    }

    @Override
    public boolean isVisible() {
        // Reports invisible while the processor state holds no spectrum.
        return super.isVisible() && module.getHost().getProcessorState().getSpectrum() != null;
    }

    @Override
    public void paint(Graphics2D graphics) {
        SpectrumView view = getDataSet();
        Rectangle rect = view.getPlotBounds();
        // The target must be a CalibrationPeak or the cast throws; with plot bounds at y 20 and
        // height 300, the line runs from y 20 to y 320 at this x.
        double x = view.dataToScreenValue(((CalibrationPeak) module.getTarget()).getPosition(), true);
        graphics.setStroke(STROKE);
        graphics.setColor(color);
        graphics.draw(new Line2D.Double(x, rect.y, x, rect.y + rect.height));
    }
}
