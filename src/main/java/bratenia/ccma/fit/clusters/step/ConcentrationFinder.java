package bratenia.ccma.fit.clusters.step;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.WorkoutCurve;

/**
 * Uses the previous steps of the autofit algorithm to pick a final
 * concentration value: the lowest cluster bound, unless the resulting
 * curve is too close to the spectrum noise.
 */
final class ConcentrationFinder
{
   /** Should never get constructed. */
   private ConcentrationFinder()
   {
      throw new UnsupportedOperationException();
   }
   
   /** Shared format for concentrations. */
   private static final UnitDecimalFormat concentrationFormat = 
      new UnitDecimalFormat(ConcentrationUnit.MMOL_PER_LITRE);
   
   /**
    * Computes the final concentration.
    *
    * @param result contains the result being worked on; must not be null.
    */
   static final void findConcentration(final AutoFitResult result)
   {
      if(result == null)
      {
         throw new IllegalArgumentException();
      }
      StepTimer timer = new StepTimer("Concentration Finding Step");
      result.addStep(timer);
      
      // Step 1:  Choose a concentration
      double conc = 0.0;
      if(result.fitCount() == 0)
      {
         timer.addNote("no clusters have been fit");
      }
      else
      {
         // Pick the lowest bound
         final double[] bounds = 
            (double[])result.getArtifact(AutoFitResult.Artifact.CONC_BOUNDS);
         assert bounds != null;
         double bound = Double.POSITIVE_INFINITY;
         // Taking the smallest bound means the tightest cluster limits the concentration. Infinite
         // bounds from excluded clusters never win unless every bound is infinite.
         for(double value: bounds)
         {
            if(value < bound)
            {
               bound = value;
            }
         }
         
         // No concentration if the bound is not usable
         if(bound <= 0.0 || Double.isInfinite(bound))
         {
            timer.addNote("max possible concentration is zero");
            conc = 0.0;
         }
         else
         {
            // Reject concentrations whose curve is lost in the noise
            final boolean isLowRiskCPR = isBelowNoise(result, bound);
            if(isLowRiskCPR)
            {
               timer.addNote("concentration is too close to spectrum noise");
               conc = 0.0;
            }
            else
            {
               conc = bound;
            }
         }
      }
      assert conc >= 0.0 && !Double.isInfinite(conc);
      
      // Step 2:  If nothing was found, reset the result
      if(conc == 0.0)
      {
         timer.addNote("final concentration: " + " unknown");
         // A zero concentration also clears every cluster fit, so the result reports an empty
         // autofit.
         result.reset();
      }
      
      // Step 3:  Otherwise store the concentration
      else
      {
         timer.addNote("final concentration: " +
                         concentrationFormat.format(conc));
         result.setConcentration(Concentration.of(conc));
      }
      timer.stop();
   }
   
   /**
    * Returns whether the compound's curve at the given concentration stays
    * below ten times the spectrum noise.
    * 
    * @param result is the result so far; must not be null.
    * @param conc is the concentration to check.
    * 
    * @return true if the curve's maximum is below the noise limit,
    *          false otherwise (or if `conc` is not positive).
    */
   private static final boolean isBelowNoise(final AutoFitResult result,
                                             final double conc)
   {
      boolean belowNoise = false;
      if(conc > 0.0)
      {
         final PeakCompound compound =
            (PeakCompound)result.getArtifact(AutoFitResult.Artifact.COMPOUND);
         final FourierSpectrum spectrum =
            (FourierSpectrum)result.getArtifact(AutoFitResult.Artifact.SPECTRUM);
         // The compound is evaluated at the candidate concentration with the fitted clusters, and
         // the peak of its curve is compared with the noise.
         compound.setUnit(Concentration.of(conc));
         for(int i = 0; i < compound.size(); ++i)
         {
            final ConcValue value = result.getCluster(i);
            if(value == null)
            {
               compound.setCluster(i, ConcValue.NO_VALUE);
            }
            else
            {
               compound.setCluster(i, value);
            }
         }
         final WorkoutCurve curve = new WorkoutCurve(compound, spectrum, null, false);
         final double curveMax = curve.maxValue();
         final double noise = (Double)result.getArtifact(AutoFitResult.Artifact.SPECTRUM_NOISE_STDEV_PTS);
         final double maxFudge = 10.0;
         // The limit is ten noise standard deviations. With a noise of 2.0, a curve maximum below
         // 20.0 is rejected.
         final double critical = maxFudge * noise;
         assert critical > 0.0;
         belowNoise = curveMax < critical;
      }
      return belowNoise;
   }
}
