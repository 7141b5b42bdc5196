package bratenia.ccma.fit.clusters.step;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.util.range.IntegerRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * CriticalLocs is responsible for locating the critical locations of peaks
 * in point space.
 */
final class CriticalLocs
{
   /** How the range of curve being looked at is restricted. */
   enum Slice
   {
      FULL,
      LEFT,
      RIGHT;
      
      /**
       * Returns an <code>IntegerRange</code> describing the subrange
       * of the given locations being considered.  Full ranges are just
       * [ 0, count-1 ].  If this value isn't LEFT or RIGHT or there are
       * less than two locations, it returns a full range.
       * Otherwise it returns a left or right portion.
       * 
       * @param ppms are the locations being considered;
       *              length must be greater than zero, and the first
       *              must not be greater than the last.
       * 
       * @return a range into <code>ppms</code>; never returns null.
       */
      public final IntegerRange range(final double[] ppms)
      {
         Preconditions.checkArgument(ppms.length > 0);
         Preconditions.checkArgument(ppms[0] <= ppms[ppms.length - 1]);
         IntegerRange result = null;
         final double delta = ppms[ppms.length - 1] - ppms[0];
         // A single location cannot be split, so every slice returns the full range for it.
         if(this == FULL || ppms.length < 2)
         {
            result = new IntegerRange(0, ppms.length - 1);
         }
         else if(this == LEFT)
         {
            int first = 0;
            int last = 0;
            // LEFT keeps the indices whose location is no more than two thirds of the way from the
            // first location to the last. For ppms {0, 3, 6, 9} the cutoff is 6, giving [0, 2].
            final double isolean = ppms[0] + 2.0 * delta / 3.0;
            for(int i = 0; i < ppms.length; ++i)
            {
               if(ppms[i] > isolean)
               {
                  break;
               }
               last = i;
            }
            result = new IntegerRange(first, last);
         }
         else
         {
            int first = 0;
            int last = ppms.length - 1;
            // RIGHT starts at the last index at or below one third of the span. For {0, 3, 6, 9}
            // the cutoff is 3, giving [1, 3], so the slices overlap in the middle third.
            final double isolean = ppms[0] + delta / 3.0;
            for(int i = 0; i < ppms.length; ++i)
            {
               if(ppms[i] > isolean)
               {
                  break;
               }
               first = i;
            }
            result = new IntegerRange(first, last);
         }
         return result;
      }
   }
   
   /** Collects critical locations into a map. */
   interface Accumulator
   {
      /*
       * Adds the specified critical location to the map.
       *  
       * @param map is the sorted map that the critical
       *             location should be added to; never null.
       * @param ppm is the location to add, converted to points.
       * @param pos is the spectrum's span point scaled by the peak width.
       * @param critical is true if the cluster has a single peak,
       *                 false otherwise.
       */
      void add(Map   map, 
               double ppm, 
               double pos,
               boolean critical);
   }
   
   /**
    * Returns the critical locations of the given clusters of the compound.
    * Locations whose curve height is at most a tenth of the highest one,
    * and locations too close to the previously kept one, are dropped.
    * 
    * @param result contains the work so far; must not be null.
    *  
    * @param accumulate collects the critical points; must not be null.
    * 
    * @param indices are the indices of the clusters of
    *                 interest within the compound; each index must be valid.
    * 
    * @return the critical locations in points, in sorted order;
    *          never returns null.
    */
   static final double[] collectCriticalLocs(final AutoFitResult  result,
                                             final Accumulator    accumulate,
                                             final Integer...     indices)
   {
      // Initialize the workout curve and accumulator
      Preconditions.checkNotNull(result);
      Preconditions.checkNotNull(accumulate);
      final PeakCompound      compound = 
         (PeakCompound)result.getArtifact(AutoFitResult.Artifact.COMPOUND);
      final FourierSpectrum   spectrum =
         (FourierSpectrum)result.getArtifact(AutoFitResult.Artifact.SPECTRUM);
      final Curve             curve    = 
         new WorkoutCurve(compound, spectrum, null, false);
      // A TreeMap keeps the keys in ascending order. This sorts the returned locations and merges
      // duplicate positions into one key.
      final SortedMap         map = Maps.newTreeMap();
      
      // Find all critical locations for the given clusters
      for(int cluster: indices)
      {
         // Every index is checked before it is used. An invalid cluster throws
         // IllegalArgumentException partway through the collection.
         Preconditions.checkArgument(compound.isValidIndex(cluster));
         final int totalPeaks = ((AbstractPeakCompound)compound).getPeakCount(cluster);
         for(int i = 0; i < totalPeaks; ++i)
         {
            final double ppm = compound.valueAt(cluster, i);
            final double pos = spectrum.convertScale(FrequencyUnit.PPM,
                                     FrequencyUnit.PTS,
                                     ppm);
            final double evalPt = spectrum.spanPoint() * 
                                  compound.ratioAt(cluster, i);
            accumulate.add(map, pos, evalPt, totalPeaks == 1);
         }
      }
      
      // Adjust values to include curve values
      double highest = Double.NEGATIVE_INFINITY;
      for(Double pos: (Set<Double>)map.keySet())
      {
         // Extract the workout curve value at the critical point
         final double peakHeight = curve.evaluate(pos);
         final Double value      = Double.valueOf(peakHeight);

         // Store the associated workout curve peak height
         map.put(pos, value);
         if(value > highest)
         {
            highest = value;
         }
      }
      
      // Eliminate critical points at really small peak heights
      double threshold = Double.isInfinite(highest) ? 0.0 : highest * 0.10;
      
      // Eliminate points that are too close to the previously kept one
      final double spanPt     = spectrum.spanPoint();
      // Kept locations must be more than 7% of a span point apart, measured from the last kept one
      // rather than the last one seen.
      final double minSep     = spanPt * 0.07;
      // This sentinel lies far from any real point index, so the first location always passes the
      // gap test.
      double prevPos          = -1.0e7;
      final List subset       = new ArrayList(map.size());
      for(Double pos: (Set<Double>)map.keySet())
      {
         final double gap = Math.abs(prevPos - pos.doubleValue());
         final double value = (Double)map.get(pos);
         if(gap > minSep && value > threshold)
         {
            subset.add(pos);
            prevPos = pos.doubleValue();
         }
      }
      final double[] locs = new double[subset.size()];
      for(int i = 0; i < locs.length; ++i)
      {
         final Double value = (Double)subset.get(i);
         locs[i] = value.doubleValue();
      }
      return locs;
   }
   
   /**
    * Returns the workout curve values at the given locations.
    * 
    * @param result is the result being worked on; must not be null.
    * @param times are the locations to check; must not be null.
    * 
    * @return the workout curve values; never returns null.
    */
   static final double[] concentrationsAt(final AutoFitResult result,
                                          final double[] times)
   {
      if(times == null || result == null)
      {
         // Nothing is cast or read until both arguments are checked.
         throw new IllegalArgumentException();
      }
      
      // Initialize the workout curve
      final PeakCompound      compound = 
         (PeakCompound)result.getArtifact(AutoFitResult.Artifact.COMPOUND);
      final FourierSpectrum   spectrum =
         (FourierSpectrum)result.getArtifact(AutoFitResult.Artifact.SPECTRUM);
      final Curve             curve    = 
         new WorkoutCurve(compound, spectrum, null, false);
      
      // Extract the workout curve at all the given points
      final double[] critical = new double[times.length];
      for(int i = 0; i < times.length; ++i)
      {
         critical[i] = curve.evaluate(times[i]);
      }
      return critical;
   }
}
