package bratenia.ccma.autophase;

import static bratenia.ccma.chemistry.FrequencyUnit.HZ;
import static bratenia.ccma.chemistry.FrequencyUnit.PPM;
import static bratenia.ccma.chemistry.FrequencyUnit.PTS;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.desktop.ResponseMath;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.math.NumericUtils;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;
import bratenia.util.range.Range;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers that locate and estimate the pH peak of a spectrum from its reference CSI.
 */
public final class PhFitter {

	/**
	 * Bounds are given upper first; a reference absorbance of at least 9.95 counts as basic.
	 */
	private static final DoubleRange basicRange = new DoubleRange(Double.POSITIVE_INFINITY, 9.95);
	/**
	 * A reference absorbance of at most 0.05 counts as acidic; values between the two ranges are
	 * not measurable.
	 */
	private static final DoubleRange acidicRange = new DoubleRange(0.05, Double.NEGATIVE_INFINITY);

	/**
	 * Indicates if the sample pH of the spectrum with the given center reference
	 * peak can be accurately computed by the models of this class.
	 * @param exp A non-null reference CSI.
	 * @return If the sample pH can be computed accurately.
	 */
	public static final boolean isPhMeasurable(CsiExpression exp) {
		Preconditions.checkNotNull(exp);
		// Measurable only when the default-pH absorbance lies in one of the two outer ranges and
		// the CSI is not enabled.
		return (basicRange.contains(exp.phAbsorbance(PHValue.DEFAULT)) || acidicRange.contains(exp.phAbsorbance(PHValue.DEFAULT))) && 
				!exp.isEnabled();
	}

	/**
	 * Attempts to find the rough parameters of the pH peak in the given
	 * spectral frequency data near the given starting point (or a default
	 * point, if Double.NaN is given).
	 *
	 * @param spec A spectrum.
	 * @param approx Starting point within which to search for the peak, or
	 * Double.NaN if any point in the spectrum can be searched.
	 * @return An array of the form { A, C, W } representing the amplitude,
	 * center position (in points), and width of the estimated pH peak, respectively.
	 * Returns null if no peak could be found.
	 */
	public static final double[] getPhPeakParams(FourierSpectrum spec, double approx) {
		double[] peak = null;
		// The assignment inside the condition runs only when the CSI is measurable, so peak stays
		// null otherwise.
		if (isPhMeasurable(spec.getCalibPeak().getNucleus()) && (peak = findPhPeak(spec, approx)) != null) {
			// Each parameter is clamped to its application-wide range so callers never see a value
			// outside it.
			peak[0] = ParameterRanges.floatRange.clamp(peak[0]);
			peak[1] = spec.convertRange(PPM, PTS, ParameterRanges.ppmRangeAlias).clamp(peak[1]);
			// Width limits are converted from Hz to points so they can clamp the width, which is
			// in points.
			double minHz = spec.convertScaleInverse(HZ, PTS, ParameterRanges.intensityRange.getLower());
			double maxHz = spec.convertScaleInverse(HZ, PTS, ParameterRanges.intensityRange.getUpper());
			peak[2] = new DoubleRange(minHz, maxHz).clamp(peak[2]);
		}
		return peak;
	}

	/**
	 * Attempts to find the rough parameters of the pH peak in the given
	 * spectral frequency data near the given starting point (or a default
	 * point, if Double.NaN is given).
	 *
	 * @param spec A spectrum.
	 * @param candY Starting point within which to search for the peak, or
	 * Double.NaN if any point in the spectrum can be searched.
	 * @return An array of the form { A, C, W } representing the amplitude,
	 * center position (in points), and width of the estimated pH peak, respectively.
	 * Returns null if no peak could be found.
	 */
	private static final double[] findPhPeak(FourierSpectrum spec, double candY) {
		Preconditions.checkNotNull(spec);
		Preconditions.checkNotNull(spec.getFrequencyData());

		// Widening of the reference range for the peak search.
		final double MaxOffset = 0.32;
		// Threshold factors for the peak search (fraction of the maximum, multiple of the noise).
		final double W_MinPpm = 0.2, W_MaxPpm = 40.0;

		final double ppmLoc = 4.78;
		CsiExpression csi = spec.getCalibPeak().getNucleus();
		double ref = csi.phAbsorbance(PHValue.DEFAULT);
		boolean isBasicRange = basicRange.contains(ref);
		// Holds because every caller first passes isPhMeasurable for the same CSI.
		assert isBasicRange || acidicRange.contains(ref);

		double sf = spec.getSpecFreq();
		double sw = spec.getSpecWidth();
		double[] fd = spec.getFrequencyData();
		// The length is 0 when there is no data, although the precondition above already rejects
		// that case.
		int len = (fd == null) ? 0 : fd.length;

		if (Double.isNaN(candY) || Double.isInfinite(candY)){
			// With no usable start point, the search starts at ppmLoc mapped around the middle
			// point of the data.
			candY = ResponseMath.linearScale(ppmLoc, len / 2, len, sw, sf);
		}

		// The search range is widened by MaxOffset only on its inner side, toward the unmeasurable
		// middle.
		DoubleRange absRange = (isBasicRange)? basicRange.expand(-MaxOffset, 0.0) : acidicRange.expand(0.0, MaxOffset);
		// Points per ppm: len points over a width of sw / sf ppm.
		double ptsToPpm = len / sw * sf;

		// Indices at or below 1 are never searched; the upper ppm bound maps to the lower index.
		final int Y1 = (int) Math.max(2, candY - absRange.getUpper() * ptsToPpm);
		final int Y2 = (int) Math.min(len - 1, candY - absRange.getLower() * ptsToPpm);
		// Intersecting with the data bounds keeps the subrange used for the maximum within the
		// array.
		IntegerRange dataRange = Range.intersection(new IntegerRange(Y1, Y2), new IntegerRange(0, len - 1)).toIntRange();
		double maxA = NumericUtils.range(fd, dataRange.getLower(), dataRange.getUpper()).getUpper();
		// The threshold is the larger of 40 times the noise and 20 percent of the largest value in
		// the window.
		List peaks = PeakUtils.findProminentPeaksInRange(fd, sw, sf, candY, absRange, 20, Math.max(PeakUtils.estimateNoise(spec) * 40, maxA * 0.2), true, true);

		// Sort the peaks by position.
		Collections.sort(peaks, new Comparator() {

			// Positions are truncated to int before subtracting, so peaks within the same point
			// compare equal.
			public int comparePosition(double[] a, double[] b) { return (int)a[1] - (int)b[1]; }

			@Override public int compare(Object a, Object b) { return comparePosition((double[])a, (double[])b); }
		});

		// For a basic reference the lowest-position peak is taken, for an acidic one the highest;
		// null when nothing was found.
		return (peaks.isEmpty())? null : (isBasicRange)? (double[])peaks.get(0) : (double[])peaks.get(peaks.size() - 1);
	}

	/**
	 * Generates estimated first-guess parameters for the pH peak of the given
	 * spectrum from its reference CSI and a noise estimate.
	 *
	 * @param spec A non-null spectrum.
	 * @param quality Whether higher-quality (and higher-overhead) estimates
	 * should be returned if such estimates exist.
	 * @return An array of the form { A, C, W }, representing the amplitude,
	 * center, and width of the estimated pH peaks of the given spectrum.
	 */
	public static final double[] getFitParams(FourierSpectrum spec, boolean quality) {
		Preconditions.checkNotNull(spec);
		Preconditions.checkNotNull(spec.getFrequencyData());

		final double ppmLoc = 4.78;
		final double widthFactor = 1.0;
		final double fast_Amplitude = 0.1;
		CsiExpression ref = spec.getCalibPeak().getNucleus();
		PHValue refPh = PHValue.DEFAULT;
		double sf = spec.getSpecFreq();
		Concentration conc = spec.getCalibPeak().getConcentration();
		double C;
		double W;
		double A;

		// The center is offset from the middle point by the ppm distance between ppmLoc and the
		// reference absorbance.
		C = spec.getNumPoints() / 2.0 + (ppmLoc - ref.phAbsorbance(refPh)) * spec.ppmPerPoint();
		W = widthFactor * spec.hzPerPoint() * ref.absorbanceAt(refPh, sf);

		double noise = estimateNoise(spec);
		if (quality){
			assert noise > 0;
			// Use conc. to set the magnitude of expected signal.
			int exp = (int)Math.floor(Math.log10(noise) / 2);
			A = Math.pow(100, exp) * ref.absorbanceAtConcentration(refPh, sf, conc);
		} else {
			// The fast estimate is a tenth of the noise level.
			A = fast_Amplitude * noise;
		}

		return new double[] { A, C, W };
	}

	// Estimates the noise level from the data range outside the center region.
	private static double estimateNoise(FourierSpectrum spec) {
		Preconditions.checkNotNull(spec);
		Preconditions.checkNotNull(spec.getFrequencyData());

		final double Hz = 100;
		// A clone is taken because the center region is zeroed below.
		double[] d = spec.getFrequencyData().clone();
		int C = d.length / 2;
		// D is the number of points covering 100 Hz, i.e. the half width of the excluded center.
		int D = (int) (spec.hzPerPoint() * Hz);
		IntegerRange pr = spec.getPointRange();
		// Zero out the region of the spectrum near C.
		for (int i = pr.clamp(C - D), j = pr.clamp(C + D); i < j; i++) {
			d[i] = 0.0;
		}

		DoubleRange r = NumericUtils.range(d);
		// Returns the largest positive value, else the magnitude of the most negative one, else 1,
		// so the result is always positive.
		return (r.getUpper() > 0.0) ? r.getUpper() : (r.getLower() < 0.0) ? Math.abs(r.getLower()) : 1;
	}
}
