/*
 * Corrects the phase of Bruker FIDs in place by a group delay, taken either directly from a
 * parameter or from a fixed table keyed by DSPFVS and DECIM. correctPhase checks the mode and
 * spectral width, lookupGroupDelay picks the delay and its sign, and applyPhaseShift pads,
 * transforms, rotates and rebuilds the FID. The table is built once when the class loads and
 * cannot be changed.
 */
package bratenia.ccma.converter.bruker;

import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.effects.Phasing;
import bratenia.math.ComplexNumber;
import bratenia.math.NumericUtils;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class BrukerPhaseTables {
    /**
     * The outer key is DSPFVS as an int and the inner key is DECIM as an int; the value is the
     * group delay.
     */
    private static final Map groupDelays = buildGroupDelays();

    /**
     * The class holds only static methods, and construction is refused even through reflection.
     */
    private BrukerPhaseTables() {
        throw new UnsupportedOperationException();
    }

    /**
     * Corrects only modes 1 and 3 with a non-null, nonzero spectral width. Returns true only when
     * a delay was found and applied to data in place.
     */
    public static boolean correctPhase(ComplexNumber[] data, Double mode, Double specWidth, Double ph6, Double groupDelay, Double decim, Double dspfvs) {
        boolean result = false;
        if (mode != null && (mode == 1 || mode == 3) && specWidth != null && specWidth != 0) {
            Double gd = BrukerPhaseTables.lookupGroupDelay(mode, ph6, groupDelay, decim, dspfvs);
            if (gd != null) {
                BrukerPhaseTables.applyPhaseShift(data, gd);
                result = true;
            }
        }
        return result;
    }

    public static Double lookupGroupDelay(Double mode, Double ph6, Double groupDelay, Double decim, Double dspfvs) {
        Double result = null;

        // A positive explicit group delay overrides the table; a zero, negative or null one falls
        // back to the lookup.
        if (groupDelay != null && groupDelay > 0) {
            result = groupDelay;
        } else if (dspfvs != null && decim != null) {
            // The Doubles are truncated to ints for the keys, so DSPFVS 12.0 with DECIM 16.0 finds
            // 71.6.
            Map mp = (Map) groupDelays.get(dspfvs.intValue());

            if (mp != null) {
                result = (Double) mp.get(decim.intValue());
                if (result == null) {
                    Log.log("WARNING: bad DECIM (" + decim + "), DSPFVS(" + dspfvs + ")");
                }
            } else {
                Log.log("WARNING: unrecognized DSPFVS (" + dspfvs + ")");
            }
        }

        // With ph6 equal to 1 in mode 3 the delay is negated, so the example above becomes -71.6.
        if (result != null && ph6 != null && ph6 == 1 && mode != null && mode == 3) {
            result *= -1;
        }
        return result;
    }

    /**
     * Requires a non-empty, power-of-two length. The FID is zero-padded to a power of two larger
     * than its length, which means at least twice the length. It is then transformed to a
     * spectrum, rotated by a first-order phase of groupDelay * 2 * pi and rebuilt as a FID, and
     * only the first size points are copied back.
     */
    private static void applyPhaseShift(ComplexNumber[] fidData, double groupDelay) {
        Preconditions.checkNotNull(fidData);
        Preconditions.checkArgument(fidData.length > 0);
        Preconditions.checkArgument(NumericUtils.isPowerOfTwo((long) fidData.length));
        int size = fidData.length;
        int nextPowerLen = NumericUtils.nextPowerOfTwoInt(size + 1); //at least one larger than the requested size
        ComplexNumber[] resizedData = new ComplexNumber[nextPowerLen];
        for (int index = 0; index < nextPowerLen; ++index) {
            if (index < size) {
                resizedData[index] = fidData[index];
            } else {
                resizedData[index] = ComplexNumber.ZERO;
            }
        }
        double[] specre = new double[nextPowerLen];
        double[] specim = new double[nextPowerLen];
        FidTransforms.inverseFidToComponents(resizedData, true, specre, specim);
        // The first argument is 0; for a delay of 71.6 the second is about 449.9.
        Phasing phaser = new Phasing(0, groupDelay * 2 * Math.PI);
        double[] spec = new double[nextPowerLen];
        FidTransforms.rotatePhase(phaser, specre, specim, spec);
        ComplexNumber[] phasedData = FidTransforms.buildFidFromSpectrum(spec);
        // Points that came from the zero padding are dropped, so the caller's array keeps its
        // length.
        for (int index = 0; index < size; ++index) {
            fidData[index] = phasedData[index];
        }
        phasedData = null;
    }

    private static final Map buildGroupDelays() {
        // The field is still null while the static initializer runs this method, so the assertion
        // holds on its single call.
        assert (groupDelays == null) : "this method should only be called once";

        Map<Integer, Map<Integer, Double>> values =
                Maps.newHashMap();

        Map<Integer, Double> v10 = Maps.newHashMap();
        v10.put(2, 44.75d);
        v10.put(3, 33.5d);
        v10.put(4, 66.625d);
        v10.put(6, 59.0833d);
        v10.put(8, 68.5625d);
        v10.put(12, 60.375d);
        v10.put(16, 69.5313d);
        v10.put(24, 61.0208d);
        v10.put(32, 70.0156d);
        v10.put(48, 61.3438d);
        v10.put(64, 70.2578d);
        v10.put(96, 61.5052d);
        v10.put(128, 70.3789d);
        v10.put(192, 61.5859d);
        v10.put(256, 70.4395d);
        v10.put(384, 61.6263d);
        v10.put(512, 70.4697d);
        v10.put(768, 61.6465d);
        v10.put(1024, 70.4849d);
        v10.put(1536, 61.6566d);
        v10.put(2048, 70.4924d);
        values.put(10, ImmutableMap.copyOf(v10));

        Map<Integer, Double> v11 = Maps.newHashMap();
        v11.put(2, 46.0d);
        v11.put(3, 36.5d);
        v11.put(4, 48.0d);
        v11.put(6, 50.1667d);
        v11.put(8, 53.25d);
        v11.put(12, 69.5d);
        v11.put(16, 72.25d);
        v11.put(24, 70.1667d);
        v11.put(32, 72.75d);
        v11.put(48, 70.5d);
        v11.put(64, 73.0d);
        v11.put(96, 70.6667d);
        v11.put(128, 72.5d);
        v11.put(192, 71.3333d);
        v11.put(256, 72.25d);
        v11.put(384, 71.6667d);
        v11.put(512, 72.125d);
        v11.put(768, 71.8333d);
        v11.put(1024, 72.0625d);
        v11.put(1536, 71.9167d);
        v11.put(2048, 72.0313d);
        values.put(11, ImmutableMap.copyOf(v11));

        // DSPFVS 12 lists DECIM values only up to 128, so a larger DECIM there finds null and logs
        // a warning.
        Map<Integer, Double> v12 = Maps.newHashMap();
        v12.put(2, 46.311d);
        v12.put(3, 36.53d);
        v12.put(4, 47.87d);
        v12.put(6, 50.229d);
        v12.put(8, 53.289d);
        v12.put(12, 69.551d);
        v12.put(16, 71.6d);
        v12.put(24, 70.184d);
        v12.put(32, 72.138d);
        v12.put(48, 70.528d);
        v12.put(64, 72.348d);
        v12.put(96, 70.7d);
        v12.put(128, 72.524d);
        values.put(12, ImmutableMap.copyOf(v12));

        // Both levels are copied into ImmutableMap, so the table cannot be altered after the class
        // loads.
        return ImmutableMap.copyOf(values);
    }
}
