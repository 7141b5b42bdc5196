package bratenia.ccma.spectrum;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.desktop.ResponseMath;
import bratenia.math.NumericUtils;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;
import bratenia.util.range.Range;

import com.google.common.base.Preconditions;

/**
 * FourierSpectrum class.
 * <p>
 * Spectrum data with conversions between frequency scales (ppm, Hz, points)
 * and intensity scales (points, NI, SI).
 */

public class FourierSpectrum extends SpectrumData {
	private static final DoubleRange unitRange = new DoubleRange(0, 1);
	private static final DoubleRange defaultRange = new DoubleRange(13.05, -1.95);
	private static final DoubleRange frequencyRange = new DoubleRange(0.,1000.);

	/**
	 * Boxed so that null can mean "not yet computed". The setters below clear these, and the
	 * getters refill them on the next read.
	 */
	private Double cachedOrigin, cachedSpan, cachedWidth;
	private boolean ready;

	public FourierSpectrum()
	{
		ready=false;
	}

	/**
	 * Creates an instance from the given settings.
	 * @param source
	 */
	public FourierSpectrum(AcquisitionSettings source) {
		super(source);
		ready=false;
	}

	/**
	 * Create an instance over the default range.
	 * @return new instance
	 */
	public static final FourierSpectrum createDefault(final double height) {
		return create(height, defaultRange);
	}

	/**
	 * Create instance & set dummy parameters up based on given numeric range.
	 * 
	 * @param height
	 * @param a_range
	 * @return new instance
	 */
	public static final FourierSpectrum create(final double height, final DoubleRange a_range)
	{
		final int immediatePoints=2000;
		final int minimumDisplayedPoints=65536;
		final int maximumDisplayedPoints=2097152;

		double a_height = ParameterRanges.phRange.clamp(height);						// clip height to limit
		DoubleRange a_out = ParameterRanges.ppmRange.intersectWith(a_range);	// intersect w/ legal ranges

		// A usable range must contain 0 ppm and be at least 1 unit long. Anything else, including
		// an empty intersection with the legal ppm range, falls back to defaultRange.
		boolean rangeOk = a_out.contains(0.) && a_out.length() >= 1.0;
		if (!rangeOk) {
			a_out = defaultRange;
		}
		double specWidth = a_out.length();
		// The centre is the clamped height scaled by the range length, not a midpoint of the
		// range.
		double specCenter = a_height * specWidth;

		// The cast truncates toward zero. With a range length of 15, this gives 2000 * 15 = 30000
		// points.
		long potentialPoints = (long)(immediatePoints * specWidth);
		IntegerRange pointRange = new IntegerRange(minimumDisplayedPoints, maximumDisplayedPoints);
		// Both bounds are powers of two (2^16 and 2^21), so clamping a power of two still gives a
		// power of two. For example, 30000 rounds up to 32768 and is then raised to the 65536
		// minimum.
		int numPoints = pointRange.clamp(NumericUtils.nextPowerOfTwo(potentialPoints));
		assert(NumericUtils.isPowerOfTwo(numPoints));
		// The no-argument constructor leaves ready false until the instance is fully set up below.
		FourierSpectrum ds = new FourierSpectrum();										// create new instance

		// Build a dummy list of frequencies
		double[] freq = new double[numPoints];
		for (int i = 0; i < numPoints; i++) {
			freq[i] = 0.0;
		}
		ds.setFrequencyData(freq);
		ds.setVertSwap(frequencyRange);

		// The time data uses the same point count as the frequency array, so both buffers stay the
		// same length.
		ds.setConvDate(System.currentTimeMillis());										// Now the time data
		ds.setNumPoints(numPoints);
		ds.setTimeData(SampleBuffer.ofLength(numPoints).copySamples());
		ds.setPhase(PHValue.DEFAULT);
		// These setters clear cachedOrigin, so no stale origin survives into the calibration-peak
		// setup.
		ds.setSpecWidth(specCenter);
		ds.setSpecFreq(a_height);

		// This is one tenth of the 0..1000 frequency range, so 100.
		final double calibPosition = frequencyRange.getUpper()/10.0;						// Create calibration peak
		final Concentration calibConc = Concentration.of(0.5);
		final double specFreq = a_height / 600;
		final double toleranceMedian = calibPosition * specFreq;
		// The tolerance is capped at 50 and also at the inverse of the scaled frequency, whichever
		// is smaller.
		final double toleranceClamp = Math.min(50.0, 1.0/specFreq);
		// This converts the clamped tolerance from frequency units to points. It divides by
		// specCenter, which is zero when the clamped height is zero.
		final double toleranceInPoints = (toleranceClamp * numPoints) / specCenter;
		// This is the share of the range lying above zero, expressed in points. For the default
		// range, with an upper bound of 13.05 and a length of 15, it is 0.87 * 65536, about 57016.
		final double calibPeakWidth = a_out.getUpper() / a_out.length() * numPoints;
		final CalibrationPeak cp = new CalibrationPeak(ChannelType.DEFAULT, calibConc, calibPeakWidth, toleranceInPoints, toleranceMedian, false);

		// Setting the calibration peak clears all three caches, so they are derived from this peak
		// on first use.
		ds.setCalibPeak(cp);
		// Only set once every field above is in place. Instances built through a constructor
		// report false.
		ds.ready = true;

		return ds;
	}

	/**
	 * True only for instances produced by create, or by createDefault through it.
	 */
	public final boolean isReady() {
		return ready;
	}

	/**
	 * Convert point scale to ppm scale.
	 * <p>
	 * ppm = (originPoint() - point)/ppmPerPoint()
	 * 
	 * @param point Point value (PTS scale)
	 * @return result
	 */
	public final double pointToPpm(final double point) {
		// Points count down from the origin, so a point below the origin maps to a positive ppm.
		return (originPoint()-point)/ppmPerPoint();
	}
	/**
	 * Convert point scale to Hz scale.
	 * <p>
	 * hz = (originPoint() - point)/hzPerPoint()
	 * 
	 * @param point Point value (PTS scale)
	 * @return result
	 */
	public final double pointToHz(final double point) {
		return (originPoint()-point)/hzPerPoint();
	}

	/**
	 * Convert ppm scale to point scale.
	 * <p>
	 * PTS = originPoint() - ppmPerPoint()*ppm
	 * 
	 * @param ppm Parts per million
	 * @return result
	 */
	public final double ppmToPoint(final double ppm) {
		// This is the inverse of pointToPpm. Points and ppm run in opposite directions around
		// originPoint().
		final double pointWidth = ppm*ppmPerPoint();
		return (originPoint() - pointWidth);
	}

	/**
	 * Convert Hz scale to point scale.
	 * <p>
	 * PTS = originPoint() - hzPerPoint()*hz
	 * 
	 * @param hz Hertz value
	 * @return result
	 */
	public final double hzToPoint(final double hz) {
		final double hzWidth = hz*hzPerPoint();
		return (originPoint() - hzWidth);
	}

	/**
	 * Scale Hz down to ppm
	 * 
	 * @param val Value to scale
	 * @return scaled value
	 */
	public final double scaleDown(final double val) {
		// A zero spectrometer frequency yields infinity or NaN here, not an exception.
		return val/getSpecFreq();
	}
	
	/**
	 * Scale ppm up to Hz.
	 * 
	 * @param val Value to scale.
	 * @return scaled value
	 */
	public final double scaleUp(final double val) {
		return val*getSpecFreq();
	}
	
	/**
	 * Divide the value by the linear scale (see <code>linearScale()</code>).
	 * 
	 * @param hz value
	 * @return result
	 */
	public final double hzToLinear(final double hz) {
		// This uses the same scale rule as linearScale(): the upper bound, else the absolute lower
		// bound if the upper is negative, else 1. The final fallback avoids dividing by zero.
		double result = getVertSwap().getUpper();
		if (result < 0.) {
			result = Math.abs(getVertSwap().getLower().doubleValue());
		}
		if (result == 0.) {
			result = 1.;
		}
		return hz/result;
	}

	/**
	 * Divide the value by <code>widthPoint()</code>, or return 0 if that is not positive.
	 * 
	 * @param linear value
	 * @return result
	 */
	public final double linearToHz(final double linear) {
		// The assert only fires with assertions enabled. Without them, a non-positive width
		// silently returns 0.
		final double width = widthPoint();
		double result = 0.;
		assert(width>0.);
		if (width > 0.) {
			result = linear/width;
		}
		return result;
	}

	/**
	 * Multiply the value by the linear scale (see <code>linearScale()</code>).
	 * 
	 * @param ppm value
	 * @return result
	 */
	public final double ppmToLinear(final double ppm) {
		double result = getVertSwap().getUpper();
		if (result < 0.) {
			result = Math.abs(getVertSwap().getLower().doubleValue());
		}
		if (result == 0.) {
			result = 1.;
		}
		return ppm*result;
	}

	/**
	 * Convert linear to ppm.
	 * 
	 * @param linear Linear value
	 * @return result
	 */
	public final double linearToPpm(final double linear) {
		// The input is treated as NI and passed through ppmToLinear before dividing by
		// widthPoint().
		return linearToHz(ppmToLinear(linear));
	}

	/**
	 * Multiply the value by <code>widthPoint()</code>, or return 0 if that is not positive.
	 * 
	 * @param points Points.
	 * @return result
	 */
	public final double pointsToLinear(final double points) {
		// With assertions disabled, a non-positive width gives 0 for every input.
		final double width = widthPoint();
		double result = 0.;
		assert(width>0.);
		if (width > 0.) {
			result = points*width;
		}
		return result;
	}

	/**
	 * Converts linear to point scale.
	 * 
	 * @param linear Linear value
	 * @return result
	 */
	public final double linearToPoints(final double linear) {
		// The input is multiplied by widthPoint() and then divided by the linear scale.
		return hzToLinear(pointsToLinear(linear));
	}

	/**
	 * Number of points divided by the spectral width.
	 * 
	 * @return ratio of points to spectral width.
	 */
	public final double hzPerPoint() {
		final double numPoints = getNumPoints();
		final double specWidth = getSpecWidth();
		// A spectral width of zero gives infinity rather than an exception.
		return numPoints/specWidth;
	}

	/**
	 * <code>hzPerPoint()</code> times the spectrometer frequency.
	 * 
	 * @return result
	 */
	public final double ppmPerPoint() {
		final double hzPerPoint = hzPerPoint();
		final double freq = getSpecFreq();
		return hzPerPoint*freq;
	}

	/**
	 * Ratio of <code>hzPerPoint()</code> to <code>ppmPerPoint()</code>.
	 * 
	 * @return result
	 */
	public final double pointsPerHz() {
		// This reduces to 1 / getSpecFreq(), since ppmPerPoint() is hzPerPoint() times the
		// frequency.
		return hzPerPoint()/ppmPerPoint();
	}

	/**
	 * Compute linear scale: the upper bound of the unit range, the absolute
	 * lower bound if the upper is negative, or 1. if that is zero.
	 * 
	 * @return linear scale.
	 */
	public final double linearScale() {
		double result = getVertSwap().getUpper();
		if (result < 0.) {
			result = Math.abs(getVertSwap().getLower().doubleValue());
		}
		if (result == 0.) {
			result = 1.;
		}
		return result;
	}

	/**
	 * Compute linear width, same as <code>widthPoint()</code>.
	 * 
	 * @return linear width.
	 */
	public final double linearWidth() {
		return widthPoint();
	}

	/**
	 * Compute linear per point
	 * <p>
	 * LINEAR/PTS = linearScale() / linearWidth()
	 * 
	 * @return linear per point.
	 */
	public final double linearPerPoint() {
		final double width = linearScale();
		final double numPoints = linearWidth();
		// Both operands are derived values; neither is a raw point count.
		return width/numPoints;
	}
	
	/**
	 * Convert an absolute value in the first range (ppm, Pts or Hertz)
	 * to an absolute value in the second range (ppm, Pts or Hertz).  Point
	 * positions are measured from <code>originPoint()</code>; use
	 * <code>convertScaleInverse</code> to convert without the origin offset.
	 * 
	 * @return result
	 */
	public final double convertScale(final FrequencyUnit from, final FrequencyUnit to, final double val)
	{
		// Unit pairs map to point conversions measured from originPoint(). Same-unit pairs return
		// val unchanged without touching any cache.
		Preconditions.checkNotNull(to);
		Preconditions.checkNotNull(from);
		
		double result;
		if (from == FrequencyUnit.PPM) {
			if (to == FrequencyUnit.PPM) {
				result = val;
			} else if (to == FrequencyUnit.HZ) {
				result = scaleUp(val);
			} else if (to == FrequencyUnit.PTS) {
				result = ppmToPoint(val);
			} else {
				// This is reached only if FrequencyUnit gains a value not handled here.
				throw new IllegalStateException("found unknown scale! (1)");
			}
		} else if (from == FrequencyUnit.HZ) {
			if (to == FrequencyUnit.PPM) {
				result = scaleDown(val);
			} else if (to == FrequencyUnit.HZ) {
				result = val;
			} else if (to == FrequencyUnit.PTS) {
				result = hzToPoint(val);
			} else {
				throw new IllegalStateException("found unknown scale! (2)");
			}
		} else if (from == FrequencyUnit.PTS) {
			if (to == FrequencyUnit.PPM) {
				result = pointToPpm(val);
			} else if (to == FrequencyUnit.HZ) {
				result = pointToHz(val);
			} else if (to == FrequencyUnit.PTS) {
				result = val;
			} else {
				throw new IllegalStateException("found unknown scale! (3)");
			}
		} else {
			throw new IllegalStateException("found unknown scale! (4)");
		}
		return result;
	}

	/**
	 * Convert a value in the first range (ppm, Pts or Hertz)
	 * to a value in the second range (ppm, Pts or Hertz), using the
	 * scale factors only, without the origin offset.
	 * 
	 * @param from the first unit
	 * @param to the second unit
	 * @param val the value
	 * @return result
	 */
	public final double convertScaleInverse(final FrequencyUnit from, final FrequencyUnit to, final double val)
	{
		Preconditions.checkNotNull(to);
		Preconditions.checkNotNull(from);
		
		double result;
		if (from == FrequencyUnit.PPM) {
			if (to == FrequencyUnit.PPM) {
				result = val;
			} else if (to == FrequencyUnit.HZ) {
				// This uses scale factors only, so a zero value stays zero, unlike convertScale,
				// where points are offset by the origin.
				result = val/pointsPerHz();
			} else if (to == FrequencyUnit.PTS) {
				result = val*ppmPerPoint();
			} else {
				throw new IllegalStateException("found unknown scale! (1)");
			}
		} else if (from == FrequencyUnit.HZ) {
			if (to == FrequencyUnit.PPM) {
				result = val*pointsPerHz();
			} else if (to == FrequencyUnit.HZ) {
				result = val;
			} else if (to == FrequencyUnit.PTS) {
				result = val*hzPerPoint();
			} else {
				throw new IllegalStateException("found unknown scale! (2)");
			}
		} else if (from == FrequencyUnit.PTS) {
			if (to == FrequencyUnit.PPM) {
				result = val/ppmPerPoint();
			} else if (to == FrequencyUnit.HZ) {
				result = val/hzPerPoint();
			} else if (to == FrequencyUnit.PTS) {
				result = val;
			} else {
				throw new IllegalStateException("found unknown scale! (3)");
			}
		} else {
			throw new IllegalStateException("found unknown scale! (4)");
		}
		return result;
	}

	/**
	 * Convert a value in the first range (SI, PTS or NI)
	 * to a value in the second range (SI, PTS or NI).
	 * 
	 * @param from the first unit
	 * @param to the second unit
	 * @param val the value
	 * @return result
	 */
	public final double convertUnit(final IntensityUnit from, final IntensityUnit to, final double val)
	{
		Preconditions.checkNotNull(to);
		Preconditions.checkNotNull(from);
		
		double result;
		if (from == IntensityUnit.PTS) {
			if (to == IntensityUnit.PTS) {
				result = val;
			} else if (to == IntensityUnit.NI) {
				// The PTS, NI and SI pairings deliberately route through the linear helpers. The
				// forward and reverse directions are not guaranteed to be inverses of each other.
				result = hzToLinear(val);
			} else if (to == IntensityUnit.SI) {
				result = linearToHz(val);
			} else {
				throw new IllegalStateException("found unknown scale! (1)");
			}
		} else if (from == IntensityUnit.NI) {
			if (to == IntensityUnit.NI) {
				result = val;
			} else if (to == IntensityUnit.PTS) {
				result = ppmToLinear(val);
			} else if (to == IntensityUnit.SI) {
				result = linearToPpm(val);
			} else {
				throw new IllegalStateException("found unknown scale! (2)");
			}
		} else if (from == IntensityUnit.SI) {
			if (to == IntensityUnit.SI) {
				result = val;
			} else if (to == IntensityUnit.PTS) {
				result = pointsToLinear(val);
			} else if (to == IntensityUnit.NI) {
				result = linearToPoints(val);
			} else {
				throw new IllegalStateException("found unknown scale! (3)");
			}
		} else {
			throw new IllegalStateException("found unknown scale! (4)");
		}
		return result;
	}

	/**
	 * Convert a value in the first range (SI, PTS or NI)
	 * to a value in the second range (SI, PTS or NI), using
	 * <code>linearScale()</code>, <code>linearWidth()</code> and
	 * <code>linearPerPoint()</code>.
	 * 
	 * @param from the first unit
	 * @param to the second unit
	 * @param val the value
	 * @return result
	 */
	public final double convertUnitInverse(final IntensityUnit from, final IntensityUnit to, final double val)
	{
		Preconditions.checkNotNull(to);
		Preconditions.checkNotNull(from);
		
		double result;
		if (from == IntensityUnit.PTS) {
			if (to == IntensityUnit.PTS) {
				result = val;
			} else if (to == IntensityUnit.NI) {
				// Each branch is a single multiply or divide by linearScale(), linearWidth() or
				// linearPerPoint().
				result = val/linearScale();
			} else if (to == IntensityUnit.SI) {
				result = val/linearWidth();
			} else {
				throw new IllegalStateException("found unknown scale! (1)");
			}
		} else if (from == IntensityUnit.NI) {
			if (to == IntensityUnit.NI) {
				result = val;
			} else if (to == IntensityUnit.PTS) {
				result = val*linearScale();
			} else if (to == IntensityUnit.SI) {
				result = val*linearPerPoint();
			} else {
				throw new IllegalStateException("found unknown scale! (2)");
			}
		} else if (from == IntensityUnit.SI) {
			if (to == IntensityUnit.SI) {
				result = val;
			} else if (to == IntensityUnit.PTS) {
				result = val*linearWidth();
			} else if (to == IntensityUnit.NI) {
				result = val/linearPerPoint();
			} else {
				throw new IllegalStateException("found unknown scale! (3)");
			}
		} else {
			throw new IllegalStateException("found unknown scale! (4)");
		}
		return result;
	}

	/**
	 * Convert numeric range from unit to unit.
	 * 
	 * @param from the first unit
	 * @param to the second unit
	 * @param aRange the range
	 * @return result
	 */
	public final DoubleRange convertRange(final FrequencyUnit from, final FrequencyUnit to, final Range aRange)
	{
		Preconditions.checkNotNull(from);
		Preconditions.checkNotNull(to);
		Preconditions.checkNotNull(aRange);
		// Each endpoint is converted on its own. Because the point scale runs opposite to ppm and
		// Hz, low may come out greater than high, and the result is not reordered.
		final double low = convertScale(from, to, aRange.getLow().doubleValue());
		final double high = convertScale(from, to, aRange.getHigh().doubleValue());
		
		return new DoubleRange(low, high);
	}

	/**
	 * Convert absolute frequency unit and value from a <code>FourierSpectrum</code>
	 * to this scale.
	 * 
	 * @param scale the scale
	 * @param fromSpectrum the spectrum to convert from.
	 * @param val the value
	 * @return result
	 */
	public final double convertFromSpectrum(final FrequencyUnit scale, final FourierSpectrum fromSpectrum, final double val)
	{
		// Ppm is used as the common scale. The source spectrum's origin and factors apply first,
		// then this spectrum's. A null fromSpectrum throws NullPointerException.
		final double onPpmScale = fromSpectrum.convertScale(scale, FrequencyUnit.PPM, val);
		final double onThisScale = convertScale(FrequencyUnit.PPM, scale, onPpmScale);		
		return onThisScale;
	}

	/**
	 * Convert absolute intensity unit and value from a <code>FourierSpectrum</code>
	 * to this scale.
	 * 
	 * @param scale the scale
	 * @param fromSpectrum the spectrum to convert from.
	 * @param val the value
	 * @return result
	 */
	public final double convertUnitFromSpectrum(final IntensityUnit scale, final FourierSpectrum fromSpectrum, final double val)
	{
		// SI is used as the shared intermediate intensity scale between the two spectra.
		final double onSiScale = fromSpectrum.convertUnit(scale, IntensityUnit.SI, val);
		final double onThisScale = convertUnit(IntensityUnit.SI, scale, onSiScale);		
		return onThisScale;
	}

	/**
	 * Return the point position of a ppm value as a fraction of the
	 * number of points, clamped to [0, 1].
	 * 
	 * @param width ppm value to transform
	 * @return answer
	 */
	public final double widthInPoints(final double width)
	{
		final double yWidth = getNumPoints();
		// The point position is divided by the point count. For example, point 32768 of 65536
		// gives 0.5.
		final double xWidth = ppmToPoint(width);
		final double result = xWidth/yWidth;
		
		// Positions outside the spectrum are pinned to 0 or 1 rather than rejected.
		return unitRange.clamp(result);
	}

	/*
	 * Return a transformed origin, computed from the calibration peak
	 * and cached until its inputs change.
	 */
	public final double originPoint() {
		// Computed lazily from the calibration peak, phase, point count, spectral width and
		// frequency. Any of those setters resets it.
		if (cachedOrigin == null) {
			// This requires a calibration peak to be set. On an instance where none has been set,
			// the call fails.
			final double medianTolerance = getCalibPeak().getPosition();
			cachedOrigin = ResponseMath.linearScale(getCalibPeak().getNucleus().adjustedFor(getPhase()), medianTolerance, getNumPoints(), getSpecWidth(), getSpecFreq());
		}
		return cachedOrigin;
	}

	/**
	 * Return a transformed span.
	 * @return answer
	 */
	public final double spanPoint() {
		if (cachedSpan == null) {
			// This depends on the peak, the phase and the point count through the overridden
			// setters that clear it.
			cachedSpan = ResponseMath.quantify(getCalibPeak().getNucleus(), getCalibPeak().getLinewidth(), getPhase(), getSpecFreq());
			assert(cachedSpan>0);
		}
		return cachedSpan;
	}

	/**
	 * Return a transformed width, computed from the calibration peak.
	 */
	public final double widthPoint() {
		// This is cleared by setCalibPeak and setNumPoints. It reads the peak's tolerance and
		// concentration.
		if (cachedWidth == null) {
			final CalibrationPeak calibPeak = getCalibPeak();
			cachedWidth = ResponseMath.quantifyAdjusted(calibPeak.getNucleus(), calibPeak.getTolerance(), calibPeak.getConcentration(), getPhase(), getSpecFreq());
			assert(cachedWidth>0);
		}
		return cachedWidth;
	}

	/**
	 * Resolution computed from the transformed width and span.
	 */
	public final double resolution() {
		// This triggers computation of both the width and span caches if they are empty.
		return PeakProfile.resolutionFor(widthPoint(), spanPoint());
	}
	
	//We override several key attributes as we need to reset
	//the cached values when they change
	@Override
	public void setPhase(PHValue phase) {
		// Phase feeds originPoint(), spanPoint() and widthPoint(), so all three caches are dropped
		// before the new value is stored.
		cachedOrigin = null;
		cachedSpan = null;
		cachedWidth = null;
		super.setPhase(phase);
	}

	/**
	 * The calibration peak feeds all three derived values, so every cache is cleared.
	 */
	@Override
	public void setCalibPeak(CalibrationPeak calibPeak) {
		cachedSpan = null;
		cachedWidth = null;
		cachedOrigin = null;
		super.setCalibPeak(calibPeak);
	}

	/**
	 * The spectral width enters only the origin computation here.
	 */
	@Override
	public void setSpecWidth(double specWidth) {
		cachedOrigin = null;
		super.setSpecWidth(specWidth);
	}

	/**
	 * Frequency changes reset the origin, span and width caches.
	 */
	@Override
	public void setSpecFreq(double freq) {
		cachedOrigin = null;
		cachedSpan = null;
		cachedWidth = null;
		super.setSpecFreq(freq);
	}
	
	/**
	 * The point count feeds origin, span and width alike, so all caches are cleared.
	 */
	@Override
	public void setNumPoints(int numPoints)
	{
		cachedOrigin = null;
		cachedSpan = null;
		cachedWidth = null;
		super.setNumPoints(numPoints);
	}
	
}
