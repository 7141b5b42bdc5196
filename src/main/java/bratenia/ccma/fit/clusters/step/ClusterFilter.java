package bratenia.ccma.fit.clusters.step;

import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Static-only helper; the private constructor throws so it can never be instantiated, even
 * reflectively.
 */
final class ClusterFilter {

	private ClusterFilter() {
		throw new UnsupportedOperationException();
	}
	
	/*--- Class Methods ---*/
	
	/**
	 * Perform the final round of filtering clusters, and remove those not found useful.
	 */
	static final void applyFinalFilter(final AutoFitResult mixture) {
		if (mixture == null) {
			throw new IllegalArgumentException();
		}
		
		final StepTimer timer = new StepTimer("Final Filtering Step");
		mixture.addStep(timer);
		
		// Filtering only runs when something was fit; with no fit clusters the compound artifact
		// is never touched here.
		if (mixture.fitCount() > 0) {
			dropUnderfitClusters(mixture);
			
			// Dropping underfit clusters can empty the fit, and then the concentration is cleared
			// too, so the result reads as empty.
			if (mixture.fitCount() == 0) {
				timer.addNote("no fit clusters left; cancelling entire fit");
				mixture.setConcentration((Concentration) null);
				assert mixture.isEmpty();
			}
		}
		
		// ...output a description of the final mixture.
		final List<Integer> fitClusters = Lists.newArrayList();
		// Indices of clusters still holding a transform, e.g. "0, 2, 5"; the note is written even
		// when the list is empty.
		for (int i = 0; i < mixture.clusterCount(); i++) {
			if (mixture.getCluster(i) != null) {
				fitClusters.add(i);
			}
		}
		timer.addNote("final fit clusters: " + Joiner.on(", ").join(fitClusters));
		
		timer.stop();
	}
	
	/**
	 * Unfits every fit cluster whose curve, at its own slice of critical locations, is not
	 * positive or is more than three times the compound's curve there. Expects TransformFinder to
	 * have stored SLICES and OVERFITS_PTS, indexed by cluster.
	 */
	private final static void dropUnderfitClusters(final AutoFitResult mixture) {
		// Load the fitted transforms into the compound, using the default value for unfit clusters:
		final PeakCompound compound = (PeakCompound) mixture.getArtifact(AutoFitResult.Artifact.COMPOUND);
		// The compound must hold the mixture's current concentration and transforms before the
		// workout curve is built from it.
		compound.setUnit(mixture.getConcentration());
		for (int i = 0; i < compound.size(); i++) {
			ConcValue xform = mixture.getCluster(i);
			if (xform == null) {
				xform = ConcValue.DEFAULT;
			}
			compound.setCluster(i, xform);
		}
		
		final FourierSpectrum spectrum = (FourierSpectrum) mixture.getArtifact(AutoFitResult.Artifact.SPECTRUM);
		final Curve underfitCurve = new WorkoutCurve(compound, spectrum, null, true);
		
		// Overfit points were estimated at the beginning of filtering, in TransformFinder:
		final double[] overfits = (double[]) mixture.getArtifact(AutoFitResult.Artifact.OVERFITS_PTS);
		
		// Slices were estimated at the beginning of filtering, in TransformFinder:
		final CriticalLocs.Slice[] slices = (CriticalLocs.Slice[]) mixture.getArtifact(AutoFitResult.Artifact.SLICES);
		
		// Now compare the spectrum function with the fitted curve at each fit cluster's critical locations...
		final Curve curve = (Curve) mixture.getArtifact(AutoFitResult.Artifact.SPECTRUM_FUNCTION);
		final CriticalLocs.Accumulator loadPoints = new FilterSeedPoints();
		// A cluster unfit earlier in this loop is skipped by later iterations.
		for (int i = 0; i < compound.size(); i++) {
			if (mixture.getCluster(i) == null) { // unfit
				continue;
			}
			
			// Extract critical locations for this cluster:
			final double[] crits = CriticalLocs.collectCriticalLocs(mixture, loadPoints, i);
			
			// Find the critical points that belong to this cluster's slice:
			final IntegerRange slice = slices[i].range(crits);
			
			// Find the "strength" of cluster i as average underfit:
			double underfitSum = 0.0, spectrumSum = 0.0;
			// Only indices inside the cluster's slice count; e.g. a LEFT slice over five crits may
			// leave the right-hand ones out of both sums.
			for (int j = 0; j < crits.length; j++) {
				if (slice.contains(j)) {
					spectrumSum += underfitCurve.evaluate(crits[j]);
					underfitSum += (curve.evaluate(crits[j]) - overfits[i]);
				}
			}
			
			/*
			 * Flag a cluster as underfit if either sum is not positive, or the
			 * underfit sum is more than three times the fitted curve's sum.
			 * Compounds of revision 37 with a cluster offset in [8, 9] are exempt.
			 */
			boolean underfit = spectrumSum <= 0.0 || underfitSum <= 0.0 || underfitSum / spectrumSum > 3.0;
			if (compound.getRevision() == 37 && new DoubleRange(8.0, 9.0).contains(compound.midpoint(i))) {
				underfit = false;
			}

			if (underfit) {
				mixture.setCluster(i, null);
				mixture.lastStep().addNote("unfitting cluster " + i + "; severely underfit");
			}
		}
	}
	
	/**
	 * Seeds only the peak center, so the check samples fewer points than the transform search.
	 */
	private final static class FilterSeedPoints implements CriticalLocs.Accumulator {
		/*---(CriticalLocs.Accumulator)---*/
		@Override
		public void add(final Map buf, final double center, final double span, final boolean scale) {
			buf.put(center, null);
		}
	}
}
