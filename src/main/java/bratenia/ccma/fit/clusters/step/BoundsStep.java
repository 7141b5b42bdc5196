package bratenia.ccma.fit.clusters.step;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.Curve;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * BoundsStep contains the code that executes the second step
 * of autofitting: computing a concentration upper bound per cluster.
 */
final class BoundsStep
{
   /** Should never get constructed. */
   private BoundsStep()
   {
      throw new UnsupportedOperationException();
   }
   
   /** Shared format for concentrations. */
   private static final UnitDecimalFormat concentrationFormat = 
      new UnitDecimalFormat(ConcentrationUnit.MMOL_PER_LITRE);
   
   /** Accumulator that collects only the locations. */
   private static final CriticalLocs.Accumulator accumulator = new NullAccumulator();
   
   /**
    * Computes a concentration upper bound for each cluster and stores
    * them in the result as the CONC_BOUNDS artifact.
    * 
    * @param result contains the work so far; must not be null.
    */
   static final void computeBounds(final AutoFitResult result)
   {
      if(result == null)
      {
         throw new IllegalArgumentException();
      }
      final StepTimer timer = new StepTimer("Concentration Bounds Step");
      result.addStep(timer);
      final PeakCompound compound = 
         (PeakCompound)result.getArtifact(AutoFitResult.Artifact.COMPOUND);
      // The bounds stay 0.0 when nothing is fit. Only excludeUnfittable may then raise some of
      // them to infinity.
      final double[] bounds = new double[compound.size()];
      
      // Compute concentration bounds
      if(result.fitCount() == 0)
      {
         timer.addNote("no clusters have been fit; skipping this step");
      }
      else
      {
         final int n = compound.size();
         for(int i = 0; i < n; ++i)
         {
            final boolean fit = result.getCluster(i) != null;
            if(fit)
            {
               // Both helpers overwrite the shared compound's baseline and cluster values. Each
               // call reloads them, so the order of the loop does not matter.
               bounds[i] = upperBoundFit(result, i);
            }
            else
            {
               bounds[i] = upperBoundUnfit(result, i);
            }
            timer.addNote("cluster " + i + " upper bound = " +
                              concentrationFormat.format(bounds[i]) + " mM" +
                              (fit ? " (fit)" : " (unfit)"));
         }
      }
      
      // Exclude clusters that can't be trusted, then store the bounds
      excludeUnfittable(result, bounds);
      result.putArtifact(AutoFitResult.Artifact.CONC_BOUNDS, bounds);
      timer.stop();
   }
   
   // *************
   // *** Computing
   // *** Concentration Bounds 
   // ************
   
   /**
    * Returns the upper bound on the concentration for a fit cluster.
    * 
    * @param result is the current result; must not be null.
    * @param index is the cluster to evaluate; must be a valid
    *               index in the compound and must have been fit.
    * 
    * @return the upper bound; zero when there are no usable critical
    *          locations or heights.
    */
   private static final double upperBoundFit(final AutoFitResult result,
                                             final int index)
   {
      if(result.getCluster(index) == null)
      {
         throw new IllegalStateException("unfit clusters not allowed!");
      }
      
      // Unit baseline concentration
      final double tooSmall = 1.0;
      
      // Default output
      double upperBound = 0.0;
      
      // Set the unit concentration and load the fit cluster values
      final PeakCompound compound =
         (PeakCompound)result.getArtifact(AutoFitResult.Artifact.COMPOUND);
      // The compound is evaluated at a unit concentration, so the spectrum-to-curve height ratio
      // can be read directly as a concentration.
      compound.setUnit(Concentration.of(tooSmall));
      for(int i = 0; i < compound.size(); ++i)
      {
         ConcValue v = result.getCluster(i);
         if(v == null)
         {
            // Unfit clusters are loaded as NO_VALUE, so every slot of the compound gets a definite
            // value.
            v = ConcValue.NO_VALUE;
         }
         compound.setCluster(i, v);
      }
      
      // Find all critical points of the selected cluster
      final StepTimer t = result.lastStep();
      final double[] peaks = 
         CriticalLocs.collectCriticalLocs(result, accumulator, index);
      
      if(peaks == null || peaks.length == 0)
      {
         upperBound = 0.0;
         t.addNote("warning: cluster " + index + " has no critical locs");
      }
      else
      {
         final double[] heights = CriticalLocs.concentrationsAt(result, peaks);
         
         // Only the first height is tested here. Later non-positive heights are handled inside
         // fitBound and minRatio.
         if(heights[0] == 0.0)
         {
            upperBound = 0.0;
            t.addNote("warning: cluster " + index + " has no critical height");
         }
         else
         {
            // Average the ratios over the cluster's slice
            final double osPts = 
               ((double[])result.getArtifact(AutoFitResult.Artifact.OVERFITS_PTS))[index];
            final CriticalLocs.Slice slice = 
               ((CriticalLocs.Slice[])result.getArtifact(AutoFitResult.Artifact.SLICES))[index];
            final double bound = fitBound(result,
                                          peaks,
                                          heights,
                                          tooSmall,
                                          osPts,
                                          slice);
            upperBound = bound;
         }
      }

      return upperBound;
   }
   
   /**
    * Same as `upperBoundFit` except for unfit clusters: the cluster is
    * moved over its whole allowed shift range and the best bound is taken.
    * 
    * @param result is the current result; must not be null.
    * @param index is the cluster to evaluate; must be a valid
    *               index in the compound.
    * @return the upper bound; infinite if the shift range is infinite,
    *          zero when there are no usable critical locations or heights.
    */
   private static final double upperBoundUnfit(final AutoFitResult result, 
                                               final int index)
   {
      // Load up clusters
      final PeakCompound compound =
          (PeakCompound)result.getArtifact(AutoFitResult.Artifact.COMPOUND);
      final FourierSpectrum spectrum = 
          (FourierSpectrum)result.getArtifact(AutoFitResult.Artifact.SPECTRUM);
      
      // Unit baseline concentration
      final double tooSmall = 1.0;
      // Set the unit concentration and load the fit cluster values
      compound.setUnit(Concentration.of(tooSmall));
      for(int i = 0; i < compound.size(); ++i)
      {
         ConcValue v = result.getCluster(i);
         if(v == null)
         {
            v = ConcValue.NO_VALUE;
         }
         compound.setCluster(i, v);
      }
      // The cluster under test is cleared after the loop, so its own fit does not position its
      // peaks.
      compound.setCluster(index, ConcValue.NO_VALUE);
      
      // Initialize output
      double result2 = 0.0;
      
      // Determine the shift range of the selected cluster
      final DoubleRange range = compound.rangeAt(index);
      
      if(range.isInfinite())
      {
         result2 = Double.POSITIVE_INFINITY;
      }
      else
      {
         // Offsets of the range ends from the cluster's shift, in points
         final double shift = compound.midpoint(index);
         // These are the range ends' offsets from the current shift, converted to points. The
         // negations flip the sign, because points run against ppm, so the right end becomes the
         // lower offset.
         final double osPtsLower = spectrum.convertScaleInverse(FrequencyUnit.PPM,
                                                                 FrequencyUnit.PTS,
                                                                 range.getLower().doubleValue() - shift);
         final double osPtsUpper = spectrum.convertScaleInverse(FrequencyUnit.PPM,
                                                                    FrequencyUnit.PTS,
                                                                    range.getUpper().doubleValue() - shift);
         double osPtsLeft = -1.0 * osPtsLower;
         double osPtsRight = -1.0 * osPtsUpper;
         
         // Find all the critical points of this cluster
         final StepTimer t = result.lastStep();
         final double[] peaks = 
            CriticalLocs.collectCriticalLocs(result, accumulator, index);
         
         if(peaks == null || peaks.length == 0)
         {
            result2 = 0.0;
            t.addNote("warning: cluster " + index + " has no critical locs");
         }
         else
         {
            final double[] heights = CriticalLocs.concentrationsAt(result, peaks);
            
            if(heights[0] == 0.0)
            {
               result2 = 0.0;
               t.addNote("warning: cluster " + index + " has no critical height");
            }
            else
            {
               // Take the best bound over the offset range
               final double bound = maxOverRange(result,
                                                 osPtsRight,
                                                 osPtsLeft,
                                                 peaks,
                                                 heights,
                                                 tooSmall);
               result2 = bound;
            }
         }
      }

      return result2;
   }
   
   /**
    * Returns the maximum of `minRatio` over the offsets from `first` to
    * `last` in steps of one point.
    * 
    * @param result contains the current spectrum being fit; must not be null.
    * @param first is the first offset to consider; must
    *               not be greater than `last`.
    * @param last is the last offset to consider; must
    *              not be less than `first`.
    * @param cuspPts are the critical locations in points.
    * @param cuspHeights are the heights of the compound at
    *                     `cuspPts`; must be of the same length.
    * @param zone is the scale of the result; must be greater than zero.
    * 
    * @return the maximum, never less than zero.
    *          
    * @throws IllegalArgumentException if first > last.
    */
   private static final double maxOverRange(final AutoFitResult result,
                                            final double first,
                                            final double last,
                                            final double[] cuspPts,
                                            final double[] cuspHeights,
                                            final double zone)
   {
      // Check input
      if(first > last)
      {
         throw new IllegalArgumentException();
      }
      double result2 = 0.0;
      
      // Special case -- just a single offset
      if(first == last)
      {
         result2 = minRatio(result, first, cuspPts, cuspHeights, zone);
      }
      
      // Find the maximum min over the range
      else
      {
         double result1 = 0.0;
         double bound = first;
         // The walk steps one point at a time from first and stops at or before last. For first
         // -2.5 and last 1.0 it evaluates -2.5, -1.5, -0.5 and 0.5.
         while(bound <= last)
         {
            final double min = minRatio(result, 
                                        bound, 
                                        cuspPts,
                                        cuspHeights,
                                        zone);
            // Starting from 0.0 keeps the maximum non-negative even if every ratio is zero.
            if(min > result1)
            {
               result1 = min;
            }
            bound += 1.0;
         }
         result2 = result1;
      }
      return result2;
   }
   
   /**
    * Computes the minimum ratio of spectrum value to compound height over
    * the critical locations shifted by the given offset.
    * 
    * @param result is the current result; must not be null.
    * @param point is the offset in points.
    * @param cuspPts are the critical locations; must not be null.
    * @param cuspHeights are the heights of the compound at the locations;
    *                     must not be null and of the same length as `cuspPts`.
    * @param zone is the scale of the result; must be greater than zero.
    * 
    * @return `zone` times the minimum ratio; zero if a height is not
    *          positive or there are no locations.
    * 
    * @throws IllegalArgumentException if an argument is invalid.
    */
   private static final double minRatio(final AutoFitResult result, 
                                        final double point, 
                                        final double[] cuspPts,
                                        final double[] cuspHeights,
                                        final double zone)
   {
      // Check input
      if(result == null ||
         cuspPts == null ||
         cuspHeights == null ||
         cuspPts.length != cuspHeights.length ||
         zone <= 0.0)
      {
         throw new IllegalArgumentException();
      }
      final Curve curve =
         (Curve)result.getArtifact(AutoFitResult.Artifact.SPECTRUM_FUNCTION);
      double result2 = 0.0;
      double min = Double.POSITIVE_INFINITY;
      
      final int n = cuspPts.length;
      for(int i = 0; i < n; ++i)
      {
         // A non-positive height makes the whole ratio unusable
         final double comp = cuspHeights[i];
         // One non-positive height voids the whole ratio. Setting min to infinity here makes the
         // result zero below.
         if(comp <= 0.0)
         {
            min = Double.POSITIVE_INFINITY;
            break;
         }
         else
         {
            // Negative spectrum values are clipped to zero
            double current = curve.evaluate(cuspPts[i] + point);
            // Negative spectrum values are clipped to zero, so the ratio is never negative.
            current = Math.max(0.0, current);
            final double ratio = current / comp;
            assert ratio >= 0.0;
            if(ratio < min)
            {
               min = ratio;
            }
         }
      }
      if(Double.isInfinite(min))
      {
         min = 0.0;
      }
      assert min >= 0.0;
      result2 = zone * min;
      return result2;
   }

   /**
    * Returns the upper bound for a fit cluster: the mean ratio of spectrum
    * value (less `exclude`) to compound height over the slice.
    * 
    * @param result is the result being fit; must not be null.
    * @param peaks are the critical locations; must not be null.
    * @param heights are the heights of the compound at those
    *                 locations; must not be null and must be
    *                 the same length as `peaks`.
    * @param zone is the scale of the result; must be greater than zero.
    * @param exclude is the overfit amount subtracted from the spectrum
    *                 values.
    * @param slice specifies the subslice of `peaks` to consider;
    *               must not be null.
    * 
    * @return the upper bound; zero if a height in the slice is not positive.
    */
   private static final double fitBound(final AutoFitResult   result,
                                        final double[]        peaks,
                                        final double[]        heights,
                                        final double          zone,
                                        final double          exclude,
                                        final CriticalLocs.Slice     slice)
   {
      // Check inputs
      Preconditions.checkNotNull(result);
      Preconditions.checkNotNull(peaks);
      Preconditions.checkNotNull(heights);
      Preconditions.checkNotNull(slice);
      Preconditions.checkArgument(peaks.length == heights.length);
      Preconditions.checkArgument(zone > 0.0);
      
      final Curve curve = 
         (Curve)result.getArtifact(AutoFitResult.Artifact.SPECTRUM_FUNCTION);
      
      // Sum the ratios over the slice
      final IntegerRange range = slice.range(peaks);
      // The mean divides by the full slice size, so a slice broken off early by a bad height still
      // returns 0.0.
      final int count = (int) range.size();
      double total = 0.0;
      int i = range.getLower();
      final int last = range.getUpper();
      while(i <= last)
      {
         final double comp = heights[i];
         if(comp <= 0.0)
         {
            total = 0.0;
            break;
         }
         else
         {
            final double curved = curve.evaluate(peaks[i]);
            // The overfit amount is taken off the spectrum before dividing, and the remainder is
            // floored at zero.
            final double ratio = Math.max(0.0, curved - exclude) / comp;
            total += ratio;
         }
         ++i;
      }
      final double mean = count == 0 ? 0.0 : total / count;
      return zone * mean;
   }
   
   
   // *************
   // *** Confirming
   // *** fitting ability
   // ************
   
   /**
    * Marks clusters that can't be trusted with an infinite bound:
    * clusters in the water region (when at least two other clusters are
    * fit) and unfit clusters over a mostly negative baseline.
    * 
    * @param result is the current result; must not be null.
    * @param vec are the bounds, indexed by cluster number.
    */
   private static final void excludeUnfittable(final AutoFitResult result,
                                               final double[] vec)
   {
      final PeakCompound compound =
         (PeakCompound)result.getArtifact(AutoFitResult.Artifact.COMPOUND);
      final FourierSpectrum spectrum =
         (FourierSpectrum)result.getArtifact(AutoFitResult.Artifact.SPECTRUM);
      final Curve curve = 
         (Curve)result.getArtifact(AutoFitResult.Artifact.SPECTRUM_FUNCTION);
      
      // Clear the cluster values of the compound
      for(int i = 0; i < compound.size(); ++i)
      {
         // Clearing the compound leaves the cluster values at NO_VALUE for later steps, whatever
         // the bound helpers had loaded.
         compound.setCluster(i, ConcValue.NO_VALUE);
      }
      
      // Ignore clusters in the water region if enough other clusters are fit
      final DoubleRange waterRange = new DoubleRange(4.40, 5.30);
      int goodCount = 0;
      int neglectCnt = 0;
      for(int i = 0; i < compound.size(); ++i)
      {
         final double shift = compound.midpoint(i);
         if(waterRange.contains(shift))
         {
            ++neglectCnt;
         }
         else if(result.getCluster(i) != null)
         {
            ++goodCount;
         }
      }
      if(neglectCnt > 0 && goodCount >= 2)
      {
         for(int i = 0; i < compound.size(); ++i)
         {
            final double shift = compound.midpoint(i);
            if(waterRange.contains(shift))
            {
               result.lastStep().addNote("ignoring cluster " + i +
                                          "; too close to water peak");
               vec[i] = Double.POSITIVE_INFINITY;
            }
         }
      }
      
      // Unfit clusters whose range has a long run of negative baseline
      for(int i = 0; i < compound.size(); ++i)
      {
         if(result.getCluster(i) == null)
         {
            compound.setCluster(i, ConcValue.NO_VALUE);
            
            // Get the cluster's range in points
            final DoubleRange ppmRange = compound.valueRange(i);
            final double sigSerif = 
               spectrum.convertScale(FrequencyUnit.PPM,
                                     FrequencyUnit.PTS, 
                                     ppmRange.getUpper().doubleValue());
            final double sigCat =
               spectrum.convertScale(FrequencyUnit.PPM,
                                     FrequencyUnit.PTS, 
                                     ppmRange.getLower().doubleValue());
            
            // Find the longest run of negative values
            double widow = 0.0;
            double furthest = 0.0;
            double total = 0.0;
            // Points run opposite to ppm, so the upper ppm end is the lower point index and the
            // loop walks upward in points.
            for(double domain = sigSerif; domain < sigCat; domain += 1.0)
            {
               total += 1.0;
               final double baseline = curve.evaluate(domain);
               if(baseline < 0.0)
               {
                  widow += 1.0;
                  if(furthest < widow)
                  {
                     furthest = widow;
                  }
               }
               else
               {
                  widow = 0.0;
               }
            }
            if(total > 0.0)
            {
               final double nice = furthest / total;
               // A cluster is excluded when its longest unbroken negative run covers more than 10%
               // of its range. For 200 points, a run of 21 points is enough.
               if(nice > 0.1)
               {
                  result.lastStep().addNote("unfitting cluster " + i + 
                                             "; negative baseline");
                  vec[i] = Double.POSITIVE_INFINITY;
               }
            }
         }
      }
   }
   
   private static final class NullAccumulator 
      implements CriticalLocs.Accumulator
   {
      @Override
      public void add(final Map map,
                      final double ppm,
                      final double pos,
                      final boolean critical)
      {
         // Only the keys matter here. The null values are replaced by curve heights in
         // collectCriticalLocs.
         map.put(ppm, null);
      }
   }
}
