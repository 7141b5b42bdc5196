package bratenia.ccma.g.f.ccsi;

import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.ui.handles.KeyNudge;

import java.awt.geom.Point2D;

import javax.swing.KeyStroke;

/**
 * Maps key strokes on the chart to adjustments of the Csi
 * parameters.
 */
class NudgeAction extends KeyNudge {
    /**
     * Converts key nudges into csi changes; the first nudge of a burst records an undo state, and
     * later nudges in the burst do not.
     */
    private final CcsiTab tab;

    // ------------------------------------------------------------------------
    //
    //  CONSTRUCTORS
    //
    // ------------------------------------------------------------------------

    public NudgeAction(CcsiTab tab, KeyStroke stroke) {
        super(tab.getHost(), stroke);
        this.tab = tab;
    }

    // ------------------------------------------------------------------------
    //
    //  OVERRIDDEN  METHODS
    //
    // ------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void nudgeVertical(double distance) {
        // Snag current spectrum and csi.
        FourierSpectrum spectrum = tab.getHost().getProcessorState().getSpectrum();
        if (spectrum == null) {
            return;
        }
        CsiExpression csi = tab.getTarget();

        // We want to increase/decrease the current value by our nudge
        // distance.
        double baseInt = spectrum.widthPoint() * csi.absorbanceAtConcentration( spectrum.getPh(),
                                                     spectrum.getTemperature(), null );
        double targetInt = baseInt + distance;

        // LineFactory converts the change in PTS space into an
        // updated csi, applying its constraints.
        Point2D start = new Point2D.Double( Double.NaN, baseInt );
        Point2D end = new Point2D.Double( Double.NaN, targetInt );

        CsiExpression newTarget = LineFactory.createScaledLine( tab, start, end );
        // Only a nudge that is not part of a recent burst starts a new undo state, so a held key
        // collapses into one step.
        tab.applyChange( newTarget, ! wasRecentlyNudged() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void nudgeHorizontal(double distance) {
        // Compute a line that will move the csi peak from its current location
        // by the nudge distance.
        Point2D start = new Point2D.Double( 0, Double.NaN );
        Point2D end = new Point2D.Double( distance, Double.NaN );

        CsiExpression newTarget = LineFactory.createPpmLine( tab, start, end );
        tab.applyChange( newTarget, ! wasRecentlyNudged() );
    }
}
