package bratenia.ccma.fit.clusters.step;

import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.SampledFunction;

import com.google.common.base.Preconditions;

/**
 * Runs the autofit algorithm to automatically fit the peaks of a single
 * compound in a sample.
 * 
 * @see AutoFitResult
 */
public final class AutoFitter
{
   /**
    * Executes the autofit algorithm on the given <code>PeakCompound</code>.
    * This is the only public entry point into the algorithm.
    * 
    * @param  compound is the compound to fit; must not be null and must
    *           have at least one peak.
    * @param spectrum is the spectrum being worked on; must not be null.
    * 
    * @return an <code>AutoFitResult</code> summarizing the results;
    *          never returns null.
    */
   public static AutoFitResult autofit(final PeakCompound    compound,
                                       final FourierSpectrum spectrum)
   {
      // These checks repeat the ones in prepareAutofit so that bad input fails fast with Guava's
      // exceptions.
      Preconditions.checkNotNull(spectrum);
      Preconditions.checkNotNull(spectrum.getFrequencyData());
      Preconditions.checkNotNull(compound);
      Preconditions.checkArgument(compound.getTotalPeakCount() > 0);
      // The steps share state only through the result's artifacts and cluster fits, so their order
      // matters. Bounds need the fits from the transforms, and the concentration finder reads
      // CONC_BOUNDS.
      AutoFitResult result = prepareAutofit(compound, spectrum);

      // Find raw transforms
      TransformFinder.findTransforms(result);

      // Compute upper bounds for the clusters
      BoundsStep.computeBounds(result);

      // Choose a conc
      ConcentrationFinder.findConcentration(result);

      // Final filter
      ClusterFilter.applyFinalFilter(result);

      // Clean up
      result.clearArtifacts();
      return result;
   }
   
   /**
    * Creates the initial autofit result, without any actual fitting.
    * 
    * @param compound the compound to fit; must not be null.
    * @param spectrum is the spectrum to fit; must not be null.
    * 
    * @return the untouched <code>AutoFitResult</code>; never returns null.
    */
   private static AutoFitResult prepareAutofit(final PeakCompound    compound,
                                               final FourierSpectrum spectrum)
   {
      if(compound == null || 
         compound.getTotalPeakCount() == 0 ||
         spectrum == null ||
         spectrum.getFrequencyData() == null)
      {
         throw new IllegalArgumentException();
      }
      AutoFitResult result = new AutoFitResult(compound.getName(),
                                               compound.size());
      
      // Build artifacts
      StepTimer timer = new StepTimer("Preparing Artifacts Step");
      result.addStep(timer);
      // The compound is copied so the later steps, which overwrite its baseline and cluster
      // values, work on that copy rather than on the caller's compound.
      result.putArtifact(AutoFitResult.Artifact.COMPOUND, new PeakCompound(compound));
      result.putArtifact(AutoFitResult.Artifact.SPECTRUM, spectrum);
      result.putArtifact(AutoFitResult.Artifact.SPECTRUM_FUNCTION,
                         new SampledFunction(spectrum.getFrequencyData()));
      // The noise estimate is boxed because artifacts are stored as Objects. ConcentrationFinder
      // unboxes it as a Double.
      result.putArtifact(AutoFitResult.Artifact.SPECTRUM_NOISE_STDEV_PTS,
                         Double.valueOf(PeakUtils.estimateNoise(spectrum)));
      timer.stop();
      return result;
   }
}
