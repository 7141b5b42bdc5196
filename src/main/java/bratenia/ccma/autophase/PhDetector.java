package bratenia.ccma.autophase;

import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.PHIndicator;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.desktop.ResponseMath;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that detect sample pH from imidazole, creatinine or DFTMP peaks.
 */
public final class PhDetector {

	private PhDetector() { throw new UnsupportedOperationException(); }

	// Identifies and returns the pH value of the given spectrum.
	public static final PHValue detectPh(FourierSpectrum spec) {
		PHValue ph = null, het = null, dft = null, candidate = null;

		// We don't know how to detect pH for non-CSI spectra
		if (spec == null || spec.getCalibPeak().getNucleus().isEnabled()) {
			Log.log("Can't detect pH accurately when there is no CSI.");
		} else {
			het = findImidazolePh(spec);
			if (het == null) {
				Log.log("Couldn't detect pH using IMIDAZOLE.");
			} else {
				Log.logFormat("Found pH of %.2f using IMIDAZOLE.\n", het.getValue());
			}
			ph = findCreatininePh(spec);
			if (ph == null) {
				Log.log("Couldn't detect pH using CREATININE.");
			} else {
				Log.logFormat("Found pH of %.2f using CREATININE.\n", ph.getValue());
			}
			dft = findDftmpPh(spec);
			if (dft == null) {
				Log.log("Couldn't detect pH using DFTMP.");
			} else {
				Log.logFormat("Found pH of %.2f using DFTMP.\n", dft.getValue());
			}
			candidate = chooseSpectrumPh(het, ph, dft);
			if (candidate == null) {
				Log.log("Couldn't determine Spectrum pH");
			} else {
				String label = "";
				// Identity comparison tells which detector produced the chosen value; no label
				// appears for DFTMP.
				if (candidate == ph) {
					label = " (using creatinine)";
				} else if (candidate == het) {
					label = " (using imidazole)";
				}
				Log.logFormat("FINAL SPECTRUM PH: %.2f %s\n", candidate.getValue(), label);
			}
		}
		return candidate;
	}

	// Chooses the pH value of the spectrum from the detected values (in preferential order):
	// - If DFTMP is detected and lies within the DFTMP range, return this value
	// - If imidazole and creatinine are both detected, return creatinine-based pH if it is below the lower
	//   bound of the imidazole range and imidazole-based pH otherwise
	// - If only imidazole is detected, return imidazole-based pH
	// - If only creatinine is detected, return creatinine-based pH
	// - Else: no pH value can be detected, so return null.
	private static final PHValue chooseSpectrumPh(PHValue het, PHValue ph, PHValue dft) {
		final double x0 = PHIndicator.FIRST.getRange().getLower();
		// The creatinine range must end exactly where the imidazole range begins.
		assert PHIndicator.SECOND.getRange().getUpper().doubleValue() == x0;

		PHValue candidate = null;

		if (dft != null && PHIndicator.SIMPLE.getRange().contains(dft.getValue())) {
			candidate = dft;
		} else if (het != null && ph != null) {
			// Creatinine wins only below the shared boundary x0.
			if (ph.getValue() < x0) {
				candidate = ph;
			} else {
				candidate = het;
			}
		} else if (het != null) {
			assert het.getValue() >= x0;
			candidate = het;
		} else if (ph != null) {
			assert ph.getValue() <= x0;
			candidate = ph;
		}

		return candidate;
	}

	private static final PHValue findImidazolePh(FourierSpectrum spec) {
		// Range of ppm values in which to find the right peak, widened by 0.2 on each side.
		final DoubleRange H_PpmRange = new DoubleRange(7.1, 7.5).expand(-0.2, +0.2);
		final int H_Maxima = 4;
		final double H_Threshold = 1.0;
		final int T_Maxima = 4;
		final double T_Threshold = 0.3;
		// Range of ppm offsets of the left peak relative to the right peak.
		final DoubleRange dx12_range = new DoubleRange(0.63333, 1.225);
		// Value of the ratio of the left to right peak amplitudes needed to consider a found peak as the target peak.
		final DoubleRange x10_range = new DoubleRange(0.04, 0.65);

		PHValue candidate = null;
		if (spec != null) {
			double sf = spec.getSpecFreq();
			double sw = spec.getSpecWidth();
			final double[] d = spec.getFrequencyData();
			if (d == null){
				Log.log("Warning: frequency data error while finding PH w/Imidazole");
				return null;
			}

			CalibrationPeak cal = spec.getCalibPeak();
			CsiExpression csi = cal.getNucleus();
			// C is the reference peak position in points, the origin for all ppm offsets below.
			double C = ResponseMath.linearScale(csi.phAbsorbance(PHValue.DEFAULT), cal.getPosition(), d.length, sw, sf);
			double A = ResponseMath.quantifyAdjusted(csi, cal.getLineWidth(), cal.getConcentration(), PHValue.DEFAULT, spec.getSpecFreq());

			Log.log("-- Searching for Imidazole...");
			Iterator iter0 = PeakUtils.findProminentPeaksInRange(d, sw, sf, C, H_PpmRange, H_Maxima, A * H_Threshold, false, false).iterator();
			while(iter0.hasNext()) {
				double xi[] = (double[])iter0.next();
				double C0 = xi[1];
				// Offset in ppm of this peak from the reference; positions to the right give
				// smaller ppm.
				double dx1 = (C - C0) * sw / (d.length * sf);

				// The left peak is searched at a fixed ppm offset range beyond the right peak.
				Iterator iter1 = PeakUtils.findProminentPeaksInRange(d, sw, sf, C, new DoubleRange(dx1 + dx12_range.getLower(), dx1 + dx12_range.getUpper()), T_Maxima, A * T_Threshold, false, false).iterator();
				while(iter1.hasNext()) {
					double yi[] = (double[])iter1.next();
					double Cy = yi[1];

					// Amplitude ratio of left to right; a zero right amplitude gives infinity,
					// which the range rejects.
					double x10 = yi[0] / xi[0];
					// Range of acceptable amplitude ratios between... (left/right)
					if (x10_range.contains(x10)) {
						double dy = (C - Cy) * sw / (d.length * sf);

						Log.logFormat("Found imidazole LEFT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", yi[0], yi[1], dy, yi[2]);
						Log.logFormat("Found imidazole RIGHT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", xi[0], xi[1], dx1, xi[2]);
						// The first acceptable pair is returned; later candidates are not
						// examined.
						return imidazolePh(dy, dx1);
					}
				}

				if (!iter0.hasNext()) {
					Log.log("Couldn't find imidazole peaks!");
				}
			}
		}

		return candidate;
	}

	private static final PHValue findCreatininePh(FourierSpectrum spec) {
		// Find the peak candidates in the frequency data within limited ppm ranges and local thresholds
		final DoubleRange L_PpmRange = new DoubleRange(4.042, 4.289).expand(-0.2, +0.2);
		final int L_Maxima = 4;
		final double L_Threshold = 0.35f;
		final DoubleRange R_PpmRange = new DoubleRange(3.000, 3.160).expand(-0.2, +0.2);
		final int R_Maxima = 4;
		final double R_Threshold = 1.0;
		// Range of acceptable amplitude ratios between... (left/right)
		final DoubleRange x10_range = new DoubleRange(0.05, 0.85);

		PHValue candidate = null;
		if (spec != null) {
			double sf = spec.getSpecFreq();
			double sw = spec.getSpecWidth();
			final double[] d = spec.getFrequencyData();
			if (d == null){
				Log.log("Warning: frequency data error while finding PH w/Creatinine");
				return null;
			}

			CalibrationPeak cal = spec.getCalibPeak();
			CsiExpression csi = cal.getNucleus();
			double C = ResponseMath.linearScale(csi.phAbsorbance(PHValue.DEFAULT), cal.getPosition(), d.length, sw, sf);
			// Amplitude estimate at the spectrum's own pH.
			double A = ResponseMath.quantifyAdjusted(csi, cal.getLineWidth(), cal.getConcentration(), spec.getPhase(), spec.getSpecFreq());

			Log.log("--Searching for Creatinine...");
			Iterator iter0 = PeakUtils.findProminentPeaksInRange(d, sw, sf, C, L_PpmRange, L_Maxima, A * L_Threshold, false, false).iterator();
			while(iter0.hasNext()) {
				double x1[] = (double[])iter0.next();
				// Search for a matching right peak given the left peak
				double C0 = x1[1];
				double dx1 = (C - C0) * sw / (d.length * sf);

				// The right-peak search does not depend on the left peak, so it is repeated
				// unchanged for each left candidate.
				Iterator iter1 = PeakUtils.findProminentPeaksInRange(d, sw, sf, C, R_PpmRange, R_Maxima, A * R_Threshold, false, false).iterator();
				while(iter1.hasNext()) {
					double x2[] = (double[])iter1.next();
					double Cx = x2[1];

					double x10 = x1[0] / x2[0];
					// Range of acceptable amplitude ratios between... (left/right)
					if (x10_range.contains(x10)) {
						double dx = (C - Cx) * sw / (d.length * sf);

						Log.logFormat("Found creatinine LEFT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", x1[0], x1[1], dx1, x1[2]);
						Log.logFormat("Found creatinine RIGHT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", x2[0], x2[1], dx, x2[2]);
						return creatininePh(dx1, dx);
					}
				}

				if (!iter0.hasNext()) {
					Log.log("Couldn't find creatinine peaks");
				}
			}
		}

		return candidate;
	}

	private static final PHValue findDftmpPh(FourierSpectrum spec) {
		// Find the peak candidates in the frequency data within a limited ppm range and local threshold
		final DoubleRange Dftmp_PpmRange = new DoubleRange(0.1898, 0.2206);
		final double Dftmp_Threshold = 1.0;

		PHValue candidate = null;
		if (spec != null) {
			double sf = spec.getSpecFreq();
			double sw = spec.getSpecWidth();
			final double[] d = spec.getFrequencyData();
			if (d == null){
				Log.log("Warning: frequency data error while finding PH w/DFTMP");
				return null;
			}

			CalibrationPeak cal = spec.getCalibPeak();
			CsiExpression csi = cal.getNucleus();
			double C = ResponseMath.linearScale(csi.phAbsorbance(PHValue.DEFAULT), cal.getPosition(), d.length, sw, sf);
			double A = ResponseMath.quantifyAdjusted(csi, cal.getLineWidth(), cal.getConcentration(), PHValue.DEFAULT, spec.getSpecFreq());

			Log.log("--Searching for DFTMP...");
			// Only the single most prominent peak in the narrow range is considered.
			List xi = PeakUtils.findProminentPeaksInRange(d, sw, sf, C, Dftmp_PpmRange, 1, A * Dftmp_Threshold, false, false);
			if (!xi.isEmpty()) {
				double z[] = (double[])xi.get(0);
				double Cz = z[1];
				double dz = (C - Cz) * sw / (d.length * sf);
				Log.logFormat("Found DFTMP peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", z[0], z[1], dz, z[2]);
				candidate = dftmpPh(dz);
			}
		}

		return candidate;
	}

	// Converts the given pair of imidazole absorbances peaks to a pH value.
	private static final PHValue imidazolePh(double leftPpm, double rightPpm) {
		return PHIndicator.FIRST.fromAbsorbances(new double[] {leftPpm, rightPpm});
	}

	// Converts the given pair of creatinine absorbances peaks to a pH value.
	private static final PHValue creatininePh(double leftPpm, double rightPpm) {
		return PHIndicator.SECOND.fromAbsorbances(new double[] {leftPpm, rightPpm});
	}

	// Converts the given DFTMP absorbance value to a pH value.
	private static final PHValue dftmpPh(double ppm) {
		return PHIndicator.SIMPLE.fromAbsorbances(new double[] {ppm});
	}
}
