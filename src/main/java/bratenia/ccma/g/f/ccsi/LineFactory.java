package bratenia.ccma.g.f.ccsi;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.ccma.ui.handles.PointMetrics;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.util.expression.Expression;

import java.awt.geom.Point2D;

/**
 * Builds updated csi expressions from drags and nudges on the chart.
 */
final class LineFactory {

    /**
     * Given the two end points from a user drag on the area under the curve, builds
     * an updated csi that combines the ppm shift and the intensity scale
     * derived from those points.
     */
    public static CsiExpression createCombinedLine( CcsiTab tab, Point2D firstScreen,
                                                    Point2D secondScreen ) {
        // Combines two drags into one: the ppm shift comes from the x delta and the intensity
        // scale from the y change, each taken from a separate temporary csi.
        checkNotNull( tab );
        checkNotNull( firstScreen );
        checkNotNull( secondScreen );

        CsiExpression tmp = createPpmLine( tab, firstScreen, secondScreen );
        Expression ppmExpression = tmp.getPhExpression();

        tmp = createScaledLine( tab, firstScreen, secondScreen );
        Expression iExpression = tmp.getFreqCorrectionExpression();

        final CsiExpression model = tab.getTarget();
        CsiExpression result = model.withFreqCorrectionExpression( iExpression )
                                  .withPhExpression( ppmExpression );
        return result;
    }

    /**
     * Builds a new csi expression shifted along the ppm axis.
     *
     * @return CsiExpression
     */
    public static CsiExpression createPpmLine( CcsiTab tab, Point2D first, Point2D second ) {
        checkNotNull( tab );
        checkNotNull( first );
        checkNotNull( second );

        CsiExpression m = tab.getTarget();
        FourierSpectrum spectrum = tab.getHost().getProcessorState().getSpectrum();
        double phPts = spectrum.convertScale( FrequencyUnit.PPM, FrequencyUnit.PTS, m.phAbsorbance( spectrum.getPh() ) );
        double dx = PointMetrics.deltaX( first, second );
        double newPhPts = phPts + dx;

        // The new position is clamped to the default width range, so a drag past the limit stops
        // at the limit.
        double newValue = ProcessorDefaults.defaultWidthRange.clamp( spectrum.convertScale( FrequencyUnit.PTS, FrequencyUnit.PPM, newPhPts ) ).doubleValue();
        Expression ppmExpression = Expression.fromNumber( newValue );

        return m.withPhExpression( ppmExpression );
    }

    /**
     * Takes two screen points and builds an expression on the intensity (y axis)
     * that positions the new endpoint exactly where the user wanted it to be.
     */
    public static CsiExpression createScaledLine( CcsiTab tab, Point2D screenFirst, Point2D screenSecond ) {
        checkNotNull( tab );
        checkNotNull( screenFirst );
        checkNotNull( screenSecond );

        CsiExpression m = tab.getTarget();
        FourierSpectrum spectrum = tab.getHost().getProcessorState().getSpectrum();
        double oldScalePts = m.absorbanceAtConcentration( spectrum.getPh(),
                                                      spectrum.getTemperature(),
                                                      null );
        double oldIPts = spectrum.convertUnit(IntensityUnit.SI,  IntensityUnit.PTS, oldScalePts);

        // Low values get special handling: at or below the range minimum,
        // the drag is measured against a single bump of the default scale.
        double newIPts;
        // At or below the range minimum the ratio of old to new would be near zero or undefined,
        // so the drag is measured against a single bump at the default scale instead.
        boolean atBottom = oldScalePts <= ProcessorDefaults.phaseRange.getLow().doubleValue();
        if (atBottom) {
            double startK = spectrum.widthPoint() * ProcessorDefaults.phaseDefault;
            double maxInt = spectrum.spanPoint() * m.absorbanceAt( spectrum.getPh(),
                                                         spectrum.getTemperature() );
            double centerPoint = spectrum.convertScale( FrequencyUnit.PPM, FrequencyUnit.PTS, m.phAbsorbance( spectrum.getPh() ) );

            Bump b = Bump.create( startK, centerPoint, maxInt );
            Bump[] bb = new Bump[] { b };
            CompositeCurve rs = new RangeShape( bb );

            // The bump's ratio is applied to the default K, not the current one. For example, a
            // ratio of 2 gives twice the default height.
            double tmpI = PointMetrics.scaledRatio( rs, screenFirst, screenSecond ) * startK;
            newIPts = tmpI;
        }
        else {
            // The normal case is plain proportional scaling. For example, a ratio of 1.5 on 100
            // points gives 150.
            double factor = PointMetrics.ratio( screenFirst, screenSecond );
            newIPts = oldIPts * factor;
        }

        double newScalePts = spectrum.convertUnit( IntensityUnit.PTS, IntensityUnit.SI, newIPts );
        // The clamp keeps the factor inside the phase range, so it cannot drop below the minimum
        // that triggers the branch above.
        double newFactor = ProcessorDefaults.phaseRange.clamp(newScalePts).doubleValue();

        Expression iExpression = Expression.fromNumber( newFactor );

        return m.withFreqCorrectionExpression( iExpression );
    }

    /**
     * Takes two screen points and builds an updated csi whose peak width
     * follows the drag.
     */
    public static CsiExpression createOffsetLine( CcsiTab tab, Point2D firstScreen,
                                                  Point2D secondScreen, boolean fromRaise ) {
        checkNotNull( tab );
        checkNotNull( firstScreen );
        checkNotNull( secondScreen );

        CsiExpression m = tab.getTarget();
        FourierSpectrum spectrum = tab.getHost().getProcessorState().getSpectrum();

        double currentMaxInt = spectrum.spanPoint() * m.absorbanceAt( spectrum.getPh(),
                                                              spectrum.getTemperature() );

        // The pointer delta is reduced to one third by oneThirdDelta, presumably matching the 3x
        // width used when drawing the range.
        double phaseDelta = PointMetrics.oneThirdDelta( firstScreen, secondScreen, fromRaise );
        double newMaxInt = currentMaxInt + phaseDelta;

        // The height is converted back to a per-point offset before clamping. A zero spanPoint
        // would make this division non-finite.
        double newOffset = ProcessorDefaults.offsetRange.clamp( newMaxInt / spectrum.spanPoint() ).doubleValue();
        Expression offsetExpression = Expression.fromNumber(newOffset);

        return m.withPhFreqExpression(offsetExpression);
    }
}
