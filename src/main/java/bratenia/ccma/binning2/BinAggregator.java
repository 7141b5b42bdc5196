/*
 * Turns bins given in PPM into normalized areas. normalizeBins is the entry point: splitBins cuts
 * each merged residual range out of the bins, validateBins checks the pieces, integrateBins sums
 * an intensity array under each piece, and normalizeMap divides those sums in place by the
 * spectrum resolution or by the total area left after the same exclusions. mergeRanges and
 * overlapRanges supply the interval arithmetic for both splitting and totalArea. Each loop polls a
 * Latch for cancellation and reports through a Ratio, and the core normalizeBins gives integration
 * 80% and normalization 20%.
 */
package bratenia.ccma.binning2;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.binning3.BinningSettings;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;
import bratenia.util.ratio.BoundedCounter;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;
import bratenia.util.ratio.ScaledRatio;

import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public final class BinAggregator {

    /**
     * Maps each bin to the area of residual, indexed by spectrum point, under the bin's range
     * converted from PPM to points. The LinkedHashMap keeps list order for normalizeMap, and a
     * tripped latch leaves only a prefix of the bins.
     */
    static LinkedHashMap integrateBins(List bins, FourierSpectrum spectrum, double[] residual, Latch latch, Ratio ratio) {
        // Null latch or ratio fall back to the NEVER and ZERO constants so the loops need no null
        // checks.
        if (latch == null) {
            latch = Latch.NEVER;
        }
        if (ratio == null) {
            ratio = Ratio.ZERO;
        }
        BoundedCounter counter = new BoundedCounter(
                ratio,
                bins.size());
        final LinkedHashMap integral = Maps.newLinkedHashMap();

        for (Object obj : bins) {
            if (latch.isTripped()) {
                break;
            }
            NamedBin bin = (NamedBin) obj;

            double area = PeakUtils.areaUnder(residual, toPpmRange(bin.getRange(), spectrum));

            integral.put(bin, area);

            counter.increment();
        }
        return integral;
    }

    /**
     * Divides every value in integral in place and returns nothing; a zero denominator turns each
     * processed value into 0 instead of infinity or NaN.
     */
    private static void normalizeMap(BinningSettings.Normalization normalization, Set residual, LinkedHashMap integral, FourierSpectrum spectrum, double[] freqs, Latch latch, Ratio ratio) {

        if (latch == null) {
            latch = Latch.NEVER;
        }
        if (ratio == null) {
            ratio = Ratio.ZERO;
        }

        final double denominator;
        switch (normalization) {
            case STANDARDIZED_AREA:
                denominator = spectrum.resolution();
                break;
            case TOTAL_AREA:
                denominator = totalArea(residual, spectrum, freqs);
                break;
            default:
                assert false : "this should never happen";
                denominator = 0;
        }

        BoundedCounter counter = new BoundedCounter(
                ratio,
                integral.size());

        // setValue writes through to the LinkedHashMap without changing key order; entries after a
        // tripped latch keep their raw areas.
        for (Object obj : integral.entrySet()) {
            if (latch.isTripped()) {
                break;
            }


            final Map.Entry entry = (Map.Entry) obj;
            if (denominator == 0) {
                entry.setValue(0d);
            } else {
                entry.setValue(((Double) entry.getValue()) / denominator);
            }
            counter.increment();
        }
    }


    /**
     * Sums freqs over the parts of the full spectrum span not covered by the merged residual
     * ranges. The span runs from point 0 to numPoints-1 in PPM, and each excluded range, in sorted
     * order, is subtracted from prev, the still-open remainder.
     */
    private static double totalArea(Set residual, FourierSpectrum spectrum, double[] freqs) {
        double total = 0;

        final DoubleRange spectrumRange = new DoubleRange(
                spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, 0.0),
                spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, spectrum.getNumPoints() - 1));
        SortedSet allRanges = Sets.newTreeSet();

        SortedSet ranges = mergeRanges(residual);
        DoubleRange prev = spectrumRange;
        for (DoubleRange current : (SortedSet<DoubleRange>) ranges) {
            if (prev != null) {
                // The result is what is left of prev after removing current: nothing, one piece,
                // or two pieces when current lies inside it.
                SortedSet temp = overlapRanges(current, prev, 0.0001);
                if (temp.isEmpty()) {
                    prev = null;
                } else if (temp.size() == 2) {
                    // Example: prev 0–10 and current 4–5 give 0–4, which is recorded, and 5–10,
                    // which stays open for later ranges.
                    allRanges.add(temp.first());
                    prev = (DoubleRange) temp.last();
                } else {
                    assert temp.size() == 1;
                    final DoubleRange piece = (DoubleRange) temp.first();
                    if (!piece.equals(prev)) {
                        // A piece starting at current's upper end is the part above current and
                        // stays open; any other changed piece lies below current, is recorded, and
                        // prev becomes null, so later ranges are skipped.
                        if (piece.getLower() == current.getUpper()) {
                            //merge touching intervals
                            prev = piece;
                        } else {
                            allRanges.add(piece);
                            prev = null;
                        }
                    }
                }
            }
        }
        if (prev != null) {
            allRanges.add(prev);
        }
        for (Object obj : allRanges) {
            DoubleRange range = (DoubleRange) obj;

            // areaUnder works on point positions, so each PPM range is converted back first.
            DoubleRange ppmRange = toPpmRange(range, spectrum);

            double area = PeakUtils.areaUnder(freqs, ppmRange);
            total += area;
        }

        return total;
    }


    /**
     * Returns the bins with every merged residual range cut out. Each bin starts with its own
     * range, and each residual range replaces every piece with what overlapRanges leaves of it, so
     * a fully covered bin disappears.
     */
    public static List splitBins(List bins, Set residual) {
        SortedSet ranges = mergeRanges(residual);
        LinkedListMultimap ranges2Binss = LinkedListMultimap.create();
        for (Object obj : bins) {
            NamedBin bin = (NamedBin) obj;
            ranges2Binss.put(bin, bin.getRange());
        }

        for (DoubleRange range : (Set<DoubleRange>) ranges) {
            final LinkedListMultimap dest = LinkedListMultimap.create();
            for (Iterator k = ranges2Binss.entries().iterator(); k.hasNext(); ) {
                Map.Entry entry = (Map.Entry) k.next();
                SortedSet over = overlapRanges(range, (DoubleRange) entry.getValue(), 0.0001);

                for (Iterator l = over.iterator(); l.hasNext(); ) {
                    final DoubleRange newRange = (DoubleRange) l.next();
                    assert newRange.length() != 0;
                    dest.put(entry.getKey(), newRange);
                }
            }
            // The multimap is rebuilt per residual range, so later ranges act on pieces left by
            // earlier ones.
            ranges2Binss = dest;
        }
        List newBins = Lists.newArrayList();

        for (NamedBin oldBin : (Set<NamedBin>) ranges2Binss.keySet()) {
            final List list = ranges2Binss.get(oldBin);

            // A bin in one piece keeps its name; a split bin gets one name per piece from
            // binningSplitBinName$ with suffixes 'a', 'b', and so on. Example: bin 1.0–2.0 minus
            // 1.4–1.6 gives 1.0–1.4 as 'a' and 1.6–2.0 as 'b'.
            if (list.size() == 1) {
                newBins.add(new NamedBin(oldBin.getName(), (DoubleRange) list.iterator().next()));
            } else {
                char j = 'a';
                for (Object obj1 : list) {
                    DoubleRange newInterval = (DoubleRange) obj1;
                    String newBinName = ProfilerMessages.printf(ProfilerMessages.binningSplitBinName$, oldBin.getName(), j++);
                    newBins.add(new NamedBin(newBinName, newInterval));

                }
            }
        }

        return newBins;
    }

    // ========
    // Normalizing Binning Methods
    // ========

    public static LinkedHashMap normalizeBins(BinningSettings.Normalization type, Set residual, List bins, FourierSpectrum spectrum, Latch latch, Ratio ratio) {
        final double[] rfreq = spectrum.getFrequencyData();
        if (rfreq == null) {
            throw new IllegalArgumentException("spectrum has no frequency data");
        }
        return normalizeBins(type, residual, bins, spectrum, rfreq, latch, ratio);
    }

    /**
     * Integrates the frequency data minus the modelled curves of the compounds in all.
     */
    public static LinkedHashMap normalizeBins(BinningSettings.Normalization type, Set residual, List bins, FourierSpectrum spectrum, Set all, Latch latch, Ratio ratio) {
        final double[] rfreq = residualFrequencies(all, spectrum);
        return normalizeBins(type, residual, bins, spectrum, rfreq, latch, ratio);
    }

    /**
     * True only when the list is non-empty and each bin is wide enough and lies inside
     * DEFAULT_NORMALIZED_RANGE; logs and stops at the first failing zero-based index.
     */
    public static boolean validateBins(List bins) {
        Preconditions.checkNotNull(bins);

        boolean ok = !bins.isEmpty();

        int index = 0;
        for (Object obj : bins) {
            final NamedBin bin = (NamedBin) obj;
            final DoubleRange binRange = bin.getRange();
            // Widths within 1e-8 below 0.0001 still pass: 0.000099995 is accepted, 0.00009 is
            // rejected.
            boolean cond = binRange.length() < 0.0001 && Math.abs(binRange.length() - 0.0001) > 1e-8;
            if (cond) {
                Log.logFormat("WARNING: bin %d is too small!\n", new Object[]{index});
                ok = false;

            }

            if (!BinningSettings.DEFAULT_NORMALIZED_RANGE.encloses(binRange)) {
                Log.logFormat("WARNING: bin %d is too large!\n", new Object[]{index});
                ok = false;
            }

            if (!ok) {
                break;
            }

            ++index;
        }

        return ok;
    }

    /**
     * Accumulates each compound's WorkoutCurve into one numPoints-long array and subtracts it
     * point by point from the raw frequency data.
     */
    private static double[] residualFrequencies(Set compounds, FourierSpectrum profile) {
        if (compounds == null || profile == null) {
            throw new IllegalArgumentException();
        }

        final double[] contribution = new double[profile.getNumPoints()];
        for (Object obj : compounds) {
            PeakCompound targeted = (PeakCompound) obj;

            WorkoutCurve curve = new WorkoutCurve(targeted, profile, null, false);
            curve.accumulate(contribution, false);
        }
        final double[] residual = new double[profile.getNumPoints()];
        final double[] rawData = profile.getFrequencyData();
        for (int j = 0; j < residual.length; ++j) {
            residual[j] = rawData[j] - contribution[j];
        }
        return residual;

    }

    /**
     * Validation runs on the split bins, so slivers left by splitting can fail it and throw
     * IllegalArgumentException. Normalization is skipped if the latch tripped during integration,
     * so a cancelled run returns raw, possibly partial areas.
     */
    static LinkedHashMap normalizeBins(BinningSettings.Normalization type, Set residual, List bins, FourierSpectrum profile, double[] frequencies, Latch latch, Ratio ratio) {

        if (latch == null) {
            latch = Latch.NEVER;
        }

        if (ratio == null) {
            ratio = Ratio.ZERO;
        }

        final List newBins = splitBins(bins, residual);
        Preconditions.checkArgument(validateBins(newBins), "invalid bins found!");
        LinkedHashMap integrals = integrateBins(newBins, profile, frequencies, latch, new ScaledRatio(ratio, 0.80));
        if (!latch.isTripped()) {
            normalizeMap(type, residual, integrals, profile, frequencies, latch, new ScaledRatio(ratio, 0.20));
        }

        return integrals;
    }

    // ========
    // Range Merging Methods
    // ========
    static SortedSet overlapRanges(DoubleRange base, DoubleRange range, double tolerance) {
        SortedSet results = Sets.newTreeSet();
        if (!base.containsRange(range, tolerance)) {
            if (range.containsRange(base, tolerance)) {
                DoubleRange l = new DoubleRange(range.getLower(), base.getLower());

                if (l.length() > tolerance) {
                    results.add(l);
                }

                DoubleRange h = new DoubleRange(base.getUpper(), range.getUpper());

                if (h.length() > tolerance) {
                    results.add(h);
                }
            } else if (range.overlaps(base)) {
                DoubleRange inside;
                if (range.compareRange(base) < 0) {
                    // range is 'before' base
                    assert range.contains(base.getLower());
                    inside = new DoubleRange(range.getLower(), base.getLower());
                } else {
                    assert range.contains(base.getUpper());
                    inside = new DoubleRange(base.getUpper(), range.getUpper());
                }

                results.add(inside);
            } else {
                results.add(range);
            }
        }

        return results;
    }

    /**
     * Converts both ends from PPM to point positions, the unit the area arrays are indexed in.
     */
    static DoubleRange toPpmRange(DoubleRange range, FourierSpectrum spectrum) {
        double lower = range.getLower();
        double upper = range.getUpper();
        lower = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, lower);
        upper = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, upper);
        return new DoubleRange(lower, upper);
    }


    /**
     * Sorts and coalesces ranges overlapping within 0.00001, returning disjoint sorted ranges;
     * empty input gives an empty set. Example: 1–2, 1.5–3 and 4–5 become 1–3 and 4–5, since
     * current grows with each absorbed range.
     */
    static SortedSet mergeRanges(Set ranges) {
        SortedSet mergedRanges = Sets.newTreeSet();
        if (!ranges.isEmpty()) {

            SortedSet sorted = Sets.newTreeSet();
            sorted.addAll(ranges);

            Iterator i = sorted.iterator();
            DoubleRange current = (DoubleRange) i.next();

            while (i.hasNext()) {
                DoubleRange next = (DoubleRange) i.next();

                if (!current.overlapsRange(next, 0.00001)) {
                    mergedRanges.add(current);
                    current = next;
                } else {
                    current = current.unionWith(next);
                }
            }
            mergedRanges.add(current);
        }
        return mergedRanges;
    }
}
