package bratenia.ccma.autophase;

import static bratenia.ccma.chemistry.FrequencyUnit.PPM;
import static bratenia.ccma.chemistry.FrequencyUnit.PTS;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.SortedSet;

/**
 * Estimates the smallest concentration at which a peak compound can be told apart in a spectrum.
 */
public final class DetectionLimit {

	public static final Concentration getDetectionLimit(FourierSpectrum spec, Compound compound) {
		// Must not run on the graphics thread.
		GraphicsThreads.checkGraphicsThread(false);

		Preconditions.checkNotNull(compound);
		Preconditions.checkNotNull(spec);

		Concentration d0 = Concentration.UNKNOWN;

		PeakCompound peaks = compound.isPeak() ? (PeakCompound)compound : null;
		// Non-peak compounds yield Concentration.UNKNOWN.
		if (peaks == null) return d0;
		// The workout curve is built from a copy whose baseline is set explicitly.
		PeakCompound copy = new PeakCompound(peaks);

		// The copy is set to its baseline concentration before the workout curve is built.
		copy.setUnit(copy.getTotalScale());

		WorkoutCurve G3 = new WorkoutCurve(copy, spec, null, false);

		// Threshold on the workout amplitude below which peak points are ignored.
		final double A0 = computeMaxSignal(spec, peaks, G3);

		// Find the smallest limit over all peak clusters; -1 from any cluster means no limit.
		double min_ppm = Double.POSITIVE_INFINITY;
		int j = 0, count = peaks.size();
		while(j < count) {
			double r = peakLimitAt(spec, peaks, G3, j++, A0);
			// A -1 from any cluster ends the search and the result stays UNKNOWN.
			if (r == -1) {
				min_ppm = -1;
				break;
			} else if (r != Double.POSITIVE_INFINITY) {
				if (r >= 0 && r < min_ppm){
					min_ppm = r;
				}
			}
		}
		// UNKNOWN is also returned when every cluster gave Infinity.
		if (min_ppm != -1 && !Double.isInfinite(min_ppm) && min_ppm >= 0) {
			d0 = Concentration.of(min_ppm);
		}

		return d0;
	}

	/**
	 * Returns -1 when no limit exists, Infinity when no peak point passes the threshold, otherwise
	 * baseline times the best ratio.
	 */
	private static double peakLimitAt(FourierSpectrum spec, PeakCompound compound, WorkoutCurve G, int i, double A0) {
		if (spec == null || compound == null || G == null || i >= compound.size())
			throw new IllegalArgumentException();

		// A sorted set drops duplicate positions and orders the kept points.
		SortedSet peak_coord = Sets.newTreeSet();
		int k = ((AbstractPeakCompound)compound).getPeakCount(i);

		for (int j = 0; j < k; j++) {
			double C0 = compound.valueAt(i, j);
			double c = spec.convertScale(PPM, PTS, C0);
			double A1 = G.evaluate(c);
			// Keep the peak points where the workout exceeds the threshold.
			if (A1 > A0){
				peak_coord.add(c);
			}
		}

		// Round the kept points to the nearest integers and sample the workout there.
		int count = peak_coord.size();
		int[] X_PtsCoord = new int[count];
		double[] X_Values = new double[count];

		// Get the workout values along the X axis
		int n = 0;
		for (Iterator j = peak_coord.iterator(); j.hasNext();) {
			// Coordinates are rounded to whole points so they can index the data directly.
			X_PtsCoord[n] = (int)Math.round(((Double)j.next()).doubleValue());
			X_Values[n] = G.evaluate(X_PtsCoord[n]);
			n++;
		}

		DoubleRange peakBounds = compound.rangeAt(i);
		DoubleRange r0;
		if (peakBounds.isInfinite()){
			r0 = DoubleRange.FULL_RANGE;
		} else {
			r0 = new DoubleRange(spec.convertScale(PPM, PTS, peakBounds.getLower()), spec.convertScale(PPM, PTS, peakBounds.getUpper()));
		}
		// Bounds wider than the whole spectrum are treated as unbounded, which yields -1.
		if (r0.length() > spec.getNumPoints()) {
			r0 = DoubleRange.FULL_RANGE;
		}

		// Our return value may be -1, Infinity, or any P ε [0, Infinity)
		double lower = -1;
		if (r0.isInfinite()) {
			lower = -1;
		} else if (X_PtsCoord.length == 0) {
			lower = Double.POSITIVE_INFINITY;
		} else {
			double[] Y = spec.getFrequencyData();
			IntegerRange Y0 = new IntegerRange(0, Y.length - 1);
			// Offsets of the bounds relative to the cluster center, in points.
			int k0 = (int)Math.round(r0.getLower() - spec.convertScale(PPM, PTS, compound.midpoint(i)));
			int kf = (int)Math.round(r0.getUpper() - spec.convertScale(PPM, PTS, compound.midpoint(i)));
			// Slide the peak pattern over each of these offsets.
			for (int k1 = k0; k1 <= kf; k1++) {
				// Smallest spectrum-to-workout ratio over the peak points at this offset.
				double a1 = Double.POSITIVE_INFINITY;
				for (int k2 = 0; k2 < X_PtsCoord.length; k2++) {
					int k3 = X_PtsCoord[k2] + k1;
					// Offsets off the ends of the data and points with no positive workout value
					// are skipped.
					if (!Y0.contains(k3) || !(X_Values[k2] > 0)) {
						continue; // outside the data or no workout signal
					}
					// Negative data counts as 0, so a ratio can be 0 but never negative.
					double a = Math.max(Y[k3], 0) / X_Values[k2];
					if (a < a1) {
						a1 = a;
					}
				}
				// Keep the largest finite ratio over all offsets.
				if (Double.isInfinite(a1)){
					// No usable point at this offset.
				} else {
					// Each offset keeps its weakest point; the best offset wins, starting from -1
					// so any finite ratio replaces it.
					if (a1 > lower) {
						lower = a1;
					}
				}
			}
		}

		// Return result
		if (lower == -1) {
			return -1;
		} else if (lower == Double.POSITIVE_INFINITY) {
			return Double.POSITIVE_INFINITY;
		}

		Concentration baselineConcentration = compound.getTotalScale();
		// A zero baseline gives no limit.
		if (baselineConcentration.isZero()) {
			return -1;
		} else {
			return baselineConcentration.getValue() * lower;
		}
	}

	// Returns 1% of the largest workout value at any peak point, or 0 if there are no peak points.
	private static double computeMaxSignal(FourierSpectrum spec, PeakCompound peaks, WorkoutCurve G) {
		final double Max_Fraction = 0.01;

		// Stays negative infinity when there are no peak points, giving a threshold of 0.
		double maxSignal = Double.NEGATIVE_INFINITY;
		int j = 0, count = peaks.size();
		while(j < count) {
			for (int k = 0, l = ((AbstractPeakCompound)peaks).getPeakCount(j); k < l; k++) {
				double C0 = peaks.valueAt(j, k);
				double c = spec.convertScale(PPM, PTS, C0);
				double A0 = G.evaluate(c);
				if (A0 > maxSignal) {
					maxSignal = A0;
				}
			}

			j++;
		}

		if (Double.isInfinite(maxSignal)) {
			return 0;
		} else {
			// For a largest workout value of 500 the threshold is 5.
			return maxSignal * Max_Fraction;
		}
	}
}
