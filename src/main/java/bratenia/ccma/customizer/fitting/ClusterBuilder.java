package bratenia.ccma.customizer.fitting;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.workload.curve.Bump;
import bratenia.util.range.DoubleRange;
import bratenia.util.ratio.Latch;
import bratenia.util.ratio.Ratio;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

/**
 * Builds clusters of peaks (Lorentzian bumps, in points) from spectrum data: picks the peaks of a
 * ppm range, fits bumps to the data by least squares, and measures how well bumps match the data.
 */
public final class ClusterBuilder
{
    /** Local maxima below this fraction of the highest value in the range are not picked. */
    private static final double PICK_LEVEL = 0.05;

    private ClusterBuilder()
    {
    }

    /**
     * Picks the peaks of the data inside the ppm range and fits them to the data.
     *
     * @return the bumps, or null when cancelled through the monitor
     */
    public static List<Bump> build(final FourierSpectrum spectrum, final double[] data, final DoubleRange ppmRange,
                                   final Latch monitor, final Ratio progress)
    {
        final int[] span = pointSpan(spectrum, data, ppmRange);
        // Starts at 0, so if the range holds no positive value any point above 0 can still be
        // picked.
        double max = 0;
        for (int i = span[0]; i <= span[1]; i++)
            max = Math.max(max, data[i]);

        final List<Bump> picked = Lists.newArrayList();
        // The first and last data points have no two neighbours, so they are never picked.
        for (int i = Math.max(span[0], 1); i <= Math.min(span[1], data.length - 2); i++)
        {
            // Needs >= on the left and > on the right, so only the last point of a flat top is
            // picked. In 1, 3, 3, 1 that is index 2.
            if (data[i] > PICK_LEVEL * max && data[i] >= data[i - 1] && data[i] > data[i + 1])
            {
                // full width at half height, from the half-height crossings on both sides
                int lo = i;
                // The walk may leave the ppm range; it stops only at the data ends. Example:
                // height 10 at point 50, falling to 5 or less at 47 and 53, gives width 6.
                while (lo > 0 && data[lo] > data[i] / 2)
                    lo--;
                int hi = i;
                while (hi < data.length - 1 && data[hi] > data[i] / 2)
                    hi++;
                // The width is at least one point.
                picked.add(Bump.create(data[i], i, Math.max(1.0, hi - lo)));
            }
        }
        // When nothing is picked, the empty list is answered; null is answered only on
        // cancellation.
        if (picked.isEmpty() || monitor.isTripped())
            return monitor.isTripped() ? null : picked;

        final List<Bump> fitted = fit(spectrum, data, ppmRange, picked, monitor, progress);
        // A failed fit falls back to the unfitted picks, unless cancelled.
        return fitted != null || monitor.isTripped() ? fitted : picked;
    }

    /**
     * Fits the amplitudes, centers and widths of the bumps to the data inside the ppm range.
     *
     * @return the fitted bumps, or null if the fit failed or was cancelled
     */
    public static List<Bump> fit(final FourierSpectrum spectrum, final double[] data, final DoubleRange ppmRange,
                                 final List<Bump> bumps, final Latch monitor, final Ratio progress)
    {
        if (bumps.isEmpty() || monitor.isTripped())
            return monitor.isTripped() ? null : Lists.newArrayList(bumps);

        final int[] span = pointSpan(spectrum, data, ppmRange);
        // At least 1: pointSpan never answers an empty span.
        final int n = span[1] - span[0] + 1;
        final double[] target = new double[n];
        for (int i = 0; i < n; i++)
            target[i] = data[span[0] + i];

        // Three parameters per bump, in the order amplitude, center, width.
        final double[] start = new double[3 * bumps.size()];
        for (int k = 0; k < bumps.size(); k++)
        {
            start[3 * k] = bumps.get(k).amplitude;
            start[3 * k + 1] = bumps.get(k).center;
            start[3 * k + 2] = bumps.get(k).width;
        }

        final MultivariateJacobianFunction model = new MultivariateJacobianFunction()
        {
            @Override
            public Pair<RealVector, RealMatrix> value(final RealVector point)
            {
                final double[] p = point.toArray();
                final double[] values = new double[n];
                final double[][] jacobian = new double[n][p.length];
                for (int i = 0; i < n; i++)
                {
                    // x is the absolute point index, so centers stay in data points and not in
                    // offsets from the span.
                    final double x = span[0] + i;
                    for (int k = 0; k < p.length; k += 3)
                    {
                        final double a = p[k], c = p[k + 1], w = p[k + 2];
                        final double d = x - c;
                        // a·w²/(w²+4d²) is a at the center and a/2 at d = ±w/2, so w is the full
                        // width at half height. Example: a = 10, w = 4, d = 2 gives 160/32 = 5.
                        final double den = w * w + 4 * d * d;
                        values[i] += a * w * w / den;
                        jacobian[i][k] = w * w / den;
                        // Derivatives of that value: 8·a·w²·d/den² by c (d falls as c rises) and
                        // 8·a·w·d²/den² by w.
                        jacobian[i][k + 1] = 8 * a * w * w * d / (den * den);
                        jacobian[i][k + 2] = 8 * a * w * d * d / (den * den);
                    }
                }
                // false wraps the arrays without copying them.
                return new Pair<RealVector, RealMatrix>(new ArrayRealVector(values, false),
                                                        new Array2DRowRealMatrix(jacobian, false));
            }
        };

        final List<Bump> result = Lists.newArrayList();
        try
        {
            final LeastSquaresOptimizer.Optimum optimum = new LevenbergMarquardtOptimizer().optimize(
                new LeastSquaresBuilder()
                    .start(start)
                    .model(model)
                    .target(target)
                    .parameterValidator(point -> {
                        // amplitudes stay non-negative and widths positive
                        for (int k = 0; k < point.getDimension(); k += 3)
                        {
                            point.setEntry(k, Math.max(0, point.getEntry(k)));
                            // The value depends only on w², so abs keeps the curve when a step
                            // turns w negative. 0.1 keeps den above zero at the center.
                            point.setEntry(k + 2, Math.max(0.1, Math.abs(point.getEntry(k + 2))));
                        }
                        return point;
                    })
                    .maxEvaluations(1000)
                    .maxIterations(1000)
                    .build());
            final double[] p = optimum.getPoint().toArray();
            for (int k = 0; k < p.length; k += 3)
                result.add(Bump.create(p[k], p[k + 1], p[k + 2]));
        }
        catch (RuntimeException e)
        {
            return null;
        }
        // Reached only after a successful fit.
        progress.setValue(1.0);
        // Cancellation is checked only before and after the optimization, not during it.
        return monitor.isTripped() ? null : result;
    }

    /**
     * The sum of the squared differences between the data and the bumps at the points from start
     * to stop: the smaller, the better the bumps match the data.
     */
    public static double integrate(final double[] data, final List<Bump> bumps, final int start, final int stop)
    {
        double sum = 0;
        // Clamped to the data, so an empty or outside range sums to 0.
        for (int i = Math.max(0, start); i <= Math.min(stop, data.length - 1); i++)
        {
            double y = data[i];
            for (Bump b : bumps)
                y -= b.amplitude * b.width * b.width / (b.width * b.width + 4 * (i - b.center) * (i - b.center));
            sum += y * y;
        }
        return sum;
    }

    /** The first and last point of the data inside the ppm range. */
    private static int[] pointSpan(final FourierSpectrum spectrum, final double[] data, final DoubleRange ppmRange)
    {
        final double a = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppmRange.getLower());
        final double b = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppmRange.getUpper());
        // The two ends may come out in either order, so min and max sort them. ceil and floor keep
        // only points inside the range: 10.4 to 12.7 gives points 11 to 12.
        final int lo = (int) Math.max(0, Math.ceil(Math.min(a, b)));
        final int hi = (int) Math.min(data.length - 1, Math.floor(Math.max(a, b)));
        // hi is raised to lo, so a range between two points still yields the single point lo.
        return new int[] {lo, Math.max(lo, hi)};
    }
}
