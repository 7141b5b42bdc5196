package bratenia.ccma.autophase;

import static bratenia.ccma.chemistry.FrequencyUnit.PPM;
import static bratenia.ccma.chemistry.FrequencyUnit.PTS;

import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.SampledFunction;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.math.NumericUtils;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * Chooses which peak clusters of a compound match the spectrum well enough to be fitted.
 */
public final class PeakSelector {

	/**
	 * Selects a subset of the given CSI peaks based on their fit to the peaks in the given spectrum.
	 *
	 * @param cal_peaks A non-null peak compound, perhaps empty.
	 * @param spec A non-null spectrum.
	 * @return The indices of the peaks in the given peak compound that fits should be attempted for.
	 */
	public static Set selectPeaks(PeakCompound cal_peaks, FourierSpectrum spec) {
		// Returns an immutable empty set for missing or unmatched input, or a sorted set of
		// cluster indices.
		Set S = Collections.emptySet();
		if (spec == null || spec.getFrequencyData() == null || cal_peaks == null){
			// Missing input: nothing can be selected.
		} else {
			WorkoutCurve G1 = new WorkoutCurve(cal_peaks, spec, null, false);
			if (G1.isEmpty()){
				// We don't have enough information to decide anything.
				S = Collections.emptySet();
			} else {
				// Collect all peaks located in sufficiently amplitude-similar locations.
				final int N = cal_peaks.size();
				final SampledFunction G2 = new SampledFunction(spec.getFrequencyData());
				// A tree set keeps the indices in ascending order.
				S = Sets.newTreeSet();
				for (int i = 0; i < N; i++) {
					if (isPeakRatioAcceptable(i, G1, G2, cal_peaks, spec)) {
						S.add(i);
					}
				}

				if (S.isEmpty()){
					S = Collections.emptySet();
				}
			}

			assert S.size() <= cal_peaks.size();
		}
		assert S != null;
		return S;
	}

	// Checks whether the workout curve and the spectrum agree closely enough at the
	// points of the given peak cluster (center and both half-width sides of each peak).
	private static boolean isPeakRatioAcceptable(int i, Curve G1, Curve G2, PeakCompound compound, FourierSpectrum S) {
		// The cast requires the compound to be an AbstractPeakCompound.
		int k = ((AbstractPeakCompound)compound).getPeakCount(i);
		// Three samples per peak: the center and one point half a width to each side.
		double[] d = new double[k*3];
		int index = 0;

		// Compute the overall match of the spectrum to the workout curve.
		double output = 0.0;
		for (int j = 0; j < k; j++) {
			double p = S.convertScale(PPM, PTS, compound.valueAt(i, j));
			double A = G2.evaluate(p);
			double B = G1.evaluate(p);
			d[index++] = Math.abs(A - B);
			// Only the positive overlap of the two curves adds to the total.
			output += Math.max(0, Math.min(A, B));
			double delta = compound.ratioAt(i, j) * S.spanPoint() / 2;
			final double A_R = G1.evaluate(p + delta);
			final double B_R = G2.evaluate(p + delta);
			d[index++] = Math.abs(B_R - A_R);
			output += Math.max(0, Math.min(A_R, B_R));
			final double A_L = G1.evaluate(p - delta);
			final double B_L = G2.evaluate(p - delta);
			d[index++] = Math.abs(B_L - A_L);
			output += Math.max(0, Math.min(A_L, B_L));
		}

		// Clusters without peaks or with no positive overlap are never included.
		boolean include = k > 0 && output != 0;
		if (include){
			// Compare the spread of the amplitude differences to the mean overlap.
			double mean = output / d.length;
			double stddev = NumericUtils.stdDev(d);
			double d0 = stddev / mean;
			// Accepted when the spread of the differences is under 20 percent of the mean overlap;
			// e.g. mean 10 and stddev 1.5 gives 0.15.
			include = d0 < 0.2;
		}
		return include;
	}
}
