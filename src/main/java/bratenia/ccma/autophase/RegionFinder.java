package bratenia.ccma.autophase;

import static bratenia.ccma.chemistry.FrequencyUnit.HZ;
import static bratenia.ccma.chemistry.FrequencyUnit.PPM;
import static bratenia.ccma.chemistry.FrequencyUnit.PTS;
import static bratenia.math.NumericUtils.range;
import static bratenia.util.log.Log.log;
import static bratenia.util.log.Log.logUnless;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import java.util.Collections;
import java.util.List;

import bratenia.ccma.desktop.PeakUtils;

/**
 * Utilities for finding peak-free regions on the downfield and upfield sides
 * of a spectrum.
 */
final class RegionFinder {

  /*
   * Width (Hz) of the central region of the spectrum
   */
  private static final int MAX_FREQ_FROM_CENTER = 500;
  

  /**
   * Returns the central region of a FT, MAX_FREQ_FROM_CENTER Hz wide around the
   * center and combined with the spectrum's point range, which is probably going
   * to contain solvent.
   * 
   * @see #MAX_FREQ_FROM_CENTER 
   */
  static final IntegerRange centralRange(
      final FourierSpectrum spectrum) {
    // Find the size of the region to exclude
    checkNotNull(spectrum);
    // Half of this point count goes on each side of the center; a conversion giving 1000 points on
    // 65536 points yields 32268..33267.
    final int maxExcludePts = (int)spectrum.convertScaleInverse(
        HZ, PTS, MAX_FREQ_FROM_CENTER);
    final int center = spectrum.getNumPoints() / 2;
    final IntegerRange initialCentralRange = new IntegerRange(center - maxExcludePts / 2, center + maxExcludePts/2 - 1);
    // The union with the point range is returned as is; findGaps rejects the spectrum when the
    // result does not fit inside the full range.
    return initialCentralRange.unionWith(spectrum.getPointRange());
  }
  
  
  
  /**
   * Given a 1D Fourier spectrum and a corresponding set of flags, this
   * method returns ranges of points to the upfield and downfield sides of
   * the spectrum that are not likely to contain peaks of interest, or the
   * nulls if no such regions could be found.
   * 
   * <p>
   * The expected use of this function is to use the surrounding
   * regions to extract noise characteristics which can then be used to
   * remove peaks outside a working region.
   * 
   * @param spectrum {@link FourierSpectrum} to search for gaps
   * @param flags      boolean flag for each point; runs of true values
   *                   are taken as candidate gaps
   * @return IntegerRange[] with two entries, denoting the downfield
   *         and upfield regions without peak signal, as
   *         array entries 0 and 1, respectively.  Entries may be null.
   * 
   * @throws NullPointerException if  the arguments
   * are null.
   */
  static final IntegerRange[] findGaps(
      final FourierSpectrum spectrum, 
      final boolean[] flags)  {
    // Check arguments
    checkNotNull(spectrum);
    checkNotNull(spectrum.getFrequencyData());
    checkNotNull(flags);
    
    // Compute helper quantities
    boolean worked = true;
    final IntegerRange wideExcl = centralRange(spectrum);
    final IntegerRange fullRange = spectrum.getPointRange();
    
    // The downfield range ends on the first central point and the upfield range starts on the last
    // one, so each side shares one boundary point with the central range.
    final IntegerRange downfieldRange = 
      new IntegerRange(fullRange.getLower(), wideExcl.getLower());
    
    final IntegerRange upfieldRange =
      new IntegerRange(wideExcl.getUpper(), fullRange.getUpper());
    
    // Make sure the sizes of the ranges make sense
    if (!fullRange.encloses(wideExcl) || 
         upfieldRange.isPoint() || 
         downfieldRange.isPoint()) {
      log("WARNING: spectrum is too narrow to find local regions");
      // Once this is false, every later step is skipped and the result stays {null, null}.
      worked = false;
    }
    
    // Pre-create the needed intermediate region to prevent compiler errors
    List<IntegerRange> preDownfieldGaps = null;
    List<IntegerRange> preUpfieldGaps = null;
    if (worked) {
      // Identify the candidate runs on each side
      preDownfieldGaps = findRuns(flags, downfieldRange);
      preUpfieldGaps = findRuns(flags, upfieldRange);
    }
    
    if (worked) {
      // Find the "central width" of the spectrum, which is used to find the 
      // amount to expand gaps
      final int waterWidth = waterWidth(spectrum);
      
      // The region variables are rebound several times.
      // Filter the regions, expand them as much as possible, and filter
      // them again, removing regions that are outside the spectrum, overlap
      // the central region, are too small or look like inverted peaks.
      final double peakWidth = estimatePeakWidth(spectrum, downfieldRange, upfieldRange);  
      // A zero sweep threshold turns off the vertical sweep test in the first two filter passes.
      // The real threshold can only be computed once the surviving gaps are known.
      final double minVertRange = 0.0d;
      preDownfieldGaps = filterCandidates(preDownfieldGaps, spectrum, peakWidth, minVertRange);
      preUpfieldGaps = filterCandidates(preUpfieldGaps, spectrum, peakWidth, minVertRange);
      // Regions are sorted and cleaned before expanding. After expanding they can reach outside
      // the spectrum or into the central range, so they are filtered again below.
      preDownfieldGaps = extendRegions(preDownfieldGaps, spectrum, flags, waterWidth, (int)peakWidth);
      preUpfieldGaps = extendRegions(preUpfieldGaps, spectrum, flags, waterWidth, (int)peakWidth);
      preDownfieldGaps = filterCandidates(preDownfieldGaps, spectrum, peakWidth, minVertRange);
      preUpfieldGaps = filterCandidates(preUpfieldGaps, spectrum, peakWidth, minVertRange);
      
      // The threshold comes from the gaps that survived on both sides together, so one value
      // applies to the downfield and upfield lists alike.
      double minIntRange = noiseThreshold(spectrum, Iterables.concat(preDownfieldGaps,preUpfieldGaps));
      preDownfieldGaps = filterCandidates(preDownfieldGaps, spectrum, peakWidth, minIntRange);
      preUpfieldGaps =  filterCandidates(preUpfieldGaps, spectrum,  peakWidth, minIntRange);
    }
    
    // Attempt to reduce the set of ranges as appropriate.  
    IntegerRange[] optimizedRegions = new IntegerRange[]{null, null};
    if (worked) {
      // Gaps are chosen only if both sides still have candidates; otherwise both entries are null.
      optimizedRegions = chooseGaps(spectrum, preDownfieldGaps, preUpfieldGaps);
    }

    return optimizedRegions;
  }
  
  
  /*
   * Returns a list of IntegerRanges in a range that are runs of true flags,
   * in ascending order.
   * 
   * @param flags boolean flag for each point
   * @param range the full range of indexes to check
   * @return List of IntegerRanges representing runs of true flags
   */
  private static final List<IntegerRange> findRuns(
      final boolean[] flags, 
      final IntegerRange range) {
    // Check arguments
    checkNotNull(flags);
    
    // Initialize return variable
    final List<IntegerRange> ranges = Lists.newLinkedList();
    
    // Extract constants from the range
    int firstRun = -1;
    int lower = range.getLower();
    int upper = range.getUpper();
    
    // Trim the set flags off both ends
    for (int i = lower; i < upper && flags[i]; i++) {
      lower++;
    }
    for (int i = upper; i > lower && flags[i]; i--) {
      upper--;
    }
    
    // Iterate over what's left to find runs of 'true' values
    for (int i = lower; i <= upper; i++) {
      final boolean signal = flags[i];
      if (firstRun == -1 && signal) {
        firstRun = i;
        continue;
      }
      if (firstRun > -1 && !signal) {
        // The run ends one point before the first false flag, so both ends are inclusive set
        // flags.
        final IntegerRange run = new IntegerRange(firstRun, i - 1);
        ranges.add(run);
       firstRun = -1;
      }
    }
    
    return ranges;
  }
  
  
  /*
   * Filters out regions that are too small, outside the spectrum, overlapping
   * the central range, with too small a vertical sweep or looking like inverted
   * peaks. The regions are sorted in ascending order first.
   * 
   * @param regions regions to filter
   * @param spectrum spectrum the regions belong to
   * @param minPointRange minimum size of a region in points
   * @param minIntegrationRange minimum vertical sweep of the data in a region
   * @return List of IntegerRanges inside the spectrum but outside the central range
   */
  private static final List<IntegerRange> filterCandidates(
      final List<IntegerRange> regions, 
      final FourierSpectrum spectrum,
      final double minPointRange,
      final double minIntegrationRange) {
    // Initialize reference variables
    final double[] data = spectrum.getFrequencyData();
    final IntegerRange fullRange = spectrum.getPointRange();
    final IntegerRange centralRange = RegionFinder.centralRange(spectrum);
    
    // This sorts the caller's list in place.
    Collections.sort(regions);
    final List<IntegerRange> filteredRegions =
      Lists.newLinkedList(
          Iterables.filter(regions, new Predicate<IntegerRange>() {
        public boolean apply(final IntegerRange region) {
          if (region == null) {
            return false;
          }
          // At least 4 points are needed because the inverted test below reads lower+1 and upper-1
          // and compares interior points from lower+2 to upper-2.
          if (region.intSize()   <    4) {
            return false;
          }
          if (region.isInfinite()) {
            return false;
          }
          // Get rid of regions outside the spectrum
          if (!fullRange.encloses(region)) {
            logUnless(true,  "--> Discarded " + region + " (outside spectrum)");
            return false;
          }
          if (centralRange.overlaps(region)) {
            logUnless(true,  "--> Discarded " + region + " (overlaps water)");
            return false;
          }
          // minPointRange is twice the median peak width, so a gap must be able to hold a peak of
          // typical width.
          if ((double)region.intSize() < minPointRange   ) {
            return false;
          }
          // The region is dropped when the spread between its highest and lowest data value is
          // below the threshold. A threshold of 0 never drops anything here.
          if (range(data, region.getLower(),region.getUpper()).length() < minIntegrationRange ) {
            logUnless(true,  "--> Discarded " + region + 
                " (vert. sweep less than " + minIntegrationRange + " pts)");
            return false; 
          }
           // Reject inverted regions
            final int lower = region.getLower();
            final int upper = region.getUpper();
            // The reference level is the mean of the two outer points at each end. When the
            // interior lies mostly below the ends, the gap looks like the trough of an inverted
            // peak.
            double maxVal = (data[lower] + data[lower+1] + data[upper] + data[upper-1]) / 4.0d;
            int invertedPeakCount = 0;
          for (int iCandidate = lower + 2; iCandidate <= upper - 2; iCandidate++) {
            if (data[iCandidate] < maxVal) {
              invertedPeakCount++;
            }
          }
            // The ratio is taken against the full region size, not the interior count. For
            // example, 19 interior points below the ends in a 20-point region gives 0.95, which is
            // discarded.
            final double candidateInvertedRatio = invertedPeakCount / (double)region.size();
            if (candidateInvertedRatio > 0.90d) {
            // More than 90% inverted
              logUnless(true, "--> Discarded " + region + " (inverted peak)");
            return false;
          }
          return true;
        }
      })
    );
    
    return filteredRegions;
  }
  
  
  /**
   * Expands regions on both sides until enough flags outside the spectrum or
   * not set have been passed, then retracts each by a fraction of its size.
   * 
   * @param regions initial regions
   * @param spectrum spectrum the regions belong to
   * @param signal boolean[] flags to occupy expanded region
   * @param waterWidth the width of the water region
   * @param maxExpand number of consecutive set flags after which the count restarts
   */
  private  static final List<IntegerRange> extendRegions(
      final List<IntegerRange> regions, 
      final FourierSpectrum spectrum,
      final boolean[] signal,
      final int waterWidth,
      final int maxExpand) {
    // Initialize reference variables
    final double spectrumExpandedRatio = 0.10d;
    final IntegerRange fullRange = spectrum.getPointRange();
    
    /**
     * Returns an expanded region, given another region
     * 
     * @param initialRegion to expand
     * @return {@link IntegerRange} representing an expanded region
     */
    final  Function<IntegerRange, IntegerRange> regionExpander =
      new Function<IntegerRange, IntegerRange>() {
      public IntegerRange apply(IntegerRange initialRegion) {
        // Attempt to maximally extend both sides of the region
        final int maxSize = Math.max(waterWidth, initialRegion.intSize());
        final int MAX_CONSEC = maxExpand;
        // Downfield
        int consecPos = 0; // number of consecutive positive signal values
        int i = initialRegion.getLower();
        int posCount = 0;
        while (posCount < maxSize) {
          // Points outside the spectrum count as unset, so the walk always ends even at the edges.
          if (fullRange.contains(i) && signal[i]) {
            consecPos++;
            // A run of set flags longer than maxExpand, roughly a real peak, restarts the count.
            // The edge then only stops after maxSize further unset points past that peak.
            if (consecPos > MAX_CONSEC) {
              posCount = 0;
            }
          } else {
            posCount++;
            consecPos = 0;
          }
          // The loop decrements once more after the last counted point, so the bound ends one past
          // it.
          i--;
        }
        int downfieldSignal = i ;
        // Upfield
        consecPos = 0; 
        i = initialRegion.getUpper();
        posCount = 0;
        while (posCount < maxSize) {
          if (fullRange.contains(i) && signal[i]) {
            consecPos++;
            if (consecPos > MAX_CONSEC) {
              // Reset PosCount
              posCount = 0;
            }
          } else {
            posCount++;
            consecPos = 0;
          }
          i++;
        }
        int upfieldSignal = i;
        // Optimize the new region
        final IntegerRange newRegion = 
          new IntegerRange(downfieldSignal, upfieldSignal);
        // This is 10% of the expanded size, truncated; a 200-point region gives 20 points, applied
        // at both ends.
        final int retractionSpace = (int)(newRegion.intSize() * spectrumExpandedRatio);
        final IntegerRange expandedRegion = newRegion.expand(retractionSpace, -retractionSpace);
        return expandedRegion;
      }
    };
    
    // The initial set of expanded regions
    final List<IntegerRange> expandedRegions = 
      Lists.newLinkedList(Iterables.transform(regions, regionExpander));
    return expandedRegions;
  }
  
  
  /*
   * Calculates the expected width of the water peak as a fraction of the
   * spectrum's point range.
   * 
   * @param spectrum to examine
   * @return width in points
   */
  private static final int waterWidth(final FourierSpectrum spectrum) {
    // Initialize reference variables
    final double spectrumWaterRatio = 0.00833;
    
    // This is 0.833% of the point count, truncated; 32768 points gives 272.
    final int waterRange = (int)(spectrum.getPointRange().intSize() * spectrumWaterRatio) ;
    return waterRange;
  }

  
  private static final double estimatePeakWidth(
      final FourierSpectrum spectrum,
      final IntegerRange downfieldRange,
      final IntegerRange upfieldRange) {

    // Provide initial valules for quantities needed to estimate peak width
    final double MINIMUM_PEAK_EXTENT = 2.0d;
    final double peakWidth;
    final double initialPeakWidth =     // (pts)
      spectrum.convertScaleInverse(HZ, PTS, 1.0);
    final double MINIMUM_PEAK_FRACTION = 0.01d;   // (fraction of max)

    // Check parameters
    checkNotNull(spectrum);
    checkNotNull(spectrum.getFrequencyData());
    final double[] spectrumData = spectrum.getFrequencyData();

    // Find the largest peak in either region
    double maxPeak = Double.NEGATIVE_INFINITY;
    for(int i = 0; i < spectrumData.length; i++) {
      // Only points inside the two side ranges count, so the central solvent region cannot set the
      // height threshold.
      if (spectrumData[i] > maxPeak && (downfieldRange.contains(i) || upfieldRange.contains(i))) {
        maxPeak = spectrumData[i];
      }
    }
    // If neither side range holds an index of the data, maxPeak stays at negative infinity.
    assert !Double.isInfinite(maxPeak);

    // Compute the minimum peak height
    final double minimumPeakHeight = maxPeak * MINIMUM_PEAK_FRACTION;

    // Find peaks in either region
    final DoubleRange downRange = new DoubleRange(
        spectrum.convertScale(PTS, PPM, downfieldRange.getLower()),
        spectrum.convertScale(PTS, PPM, downfieldRange.getUpper()));
    
    final DoubleRange upRange = new DoubleRange(
        spectrum.convertScale(PTS, PPM, upfieldRange.getLower()),
        spectrum.convertScale(PTS, PPM, upfieldRange.getUpper()));

    // Locate lines in both relevant regions
    final List<double[]> downfieldPeaks = 
      PeakUtils.findProminentPeaks(spectrum, downRange, 20, minimumPeakHeight, true, true);

    final List<double[]> upfieldPeaks = 
      PeakUtils.findProminentPeaks(spectrum, upRange, 20, minimumPeakHeight, true, true);
    // This mutates the list returned for the downfield side.
    downfieldPeaks.addAll(upfieldPeaks);
    
    // Extract the peak widths
    final List<Double> peakWidths = 
      Lists.newLinkedList(
          Lists.transform(downfieldPeaks, new Function<double[], Double>() {
        public Double apply(final double[] rawPeak) {
          // Element 2 of each peak array is read as its width in points.
          return rawPeak[2];
        }
      }));
    if (peakWidths.isEmpty()) {
      log("--> couldn't find a peak. using hard-coded peak width.");
      peakWidth = initialPeakWidth;
    } else {
      Collections.sort(peakWidths);
      // For an even count this takes the upper of the two middle values. With widths {1, 2, 3, 4},
      // index 2 gives 3.
      final int middle = (int)Math.floor(peakWidths.size() / 2.0d);
      peakWidth = peakWidths.get(middle); // N.B. a double
    }
    
    // The doubled width becomes the minimum gap size in points, so a 3-point median gives 6.
    return peakWidth * MINIMUM_PEAK_EXTENT;
  }
  
  
  private static final double noiseThreshold(
      final FourierSpectrum spectrum, 
      final Iterable<IntegerRange> regions) {
    
    // Set any necessary constants
    final double MAX_NOISE_MD_FACTOR = 20.0d;
    final double MIN_NOISE_MD_FRACTION = 0.01d;
    
    // Basic sanity checks on arguments
    checkNotNull(spectrum);
    checkNotNull(regions);
    
    // Compute helper quantities
    final double[] frequencyData = spectrum.getFrequencyData();
    final List<Double> rangeWidths =
      Lists.newLinkedList(Iterables.transform(regions, new Function<IntegerRange, Double>() {
        public Double apply(final IntegerRange range) {
          return range(frequencyData, range.getLower(), range.getUpper()).length();
        }
      }));
    if (rangeWidths.isEmpty()) {
      // With no regions, a threshold of 0 means the sweep test keeps everything.
      return 0.0d;
    }
    
    // Scaled estimate of the noise
    final double mdNoiseEstimate = PeakUtils.estimateNoise(spectrum) * MAX_NOISE_MD_FACTOR;
    
    // Take the larger of the noise estimate and a fraction of the largest sweep
    final double strongestIntegral = Doubles.max(Doubles.toArray(rangeWidths)); 
    // The threshold is the larger of 20 times the noise estimate and 1% of the biggest sweep. With
    // noise 0.5 and a largest sweep of 2000, it is max(10, 20), which is 20.
    return Math.max(mdNoiseEstimate, strongestIntegral * MIN_NOISE_MD_FRACTION);
  }
  
  
  /**
   * Chooses one downfield and one upfield gap by comparing the upper values
   * of the data in each gap, or the nulls if either side has no gaps.
   */
  private static final IntegerRange[] chooseGaps(
      final FourierSpectrum spectrum,
      final List<IntegerRange> downRanges,
      final List<IntegerRange> upRanges) {
    
    // Check arguments for correctness
    final double minGapProminenceFactor = 5.0d;
    checkNotNull(spectrum);
    checkArgument(spectrum.getNumPoints() >= 2);
    checkNotNull(downRanges);
    checkNotNull(upRanges);
    
    // Make (sorted) copies of the incoming arguments
    final List<IntegerRange> downList = Lists.newLinkedList(downRanges);
    Collections.sort(downList);
    final List<IntegerRange> upList   = Lists.newLinkedList(upRanges);
    Collections.sort(upList);
    
    // Log candidates for debugging purposes
    logUnless(true, "--> Choosing from among these gaps:");
    for (final IntegerRange candidateRange : Iterables.concat(downList, upList)) {
      logUnless(true, "-->      " + candidateRange);
    }
    
    // Eliminate the "obvious" cases
    IntegerRange[] gaps = null;
    if (downList.isEmpty() || upList.isEmpty()) {
      gaps = new IntegerRange[]{null, null};
    }
    
    if (gaps == null) {
      assert(!downList.isEmpty() && !upList.isEmpty());
      
      // Convert the ranges into the upper value of their data
      final Function<IntegerRange, Double> rangeExtentOf = new Function<IntegerRange, Double>() {
        public Double apply(final IntegerRange range) {
          final double[] data = spectrum.getFrequencyData();
          // The height of a gap is the highest data value inside it.
          final double high = range(data, range.getLower(), range.getUpper()).getUpper();
          return high;
        }
      };
      
      final List<Double> downHeights = Lists.newLinkedList(Iterables.transform(downList, rangeExtentOf));
      final List<Double> upHeights   = Lists.newLinkedList(Iterables.transform(upList  , rangeExtentOf));

      int downfield = 0;
      boolean done = false;

      // Move downfield to the next region whose height is more than
      // minGapProminenceFactor times the current one, until none is found
      while (!done) {
        done = true;
        // The search starts after the current choice and stops before the last downfield gap. For
        // each candidate it compares against the currently chosen height.
        for (int i = downfield + 1; i < downHeights.size() - 1; i++) {
          final double min      = (double) downHeights.get(downfield);
          final double current  = (double)downHeights.get(i);
          // With heights 1, 3, 6, 9 and a factor of 5, index 2 (6 > 5) is chosen and the search
          // stops there, since 9 is not checked. Each move raises the reference height at least
          // fivefold, so the loop ends.
          if (current > min * minGapProminenceFactor) {
            downfield = i;
            done = false;
            break;
          }
        }
      }
      
      // The upfield search starts from the last gap and moves toward lower indexes, so it mirrors
      // the downfield search.
      int upfield = upHeights.size() - 1;
      done = false;
      
      // Move upfield to the previous region whose height is more than
      // minGapProminenceFactor times the current one, until none is found
      while (!done) {
        done = true;
        for (int i = upfield - 1; i >= 0; i--) {
          final double min      = (double) upHeights.get(upfield);
          final double current  = (double) upHeights.get(i);
          if (current > min * minGapProminenceFactor) {
            upfield = i;
            done = false;
            break;
          }
        }
      }
      
      // Convert indexes back to gap ranges
      gaps = new IntegerRange[]{
          downList.get(downfield),
          upList.get(upfield)
      };
      assert(gaps[0] != null && gaps[1] != null);
    }
      
    return gaps;
  }
  
}
