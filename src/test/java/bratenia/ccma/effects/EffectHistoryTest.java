/*
 * Checks EffectHistory, the chain of effects that turns a FID into spectrum values. Identity
 * effects are left out when appended, and ReverseSpectrum mirrors the output. A time-domain effect
 * changes the result without touching the input array, and the FidTransforms and ImslFft
 * conversions undo each other.
 */
package bratenia.ccma.effects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bratenia.ccma.desktop.FidTransforms;
import bratenia.math.ComplexNumber;
import bratenia.math.ImslFft;

import org.junit.jupiter.api.Test;

class EffectHistoryTest {

    /**
     * A decaying complex exponential with amplitude exp(-i/60), so i = 60 gives about 0.37, and a
     * phase step of 0.7 rad per point.
     */
    private static ComplexNumber[] fid(int n) {
        ComplexNumber[] fid = new ComplexNumber[n];
        for (int i = 0; i < n; i++) {
            double a = Math.exp(-i / 60.0);
            fid[i] = new ComplexNumber(a * Math.cos(i * 0.7), a * Math.sin(i * 0.7));
        }
        return fid;
    }

    @Test
    void identityEffectsAreDropped() {
        EffectHistory h = EffectHistory.append(new EffectHistory(), new LineBroadening(0.0, 5000.0));
        h = EffectHistory.append(h, new Phasing());
        // Zero broadening and a Phasing built with no arguments both count as no-ops, so neither
        // is kept.
        assertEquals(0, h.size());
        assertEquals(1, EffectHistory.append(h, new ReverseSpectrum()).size());
    }

    @Test
    void reverseTurnsTheSpectrumAround() {
        ComplexNumber[] fid = fid(256);
        double[] plain = new EffectHistory().processSpectra(fid);
        double[] reversed = new EffectHistory(new ReverseSpectrum()).processSpectra(fid);
        for (int i = 0; i < plain.length; i++) {
            // Point i of the plain result must equal point n-1-i of the reversed one; with 256
            // points, 0 pairs with 255.
            assertEquals(plain[i], reversed[plain.length - 1 - i], 1e-9);
        }
    }

    @Test
    void lineBroadeningWorksOnTheFidAndKeepsTheInput() {
        ComplexNumber[] fid = fid(256);
        ComplexNumber[] copy = fid.clone();
        double[] plain = new EffectHistory().processSpectra(fid);
        // a time-domain effect followed by a frequency-domain one runs through both domains
        double[] broad = new EffectHistory(new LineBroadening(20.0, 1000.0), new ReverseSpectrum()).processSpectra(fid);
        // clone copies the array of references, so this proves processSpectra left every entry of
        // fid equal to the original.
        assertArrayEquals(copy, fid);
        double peak = 0, broadPeak = 0;
        for (int i = 0; i < plain.length; i++) {
            peak = Math.max(peak, plain[i]);
            broadPeak = Math.max(broadPeak, broad[i]);
        }
        assertNotEquals(peak, broadPeak, 1e-6);
        // A null FID is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new EffectHistory().processSpectra(null));
    }

    @Test
    void spectrumToFidAndBack() {
        double[] spectrum = new double[256];
        for (int i = 0; i < spectrum.length; i++) {
            // A Lorentzian line at point 80 with half width 4: 1.0 at i = 80 and 0.5 at i = 76 or
            // 84.
            spectrum[i] = 1.0 / (1.0 + Math.pow((i - 80) / 4.0, 2));
        }
        double[] back = FidTransforms.phaseCorrectedReal(FidTransforms.buildFidFromSpectrum(spectrum));
        // Building a FID from the spectrum and taking the phase-corrected real part must give the
        // spectrum back within 1e-9.
        assertArrayEquals(spectrum, back, 1e-9);
    }

    @Test
    void generalFftRoundTripsAnyLength() {
        // 300 is no power of two: the transforms go through the general FFT, whose forward
        // direction scales by 1/n
        ComplexNumber[] x = fid(300);
        ComplexNumber[] y = x.clone();
        ImslFft.forward(y);
        ImslFft.inverse(y);
        for (int i = 0; i < x.length; i++) {
            assertEquals(x[i].getReal(), y[i].getReal(), 1e-9);
            assertEquals(x[i].getImag(), y[i].getImag(), 1e-9);
        }
    }
}
