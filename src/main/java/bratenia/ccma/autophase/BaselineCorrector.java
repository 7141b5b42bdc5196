/*
 * Builds baseline-correction effects for a Fourier spectrum. autoBaseline first calls
 * computeSignalMap, which runs a fixed chain of filters over one shared boolean mask (true means
 * signal). Each filter only ever turns entries to true, so the result is the union of their
 * findings. The unmasked points are then either sampled on a regular stride or picked block by
 * block from the ends toward the centre, and each chosen index becomes a point from
 * localFitPoint's local linear regression. endpointBaseline skips the mask entirely and averages a
 * window at each end to give a two-point correction.
 */
package bratenia.ccma.autophase;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.math.ComplexNumber;
import bratenia.math.NumericUtils;
import bratenia.util.Stopwatch;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.imsl.stat.LinearRegression;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *    This class implements various automatic baseline correction strategies.
 */
public final class BaselineCorrector
{

  /**
   * Return a simple two-point baseline from the mean of the first and last 30 Hz of the spectrum
   * @param sp A {@code FourierSpectrum} to compute baseline from
   * @return A two-point {@link BaselineCorrection} Effect
   * @throws NullPointerException if {@code sp} is of {@code null}
   */
  public static final BaselineCorrection endpointBaseline( FourierSpectrum sp )
  {
    Preconditions.checkNotNull(sp);
    Preconditions.checkNotNull(sp.getFrequencyData());

    // The 30 is passed to the converter as Hz, so each averaged slice spans as many points as 30
    // Hz covers; the cast below truncates that count.
    final double ppmWindow = 30;

    final double[] frequencyData = sp.getFrequencyData();
    final int firstPoint = 0;
    final int lastPoint = frequencyData.length - 1;
    final int windowPoints =
        (int)sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, ppmWindow);
    final double frontSlice = NumericUtils.mean(frequencyData, firstPoint, firstPoint + windowPoints);
    // Mirrors the front slice, starting windowPoints before the last index.
    final double backSlice = NumericUtils.mean(frequencyData, lastPoint - windowPoints, lastPoint);


    final Point2D.Double start = new Point2D.Double(firstPoint, frontSlice);
    // The end x is one past the last index, as in findBreakpoints' final point, so the
    // correction's span covers the whole array.
    final Point2D.Double end = new Point2D.Double(lastPoint + 1, backSlice);

    final BaselineCorrection rv = new BaselineCorrection(start, end);
    assert(rv.hasTwoPoints());
    return rv;
  }

  /**
   * Chooses between two breakpoint strategies using a mask built with isolation on and logging on;
   * the elapsed time covers both mask building and breakpoint selection.
   */
  public static final BaselineCorrection autoBaseline( FourierSpectrum sp, boolean sampleUnmasked )
  {
    GraphicsThreads.checkGraphicsThread(false);
    Preconditions.checkNotNull(sp);
    Preconditions.checkNotNull(sp.getFrequencyData());
    Log.log(Strings.centerWithDashes(" STARTING AUTO BASELINE CORRECTION "));
    final Stopwatch stopper = new Stopwatch();

    final boolean[] signalMask = computeSignalMap(sp, true, false);

    final Point2D[] breakpoints =
        sampleUnmasked ? sampleUnmaskedPoints(sp, signalMask) : findBreakpoints(sp, signalMask);
    Log.logFormat("Generated %d breakpoints in %.2f s\n", breakpoints.length, stopper.elapsedSeconds());
    Log.log(Strings.centerWithDashes(null));

    final BaselineCorrection rv = new BaselineCorrection(breakpoints);
    // findBreakpoints always adds four fixed end points, so its output is never a two-point
    // correction.
    assert(!rv.hasTwoPoints());
    return rv;
  }

  /**
   * Order matters: the high-pass filter asserts the mask is still all false, so it must run first.
   * Isolation runs last so that it smooths the union of every other filter. The returned array is
   * the same one the filters filled.
   */
  public static final boolean[] computeSignalMap( FourierSpectrum sp, boolean isolateSignal, boolean quiet )
  {
    GraphicsThreads.checkGraphicsThread(false);
    Preconditions.checkNotNull(sp);
    Preconditions.checkNotNull(sp.getFrequencyData());
    Log.logUnless(quiet, "Computing signal map:");
    final boolean[] signalMask = new boolean[sp.getNumPoints()];

    applyHighPassFilter(sp, signalMask, quiet);
    applyTallpeakFilter(sp, signalMask, quiet);
    applyDeadRegionFilter(sp, signalMask, quiet);
    applyEffectFilter(sp, signalMask, quiet);
    applyAverageFilter(sp, signalMask, quiet);
    if (isolateSignal) {
      applyIsolationFilter(signalMask, quiet);
    }

    // Counts true entries to report what share of the spectrum ended up as signal.
    float signalPercent = 0;
    for (boolean i : signalMask) { if (i) { signalPercent++; } }
    Log.logFormatUnless(
        quiet, "--> final results: %.1f%% of spectrum is signal\n",
        100.0f * signalPercent / signalMask.length);

    return signalMask;
  }

  /**
   * Compute an estimated baseline value at the specified point.
   * @param idx Index in the spectrum data to fit an estimate for
   * @param data Spectrum data containing point to be fitted
   * @param mask A boolean map where {@code true} values are likely signal, of the same
   * length as {@code data}
   * @return an (X, Y) estimate from a linear regression of {@code idx} and nearby background
   * points, or the raw value at {@code idx} if it is signal and too few nearby points are background
   */
  public static final Point2D localFitPoint( int idx, double[] data, boolean[] mask )
  {
    Preconditions.checkArgument(mask == null || mask.length == data.length);
    Preconditions.checkArgument(idx >= 0 && idx < data.length);

    final int windowSize = 50;
    final double signalFraction = 0.5;
    // Half-width of the neighbourhood, at least 1; for 10000 points it is 200 on each side.
    final int hWindow = Math.max(1, data.length / windowSize);
    int nBackground = 0;
    final LinearRegression lr = new LinearRegression(1, true);

    /*
     * Fit a line through idx and the nearby points that the mask
     * marks as background.
     */
    if (mask != null) {
      // idx is always fed to the regression, even when it is signal. When dir is 0 and idx is
      // background, idx is added twice more, so nBackground can reach 2*hWindow, which matches the
      // denominator below.
      lr.update(new double[] { idx }, data[idx]);
      for (int dir = 0; dir < hWindow; dir++) {
        if (idx - dir >= 0 && !mask[idx - dir]) {
          lr.update(new double[] { idx - dir }, data[idx - dir]);
          nBackground++;
        }
        if (idx + dir < data.length && !mask[idx + dir]) {
          lr.update(new double[] { idx + dir }, data[idx + dir]);
          nBackground++;
        }
      }
    }

    // Background points always get the fitted value. A signal point gets it only if more than half
    // the neighbourhood slots are background; with hWindow 200 that means more than 200 of 400
    // hits. betas[0] is read as the intercept and betas[1] as the slope.
    if (!mask[idx] || nBackground / (double)(hWindow * 2) > signalFraction) {
      final double[] betas = lr.getCoefficients();
      return new Point2D.Double(idx, idx * betas[1] + betas[0]);
    } else {
      return new Point2D.Double(idx, data[idx]);
    }
  }

  //-------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------

  private static class IndexedMagnitude implements Comparable
  {
    private final int index;
    private final double magnitude;
    public IndexedMagnitude( int idx, double mag ) { index = idx; magnitude = mag; }
    public int getIndex() { return index; }
    public int compareMagnitude( IndexedMagnitude b ) {
      final double diff = this.magnitude - b.magnitude;
      if (diff < 0) { return -1; }
      else if (diff > 0) { return 1; }
      else { return 0; }
    }
    @Override public int compareTo(Object obj) { return compareMagnitude((IndexedMagnitude)obj); }
  }

  /**
   * Detrends the spectrum and estimates what fraction of points are quiet. It then ranks points by
   * absolute detrended value, ascending, and marks every point above that fraction, plus a radius
   * around each, as signal.
   */
  private static final void applyHighPassFilter
  (FourierSpectrum sp,
   boolean[] signalMask,
   boolean quiet)
  {
    Preconditions.checkNotNull(sp);
    Preconditions.checkNotNull(signalMask);
    Preconditions.checkArgument(signalMask.length > 0);
    final double detrendingWindowPpm = 50;
    final double noiseAllowanceHz = 100;
    final double signalPlusNoiseWindowHz = 10;
    // Only meaningful with assertions on; it documents that this filter expects a fresh mask.
    for (boolean b : signalMask) { assert(!b); }

    final int detrendingWindowPts =
        (int)sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, detrendingWindowPpm);
    final double[] detrendedSpectrum = subtractMovingMean(sp.getFrequencyData(), detrendingWindowPts);
    final double backgroundNoiseFraction = quietRegionFraction(
        detrendedSpectrum, (int)sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, noiseAllowanceHz));

    final IndexedMagnitude[] pointRank = new IndexedMagnitude[detrendedSpectrum.length];
    for (int i = 0; i < pointRank.length; i++) {
      pointRank[i] = new IndexedMagnitude(i, Math.abs(detrendedSpectrum[i]));
    }
    Arrays.sort(pointRank);
    int nSignal = 0;
    final IntegerRange spectrumRange = new IntegerRange(0, signalMask.length - 1);
    // Radius is half the point count for 10 Hz, using integer division; for example, 21 points
    // gives 10.
    final int radius = (int)sp.convertScaleInverse(
        FrequencyUnit.HZ, FrequencyUnit.PTS, signalPlusNoiseWindowHz) / 2;
    // With 10000 points and a quiet fraction of 0.8, ranks 8000 to 9999 are treated as signal: the
    // 2000 largest magnitudes.
    for (int i = (int)(pointRank.length * backgroundNoiseFraction); i < pointRank.length; i++) {
      final int idx = pointRank[i].getIndex();
      final int lftMargin = spectrumRange.clamp(idx - radius);
      final int rgtMargin = spectrumRange.clamp(idx + radius);
      for (int j = lftMargin; j <= rgtMargin; j++) {
        // The mask started empty, so counting only newly set entries also gives the filter's
        // total.
        if (!signalMask[j]) { nSignal++; signalMask[j] = true; }
      }
    }

    Log.logFormatUnless(
        quiet, "--> 'High Pass' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
        nSignal * 100.0f / signalMask.length, nSignal * 100.0f / signalMask.length);
  }

  /**
   * Subtracts from each point the mean of a centred window of 2*hWindow+1 values; outside the
   * array the nearest end value is repeated. For example, window 7 gives hWindow 3, and at i 0 the
   * slots for j -3 to -1 all hold spectrum[0]. An even window of 8 still gives 9 slots.
   */
  private static final double[] subtractMovingMean( double[] spectrum, int detrendingWindow )
  {
    Preconditions.checkNotNull(spectrum);
    Preconditions.checkArgument(spectrum.length > 0);
    // Requiring more than 2 keeps hWindow at least 1.
    Preconditions.checkArgument(detrendingWindow > 2);

    final double[] rv = new double[spectrum.length];
    final int hWindow = detrendingWindow / 2;
    // Reused for every point; the inner loop overwrites all 2*hWindow+1 slots each time, so no
    // stale values remain.
    final double[] localWindow = new double[hWindow * 2 + 1];
    for (int i = 0; i < spectrum.length; i++) {
      final int lftMargin = i - hWindow;
      final int rgtMargin = i + hWindow;
      int idx = 0;
      for (int j = lftMargin; j <= rgtMargin; j++) {
        if (j < 0) { localWindow[idx] = spectrum[0]; }
        else if (j >= spectrum.length) { localWindow[idx] = spectrum[spectrum.length - 1]; }
        else { localWindow[idx] = spectrum[j]; }
        idx++; // Do this here so j can still be used to read in data
      }
      rv[i] = spectrum[i] - NumericUtils.mean(localWindow);
    }

    return rv;
  }

  /**
   * Returns the fraction of all points whose magnitude is within three standard deviations of the
   * quietest bins. For example, length 10000 and window 100 give bins starting at 100, 200, and so
   * on up to 9800: 98 bins, with the first bin and the tail skipped.
   */
  private static final double quietRegionFraction( double[] spectrum, int window )
  {
    Preconditions.checkNotNull(spectrum);
    Preconditions.checkArgument(spectrum.length > 0);
    Preconditions.checkArgument(window >= 0);
    final DoubleRange fullQuiet = new DoubleRange(0.05, 0.35);
    final double peakMultiplier = 3;

    final int nBins = spectrum.length / window - 1;
    final int qualifiedDataSize = nBins * window;
    final List<ScoredRange> binnedMaxima = new ArrayList<ScoredRange>(nBins);
    for (int i = window; i < qualifiedDataSize; i += window) {
      final int lft = i;
      final int rgt = i + window - 1;
      // Each bin's score is the length() of PeakUtils.rangeOf over the bin's inclusive bounds lft
      // to rgt.
      final double maximum = PeakUtils.rangeOf(spectrum, lft, rgt).length();
      binnedMaxima.add(new ScoredRange(lft, rgt, maximum));
    }
    // Ascending order, so the lowest-scoring bins come first.
    Collections.sort(binnedMaxima);

    /**
     *    Now that we have the bins sorted by how noisy they appear to be, grab the ones
     * that we think are self-consistent definitely non-peak background noise and compute
     * how much of the spectrum data lies within three standard deviations of zero.
     */
    final int quietLower = (int)(binnedMaxima.size() * fullQuiet.getLower());
    // With 98 bins this keeps ranks 4 to 33, which is 30 bins and 3000 values. It deliberately
    // skips the very lowest-scoring bins as well as the noisier ones.
    final int quietUpper = (int)(binnedMaxima.size() * fullQuiet.getUpper());
    final double[] quietNumbers = new double[(quietUpper - quietLower) * window];
    int idx = 0;
    for (int j = quietLower; j < quietUpper; j++) {
      final ScoredRange curBin = binnedMaxima.get(j);
      for (int i : (Iterable<Integer>) curBin.getRange()) {
        quietNumbers[idx++] = spectrum[i];
      }
    }
    // Holds only if iterating each bin's range yields exactly window indices.
    assert(idx == quietNumbers.length);

    // Three standard deviations of the quiet values, used as an absolute-value cutoff.
    final double sigma2 = peakMultiplier * NumericUtils.stdDev(quietNumbers, 0, idx - 1);
    int nQuiet = 0;
    // Tested against the whole spectrum, including the edge bins left out of the binning.
    for (double x : spectrum) { if (Math.abs(x) <= sigma2) { nQuiet++; } }

    return (double)nQuiet / spectrum.length;
  }

  /**
   * Smooths a rebuilt FID with exponential decay and finds prominent peaks above twice the
   * positive mean. It drops peaks inside the central range, narrows the rest, and marks each
   * remaining peak's profile as signal.
   */
  private static final void applyTallpeakFilter
  (FourierSpectrum sp,
   boolean[] signalMask,
   boolean quiet)
  {
    Preconditions.checkNotNull(sp);
    Preconditions.checkNotNull(signalMask);
    Preconditions.checkArgument(signalMask.length > 0);
    final double detectionLimit = 2;
    final double fractionProfileWidth = 0.94;

    final double[] spectralData = sp.getFrequencyData();
    double spectrumMean = 0;
    // Sums only positive values but divides by the full length; for [4, -2, 0, 2] this gives 6/4 =
    // 1.5.
    for (double x : spectralData) { if (x > 0) { spectrumMean += x; } }
    spectrumMean /= spectralData.length;
    final double expDecay = 1;
    final double awayFromEdge = 1;
    final double minPeakWdth = sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, awayFromEdge);
    // The search range runs from point 1 to point length-2, converted to ppm, which keeps both end
    // points out of it.
    final double firstInternalPpm = sp.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, awayFromEdge);
    final double lastInternalPpm = sp.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, spectralData.length - 2);
    final ComplexNumber[] fid = FidTransforms.buildFidFromSpectrum(spectralData);
    FidTransforms.applyExponentialDecay(fid, sp.getSpecWidth(), expDecay);
    final List<double[]> tallestPeaks = PeakUtils.findProminentPeaksInRange(
        FidTransforms.phaseCorrectedReal(fid),
        sp.getSpecWidth(), sp.getSpecFreq(), sp.originPoint(), new DoubleRange(firstInternalPpm, lastInternalPpm),
        1000, spectrumMean * detectionLimit, false, true);
    // Each peak array is used as [0] height, [1] position compared against this point range, and
    // [2] width.
    final IntegerRange flankingRegion = centralRange(sp);
    peakDeconvolutionLoop:
      for (int i = tallestPeaks.size() - 1; i >= 0; i--) {
        final double[] peak = tallestPeaks.get(i);
        if (flankingRegion.contains(peak[1])) {
          tallestPeaks.remove(i);
          continue peakDeconvolutionLoop;
        }
        final double peakHt = peak[0];
        final double peakWdth = peak[2];
        final double narrowedWdth = peakWdth - minPeakWdth;
        // Narrows each peak by one Hz's worth of points while keeping height times width fixed:
        // height 10 and width 5 narrowed by 1 become height 12.5 and width 4, a product of 50 in
        // both cases.
        peak[0] = peakHt * peakWdth / narrowedWdth;
        peak[2] = narrowedWdth;
      }

    /**
     *    Mark the recorded points that fall within the (narrowed) profile of each
     * remaining tall peak as signal.
     */
    final IntegerRange spectrumRange = new IntegerRange(0, spectralData.length - 1);
    int nSignal = 0;
    int nNewSignal = 0;
    for (double[] peak : tallestPeaks) {
      final PeakProfile profile = PeakProfile.create(peak[1], peak[2], fractionProfileWidth);
      final IntegerRange peakRange = spectrumRange.unionWith(profile.toIntRange());
      // The upper bound is exclusive here, unlike the IntegerRange iteration used by the effect
      // filter.
      for (int i = peakRange.getLower(); i < peakRange.getUpper(); i++) {
        nSignal++;
        if (!signalMask[i]) {
          nNewSignal++;
          signalMask[i] = true;
        }
      }
    }

    Log.logFormatUnless(
        quiet, "--> 'Tallpeak' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
        nSignal * 100.0f / signalMask.length, nNewSignal * 100.0f / signalMask.length);
  }

  /**
   * Marks every point of the central range as signal, from its lower bound up to but not including
   * its upper bound.
   */
  private static final void applyDeadRegionFilter
  (FourierSpectrum sp,
   boolean[] signalMask,
   boolean quiet)
  {
    Preconditions.checkNotNull(sp);
    Preconditions.checkNotNull(signalMask);
    Preconditions.checkArgument(signalMask.length > 0);

    final IntegerRange flankingRegion = centralRange(sp);
    final int lftMargin = flankingRegion.getLower();
    final int rgtMargin = flankingRegion.getUpper();
    int nSignal = 0;
    int nNewSignal = 0;

    for (int i = lftMargin; i < rgtMargin; i++) {
      nSignal++;
      if (!signalMask[i]) {
        nNewSignal++;
        signalMask[i] = true;
      }
    }

    Log.logFormatUnless(
        quiet, "--> 'Dead Region' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
        nSignal * 100.0f / signalMask.length, nNewSignal * 100.0f / signalMask.length);
  }

  /**
   * Marks the region of each RegionDeletion effect as signal. A region containing the centre point
   * is first widened by flankingRegion points, given to expand as -flankingRegion and
   * +flankingRegion. The 100 is converted as Hz.
   */
  private static final void applyEffectFilter
  (FourierSpectrum sp,
   boolean[] signalMask,
   boolean quiet)
  {
    Preconditions.checkNotNull(sp);
    Preconditions.checkNotNull(signalMask);
    Preconditions.checkArgument(signalMask.length > 0);
    final double flankingRegionPpm = 100;

    final IntegerRange userRange = new IntegerRange(0, signalMask.length - 1);
    final int centerPoint = signalMask.length / 2;
    final int flankingRegion =
        (int)sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, flankingRegionPpm);
    int nSignal = 0;
    int nNewSignal = 0;

    for (Effect effect : sp.getEffects()) {
      if (effect instanceof RegionDeletion) {
        IntegerRange region = ((RegionDeletion)effect).getRegion().toIntRange();
        if (region.contains(centerPoint)) {
          region = region.expand(flankingRegion * -1, flankingRegion);
        }

        // Overlapping regions are counted again in nSignal but set only once in the mask.
        for (int i : (Iterable<Integer>) region.unionWith(userRange)) {
          nSignal++;
          if (!signalMask[i]) {
            nNewSignal++;
            signalMask[i] = true;
          }
        }
      }
    }

    Log.logFormatUnless(
        quiet, "--> 'Effect' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
        nSignal * 100.0f / signalMask.length, nNewSignal * 100.0f / signalMask.length);
  }

  /**
   * Removes the straight line joining the first and last points. The threshold is the mean of the
   * detrended values that are zero or more, and points above it are marked as signal.
   */
  private static final void applyAverageFilter
  (FourierSpectrum sp,
   boolean[] signalMask,
   boolean quiet)
  {
    Preconditions.checkNotNull(sp);
    Preconditions.checkNotNull(signalMask);
    Preconditions.checkArgument(signalMask.length > 0);

    final double[] data = sp.getFrequencyData();
    final int lst = data.length - 1;
    // For data[0] 2, data[lst] 12 and lst 10, the slope is 1 and the intercept is 2.
    final double lftSlope = slope(0, data[0], lst, data[lst]);
    final double lftIntercept = intercept(0, data[0], lst, data[lst]);
    final double[] detrendedData = new double[data.length];
    double sigThreshold = 0;
    double nSig = 0;

    // Stops before the last index, so detrendedData[lst] stays 0. The threshold is a mean of
    // non-negative values, so the last point is never marked by this filter.
    for (int i = 0; i < data.length - 1; i++) {
      final double lineVal = i * lftSlope + lftIntercept;
      detrendedData[i] = data[i] - lineVal;
      if (detrendedData[i] >= 0) {
        sigThreshold += detrendedData[i];
        nSig++;
      }
    }

    sigThreshold /= nSig;
    int nSignal = 0;
    int nNewSig = 0;
    for (int i = 0; i < signalMask.length; i++) {
      if (detrendedData[i] > sigThreshold) {
        nSignal++;
        if (!signalMask[i]) {
          nNewSig++;
          signalMask[i] = true;
        }
      }
    }

    Log.logFormatUnless(
        quiet, "--> 'Average' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
        nSignal * 100.0f / signalMask.length, nNewSig * 100.0f / signalMask.length);
  }

  /**
   * Uses a sliding box of length/50 points and marks a point as signal when more than half the box
   * is signal. With 10000 points the box is 200 wide, so more than 100 signal points are needed.
   */
  private static final void applyIsolationFilter( boolean[] signalMask, boolean quiet )
  {
    Preconditions.checkNotNull(signalMask);
    Preconditions.checkArgument(signalMask.length > 0);
    final int boxcarWindow = 50;
    final double signalThreshold = 0.5;

    // Decisions are written to a copy, so the running sum reads only the incoming mask and points
    // newly set here do not feed later windows.
    final boolean[] finalMask = Arrays.copyOf(signalMask, signalMask.length);
    final int windowPtsClean = signalMask.length / boxcarWindow;
    final int hWindow = windowPtsClean / 2;
    int curWindowSignal = 0;
    // Primes the sum with indices 0 to 2h-1. The first loop step drops index 0 and adds index 2h,
    // so at position i the window covers i-h+1 to i+h.
    for (int i = 0; i < hWindow * 2; i++) { curWindowSignal += signalMask[i] ? 1 : 0; }
    int nSignal = 0;
    int nNewSignal = 0;
    for (int i = hWindow; i < signalMask.length - hWindow; i++) {
      /*
       *    Mark this point as signal if most of the window around it
       * is signal.
       */
      curWindowSignal -= signalMask[i - hWindow] ? 1 : 0;
      curWindowSignal += signalMask[i + hWindow] ? 1 : 0;
      if (curWindowSignal / (double)windowPtsClean > signalThreshold) {
        finalMask[i] = true;
      }

      // These counts cover only the positions the sliding loop visits, not the h points at each
      // end.
      nSignal += signalMask[i] ? 1 : 0;
      nNewSignal += !signalMask[i] && finalMask[i] ? 1 : 0;
    }
    // Copied back element by element because callers hold this very array.
    for (int i = 0; i < finalMask.length; i++) {
      signalMask[i] = finalMask[i];
    }

    Log.logFormatUnless(
        quiet, "--> 'Isolation' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n",
        nSignal * 100.0f / signalMask.length, nNewSignal * 100.0f / signalMask.length);
  }

  /**
   * Pick baseline breakpoints by scanning each half of the spectrum in blocks from
   * the ends toward the centre, plus fixed points near both ends.
   */
  private static final Point2D[] findBreakpoints( FourierSpectrum sp, boolean[] signalMap )
  {
    Preconditions.checkNotNull(sp);
    Preconditions.checkNotNull(sp.getFrequencyData());
    Preconditions.checkArgument(sp.getNumPoints() > 0);

    final int signalBlocks = 30;
    final double[] spectrum = sp.getFrequencyData();
    // For 3000 points this gives 100 points per block with the midpoint at 1500; the forward scan
    // visits j from 100 to 1300.
    final int pnts_per_block = spectrum.length / signalBlocks;
    final int specMidpoint = spectrum.length / 2;
    assert(pnts_per_block >= 4);
    final List<Point2D> rv = Lists.newLinkedList();
    // Starting one block below 0 makes the spacing test pass for the first block.
    int prevBreakpoint = -pnts_per_block;

    /**
     *    For each block: if it contains background but does not start with it, and it
     * lies more than a block past the previous breakpoint, restart the block at its first
     * background point.  Otherwise take the middle background point of the block as a
     * breakpoint, unless it lies within half a block of the previous breakpoint.
     */
    for (int j = pnts_per_block; j < specMidpoint - pnts_per_block; j += pnts_per_block) {
      int baselinePosns = 0;
      int topOfRange = -1;
      for (int k = 0; k < pnts_per_block; k++) {
        baselinePosns += signalMap[j + k] ? 0 : 1;
        if (topOfRange == -1) {
          // Once set, topOfRange stays fixed, so it records the first background index in the
          // block.
          topOfRange = signalMap[j + k] ? -1 : j + k; // first background index in the block
        }
      }

      // Setting j to topOfRange minus a block makes the loop increment land j exactly on
      // topOfRange, so the next pass scans a block that starts on background.
      if (topOfRange != -1 && topOfRange != j && j > prevBreakpoint + pnts_per_block) {
        // Need to back up to re-search previous block
        j = topOfRange - pnts_per_block;
      } else if (baselinePosns != 0) {
        // Walks until half the block's background points have been passed; with 40 background
        // points the breakpoint is the 20th.
        int endRange = baselinePosns / 2;
        for (int k = 0; k < pnts_per_block; k++) {
          endRange -= signalMap[j + k] ? 0 : 1;
          if (endRange <= 0) {
            final int breakpoint = j + k;
            // Keeps breakpoints at least half a block apart.
            if (breakpoint > prevBreakpoint + pnts_per_block / 2) {
              rv.add(localFitPoint(breakpoint, spectrum, signalMap));
              prevBreakpoint = breakpoint;
            }
            k = pnts_per_block; // short circuit nested loop
          }
        }
      }
    }

    // Mirrors the forward pass from the top end, starting one block beyond the array so that the
    // first spacing test passes.
    prevBreakpoint = spectrum.length + pnts_per_block;
    for (int j = spectrum.length - 1 - pnts_per_block; j >= specMidpoint + pnts_per_block; j -= pnts_per_block) {
      int baselinePosns = 0;
      int topOfRange = -1;
      for (int k = 0; k < pnts_per_block; k++) {
        baselinePosns += signalMap[j - k] ? 0 : 1;
        if (topOfRange == -1) {
          topOfRange = signalMap[j - k] ? -1 : j - k; // last background index in the block
        }
      }

      if (topOfRange != -1 && topOfRange != j && j < prevBreakpoint - pnts_per_block) {
        // Need to back up to re-search previous block
        j = topOfRange + pnts_per_block;
      } else if (baselinePosns != 0) {
        int endRange = baselinePosns / 2;
        for (int k = 0; k < pnts_per_block; k++) {
          endRange -= signalMap[j - k] ? 0 : 1;
          if (endRange <= 0) {
            final int breakpoint = j - k;
            if (breakpoint < prevBreakpoint - pnts_per_block / 2) {
              rv.add(localFitPoint(breakpoint, spectrum, signalMap));
              prevBreakpoint = breakpoint;
            }
            k = pnts_per_block; // short circuit nested loop
          }
        }
      }
    }

    final int lastItem = spectrum.length - 1;
    // Four fixed points: both ends plus three-quarters of a block in from each end, for example 75
    // and lastItem-75 when blocks are 100. The final x is shifted by one, as in endpointBaseline.
    rv.add(localFitPoint(0, spectrum, signalMap));
    rv.add(localFitPoint((3 * pnts_per_block) / 4, spectrum, signalMap));
    rv.add(localFitPoint(lastItem - (3 * pnts_per_block) / 4, spectrum, signalMap));
    final Point2D finalEndpoint = localFitPoint(lastItem, spectrum, signalMap);
    rv.add(new Point2D.Double(finalEndpoint.getX() + 1, finalEndpoint.getY()));

    // Order is forward points ascending, then backward points descending, then the four fixed
    // points; nothing here sorts them.
    return rv.toArray(new Point2D[rv.size()]);
  }

  /**
   * Fits a point at every lag-th index that the mask marks as background. For 32768 points the lag
   * is 6, giving indices 0, 6, 12 and so on, about 5000 candidates in all.
   */
  private static final Point2D[] sampleUnmaskedPoints
  (FourierSpectrum sp,
   boolean[] signalMask)
  {
    Preconditions.checkNotNull(sp);
    Preconditions.checkNotNull(sp.getFrequencyData());
    Preconditions.checkArgument(sp.getNumPoints() > 0);
    Preconditions.checkNotNull(signalMask);
    Preconditions.checkArgument(signalMask.length == sp.getNumPoints());
    final int interestingPoints = 5000;
    final List<Point2D> rv = Lists.newLinkedList();

    final double[] spectralData = sp.getFrequencyData();
    final int lag = Math.max(1, spectralData.length / interestingPoints);
    for (int i = 0; i < spectralData.length; i += lag) {
      if (!signalMask[i]) {
        rv.add(localFitPoint(i, spectralData, signalMask));
      }
    }

    return rv.toArray(new Point2D[rv.size()]);
  }

  /**
   * Returns the centre index plus or minus the point count for 250 Hz, clamped to the spectrum's
   * point range.
   */
  private static final IntegerRange centralRange( FourierSpectrum sp )
  {
    final double dodgeFactor = 250;
    final double[] spectralData = sp.getFrequencyData();
    final IntegerRange spectrumRange = sp.getPointRange();
    final int centerPoint = spectralData.length / 2;
    final int dodgeRadius = (int)sp.convertScaleInverse(FrequencyUnit.HZ, FrequencyUnit.PTS, dodgeFactor);
    final int lftMargin = spectrumRange.clamp(centerPoint - dodgeRadius);
    final int rgtMargin = spectrumRange.clamp(centerPoint + dodgeRadius);
    return new IntegerRange(lftMargin, rgtMargin);
  }

  private static final double slope( double x0, double y0, double x1, double y1 )
  {
    // Equal x values would divide by zero, so they are rejected before the subtraction.
    if (x0 == x1) { throw new IllegalArgumentException("can't get slope of vertical line"); }
    final double betaOne = (y1 - y0) / (x1 - x0);
    return betaOne;
  }

  private static final double intercept( double x0, double y0, double x1, double y1 )
  {
    final double betaOne = slope(x0, y0, x1,  y1);
    // Averages the intercepts implied by each endpoint. In exact arithmetic both are equal, and
    // with x0 at 0 the result is y0.
    final double betaZero = (y0 - betaOne * x0 + (y1 - betaOne * x1)) / 2.0d;
    return betaZero;
  }

  /**
   * Pairs an index range with a score so that bins sort by score, lowest first. The raw Comparable
   * casts its argument, so only ScoredRange may be compared.
   */
  private static class ScoredRange implements Comparable
  {
    private final IntegerRange range;
    private final double score;
    public ScoredRange( int lft, int rgt, double score )
    {
      this.range = new IntegerRange(lft, rgt);
      this.score = score;
    }
    public IntegerRange getRange() { return this.range; }
    public int compareScore( ScoredRange b ) {
      final double diff = this.score - b.score;
      if (diff < 0) { return -1; }
      else if (diff > 0) { return 1; }
      else { return 0; }
    }
    @Override public int compareTo( Object obj ) { return compareScore((ScoredRange)obj); }
  }

}
