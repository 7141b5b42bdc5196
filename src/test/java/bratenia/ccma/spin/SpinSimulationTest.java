/*
 * Checks first-order spin simulation. Each test fills a ValidatedSpinModel with spin definitions,
 * couplings and splits for system 0, then turns it into an ExerciseRecord with simulateSpinSystem.
 * Line positions, amplitudes, counts and widths are compared with values built from the shared
 * spectrum's own conversions. The two helpers read one spin's signals out of the record into
 * arrays.
 */
package bratenia.ccma.spin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.spectrum.FourierSpectrum;

import org.junit.jupiter.api.Test;

/** Simulating spin systems: first-order lines from couplings and splits. */
class SpinSimulationTest
{
    /**
     * One shared spectrum fixes the conversions that every expected value below is computed from,
     * so the checks hold whatever scale createDefault(600) picks.
     */
    private final FourierSpectrum spectrum = FourierSpectrum.createDefault(600);

    /**
     * Collects the centre of each signal of one spin, in the record's order; getSignalCount bounds
     * the loop, so a spin with no signals gives an empty array.
     */
    private static double[] positions(final ExerciseRecord r, final int spin)
    {
        double[] p = new double[r.getSignalCount(spin)];
        for (int i = 0; i < p.length; i++)
            p[i] = r.getSignalCenter(spin, i);
        return p;
    }

    /**
     * Walks the signals the same way as positions, so the two arrays line up index for index.
     */
    private static double[] amplitudes(final ExerciseRecord r, final int spin)
    {
        double[] a = new double[r.getSignalCount(spin)];
        for (int i = 0; i < a.length; i++)
            a[i] = r.getSignalAmplitude(spin, i);
        return a;
    }

    @Test
    void oneCouplingGivesTwoDoubletsJApart()
    {
        ValidatedSpinModel model = new ValidatedSpinModel();
        model.addSpinDefinition(0, 0, 1, 2.0, 0.5);
        model.addSpinDefinition(0, 1, 1, 4.0, 0.5);
        // A single 7 coupling splits each spin into a doublet whose lines sit half the coupling,
        // 3.5, either side of the shift.
        model.addCoupling(0, 0, 1, 7.0);

        ExerciseRecord r = model.simulateSpinSystem(0, spectrum);

        assertEquals(2, r.getPeakCount());
        double center = spectrum.ppmToPoint(2.0);
        // The expected offset is 3.5, half of 7, times hzPerPoint; the positions are sorted first
        // so the check does not depend on the order in which the lines are emitted.
        double half = 3.5 * spectrum.hzPerPoint();
        double[] p = positions(r, 0);
        java.util.Arrays.sort(p);
        assertArrayEquals(new double[] {center - half, center + half}, p, 1e-9);
        assertArrayEquals(new double[] {0.5, 0.5}, amplitudes(r, 0), 1e-12);
        assertEquals(2, r.getSignalCount(1));
        // Index -1 asks for every signal in the system: two doublets give 2 + 2 = 4.
        assertEquals(4, r.getSignalCount(-1));
        assertEquals(0.5 * spectrum.spanPoint(), r.getPeakWidth(0), 1e-9);
    }

    @Test
    void equalSplittingsMergeIntoBinomialLines()
    {
        ValidatedSpinModel model = new ValidatedSpinModel();
        model.addSpinDefinition(0, 0, 1, 3.0, 0.5);
        // A split with count 2 and 5 acts as two equal splittings: of the four line combinations
        // the two middle ones land on the same spot and merge, leaving three lines.
        model.addSplit(0, 0, -1, 2, 5.0);

        ExerciseRecord r = model.simulateSpinSystem(0, spectrum);

        double[] p = positions(r, 0);
        assertEquals(3, p.length);
        // The middle line stays on the unsplit shift and its neighbours are 5 times hzPerPoint
        // away, so the triplet is centred on the shift.
        assertEquals(spectrum.ppmToPoint(3.0), p[1], 1e-9);
        assertEquals(5.0 * spectrum.hzPerPoint(), p[2] - p[1], 1e-9);
        // The merged middle line carries two shares, giving the 1:2:1 ratio 0.25, 0.5, 0.25, which
        // sums to 1.
        assertArrayEquals(new double[] {0.25, 0.5, 0.25}, amplitudes(r, 0), 1e-12);
    }

    @Test
    void lineCountMatchesCardinality()
    {
        ValidatedSpinModel model = new ValidatedSpinModel();
        model.addSpinDefinition(0, 0, 2, 1.0, 0.5);
        model.addSpinDefinition(0, 1, 3, 2.5, 0.5);
        model.addSpinDefinition(0, 2, 1, 4.0, 0.5);
        model.addCoupling(0, 0, 1, 7.0);
        model.addCoupling(0, 1, 2, 3.0);
        model.addSplit(0, 2, -1, 1, 11.0);

        ExerciseRecord r = model.simulateSpinSystem(0, spectrum);

        // Peaks here are counted per proton, 2 + 3 + 1 = 6. Signal indices also run over protons
        // in definition order, so index 5 is the last one.
        assertEquals(6, r.getPeakCount());
        assertEquals(model.getCardinality(0), r.getSignalCount(-1));
        // the proton of definition 2: a quartet from the 3 protons, split once more
        assertEquals(8, r.getSignalCount(5));
    }

    @Test
    void nullSpectrumIsRejected()
    {
        ValidatedSpinModel model = new ValidatedSpinModel();
        // A null spectrum is refused with IllegalArgumentException even when the model holds no
        // spins.
        assertThrows(IllegalArgumentException.class, () -> model.simulateSpinSystem(0, null));
    }
}
