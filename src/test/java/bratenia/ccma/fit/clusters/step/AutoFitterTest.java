/*
 * Synthesises a FID of DSS, a singlet and a doublet, transforms it to a calibrated FourierSpectrum
 * and autofits one-cluster compounds against it. The doublet's lines are twice the singlet's
 * amplitude, so the fitted concentrations must stand in a ratio of 2. A second test checks that
 * the detection limit of the unfitted singlet is not below its fit.
 */
package bratenia.ccma.fit.clusters.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.autophase.DetectionLimit;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spectrum.SampleBuffer;
import bratenia.math.ComplexNumber;
import bratenia.util.expression.Expression;

import org.junit.jupiter.api.Test;

/**
 * A singlet and a doublet (J = 7 Hz, twice the concentration) autofit on a spectrum of both, where
 * their lines lie 0.01 ppm above the compounds' peaks, inside the clusters' range of 0.05 ppm.
 */
class AutoFitterTest
{
    /**
     * Frequency in MHz times ppm gives Hz, so 3.5 / SF ppm is 3.5 Hz and the doublet's lines lie 7
     * Hz apart.
     */
    private static final double SF = 600.13, SW = 7200.0, LW = 3.0, SHIFT = 0.01;
    private static final int N = 16384;

    private static FourierSpectrum spectrum()
    {
        // DSS at 0 ppm, singlet at 2.0 ppm, doublet at 1.3 ppm; the window is centred at 4.7 ppm
        double[][] lines = {{0.0, 9}, {2.0 + SHIFT, 3}, {1.3 + SHIFT + 3.5 / SF, 6}, {1.3 + SHIFT - 3.5 / SF, 6}};
        ComplexNumber[] fid = new ComplexNumber[N / 2];
        for (int i = 0; i < fid.length; i++) {
            double t = i / SW, re = 0, im = 0;
            for (double[] l : lines) {
                // Offset in Hz from the 4.7 ppm centre, negated; the exp(-π·LW·t) decay gives
                // Lorentzian lines LW Hz wide. DSS sits at -(0 - 4.7) × 600.13 ≈ 2820.6 Hz.
                double f = -(l[0] - 4.7) * SF, a = l[1] * Math.exp(-Math.PI * LW * t);
                re += a * Math.cos(2 * Math.PI * f * t);
                im += a * Math.sin(2 * Math.PI * f * t);
            }
            fid[i] = new ComplexNumber(re, im);
        }
        FourierSpectrum s = new FourierSpectrum();
        s.setNumPoints(N);
        s.setSpecWidth(SW);
        s.setSpecFreq(SF);
        s.setReadoutFid(SampleBuffer.of(fid));
        s.recalculate(true, true);
        // Point index of 0 ppm: 8192 + 4.7 × 600.13 × 16384 / 7200 ≈ 14610.5, so the height is
        // read at point 14610; the width passed below is 3 × 16384 / 7200 ≈ 6.8 points.
        double dss = N / 2.0 + 4.7 * SF * N / SW;
        double height = s.getFrequencyData()[(int) Math.round(dss)];
        s.setCalibPeak(new CalibrationPeak(ChannelType.DEFAULT, Concentration.of(0.5), dss, LW * N / SW, height, true));
        return s;
    }

    /**
     * Each ppm becomes one peak of unit height and width in cluster 0, whose bounds are set to its
     * midpoint ± 0.05 ppm; an empty result fails with its description.
     */
    private static double fit(FourierSpectrum spectrum, double... ppms)
    {
        PeakCompound compound = new PeakCompound();
        compound.appendCluster();
        for (double ppm : ppms) {
            compound.addPeak(0, Expression.fromNumber(1.0), Expression.fromNumber(ppm), Expression.fromNumber(1.0));
        }
        compound.setClusterFloor(0, Expression.fromNumber(compound.midpoint(0) - 0.05));
        compound.setClusterCeiling(0, Expression.fromNumber(compound.midpoint(0) + 0.05));
        compound.setSpectrum(spectrum);
        AutoFitResult result = AutoFitter.autofit(compound, spectrum);
        assertFalse(result.isEmpty(), result.describe(false));
        return result.getConcentration().getValue();
    }

    @Test
    void fitsTheDoubletAtTwiceTheSinglet()
    {
        FourierSpectrum spectrum = spectrum();
        double singlet = fit(spectrum, 2.0);
        double doublet = fit(spectrum, 1.3 + 3.5 / SF, 1.3 - 3.5 / SF);
        // Each doublet line has amplitude 6 against the singlet's 3, and both models give their
        // peaks unit height.
        assertEquals(2.0, doublet / singlet, 0.05);
    }

    @Test
    void theMaximumOfAnUnfittedBoundedSingletLiesAboveItsFit()
    {
        FourierSpectrum spectrum = spectrum();
        PeakCompound compound = new PeakCompound();
        compound.appendCluster();
        compound.addPeak(0, Expression.fromNumber(1.0), Expression.fromNumber(2.0), Expression.fromNumber(1.0));
        // The range 1.9 to 2.1 ppm holds the spectrum's singlet line at 2.01 ppm.
        compound.setClusterFloor(0, Expression.fromNumber(1.9));
        compound.setClusterCeiling(0, Expression.fromNumber(2.1));
        compound.setSpectrum(spectrum);
        // The Profiler's "Maximum" column: the compound is not fitted yet, its unit is 0 mM.
        Concentration maximum = DetectionLimit.getDetectionLimit(spectrum, compound);
        assertFalse(maximum.isUnknown());
        assertTrue(maximum.getValue() >= fit(spectrum, 2.0), maximum.toString());
    }
}
