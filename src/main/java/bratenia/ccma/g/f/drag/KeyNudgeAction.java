/*
 * Maps keyboard nudges onto the same drag calculations used for pointer drags. A vertical nudge
 * becomes a height change through DragMath.dragScale, and a horizontal nudge becomes a position
 * change through DragMath.dragTime, each applied with applyChange. The second applyChange
 * argument, which RangeOverlay names updateUndo, is true only when wasRecentlyNudged reports
 * false.
 */
package bratenia.ccma.g.f.drag;

import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.ui.handles.KeyNudge;

import java.awt.geom.Point2D;

import javax.swing.KeyStroke;

class KeyNudgeAction extends KeyNudge
{
    private final ProcessingModule tool;

    public KeyNudgeAction ( final ProcessingModule tool, final KeyStroke keyStroke )
    {
        super(tool.getHost( ), keyStroke);

        this.tool = tool;
    }

    @Override
    protected void nudgeVertical ( final double pidWidth )
    {
        final SatelliteCorrectionTerm target = (SatelliteCorrectionTerm) this.tool.getTarget( );
        final double startPidWidth = target.getHeight( );
        final double newPidWidth = startPidWidth + pidWidth;

        // Heights go into the y coordinates with x set to NaN, so dragScale sees a drag from the
        // current height to the current height plus the nudge.
        final Point2D.Double start = new Point2D.Double(
                Double.NaN, startPidWidth);

        final Point2D.Double end = new Point2D.Double(
                Double.NaN, newPidWidth);

        final SatelliteCorrectionTerm newModel = DragMath.dragScale(this.tool, start, end);
        this.tool.applyChange(newModel, ! wasRecentlyNudged( ));
    }

    @Override
    protected void nudgeHorizontal ( final double nudge )
    {
        // x runs from 0 to the nudge, so the horizontal delta that dragTime adds to the position
        // equals the nudge.
        final Point2D.Double start = new Point2D.Double(0.0, Double.NaN);
        final Point2D.Double end = new Point2D.Double(nudge, Double.NaN);

        final SatelliteCorrectionTerm newModel = DragMath.dragTime(this.tool, start, end);
        this.tool.applyChange(newModel, ! wasRecentlyNudged( ));
    }
}
