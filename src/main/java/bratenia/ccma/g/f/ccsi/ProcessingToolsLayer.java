package bratenia.ccma.g.f.ccsi;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.ccma.spectrum.FourierSpectrum;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * The width bar of the custom csi: a line under the csi peak, as wide as the range the peak
 * covers. Dragging it up or down widens or narrows the peak.
 */
final class ProcessingToolsLayer extends PlotComponentState {
    private final CcsiTab tab;

    ProcessingToolsLayer(CcsiTab tab) {
        super(tab.getHost());
        this.tab = tab;
    }

    void requestRepaint() {
        getDataSet().repaint();
    }

    /** The bar in screen coordinates, or null without a spectrum. */
    private Line2D bar() {
        FourierSpectrum spectrum = tab.getHost().getProcessorState().getSpectrum();
        if (spectrum == null) {
            // A null bar makes getShape empty and paint draw nothing.
            return null;
        }
        CsiExpression m = tab.getTarget();
        // The target's centre is in ppm; the view places data in points.
        double center = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, m.phAbsorbance(spectrum.getPh()));
        // Three times the scaled width, as the range triangles mark it.
        double half = 1.5 * spectrum.spanPoint() * m.absorbanceAt(spectrum.getPh(), spectrum.getTemperature());
        // Both ends lie at data y 0, so the bar is horizontal.
        Point2D left = new Point2D.Double(center - half, 0);
        Point2D right = new Point2D.Double(center + half, 0);
        SpectrumView view = getDataSet();
        view.dataToScreen(left);
        view.dataToScreen(right);
        return new Line2D.Double(left, right);
    }

    @Override
    public Shape getShape() {
        Line2D bar = bar();
        if (bar == null) {
            return new Rectangle();
        }
        Rectangle bounds = bar.getBounds();
        // A horizontal line has almost no height, so the bounds are widened by 4 pixels on each
        // side to leave room to grab it.
        bounds.grow(4, 4);
        return bounds;
    }

    @Override
    public void paint(Graphics2D g2) {
        Line2D bar = bar();
        if (bar != null) {
            g2.setColor(Prefs.getColor("processor.color.processingtools"));
            g2.setStroke(new BasicStroke(2f));
            g2.draw(bar);
        }
    }

    @Override
    public Object applyDrag(Point2D start, Point2D end, Object state) {
        CsiExpression csi = LineFactory.createOffsetLine(tab, start, end, true);
        // Only the first step of a drag records an undo state.
        tab.applyChange(csi, state == null);
        // Any non-null value will do. Later steps of the same drag receive it as state and so
        // record no undo.
        return Boolean.TRUE;
    }
}
