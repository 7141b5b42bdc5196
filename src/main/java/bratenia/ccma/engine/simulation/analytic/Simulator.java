package bratenia.ccma.engine.simulation.analytic;

import bratenia.ccma.spectrum.FourierSpectrum;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Turns the spins of a {@link FragmentBuilder} into lines on the points scale of a spectrum.
 * Each spin is a first-order multiplet: every coupled spin and every split halves each line into
 * two lines J apart, and lines that fall together add up (n equal splittings give n + 1 lines
 * with binomial amplitudes). The amplitudes of one spin add up to 1.
 */
public final class Simulator
{
    private Simulator()
    {
    }

    public static ExerciseRecord simulate(final FragmentBuilder builder, final FourierSpectrum spectrum,
                                          final SimulationMode mode)
    {
        if (builder == null || spectrum == null || mode == null)
            throw new IllegalArgumentException();
        if (!builder.isFinished())
            throw new IllegalStateException("builder not finished");

        final int n = builder.getSpinCount();
        final double[][] positions = new double[n][];
        final double[][] amplitudes = new double[n][];
        final double[] widths = new double[n];

        for (int spin = 0; spin < n; spin++)
        {
            // The TreeMap keeps lines sorted, so each spin's positions come out ascending.
            SortedMap<Double, Double> lines = new TreeMap<Double, Double>();
            // A single line of amplitude 1 to start: each split keeps the total, so every spin's
            // amplitudes add up to 1.
            lines.put(spectrum.ppmToPoint(builder.getCenterPpm(spin)), 1.0);

            // Equal J values are taken together, so their lines coincide exactly.
            final SortedMap<Double, Integer> groups = new TreeMap<Double, Integer>();
            for (double jHz : builder.getSplittings(spin))
                groups.merge(Math.abs(jHz), 1, Integer::sum);

            for (Map.Entry<Double, Integer> group : groups.entrySet())
                lines = split(lines, group.getKey() * spectrum.hzPerPoint(), group.getValue());

            positions[spin] = new double[lines.size()];
            amplitudes[spin] = new double[lines.size()];
            int i = 0;
            for (Map.Entry<Double, Double> line : lines.entrySet())
            {
                positions[spin][i] = line.getKey();
                amplitudes[spin][i++] = line.getValue();
            }
            // The width is a fraction of the span, turned into points here.
            widths[spin] = builder.getWidthSw(spin) * spectrum.spanPoint();
        }
        return new ExerciseRecord(positions, amplitudes, widths);
    }

    /** Splits every line by count equal splittings of the given distance in points. */
    private static SortedMap<Double, Double> split(final SortedMap<Double, Double> lines,
                                                   final double distance, final int count)
    {
        final SortedMap<Double, Double> result = new TreeMap<Double, Double>();
        // 0.5^n times the binomial coefficients adds up to 1, as they sum to 2^n. For n = 2 the
        // amplitudes are 1/4, 1/2, 1/4.
        final double scale = Math.pow(0.5, count);
        for (Map.Entry<Double, Double> line : lines.entrySet())
        {
            double binomial = 1;
            for (int k = 0; k <= count; k++)
            {
                // The offsets are centred on the line: n = 1 gives -0.5 and +0.5 times the
                // distance, and n = 2 gives -1, 0 and +1.
                final double pos = line.getKey() + (k - count / 2.0) * distance;
                // Only exactly equal positions merge; positions that differ by rounding stay
                // separate lines.
                result.merge(pos, line.getValue() * binomial * scale, Double::sum);
                // C(n, k + 1) = C(n, k) (n - k) / (k + 1), e.g. 1, 2, 1 for n = 2.
                binomial = binomial * (count - k) / (k + 1);
            }
        }
        return result;
    }
}
