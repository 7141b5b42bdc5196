/*
 * Builds the curve used to draw and measure a satellite correction term: a composite of capped
 * Bump segments, one for the main peak plus two mirrored ones when the term has sidebands. The
 * segments are fixed when the object is built, so a changed term needs a new instance, as
 * RangeOverlay and DragMath create.
 */
package bratenia.ccma.g.f.drag;

import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;

import static com.google.common.base.Preconditions.checkNotNull;

final class RangeHandles extends CompositeCurve
{
    public RangeHandles ( final SpectrumView plot, final SatelliteCorrectionTerm model )
    {
        super(buildSegments(plot, model));
    }

    // one bump for the main peak, plus one on each side when the term has satellites
    private static Bump[ ] buildSegments ( final SpectrumView plot, final SatelliteCorrectionTerm model )
    {
        checkNotNull(model);
        checkNotNull(plot);

        // The term's height feeds each bump's first argument and its position the second, and its
        // width is shared by every bump.
        final double pidCenter = model.getHeight( );
        final double pidWidth = model.getPosition( );
        final double pitch = model.getWidth( );
        Bump[ ] segments = null;

        if (model.isSidebands( ))
        {
            segments = new Bump[3];

            segments[1] = Bump.createCapped(pidCenter, pidWidth, pitch, plot);

            if (model.isSidebands( ))
            {
                final double offset = model.getSidebandAmplitude( );

                // Side bumps use the sideband amplitude and sit the sideband offset left and right
                // of the main one; for example, position 200 and offset 15 place them at 185 and
                // 215.
                segments[0] = Bump.createCapped(offset, pidWidth - model.getSidebandOffset( ), pitch, plot);
                segments[2] = Bump.createCapped(offset, pidWidth + model.getSidebandOffset( ), pitch, plot);
            }
        }
        else
        {
            segments = new Bump[1];

            segments[0] = Bump.createCapped(pidCenter, pidWidth, pitch, plot);
        }

        return segments;
    }
}
