package bratenia.ccma.fit.clusters.step;

import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.fit.clusters.step.CriticalLocs.Slice;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;
import bratenia.util.range.Range;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Finds a shift per cluster group and stores, per cluster, the transform, its slice and an overfit
 * threshold for ClusterFilter.
 */
final class TransformFinder {

	private TransformFinder() {
		throw new UnsupportedOperationException();
	}
	
	private final static CriticalLocs.Accumulator seedFiller = new TransformSeedPoints();
	
	/**
	 * Parks a cluster out of the way so only the group being fit contributes to the compound's
	 * curve.
	 */
	private final static ConcValue noFitTransform = ConcValue.of(9.9999999E7);
	
	/*--- Class Methods ---*/
	
	final static void findTransforms(final AutoFitResult mixture) {
		Preconditions.checkNotNull(mixture);
		
		final StepTimer timer = new StepTimer("Transforms Finding Step");
		mixture.addStep(timer);
		
		final PeakCompound compound = (PeakCompound) mixture.getArtifact(AutoFitResult.Artifact.COMPOUND);
		
		// Set the baseline to 1.0 and park every cluster at the no-fit transform.
		final List<Integer[]> groups = buildClusterGroups(compound);
		// Every cluster is parked first; each group below is then given the default value, fit,
		// and parked again, so groups never see each other.
		compound.setUnit(Concentration.of(1.0));
		final int clusterCount = compound.size();
		for (int i = 0; i < clusterCount; i++) {
			compound.setCluster(i, noFitTransform);
		}
		
		final FourierSpectrum spectrum = (FourierSpectrum) mixture.getArtifact(AutoFitResult.Artifact.SPECTRUM);
		
		final Slice[] slices = new Slice[clusterCount];
		// Singleton groups come first, so a later overlapping group overwrites the transform and
		// slice of its members.
		for (final Integer[] clusters : groups) {
			for (final int i : clusters) {
				compound.setCluster(i, ConcValue.DEFAULT);
			}

			// Get a range that represents the likely extent of these clusters' peaks, minus offsets. Note that
			// clusterRange can return infinite values on a cluster without a floor or ceiling!
			final DoubleRange peakRange = clusterRange(compound, clusters);
			
			// Skip groups whose range is infinite or longer than the spectrum resolution; their clusters are
			// parked again first.
			if(peakRange.isInfinite() || peakRange.length()>spectrum.getResolution()) {
				for (final int i : clusters) {
					compound.setCluster(i, noFitTransform);
				}
				continue;
			}
			
			// Collect the critical locations and convert the range bounds to negated point shifts.
			final double[] crits = CriticalLocs.collectCriticalLocs(mixture, seedFiller, clusters);
			// The range is negated, so the upper peak bound gives the lower shift; pickBestFit
			// receives them in that order to keep start <= end.
			final double xformLower = -1.0 * spectrum.convertScaleInverse(FrequencyUnit.PPM, FrequencyUnit.PTS, peakRange.getLower());
			final double xformUpper = -1.0 * spectrum.convertScaleInverse(FrequencyUnit.PPM, FrequencyUnit.PTS, peakRange.getUpper());
			
			if (crits == null || crits.length < 1) { // log this and skip to the next cluster
				timer.addNote("can't build crit locs for cluster " + clusters);
				for(final int i : clusters) {
					compound.setCluster(i, noFitTransform);
				}
				continue;
			}
			
			final double[] critConcs = CriticalLocs.concentrationsAt(mixture, crits);
			// A zero first concentration is skipped; its clusters are parked again first.
			if (critConcs[0] == 0.0) {
				timer.addNote("can't build crit heights for cluster " + clusters);
				for (final int i : clusters) {
					compound.setCluster(i, noFitTransform);
				}
				continue;
			}

			// Left and right slice fits are only tried when the critical locations form at least 3 segments.
			final int segCount = countSegments(mixture, crits, clusters[0]);

			// ...and now go through the peak-fitting code itself.
			final Object[] seg = pickBestFit(mixture, clusters, xformUpper, xformLower, crits, critConcs, segCount >= 3);
			if (seg != null) {
				// Once seg values are set, they need to be placed in memory for all clusters fit here:
				final ConcValue xform = ConcValue.of(-1.0 * spectrum.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.PPM, (double) seg[0]));
				for(final int i : clusters) {
					mixture.setCluster(i, xform);
					slices[i] = (Slice) seg[1];
				}
				if (clusters.length == 1) {
					timer.addNote("fit cluster " + clusters[0] + " (slice: " + slices[clusters[0]] + ", xform: " + xform + ")");
				} else {
					timer.addNote("fit clusters " + Joiner.on(", ").join(clusters) + " (slice: " + slices[clusters[0]] + ", xform: " + xform + ")");
				}
			}
			
			// Re-park so the next group's fit is not affected by this group.
			for (final int i : clusters) {
				compound.setCluster(i, noFitTransform);
			}
		}
		
		// ...then estimate each group's overfit threshold with its fitted transforms in place.
		final double[] overfits = new double[clusterCount];
		// Thresholds are computed after all fits, with only this group's transforms in place, and
		// cover unfit clusters too.
		for (final Integer[] clusters : groups) {
			for (final int i : clusters) {
				compound.setCluster(i, mixture.getCluster(i));
			}
			
			final double overfitThreshold = estimateRange(mixture, clusters, null);
			
			for (final int i : clusters) {
				overfits[i] = overfitThreshold;
				compound.setCluster(i, noFitTransform);
			}
		}

		mixture.putArtifact(AutoFitResult.Artifact.SLICES, slices);
		mixture.putArtifact(AutoFitResult.Artifact.OVERFITS_PTS, overfits);
		
		if (mixture.fitCount() == 0) {
			timer.addNote("couldn't fit any clusters");
		}
		
		timer.stop();
	}
	
	/**
	 * Finds the best shift for the critical locations between startPt and endPt. The full slice is tried first, then
	 * again above the background level when the locations form more than one segment; if both fail and isCandidate
	 * is set, the left and right slices are tried and the smaller shift wins. Returns { shift, slice } or null.
	 */
	private final static Object[] pickBestFit(final AutoFitResult mixture, final Integer[] clusters, final double startPt, final double endPt,
			final double[] pts, final double[] concs, final boolean isCandidate) {
		Preconditions.checkNotNull(mixture);
		Preconditions.checkNotNull(pts);
		Preconditions.checkNotNull(concs);
		Preconditions.checkArgument(startPt <= endPt);
		
		Slice seg = Slice.FULL;
		Double candPos = scanFitPosition(mixture, startPt, endPt, pts, concs, Slice.FULL, 0.0);
		// The retry subtracts the background floor from the curve; it is only used when the crits
		// fall in more than one segment.
		if (candPos == null && countSegments(mixture, pts, -1) > 1) {
			final double minXformValue = estimateRange(mixture, clusters, null);
			candPos = scanFitPosition(mixture, startPt, endPt, pts, concs, Slice.FULL, minXformValue);
		}
		
		if (candPos == null && isCandidate) {
			// Still no fit: try the left and right slices instead of the full one.
			final Double leftPos = scanFitPosition(mixture, startPt, endPt, pts, concs, Slice.LEFT, 0.0);
			final Double rightPos = scanFitPosition(mixture, startPt, endPt, pts, concs, Slice.RIGHT, 0.0);
			if (leftPos == null) {
				candPos = rightPos;
				seg = Slice.RIGHT;
			} else if (rightPos == null) {
				candPos = leftPos;
				seg = Slice.LEFT;
			} else {
				candPos = Math.min(leftPos, rightPos);
				// On a tie the exact comparison picks LEFT.
				seg = candPos.doubleValue() == leftPos.doubleValue() ? Slice.LEFT : Slice.RIGHT;
			}
		}
		
		return candPos == null ? null : new Object[] { candPos, seg };
	}
	
	/**
	 * Scans shifts from startPt to endPt in whole points; each run of scores at or below 0.15 contributes its best
	 * shift. The shift of smallest magnitude is then refined in steps of 0.1 within half a point. Returns null when
	 * no run is found.
	 */
	private final static Double scanFitPosition(final AutoFitResult mixture, final double startPt, final double endPt,
			final double[] pts, final double[] concs, final Slice segment, final double xformMinOffset) {
		Preconditions.checkNotNull(mixture);
		Preconditions.checkNotNull(segment);
		Preconditions.checkNotNull(pts);
		Preconditions.checkNotNull(concs);
		Preconditions.checkArgument(startPt <= endPt);
		
		// A zero-width range has one possible shift, returned without scoring.
		if (startPt == endPt) {
			return startPt;
		}
		
		final IntegerRange seg = segment.range(pts);
		Double bestCandidatePos = null;
		
		final AbsoluteOrderSet lowPts = new AbsoluteOrderSet();
		
		// Sample the offset along the possible range; if the error is less than the threshold for
		// some points, add an entry to lowPts to be scanned further.
		double candPos = 0.0, bestSSE = 1.0;
		boolean negPeak = false;
		for (double pos = startPt; pos <= endPt; pos++) {
			final double sse = scoreShift(mixture, pos, pts, concs, seg, xformMinOffset);
			if (sse <= 0.15) {
				negPeak = true;
				
				if (sse < bestSSE) {
					bestSSE = sse;
					candPos = pos;
				}
			} else if (negPeak) {
				// Record the last peak entry and reset for the next one:
				lowPts.add(candPos);
				candPos = 0.0;
				bestSSE = 1.0;
				negPeak = false;
			}
		}
		// Record a run that lasts to the end of the range.
		if (negPeak) {
			// bestSSE is reset so refinement below may pick any point in the window, not just
			// improve on the coarse score.
			bestSSE = 1.0;
			lowPts.add(candPos);
		}
		
		if (lowPts.isEmpty()) {
			return null;
		}
		// Refine around the candidate of smallest magnitude:
		final double firstLow = (Double) lowPts.first();
		bestCandidatePos = firstLow;
		// Window is clipped to [startPt, endPt]; e.g. firstLow 4 with endPt 4.2 scans 3.5 to about
		// 4.2.
		for (double pos = Math.max(firstLow - 0.5, startPt); pos <= Math.min(firstLow + 0.5, endPt); pos += 0.1) {
			final double sse = scoreShift(mixture, pos, pts, concs, seg, xformMinOffset);
			if (sse < bestSSE) {
				bestSSE = sse;
				bestCandidatePos = pos;
			}
		}
		
		return bestCandidatePos;
	}
	
	/**
	 * Returns the relative absolute difference between the curve shifted by offset and the scaled concentrations
	 * inside the slice, capped at 1.0. Returns 1.0 when no scale is found or a point outside the slice has a scaled
	 * concentration at or above the curve.
	 */
	private final static double scoreShift(final AutoFitResult mixture, final double offset, final double[] pts,
			final double[] concs, final IntegerRange seg, final double xformMinOffset) {
		Preconditions.checkNotNull(mixture);
		Preconditions.checkNotNull(seg);
		Preconditions.checkNotNull(pts);
		Preconditions.checkNotNull(concs);
		Preconditions.checkArgument(xformMinOffset >= 0.0);
		Preconditions.checkArgument(pts.length == concs.length);
		
		final Curve c = (Curve) mixture.getArtifact(AutoFitResult.Artifact.SPECTRUM_FUNCTION);
		
		// First find the mean ratio of curve height to concentration within the slice.
		double dot = 0.0;
		for (int i = seg.getLower(), n = seg.getUpper(); i <= n; i++) {
			// Any non-positive concentration in the slice forces the score to 1.0, which also
			// keeps the division safe.
			if (concs[i] <= 0.0) {
				dot = 0.0;
				break;
			}
			
			// The curve minus the background floor is clipped at zero, so the floor cannot make
			// heights negative.
			dot += ((Math.max(0.0, c.evaluate(pts[i] + offset) - xformMinOffset) / concs[i]));
		}
		dot = seg.intSize() <= 0 ? 0.0 : dot / seg.intSize();
		if (dot == 0.0) {
			return 1.0;
		}
		
		// Next, go back and find the scaled difference at all positions, but don't add anything from
		// regions besides seg:
		boolean outsideRegionBig = false;
		double dif = 0.0, size = 0.0;
		for (int i = 0; i < pts.length; i++) {
			final double target = dot * concs[i];
			final double candidate = Math.max(0.0, c.evaluate(pts[i] + offset) - xformMinOffset);

			if (seg.contains(i)) {
				dif += Math.abs(candidate - target);
				size += Math.abs(candidate);
			} else {
				// Any point outside the slice whose target reaches the curve rejects the shift
				// outright.
				if (target >= candidate) {
					outsideRegionBig = true;
					break;
				}
			}
		}
		
		if (size == 0.0 || outsideRegionBig) {
			return 1.0;
		}
		
		return Math.min(1.0, dif / size);
	}
	
	/**
	 * Count segments in xvals, starting a new one wherever consecutive values are more than the cluster's
	 * peak width apart.
	 */
	private final static int countSegments(final AutoFitResult mixture, final double[] xvals, final int cluster) {
		Preconditions.checkNotNull(mixture);
		Preconditions.checkNotNull(xvals);
		
		final FourierSpectrum spectrum = (FourierSpectrum) mixture.getArtifact(AutoFitResult.Artifact.SPECTRUM);
		final PeakCompound compound = (PeakCompound) mixture.getArtifact(AutoFitResult.Artifact.COMPOUND);
		
		final double harHalfWidthPt = spectrum.spanPoint();
		// Cluster -1 (used by pickBestFit) relies on isValidPeak rejecting it; otherwise the width
		// multiplier falls back to 1.0.
		final double peakWidth = compound.isValidPeak(cluster, 0) ? compound.ratioAt(cluster, 0) : 1.0;
		final double maxDist = peakWidth * harHalfWidthPt;
		
		// Starts at 1, so an empty array counts as one segment.
		int segments = 1;
		if (xvals.length > 0) {
			double last = xvals[0];
			for (int j = 0; j < xvals.length; j++) {
				if (Math.abs(xvals[j] - last) > maxDist) {
					segments += 1;
				}
				
				last = xvals[j];
			}
		}
		
		return segments;
	}
	
	/**
	 * Returns the lower bound of the spectrum values over the point range covered by the clusters' peaks, but
	 * not less than 0.0. The range bounds, or -10000 when no range is found, are written to spans if it holds
	 * at least two values.
	 */
	private final static double estimateRange(final AutoFitResult mixture, final Integer[] clusters, final double[] spans) {
		Preconditions.checkNotNull(mixture);
		Preconditions.checkArgument(clusters.length > 0);
		
		final FourierSpectrum spectrum = (FourierSpectrum) mixture.getArtifact(AutoFitResult.Artifact.SPECTRUM);
		final PeakCompound compound = (PeakCompound) mixture.getArtifact(AutoFitResult.Artifact.COMPOUND);
		final double tailPps = 0.003;
		final double tailArea = 0.95;
		
		// Add up the ranges where peaks from clusters are found; we don't care where they are in what cluster.
		final double[] cs = spectrum.getFrequencyData();
		final List ranges = Lists.newLinkedList();
		for (final Integer i : clusters) {
			final int peakCount = ((AbstractPeakCompound) compound).getPeakCount(i);
			for (int j = 0; j < peakCount; j++) {
				final double peakLocPixel = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, compound.valueAt(i, j));
				final double peakWidthPixels = spectrum.spanPoint() * compound.ratioAt(i, j);

				// Truncation maps fractional pixels like -0.5 to 0 and lets them pass; the area
				// range below is added even for off-spectrum peaks.
				if ((int) peakLocPixel >= 0 && (int) peakLocPixel < cs.length) {
					final double cMax = cs[(int) peakLocPixel];
					final double maxTailValue = spectrum.widthPoint() * tailPps;
					if (cMax > 0.0 && cMax > maxTailValue) {
						ranges.add(PeakProfile.rangeAbove(cMax, peakLocPixel, peakWidthPixels, maxTailValue));
					}
				}
				
				ranges.add(PeakProfile.rangeForArea(peakLocPixel, peakWidthPixels, tailArea));
			}
		}
		
		// Map the ranges to integers and get the actual values:
		int lb = -10000, rb = -10000;
		double candidateValue = 0.0;
		DoubleRange range = DoubleRange.hull(ranges);
		if (range != null && range.length() != 0) {
			lb = (int) range.getLower().doubleValue();
			rb = (int) range.getUpper().doubleValue();
		}
		
		candidateValue = Math.max(0.0, PeakUtils.rangeOf(cs, Math.max(lb, 0), Math.min(rb, cs.length - 1)).getLower());
		
		if (spans != null && spans.length >= 2) {
			spans[0] = lb;
			spans[1] = rb;
		}
		
		return candidateValue;
	}
	
	/**
	 * Connected components routine that returns a singleton group for every cluster, followed by
	 * the groups of clusters whose peak ranges overlap.
	 */
	private final static List buildClusterGroups(final PeakCompound compound) {
		Preconditions.checkNotNull(compound);
		
		final int clusterCount = compound.size();
		final DoubleRange[] peakRanges = new DoubleRange[clusterCount];
		
		compound.setUnit(Concentration.of(1.0));
		for (int i = 0; i < clusterCount; i++) {
			compound.setCluster(i, ConcValue.DEFAULT);
			peakRanges[i] = compound.valueRange(i);
			// An infinite span is replaced by a point 10000 apart per cluster so it overlaps no
			// other range.
			if (peakRanges[i].isInfinite()) {
				peakRanges[i] = new DoubleRange(i * 10_000, i * 10_000);
			}
		}
		
		// Collect every overlapping pair of clusters as a set:
		final List components = Lists.newLinkedList();
		for (int i = 0; i < clusterCount; i++) {
			for (int j = 0; j < clusterCount; j++) {
				if(i==j) continue;
				if (peakRanges[i].overlaps((Range) peakRanges[j])) {
					components.add(Sets.newHashSet(i, j));
				}
			}
		}
		
		// ...then merge sets sharing a cluster into connected components.
		for (int i = 0; i < components.size(); i++) {
			for (int j = i + 1; j < components.size(); j++) {
				Set idx = Sets.intersection((Set) components.get(i), (Set) components.get(j));
				if (!idx.isEmpty()) {
					components.set(i, Sets.union((Set) components.get(i), (Set) components.get(j)));
					// Restarting j rechecks every later set against the grown set.
					components.remove(j);
					j = i;
				}
			}
		}
		
		// Add every cluster as a singleton:
		final List result = Lists.newLinkedList();
		for (int i = 0; i < clusterCount; i++) {
			result.add(new Integer[] { i });
		}
		
		// ...and then the components themselves, except for compounds of revision 213:
		if (compound.getRevision() != 213) {
			final Integer[] emptyArray = new Integer[] {};
			for (final Object element : components) {
				final Set comp = (Set) element;
				final Integer[] members = (Integer[]) comp.toArray(emptyArray);
				result.add(members);
			}
		}
		
		return result;
	}
	
	/**
	 * Given a bunch of clusters, return the range of shifts that their floors and
	 * ceilings allow, relative to their midpoints.
	 */
	private final static DoubleRange clusterRange(final PeakCompound compound, final Integer[] clusters) {
		Preconditions.checkNotNull(compound);
		Preconditions.checkArgument(clusters.length > 0);
		
		final List peaks = Lists.newArrayList();
		for (final int i : clusters) {
			final double cof = compound.midpoint(i);
			final DoubleRange peaksRange = compound.rangeAt(i);

			peaks.add(new DoubleRange(peaksRange.getLower() - cof, peaksRange.getUpper() - cof));
		}

		return DoubleRange.hull(peaks);
	}
	
	/*---Nested Classes ---*/
	
	private final static class TransformSeedPoints implements CriticalLocs.Accumulator {
		/*---(CriticalLocs.Accumulator)---*/
		@Override
		public void add(final Map buf, final double center, final double span, final boolean singlePeak) {
			buf.put(center, null);
			buf.put(center + span / 2.0, null);
			buf.put(center - span / 2.0, null);
			buf.put(center + span / 8.0, null);
			buf.put(center - span / 8.0, null);
			if (singlePeak) {
				buf.put(center + span / 4.0, null);
				buf.put(center - span / 4.0, null);
				buf.put(center + span / 6.0, null);
				buf.put(center - span / 6.0, null);
			}
		}
	}

	/**
	 * Orders values by absolute size, ties broken by sign, so -2 precedes 2 and both are kept.
	 */
	private static class AbsoluteOrderSet extends TreeSet {
		@SuppressWarnings("unchecked")
		public AbsoluteOrderSet() {
			super(new Comparator() {
				public int compareMagnitude(Double d1, Double d2) {
					final double dif = Math.abs(d1.doubleValue()) - Math.abs(d2.doubleValue());
					if (dif < 0.0) {
						return -1;
					} else if (dif > 0.0) {
						return 1;
					}
					
					return d1.compareTo(d2);
				}
				
				/*---(Comparator)---*/
				@Override
				public int compare(Object o1, Object o2) {
					return compareMagnitude((Double) o1, (Double) o2);
				}
			});
		}
		
		@Override
		public String toString() {
			return "[" + Joiner.on(",").join(this) + "]";
		}
	}

}
