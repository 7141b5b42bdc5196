/*
 * Turns a pointer drag, given as start and end points, into a new SatelliteCorrectionTerm derived
 * from the tool's current target, with one method each for position, height, width and window,
 * plus a combined position-and-height drag. Each method reads the target and the host's current
 * spectrum from the ProcessingModule, applies a pointer delta or ratio from PointMetrics, and
 * clamps the value to a range built from ProcessorDefaults, ParameterRanges or the spectrum's
 * point count. The term built by the with... methods is returned and not applied. Callers such as
 * RangeOverlay and KeyNudgeAction pass it to applyChange themselves.
 */
package bratenia.ccma.g.f.drag;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.ui.handles.PointMetrics;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.ccma.processor3.ProcessorPipeline;
import bratenia.util.range.DoubleRange;

import static com.google.common.base.Preconditions.checkNotNull;

import java.awt.geom.Point2D;

final class DragMath
{
    /**
     * Runs the position drag and the height drag separately, each against the unchanged target. It
     * then copies only their clamped position and height onto the original term, so neither result
     * depends on the other.
     */
    public static SatelliteCorrectionTerm dragLevel ( final ProcessingModule tool, final Point2D start, final Point2D end )
    {
        checkNotNull(tool);
        checkNotNull(start);
        checkNotNull(end);

        final double nudgeX = dragTime(tool, start, end).getPosition( );
        final double nudgeY = dragScale(tool, start, end).getHeight( );

        final SatelliteCorrectionTerm original = (SatelliteCorrectionTerm) tool.getTarget( );
        return original.withHeight(nudgeY).withPosition( nudgeX );
    }

    public static SatelliteCorrectionTerm dragTime ( final ProcessingModule tool, final Point2D start, final Point2D end )
    {
        checkNotNull(tool);
        checkNotNull(start);
        checkNotNull(end);

        final SatelliteCorrectionTerm target = (SatelliteCorrectionTerm) tool.getTarget( );
        final FourierSpectrum spectrum = tool.getHost( ).getProcessorState( ).getSpectrum( );

        final double startCenter = target.getPosition( );
        // Only the horizontal difference is used here; callers in this package set the y
        // coordinates of position drags to NaN.
        final double deltaCenter = PointMetrics.deltaX(start, end);

        // computeGrid keeps the term's window inside the spectrum. For example, 1024 points and a
        // window of 10 keep the centre within 12..1011, which is then cut further to the default
        // offset range.
        final DoubleRange range = computeGrid(spectrum, target);
        final double newCenter = range.clamp(startCenter + deltaCenter);

        return target.withPosition( newCenter );
    }

    /**
     * Scales the height by the drag. When the starting height, converted from points to SI, is at
     * or below the lower default scale bound, the ratio is measured against a temporary curve
     * whose height is the point width times the upper bound. Otherwise the ratio multiplies the
     * current height.
     */
    public static SatelliteCorrectionTerm dragScale ( final ProcessingModule tool, final Point2D start, final Point2D end )
    {
        checkNotNull(tool);
        checkNotNull(start);
        checkNotNull(end);

        checkNotNull(tool);

        final SatelliteCorrectionTerm model = (SatelliteCorrectionTerm) tool.getTarget( );
        final FourierSpectrum spectrum = tool.getHost( ).getProcessorState( ).getSpectrum( );
        final double startAmplitude = model.getHeight( );

        // SI (ie, parameter) units
        final boolean useSquareRoot = spectrum.convertUnit(
                IntensityUnit.PTS, IntensityUnit.SI, startAmplitude) <= ProcessorDefaults.scaleRange.getLower( ).doubleValue( );

        // The manual branch multiplies the starting height, so a height of zero would stay zero
        // there whatever the drag; the autoscale branch starts from a fixed non-height value
        // instead.
        final double effectiveAmplitude;
        if (useSquareRoot)
        {
            // autoscale
            final double parameterWidth = spectrum.widthPoint( ) * ProcessorDefaults.scaleRange.getUpper( ).doubleValue( );

            final SatelliteCorrectionTerm autoscaleModel =
                    model.withHeight(parameterWidth);
            final ProcessorPipeline plot = tool.getHost( ).getProcessorPipeline( );
            // RangeHandles builds the curve for the temporary model, so PointMetrics.scaledRatio
            // measures the drag against that curve rather than against the current height.
            final RangeHandles autoscaleSpline = new RangeHandles(plot, autoscaleModel);

            // get scale
            final double autoscaleWidth = PointMetrics.scaledRatio(autoscaleSpline, start, end);
            effectiveAmplitude = parameterWidth * autoscaleWidth;
        }
        else
        {
            // use manual scale
            effectiveAmplitude = startAmplitude * PointMetrics.ratio(start, end);
        }

        final double ppmWidth = tool.getHost( ).getProcessorState( ).getSpectrum( ).widthPoint( );
        final double minimumPts = ProcessorDefaults.scaleRange.getLower( ).doubleValue( ) * ppmWidth;
        // The bounds are the default scale range in units of the spectrum's point width; for
        // example, a point width of 0.5 and a range of 1..100 give 0.5..50.
        final double maximumPts = ProcessorDefaults.scaleRange.getUpper( ).doubleValue( ) * ppmWidth;

        final DoubleRange range = new DoubleRange(minimumPts, maximumPts);
        final double pidWidth = range.clamp(effectiveAmplitude);

        return model.withHeight(pidWidth);
    }

    /**
     * Adds a third of the pointer delta to the width, with bothSides passed through to
     * PointMetrics. The sum is converted from points to hertz, clamped by
     * ParameterRanges.intensityRangeAlias, and converted back to points for the returned term.
     */
    public static SatelliteCorrectionTerm dragPitch ( final ProcessingModule tool, final Point2D start, final Point2D end, final boolean bothSides )
    {
        checkNotNull(tool);
        checkNotNull(start);
        checkNotNull(end);

        final SatelliteCorrectionTerm model = (SatelliteCorrectionTerm) tool.getTarget( );
        final FourierSpectrum spectrum = tool.getHost( ).getProcessorState( ).getSpectrum( );

        // PTS units

        final double startPitch = model.getWidth( );
        final double deltaPitch = startPitch + PointMetrics.oneThirdDelta(start, end, bothSides);
        final double newPitch = ParameterRanges.intensityRangeAlias.clamp(
                spectrum.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ, deltaPitch));

        final double newVpt = spectrum.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, newPitch);

        return model.withWidth(newVpt);
    }

    public static SatelliteCorrectionTerm dragAmplitude ( final ProcessingModule tool, final Point2D start, final Point2D end, final boolean oppositeSide )
    {
        checkNotNull(tool);
        checkNotNull(start);
        checkNotNull(end);

        final SatelliteCorrectionTerm model = (SatelliteCorrectionTerm) tool.getTarget( );
        final FourierSpectrum spectrum = tool.getHost( ).getProcessorState( ).getSpectrum( );
        final double startSpan = model.getWindow( );
        // The sign flips the delta for the opposite handle; for example, a delta of +4 with
        // oppositeSide set shrinks the window by 4.
        final int mirror = oppositeSide ? -1 : 1;
        final double span = startSpan + mirror * PointMetrics.deltaX(start, end);
        final DoubleRange range = computeRange(spectrum, model);

        return model.withWindow(range.clamp(span));
    }

    /**
     * Allowed centre positions in points: the default offset range converted from ppm, narrowed so
     * that the window plus two points on the left and three on the right fits inside the spectrum.
     * When the intersection is null, the converted default range is used alone.
     */
    private static DoubleRange computeGrid ( final FourierSpectrum spectrum, final SatelliteCorrectionTerm model )
    {
        checkNotNull(spectrum);
        checkNotNull(model);

        final DoubleRange fallbackRange = new DoubleRange(
                spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ProcessorDefaults.offsetRange.getLower( ).doubleValue( )),
                spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ProcessorDefaults.offsetRange.getUpper( ).doubleValue( )));

        final double pidSpan = model.getWindow( );
        final int nps = spectrum.getPointCount( );

        assert nps > 8;
        final DoubleRange resultRange = fallbackRange.intersectWith(
                new DoubleRange(pidSpan + 2, nps - 3 - pidSpan));

        return resultRange == null ? fallbackRange : resultRange;
    }

    /**
     * Bounds the window in points. The lower bound is one more than the sideband offset. The upper
     * bound is the smaller gap from the centre to either spectrum edge, less two or three points;
     * for example, centre 100 in 1024 points gives min(98, 921) = 98.
     */
    private static DoubleRange computeRange ( final FourierSpectrum spectrum, final SatelliteCorrectionTerm model )
    {
        checkNotNull(spectrum);
        checkNotNull(model);

        final double minimumPts = model.getSidebandOffset( ) + 1;

        final int npw = spectrum.getPointCount( );
        assert model.getPosition( ) >= 2 || model.getPosition( ) < npw - 2;
        final double maximumPts = Math.min(
                model.getPosition( ) - 2, npw - 3 - model.getPosition( ));

        return new DoubleRange(minimumPts, maximumPts);
    }
}
