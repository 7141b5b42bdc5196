package bratenia.ccma.csi.ui;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.autophase.PhFitter;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.ccma.ui.handles.PointMetrics;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.awt.geom.Point2D;

/**
 * Static helpers that turn edits on the CSI module's target into new CalibrationPeak values. Each
 * method reads the current target and returns a changed copy built with the with... calls; none of
 * them applies the result to the module.
 */
class CsiGeometry
{
	/**
	 * Change the nucleus of the calibration peak.
	 * <p>
	 * The peak parameters are refitted on a copy of the current spectrum that already carries the new nucleus:
	 * <ul>
	 * <li>If the new nucleus is enabled, tolerance, position and linewidth are all taken from the fit.</li>
	 * <li>Otherwise the position is taken from the fit, and the tolerance as well when the old nucleus was enabled
	 * and the peak was not.</li>
	 * </ul>
	 */
	public static CalibrationPeak setUnits(CsiModule module, CsiExpression newUnits)
	{
		Preconditions.checkNotNull(module);
		Preconditions.checkNotNull(newUnits);

		CalibrationPeak original = (CalibrationPeak) module.getTarget();
		CsiExpression oldUnits = original.getNucleus();

		FourierSpectrum sp = module.getHost().getProcessorState().getSpectrum();
		CalibrationPeak retval = original;

		// When the nucleus is unchanged the original peak is returned as is and no fit is run.
		if (!newUnits.equals(oldUnits))
		{
			// Use a temporary copy of the spectrum to compute the fit parameters with the new units.
			FourierSpectrum fs = new FourierSpectrum(sp);
			// The copy takes the settings only; the fit reads the frequency data as well.
			fs.setFrequencyData(sp.getFrequencyData());
			// The phase is copied onto the temporary spectrum explicitly, so the fit sees the same
			// phase as the live spectrum.
			fs.setPhase(sp.getPhase());
			// The fit reads the calibration peak from the spectrum it is given, so the new nucleus
			// has to be set on the copy before PhFitter runs.
			fs.setCalibPeak(fs.getCalibPeak().withNucleus(newUnits));

			if (newUnits.isEnabled())
			{
				// 1. Set the standard channel type, disable the peak and fit
				fs.setCalibPeak(fs.getCalibPeak().withChannelType(ChannelType.STANDARD).withEnabled(false));
				// The fit parameters are read by index: 0 is tolerance, 1 is position, 2 is
				// linewidth.
				double[] fitParams = PhFitter.getFitParams(fs, true);

				// 2. Apply the fitted tolerance, position and linewidth
				retval = retval.withNucleus(newUnits).withEnabled(false).withChannelType(ChannelType.STANDARD)
						.withTolerance(fitParams[0]).withPosition(fitParams[1])
						.withLinewidth(fitParams[2]);
			}
			else
			{
				// Only the position, and in one case the tolerance, are taken from this fit; the
				// linewidth and the enabled flag stay as they were.
				double[] fitParams = PhFitter.getFitParams(fs, false);

				// Only refit the tolerance when the old nucleus was enabled and the peak was not
				CsiExpression oldNucleus = original.getNucleus();
				boolean oldState = original.isEnabled();
				// This is true only when the old nucleus was enabled and the peak itself was not.
				boolean changingFromRevealedToHidden = oldNucleus.isEnabled() && !oldState;

				retval = retval.withNucleus(newUnits).withPosition(fitParams[1]);
				if (changingFromRevealedToHidden)
				{
					retval = retval.withTolerance(fitParams[0]);
				}
			}
		}
		return retval;
	}

	/**
	 * Drag/move the calibration peak horizontally.
	 * <p>
	 * The peak's position is moved by the horizontal distance between the points and clamped to the allowed range.
	 *
	 * @param module
	 *            The <code>CsiModule</code> that holds the CalibrationPeak
	 * @param p0
	 *            The point we start dragging from.
	 * @param p1
	 *            The point we ended dragging at.
	 */
	public static CalibrationPeak dragScale(CsiModule module, Point2D p0, Point2D p1)
	{
		CalibrationPeak original = (CalibrationPeak) module.getTarget();
		// The position moves by the full horizontal distance between the two points, with no
		// scaling.
		double dx = PointMetrics.deltaX(p0, p1);
		// The clamp range is ppmRangeAlias converted from PPM to PTS for the current spectrum, so
		// the allowed positions depend on that spectrum's scale.
		return original.withPosition(module.getHost().getProcessorState().getSpectrum()
				.convertRange(FrequencyUnit.PPM, FrequencyUnit.PTS, ParameterRanges.ppmRangeAlias)
				.clamp(original.getPosition() + dx).doubleValue());
	}

	/**
	 * Change the calibration peak tolerance by the given amount
	 */
	public static CalibrationPeak shiftCenter(CsiModule module, double offset)
	{
		// X is set to NaN because only the vertical ratio between the points matters to dragRange;
		// the new tolerance is therefore scaled by the ratio of tolerance+offset to tolerance.
		CalibrationPeak original = (CalibrationPeak) module.getTarget();
		// Just alter the Tolerance... but constrain it
		return dragRange(module, new Point2D.Double(Double.NaN, original.getTolerance()), new Point2D.Double(Double.NaN,
				original.getTolerance() + offset));
	}

	/**
	 * Change the calibration peak height (tolerance) and, when the peak is enabled, its width (linewidth)
	 *
	 * @param module
	 *            The <code>CsiModule</code> that holds the CalibrationPeak
	 * @param p0
	 *            The point we start dragging from.
	 * @param p1
	 *            The point we ended dragging at.
	 */
	public static CalibrationPeak dragRange(CsiModule module, Point2D p0, Point2D p1)
	{
		FourierSpectrum sp = module.getHost().getProcessorState().getSpectrum();
		CalibrationPeak original = (CalibrationPeak) module.getTarget();

		// First do the tolerance.
		double ampl0 = original.getTolerance();
		double position0 = original.getPosition();
		double linewidth0 = original.getLinewidth();
		boolean hidden0 = original.isEnabled();
		// The bounds are computed from the original peak before any change. When the peak is
		// enabled they hold the area fixed.
		DoubleRange tolerance0Bounds = computeBounds(original, sp);

		double newAmpl;
		// Near-zero tolerance, or an enabled peak already sitting at its lower bound, would stay
		// stuck under a plain multiplicative ratio, so the curve-based scaled ratio is used there
		// instead.
		if (ampl0 <= Float.MIN_VALUE || (hidden0 && tolerance0Bounds.getLower().equals(ampl0)))
		{
			Bump bump = Bump.create(ampl0, position0, linewidth0);
			newAmpl = PointMetrics.scaledRatio(new CompositeCurve(bump), p0, p1) * ampl0;
		}
		else
		{
			newAmpl = PointMetrics.ratio(p0, p1) * ampl0;
		}

		// Clamp the new tolerance
		double newAmpl_constrained = tolerance0Bounds.clamp(newAmpl);

		// Now set the linewidth that goes with the new tolerance (only when enabled).
		double newLinewidth_constrained = linewidth0;
		// Enabled peaks keep their area: the linewidth is recomputed from the old area and the new
		// tolerance, then clamped in Hz through intensityRange and converted back to points.
		if (hidden0)
		{
			double temp = PeakProfile.area(ampl0, linewidth0);
			temp = PeakProfile.combineWidths(temp, newAmpl_constrained);
			// convert pt to hz
			temp = sp.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ, temp);
			// constrain hz
			temp = ParameterRanges.intensityRange.clamp(temp);
			// convert hz to pt
			newLinewidth_constrained = sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, temp);
		}
		// The tolerance and the linewidth are replaced together, so they always stay consistent
		// for an enabled peak.
		return original.withTolerance(newAmpl_constrained).withLinewidth(newLinewidth_constrained);
	}

	/*
	 * Compute the bounds of the allowable tolerance values. If the calibration peak is enabled, the allowable
	 *  tolerances are also limited by the range of linewidths allowed.
	 */
	private static final DoubleRange computeBounds(CalibrationPeak calibrationPeak, FourierSpectrum sp)
	{
		Preconditions.checkNotNull(sp);
		Preconditions.checkNotNull(calibrationPeak);

		DoubleRange range;
		boolean isCalibPeakHidden = calibrationPeak.isEnabled();

		if (isCalibPeakHidden)
		{
			// Area of the current peak, kept fixed while the limits are derived.
			double temp = PeakProfile.area(calibrationPeak.getTolerance(), calibrationPeak.getLinewidth());

			// convert linewidth limits from 'hz' to pt
			double linewidthMin_hz = 1000;
			double linewidthMax_hz = 0.01;

			linewidthMin_hz = sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, linewidthMin_hz);
			linewidthMax_hz = sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, linewidthMax_hz);

			double rangeMax_height = PeakProfile.heightForWidth(temp, linewidthMin_hz);
			double rangeMin_height = PeakProfile.heightForWidth(temp, linewidthMax_hz);

			// The range is built from the heights that correspond to the width limits, then
			// intersected with floatRange.
			DoubleRange heightLimits = new DoubleRange(rangeMax_height, rangeMin_height);

			range = ParameterRanges.floatRange.intersectWith(heightLimits);
		}
		else
		{
			range = ParameterRanges.floatRange;
		}
		return range;
	}

	/**
	 * Drag or otherwise set the calibration peak's linewidth
	 *
	 * @param module
	 *            The <code>CsiModule</code> to apply the offset to
	 * @param p0
	 *            The point we start dragging from.
	 * @param p1
	 *            The point we ended dragging at.
	 * @param lockHeights
	 *            Passed on to the computation of the drag delta
	 */
	public static CalibrationPeak dragOffset(CsiModule module, Point2D p0, Point2D p1, boolean lockHeights)
	{
		Preconditions.checkNotNull(module);
		Preconditions.checkNotNull(p0);
		Preconditions.checkNotNull(p1);

		CalibrationPeak original = (CalibrationPeak) module.getTarget();

		// The drag delta is reduced by PointMetrics.oneThirdDelta, with lockHeights passed
		// straight through.
		double offsetDelta = PointMetrics.oneThirdDelta(p0, p1, lockHeights);
		return setOffset(module, original.getLinewidth() + offsetDelta);
	}

	/**
	 * Set the linewidth of the calibration peak, constrained to the allowed range. When the peak is enabled the
	 * tolerance is recomputed for the new linewidth.
	 *
	 * @param module
	 *            The <code>CsiModule</code> to apply the offset to
	 * @param offset
	 *            The new linewidth
	 */
	public static CalibrationPeak setOffset(CsiModule module, double offset)
	{
		Preconditions.checkNotNull(module);
		// NaN or infinite linewidths are rejected before clamping, because clamp and the unit
		// conversions would otherwise spread them through the result.
		Preconditions.checkArgument(!Double.isNaN(offset) && !Double.isInfinite(offset));

		FourierSpectrum sp = module.getHost().getProcessorState().getSpectrum();
		CalibrationPeak original = (CalibrationPeak) module.getTarget();

		// Clamp the linewidth (pt)
		double offset_constrained = computeLimits(original, sp).clamp(offset);
		// constrain in hz units
		offset_constrained = sp.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ, offset_constrained);
		offset_constrained = ParameterRanges.intensityRange.clamp(offset_constrained);
		offset_constrained = sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, offset_constrained);

		double newHeight = original.getTolerance();
		// For an enabled peak the old area is held constant, so a wider line gives a lower height;
		// that height is clamped to floatRange.
		if (original.isEnabled())
		{
			double temp = PeakProfile.area(original.getTolerance(), original.getLinewidth());
			// compute the new height
			temp = PeakProfile.heightForWidth(temp, offset_constrained);
			newHeight = ParameterRanges.floatRange.clamp(temp);
		}
		return original.withTolerance(newHeight).withLinewidth(offset_constrained);
	}

	/**
	 * Provides 'upper and lower' limits (in pt) for the linewidth parameter, like computeBounds does for the
	 * tolerance (or height) parameter.
	 */
	private static final DoubleRange computeLimits(CalibrationPeak calibrationPeak, FourierSpectrum sp)
	{
		Preconditions.checkNotNull(sp);
		Preconditions.checkNotNull(calibrationPeak);

		DoubleRange range;
		boolean isCalibPeakHidden = calibrationPeak.isEnabled();

		if (isCalibPeakHidden)
		{
			double temp = PeakProfile.area(calibrationPeak.getTolerance(), calibrationPeak.getLinewidth());

			// These are the extreme heights; combineWidths turns each into the matching linewidth
			// for the current area.
			double heightMin = 3.4028234663852886E38;
			double heightMax = 1.401298464324817E-45;

			// these are the linewidths that go with the extreme heights
			heightMin = PeakProfile.combineWidths(temp, heightMin);
			heightMax = PeakProfile.combineWidths(temp, heightMax);

			heightMin = sp.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ, heightMin);
			heightMax = sp.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ, heightMax);

			DoubleRange heightLimits = new DoubleRange(heightMin, heightMax);

			range = ParameterRanges.intensityRange.intersectWith(heightLimits);
		}
		else
		{
			range = ParameterRanges.intensityRange;
		}

		// Converting from Hz to points can reverse the order of the bounds, so the DoubleRange is
		// built from (to, from).
		double from = sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, range.getLower());
		double to = sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, range.getUpper());

		return new DoubleRange(to, from);
	}
}
