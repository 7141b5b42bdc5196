/*
 * Produces the bin list for a BinningSettings: evenly spaced bins across a range, or targeted bins
 * taken from the peaks and regions of a compound set. Both paths fill an instance's bins map
 * through putBin, bucket name to range to index, then turn it into NamedBin or TargetedBin objects
 * in sorted order. Targeted binning places each compound on one shared reference spectrum at the
 * lower and upper pH of its bounds, and each bin spans both positions. Work is cancellable through
 * a Latch and reports progress through scaled shares of a Ratio.
 */
package bratenia.ccma.binning2;

import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.binning3.BinningSettings;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;
import bratenia.util.ratio.BoundedCounter;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;
import bratenia.util.ratio.ScaledRatio;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.UUID;

public final class BinBuilder {

    // ========
    // Constructor
    // ========
    private BinBuilder() {

    }

    // ========
    // Private Properties
    // ========
    // bin name to (range to index)
    private SortedMap bins = Maps.newTreeMap();

    // ========
    // Static Methods
    // ========
    public static List binSpectrum(
            BinningSettings config,
            Latch latch, Ratio ratio
    ) {
        // The targeted branch below hands the compound set lookup to the graphics thread through
        // GraphicsResultTask and uses its result.
        GraphicsThreads.checkGraphicsThread(false);
        if (config == null) {
            throw new IllegalArgumentException("recieved null config!");
        }
        if (latch == null) {
            latch = Latch.NEVER;
        }
        if (ratio == null) {
            ratio = Ratio.ZERO;
        }
        // A method no case handles leaves this null, and null is returned.
        List bins = null;
        switch (config.getMethod()) {
            case STANDARD:
                bins = binStandard(
                        config.getBinSize(),
                        config.getBinningRange(),
                        config.isNumberOfBins(),
                        latch, ratio);
                break;
            case TARGETED:
                final CompoundSetLibrary cslib = CompoundLibrary.getCompoundSets();
                final UUID setId = config.getCompoundSet();
                final CompoundSet compoundSet = (CompoundSet) new GraphicsResultTask() {
                    public CompoundSet fetchSet() {
                        assert cslib.containsSet(setId);
                        return cslib.getSet(setId);
                    }

                    @Override
                    public Object compute() {
                        return fetchSet();
                    }
                }.computeOnGraphicsThread();

                // Loading takes 90% of progress and peak binning 10%; null or empty compounds give
                // an empty list.
                Set compounds = CompoundLibrary.getInstance().loadCompounds(compoundSet, latch, new ScaledRatio(ratio, 0.90));
                if (compounds == null || compounds.isEmpty()) {
                    bins = Collections.emptyList();
                } else {
                    bins = binPeaks(compounds, latch, new ScaledRatio(ratio, 0.10));
                }
                break;
            case CUSTOM:
                //shouldn't be using this class to bin custom regions
                throw new IllegalStateException("BinBuilder does not apply to" +
                                                "custom binning.");
              default:
                break;
            }
        return bins;
    }

    // ========
    // Standard Binning Methods
    // ========
    static List binStandard(
            double size, DoubleRange range, boolean numberBins,
            Latch latch, Ratio ratio
    ) {
        if (latch == null) {
            latch = Latch.NEVER;
        }
        if (ratio == null) {
            ratio = Ratio.ZERO;
        }
        // Bins are laid from the upper bound downward in steps of size, each indexed by position;
        // size must be positive or mid never drops below min.
        BinBuilder builder = new BinBuilder();

        double right = range.getUpper();
        double min = range.getLower();
        int i = 0;
        double left = right;
        // Example: range 0–10 with size 3 makes 10–7, 7–4 and 4–1 in the loop, leaving left at 1.
        double mid = Math.max(right - size, min);

        BoundedCounter counter = new BoundedCounter(new ScaledRatio(ratio, 0.15),
                (int) Math.round(range.length() / size));
        while (mid >= min && !latch.isTripped()) {
            builder.putBin("**standard bin**", new DoubleRange(left, Math.max(min, mid)), i);
            counter.increment();
            i++;
            left = mid;
            mid -= size;
        }

        // The strip from left to min is added only when complete. With numberBins it needs
        // round(length/size) to differ from the bins made: round(10/3) is 3, equal to three bins,
        // so 1–0 is dropped. Otherwise it needs at least 0.0001 width, so 1–0 is kept.
        if (left > min && !latch.isTripped()) {
            boolean complete;
            if (numberBins) {
                long actualSize = Math.round(range.length() / size);
                int uncommittedSize = ((SortedMap) builder.bins.get("**standard bin**")).size();
                complete = actualSize != uncommittedSize;
            } else {
                double remainder = Math.abs(min - left);
                complete = remainder >= 0.0001;
            }
            if (complete) {
                builder.putBin("**standard bin**", new DoubleRange(left, min), i);
            }
        }
        return builder.collectStandardBins(latch, new ScaledRatio(ratio, 0.85));

    }

    // ========
    // Peak Binning Methods
    // ========
    static List binPeaks(Set compounds, Latch latch, Ratio ratio) {
        // One reference spectrum is shared by all compounds and its pH is changed per compound, so
        // they are processed one at a time; non-peak compounds must be RegionCompound or the cast
        // fails.
        BinBuilder builder = new BinBuilder();

        if (latch == null) {
            latch = Latch.NEVER;
        }
        if (ratio == null) {
            ratio = Ratio.ZERO;
        }
        FourierSpectrum target = FourierSpectrum.createDefault(800.0);
        target.setSpecWidth(12000.0);

        // The calibration linewidth is 1.5 × numPoints / 12000, using the spectral width set just
        // above.
        final double tweak = 1.5 * target.getNumPoints() / 12000.0;
        target.setCalibPeak(target.getCalibPeak().withLinewidth(tweak).withTolerance(100.0));


        BoundedCounter counter = new BoundedCounter(
                new ScaledRatio(ratio, 0.50),
                compounds.size());
        for (Object obj : compounds) {
            if (latch.isTripped()) {
                break;
            }
            Compound compound = (Compound) obj;
            if (compound.isPeak()) {
                builder.addPeakBins((PeakCompound) compound, target);
            } else {
                builder.addPeakGroupBins((RegionCompound) compound, target);
            }
            counter.increment();
        }

        return builder.collectTargetedBins(latch, new ScaledRatio(ratio, 0.50));
    }

    // ========
    // Private Peak Binning Methods
    // ========
    private void addPeakBins(PeakCompound compound, FourierSpectrum target) {
        // For each peak index, unions its range at the lower-bound pH with its range at the
        // upper-bound pH and stores it under the compound name; infinite unions are skipped.
        Preconditions.checkNotNull(compound);
        Preconditions.checkNotNull(target);

        final DoubleRange bounds_phaseLo = compound.getBounds();

        final PeakCompound substances_phaseLo = new PeakCompound(compound);
        // setPH must precede each setSpectrum call so each copy is attached while the target
        // carries its own pH.
        target.setPH(new PHValue(bounds_phaseLo.getLower()));
        substances_phaseLo.setSpectrum(target);

        final PeakCompound substances_phaseHi = new PeakCompound(compound);
        target.setPH(new PHValue(bounds_phaseLo.getUpper()));
        substances_phaseHi.setSpectrum(target);

        for (int j = 0, n = compound.size(); j < n; j++) {
            DoubleRange range_phaseLo = peakRange(target, substances_phaseLo, j);
            final DoubleRange range_phaseHi = peakRange(target, substances_phaseHi, j);
            final DoubleRange binRange = range_phaseLo.unionWith(range_phaseHi);
            if (!binRange.isInfinite()) {
                putBin(compound.getName(), binRange.toDoubleRange(), j);
            }
        }
    }

    /**
     * Same two-pH union as addPeakBins, but reading each region's range directly with rangeAt.
     */
    private void addPeakGroupBins(RegionCompound compound, FourierSpectrum target) {
        Preconditions.checkNotNull(compound);
        Preconditions.checkNotNull(target);


        final DoubleRange bounds_phaseLo = compound.getBounds();

        final RegionCompound region_phaseLo = new RegionCompound(compound);
        target.setPH(new PHValue(bounds_phaseLo.getLower()));
        region_phaseLo.setSpectrum(target);

        final RegionCompound region_phaseHi = new RegionCompound(compound);
        target.setPH(new PHValue(bounds_phaseLo.getUpper()));
        region_phaseHi.setSpectrum(target);

        for (int i = 0, n = compound.size(); i < n; i++) {
            final DoubleRange range_phaseLo = region_phaseLo.rangeAt(i);
            final DoubleRange range_phaseHi = region_phaseHi.rangeAt(i);
            final DoubleRange binRange = range_phaseLo.unionWith(range_phaseHi);
            if (!binRange.isInfinite()) {
                putBin(compound.getName(), binRange.toDoubleRange(), i);
            }
        }
    }

    /**
     * Creates the bucket map on first use; re-putting an existing bucket changes nothing.
     */
    private void putBin(String bucket, DoubleRange range, int value) {
        final SortedMap map;
        if (bins.containsKey(bucket)) {
            map = (SortedMap) bins.get(bucket);
        } else {
            map = Maps.newTreeMap();
        }
        map.put(range, value);
        bins.put(bucket, map);
    }

    /**
     * Shifts the intensity range by the offsets of the peak range's ends from its midpoint and
     * joins both shifted copies. An infinite range makes both offsets zero. Example: range
     * 3.0–3.2, midpoint 3.1, intensity 3.05–3.15 give 2.95–3.05 and 3.15–3.25.
     */
    private DoubleRange peakRange(final FourierSpectrum target, PeakCompound compound, int i) {
        final DoubleRange indifferent = compound.rangeAt(i);
        final double peak = compound.midpoint(i);
        final double low, high;
        if (indifferent.isInfinite()) {
            low = peak;
            high = peak;
        } else {
            low = indifferent.getLower();
            high = indifferent.getUpper();
        }

        // The cluster value is zeroed on the compound before peakIntensityRange reads it.
        compound.setCluster(i, ConcValue.ZERO);
        final DoubleRange intensity = peakIntensityRange(target, compound, i);

        final double diffLo = low - peak;
        final double diffHi = high - peak;

        return new DoubleRange(diffLo + intensity.getLower(), diffLo + intensity.getUpper()).unionWith(new DoubleRange(diffHi + intensity.getLower(), diffHi + intensity.getUpper()));
    }

    /**
     * Returns the min–max span of the sibling values. With one or two siblings it also unions a
     * PeakProfile range around each value, whose width is ratioAt times spanPoint converted from
     * points to PPM. A peak with no siblings fails at vals[0].
     */
    private DoubleRange peakIntensityRange(
            final FourierSpectrum target,
            PeakCompound compound, int index) {
        final int siblings = compound.getPeakCount(index);
        DoubleRange range = null;
        final double[] vals = new double[siblings];
        for (int i = 0; i < siblings; ++i) {
            vals[i] = compound.valueAt(index, i);

            if (siblings == 1 || siblings == 2) {
                final double peak = compound.valueAt(index, i);

                final double hertz = compound.ratioAt(index, i) * target.spanPoint();
                final double uhertz = target.convertScaleInverse(FrequencyUnit.PTS, FrequencyUnit.PPM, hertz);

                final DoubleRange test = PeakProfile.profileRange(peak, uhertz, 0.80);
                if (range != null) {
                    range = range.unionWith(test);
                } else {
                    range = test;
                }

            }
        }
        Arrays.sort(vals);

        DoubleRange minMax = new DoubleRange(vals[0], vals[siblings - 1]);
        if (range != null) {
            minMax = minMax.unionWith(range);
        }
        return minMax;
    }

    // ========
    // Private Binning Methods
    // ========
    private List collectStandardBins(Latch latch, Ratio ratio) {
        // Each bin is named by its midpoint with five fixed decimals in the default locale, so
        // 7–10 becomes 8.50000; the sorted set orders bins by compareBin and drops equal ones.
        final SortedSet newBins = Sets.newTreeSet();

        // standard binning creates only *one* bin map
        if (!bins.isEmpty()) {
            assert bins.size() == 1 : "standard binning should only have one category";
            final Set ranges = ((SortedMap) bins.get("**standard bin**")).keySet();

            BoundedCounter counter = new BoundedCounter(
                    ratio,
                    ranges.size());
            for (final DoubleRange range : (Set<DoubleRange>) ranges) {
                if (latch.isTripped()) {
                    break;
                }
                final DecimalFormat frmtr = new DecimalFormat();
                frmtr.setMinimumFractionDigits(5);
                frmtr.setMaximumFractionDigits(5);

                final String mid = frmtr.format((range.getLower() + range.getUpper()) / 2.0);
                final String newBinName = ProfilerMessages.printf(ProfilerMessages.binningMidPointBinName$, mid);
                newBins.add(new NamedBin(newBinName, range));
                counter.increment();
            }
        }
        return new LinkedList(newBins);
    }


    /**
     * Wraps each stored range as a TargetedBin with its bucket name and index, sorted by name,
     * index, then range, merging any that compare equal. Progress advances once per compound, and
     * a tripped latch ends both loops.
     */
    private List collectTargetedBins(Latch latch, Ratio ratio) {
        final SortedSet newBins = Sets.newTreeSet();

        BoundedCounter counter = new BoundedCounter(
                ratio,
                bins.size());
        outer:
        for (final String key : (Set<String>) bins.keySet()) {
            final SortedMap bn = (SortedMap) bins.get(key);

            for (final DoubleRange current : (Set<DoubleRange>) bn.keySet()) {
                if (latch.isTripped()) {
                    break outer;
                }
                final int i = (Integer) bn.get(current);

                newBins.add(new TargetedBin(key, i, current));
            }
            counter.increment();
        }
        return new LinkedList(newBins);
    }

}
