package bratenia.ccma.csi.ui;

import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.ui.handles.KeyNudge;

import java.awt.geom.Point2D;

import javax.swing.KeyStroke;

/**
 * Maps key strokes on the chart to adjustments of the calibration peak: a horizontal nudge moves
 * the peak, a vertical nudge changes its height.
 */
final class NudgeTool extends KeyNudge {
    private final CsiModule module;

    NudgeTool(CsiModule module, KeyStroke stroke) {
        super(module.getHost(), stroke);
        this.module = module;
    }

    @Override
    protected void nudgeVertical(double distance) {
        // Every nudge writes a change; only its undo grouping differs.
        CalibrationPeak peak = CsiGeometry.shiftCenter(module, distance);
        // Only a nudge that is not part of a recent burst starts a new undo state.
        module.applyChange(peak, !wasRecentlyNudged());
    }

    @Override
    protected void nudgeHorizontal(double distance) {
        // NaN marks the vertical coordinate as unused. The drag runs from 0 to distance along x.
        CalibrationPeak peak = CsiGeometry.dragScale(module, new Point2D.Double(0, Double.NaN),
            new Point2D.Double(distance, Double.NaN));
        // Same undo rule as a vertical nudge.
        module.applyChange(peak, !wasRecentlyNudged());
    }
}
