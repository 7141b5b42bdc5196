/*
 * Static helpers for peak and region compounds measured against a FourierSpectrum. They test
 * whether a compound's expressions reference the phase variable "ph", find the peak position
 * nearest a value, and rewrite peak expressions into generated text that is parsed back. They also
 * merge several peaks into one Bump, sum library peak curves for a concentration profile into a
 * derived spectrum, and weight peaks relative to the largest scale. The shared formatter writes
 * numbers into the generated expressions.
 */
package bratenia.ccma.desktop;

import static bratenia.ccma.application.ParameterRanges.scaleRange;
import static bratenia.ccma.application.ParameterRanges.widthRange;

import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compound.CompoundVariables;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.a.b.format.SignificantDigitsFormat;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.expression.Expression;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SpectrumHelper {
	
	////////////////////////////////////////////////
	// STATIC STATE
	////////////////////////////////////////////////
	
	private static final SignificantDigitsFormat formatter = new SignificantDigitsFormat(10, 10);
	
	////////////////////////////////////////////////
	// COMMON TYPES
	////////////////////////////////////////////////
	
	public static class PointWeights extends HashMap<PeakIndex, Double> {
		
		////////////////////////////////////////////////
		// CONSTRUCTORS
		////////////////////////////////////////////////
		
		private PointWeights() {
			super();
		}
		
		////////////////////////////////////////////////
		// PUBLIC FUNCTIONS
		////////////////////////////////////////////////
		
		public boolean isCovered(PeakCompound peak) {
			if (peak == null)
				throw new IllegalArgumentException();
			for (PeakIndex index : keySet())
				if (!peak.hasPeak(index))
					return false;
			return true;
		}
		
	}
	
	////////////////////////////////////////////////
	// CONSTRUCTOR
	////////////////////////////////////////////////
	
	private SpectrumHelper() {
		super();
		
		/*
		 * this class is for static functions only
		 */
		throw new UnsupportedOperationException();
	}
	
	////////////////////////////////////////////////
	// PUBLIC FUNCTIONS
	////////////////////////////////////////////////
	
	public static boolean isPhased(Compound reg, int set) {
		Preconditions.checkNotNull(reg);
		boolean phased = true;
		// A compound with no peaks in the set counts as unphased; any compound that is not a peak
		// is cast to RegionCompound, and both of its bounds must reference "ph".
		if (reg.isPeak()) {
			PeakCompound peak = (PeakCompound)reg;
			final int n = peak.getPeakCount(set);
			if (n == 0) {
				phased = false;
			} else {
				// every peak height has to reference the phase variable
				for (int i = 0; i < n; i++) {
					if (!peak.getPeakHeight(set, i).hasVariable("ph")) {
						phased = false;
						break;
					}
				}
			}
		} else {
			RegionCompound rc = (RegionCompound)reg;
			Expression i1 = rc.getLower(set);
			Expression i2 = rc.getUpper(set);
			phased = i1.hasVariable("ph") && i2.hasVariable("ph");
		}
		return phased;
	}
	
	/**
	 * With indices null, every (cluster, peak) pair of the compound is searched. Ties keep the
	 * first match in set iteration order, and the result is null when nothing is found or the best
	 * distance exceeds the tolerance; values 1.0 and 1.5 with test 1.4 and tolerance 0.05 give a
	 * distance of 0.1 and so null.
	 */
	public static PeakIndex findClosestPoint(PeakCompound peak, double test, double tolerance, Set<PeakIndex> indices) {
		if (peak == null)
			throw new IllegalArgumentException();
		final int n = peak.size();
		Set<PeakIndex> indicesToSearch = indices;
		if (indicesToSearch == null) {
			indicesToSearch = Sets.newHashSet();
			for (int c = 0; c < n; c++) {
				final int m = peak.getPeakCount(c);
				for (int p = 0; p < m; p++)
					indicesToSearch.add(new PeakIndex(c, p));
			}
		}
		PeakIndex bestIndex = null;
		double bestDiff = Double.MAX_VALUE;
		for (final PeakIndex index : indicesToSearch) {
			double diff = Math.abs(test - peak.valueAt(index.getClusterIndex(), index.getPeakIndex()));
			if (diff < bestDiff) {
				bestDiff = diff;
				bestIndex = index;
			}
		}
		if (bestIndex != null && bestDiff > tolerance)
			bestIndex = null;
		return bestIndex;
	}
	
	public static void updateEquations(FourierSpectrum spectrum, PeakCompound pc) {
		if (spectrum == null || pc == null)
			throw new IllegalArgumentException();
		// The expressions are evaluated with the variables of a fresh compound bound to the
		// spectrum. The value read from the width slot is clamped as a scale and the one from the
		// position slot as a width, and each slot is then overwritten with its generated
		// expression.
		PeakCompound temp = new PeakCompound();
		temp.setSpectrum(spectrum);
		CompoundVariables vars = temp.getVariables();
		for (int i = 0; i < pc.size(); i++) {
			for (int j = 0; j < pc.getPeakCount(i); j++) {
				double scale, width;
				try {
					Expression scaleExpression = pc.getPeakWidth(i, j);
					Expression widthExpression = pc.getPeakPosition(i, j);
					scale = scaleRange.clamp(scaleExpression.evaluateWith(vars));
					width = widthRange.clamp(widthExpression.evaluateWith(vars));
				} catch (Exception e) {
					// A parse failure (a ExpressionParseException, thrown unchecked) stops the whole update
					// partway with earlier peaks already rewritten.
					throw new RuntimeException(e);
				}
				Expression scaleExpression = buildRegenExpression(spectrum, scale);
				Expression widthExpression = buildCombinedExpression(spectrum, width, scale);
				pc.setPeakWidth(i, j, scaleExpression);
				pc.setPeakPosition(i, j, widthExpression);
			}
		}
	}
	
	/**
	 * The generated text is a quoted warning line, a blank line and the formula from formatFactor,
	 * which is then parsed into an Expression.
	 */
	public static Expression buildRegenExpression(FourierSpectrum spectrum, double value) {
		if (spectrum == null)
			throw new IllegalArgumentException();
		value = scaleRange.clamp(value);
		String temp = formatFactor(spectrum, value);
		String expr = "'** WARNING: this expression will be automatically regenerated! **'\n\n" + temp;
		return Expression.parse(expr);
	}
	
	/**
	 * Requires a value inside scaleRange, which is why both callers clamp first. The coefficient
	 * is the spectrum's span point converted from points to Hz times (value - 1), so a value of 1
	 * gives a zero coefficient and the formula reduces to 0*pphz/ppsw+1.
	 */
	private static String formatFactor(FourierSpectrum spectrum, double value) {
		if (spectrum == null || !scaleRange.contains(value))
			throw new IllegalArgumentException();
		value =
				spectrum.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.HZ, spectrum.spanPoint())
						* (value - 1.0);
		return formatter.format(value) + "*pphz/ppsw+1";
	}
	
	public static Expression buildCombinedExpression(FourierSpectrum spectrum, double width, double scale) {
		if (spectrum == null)
			throw new IllegalArgumentException();
		scale = scaleRange.clamp(scale);
		width = widthRange.clamp(width);
		// The numerator is the product of the clamped width and scale; for width 2 and scale 1 it
		// is 2, divided by the scale formula from formatFactor.
		String w = formatter.format(width * scale);
		String s = formatFactor(spectrum, scale);
		String expr = "'** WARNING: this expression will be automatically regenerated! **'\n\n" + w + "/(" + s + ")";
		return Expression.parse(expr);
	}
	
	public static Bump computeSummary(PeakCompound peak, FourierSpectrum spectrum, Collection<PeakIndex> peaks) {
		if (peak == null || spectrum == null || peaks == null || peaks.isEmpty())
			throw new IllegalArgumentException();
		double[] params = new double[3];
		// One peak is copied directly. For several peaks, the height is the maximum of their
		// summed curve converted from points to SI, the position is the midpoint of the lowest and
		// highest magnitude, and the offset is shared only when every peak has the same one.
		if (peaks.size() == 1) {
			for (PeakIndex pi : peaks) {
				params[0] = peak.getPeakScale(pi);
				params[1] = peak.getPeakMagnitude(pi);
				params[2] = peak.getPeakOffset(pi);
			}
		} else {
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			double common = Double.NEGATIVE_INFINITY;
			boolean same = true;
			Bump[] comps = new Bump[peaks.size()];
			int p = 0;
			for (PeakIndex pi : peaks) {
				final double spos = peak.getPeakMagnitude(pi);
				min = Math.min(min, spos);
				max = Math.max(max, spos);
				final double off = peak.getPeakOffset(pi);
				// Negative infinity marks that no offset has been seen yet; offsets 0.5 and 0.5
				// keep 0.5, while 0.5 and 0.6 make the summary offset 0.
				if (common == Double.NEGATIVE_INFINITY)
					common = off;
				else if (common != off)
					same = false;
				// Each component is built in point units, so the curve maximum is converted back
				// to SI on the next lines; magnitudes 3.1, 3.3 and 3.2 give a summary position of
				// 3.2.
				comps[p] =
						Bump.create(
								spectrum.convertUnitInverse(IntensityUnit.SI, IntensityUnit.PTS, peak.getPeakScale(pi)),
								spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, peak.getPeakMagnitude(pi)),
								spectrum.spanPoint() * peak.getPeakOffset(pi));
				p++;
			}
			assert p == peaks.size();
			CompositeCurve curve = new CompositeCurve(comps);
			double max2 = curve.maxValue();
			params[0] = spectrum.convertUnit(IntensityUnit.PTS, IntensityUnit.SI, max2);
			params[1] = (min + max) / 2;
			params[2] = same ? common : 0;
		}
		return Bump.create(params[0], params[1], params[2]);
	}
	
	public static double[] computeDerivedSpectrum(MetaProfile profile, FourierSpectrum spectrum) {
		GraphicsThreads.checkGraphicsThread(false);
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(spectrum.getFrequencyData());
		Preconditions.checkNotNull(profile);
		CompoundLibrary library = CompoundLibrary.getInstance();
		List<PeakCompound> peaks = new LinkedList<PeakCompound>();
		for (Map.Entry<CompoundKey, Concentration> entry : profile.getConcentrations().entrySet()) {
			CompoundKey key = entry.getKey();
			Concentration concentration = entry.getValue();
			// The cast to PeakCompound below relies on this filter, which drops non-peak keys,
			// unknown or zero concentrations and keys missing from the library.
			boolean excluded =
					!key.isPeak() || concentration.isUnknown() || concentration.isZero()
							|| !library.containsCompound(key);
			if (excluded)
				continue;
			PeakCompound next = (PeakCompound)library.loadCompound(key);
			if (next != null) {
				next.setSpectrum(spectrum);
				next.loadFrom(profile);
				peaks.add(next);
			}
		}
		// Each loaded peak's curve is added into one array the length of the frequency data, so a
		// profile with no usable peaks yields all zeros.
		double[] derived = new double[spectrum.getFrequencyData().length];
		assert derived.length > 0;
		for (PeakCompound peak : peaks) {
			WorkoutCurve curve = new WorkoutCurve(peak, spectrum, null, true);
			curve.accumulate(derived, false);
		}
		return derived;
	}
	
	/**
	 * Each weight is the peak's scale divided by the largest scale in the collection; scales 2, 4
	 * and 1 give 0.5, 1 and 0.25. The denominator starts at 0, so when no scale is positive every
	 * weight is 1.0, and a repeated index just overwrites its entry.
	 */
	public static PointWeights computeNormalizedWeights(PeakCompound compound, Collection<PeakIndex> peakIndices) {
		PointWeights weights = new PointWeights();
		double denominator = 0;
		for (PeakIndex index : peakIndices) {
			final double test = compound.getPeakScale(index);
			if (test > denominator)
				denominator = test;
		}
		for (PeakIndex index : peakIndices) {
			double numerator = compound.getPeakScale(index);
			if (denominator == 0)
				weights.put(index, 1.0);
			else
				weights.put(index, numerator / denominator);
		}
		return weights;
	}
	
}
