package bratenia.ccma.workload.curve;

import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.graph.view.SpectrumView;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * SetCurve --- a CompositeCurve subclass, representing a weighted combination of records' peaks.
 *
 **/

public final class SetCurve extends CompositeCurve
{
    /** Create an empty curve. */
    public SetCurve() {
        // An empty array leaves the bumps unset, so this curve stays empty.
        super(new Bump[0]);
    }

    /** Constructor from weighted documents, using all their peaks. */
    public SetCurve(Map<ExerciseRecord, Double> documents, SpectrumView view) {
        Map<ExerciseRecord, Set<Integer>> peakSelectionMap = Maps.newHashMap();
        for (ExerciseRecord document : documents.keySet()) {
            peakSelectionMap.put(document, null); // default all peaks.
        }
        Bump[] bumps = SetCurve.createBumps(peakSelectionMap, documents, view);
        this.setBumps(bumps);
    }

    /**
     * Construction from a single document.
     *
     * @param document Input document (unique).
     * @param peakIndexes the set of peak indexes, or null for all peaks
     */
    public SetCurve(ExerciseRecord document, int[] peakIndexes, double weight, SpectrumView view) {
        // A negative weight would give negative amplitudes, which Bump rejects.
        if ((document == null) || (weight < 0)) { throw new IllegalArgumentException(); }

        Map<ExerciseRecord, Set<Integer>> peakSelectionMap = Maps.newHashMap();

        Set<Integer> indexes = null;

        if (peakIndexes != null) {
            indexes = Sets.newHashSet();
            for (int peakIndex : peakIndexes) {
                indexes.add(peakIndex);
            }
        }

        peakSelectionMap.put(document, indexes);
        // ImmutableMap rejects a null key or value; the document was checked above.
        Map<ExerciseRecord, Double> weightsMap = ImmutableMap.of(document, weight);
        Bump[] bumps = SetCurve.createBumps(peakSelectionMap, weightsMap, view);

        this.setBumps(bumps);
    }

    /**
     * Create a set of bumps according to the given maps.
     *
     * @param peakSelectionMap Map of document to the selected peak indexes (null for all peaks).
     * @param weightsMap Map that maps each document to its weight.
     *
     * @return Array of Bump, sorted by center. Bumps with the same center and width are merged.
     */
    private static Bump[] createBumps(Map<ExerciseRecord, Set<Integer>> peakSelectionMap,
            Map<ExerciseRecord, Double> weightsMap, SpectrumView capSource) {
        if (peakSelectionMap == null) {
            peakSelectionMap = Collections.emptyMap();
        }

        // Totals the signals only to decide whether any bump is made; with zero signals the result
        // is an empty array.
        int amp = 0;
        for (ExerciseRecord doc : peakSelectionMap.keySet()) {
            Set<Integer> peakSet = peakSelectionMap.get(doc);
            if (peakSet == null) {
                amp += doc.getSignalCount(-1);
            } else {
                for (Integer peake : peakSet) {
                    amp += doc.getSignalCount(peake);
                }
            }
        }

        SortedMap<Double, Bump> bumps = new TreeMap<Double, Bump>();
        if (amp > 0) {
            for (ExerciseRecord doc : peakSelectionMap.keySet()) {
                // Every document in the selection map needs a weight, or unboxing the missing
                // value throws.
                double docWeight = weightsMap.get(doc);

                Set<Integer> peakSet = peakSelectionMap.get(doc);
                if (peakSet == null) {
                    int peakSize = doc.getPeakCount();

                    peakSet = Sets.newHashSet();
                    for (int peake = 0; peake < peakSize; ++peake) {
                        peakSet.add(peake);
                    }
                }

                for (int peake : peakSet) {
                    int peakSignalCount = doc.getSignalCount(peake);

                    for (int m = 0; m < peakSignalCount; ++m) {
                        double a = doc.getSignalAmplitude(peake, m) * docWeight;
                        Double c = doc.getSignalCenter(peake, m);
                        Double w = doc.getPeakWidth(peake);

                        // Bumps are keyed by exact center; a signal on a taken center with the
                        // same width has its amplitude added in.
                        Bump prevBump = bumps.get(c);
                        // Double widths are compared with ==, so this compares values after
                        // unboxing.
                        if ((prevBump != null) && (prevBump.width == w)) { // another bump, merge them
                            a += prevBump.amplitude;
                            bumps.remove(c);
                        }

                        if (capSource == null) {
                            // A different width on the same center replaces the earlier bump in
                            // the map, so only the last one is kept.
                            bumps.put(c, Bump.create(a, c, w));
                        } else {
                            bumps.put(c, Bump.createCapped(a, c, w, capSource));
                        }
                    }

                }
            }
        }

        // The TreeMap yields the bumps sorted by center.
        return bumps.values().toArray(new Bump[bumps.size()]);
    }
}
