package bratenia.ccma.workload.curve;

import bratenia.ccma.render.plot.AbstractSpectrumPlot;
import bratenia.util.range.DoubleRange;

/**
 * A function showing the difference between two spectra.
 *
 **/


public final class DifferenceFunction implements Curve
{

    /**
     * Build a difference function representing the difference between two spectrum plots.
     *
     * @param control First of the two spectra...
     * @param reference...against which the difference is computed.
     */

    public DifferenceFunction(AbstractSpectrumPlot control, AbstractSpectrumPlot reference) {
        // Both plots are required; the null branch in range can therefore never be taken.
        if ((reference == null) || (control == null)) { throw new IllegalArgumentException(); }

        // Note the swap: first holds the reference and second the control, so the difference is
        // control minus reference.
        first = reference;
        second = control;
    }

    @Override
    public double evaluate(double x) {
        // Simple approach: compute the range at x,x. It computes a difference in the two spectra there, which we keep.
        range(x, x, valueBuffer, derivateBuffer);

        // Holds only while the location sampled from the reference stays at x for a one-point
        // range.
        assert (valueBuffer[0] == x);

        // With x1 == x2 both outputs describe the same point, so either slot gives the difference
        // at x.
        return derivateBuffer[0]; /* it's a max range of one point */
    }

    /** Range computation. */
    @Override
    public void range(double x1, double x2, double[] dePt, double[] dePs) {
        if ((first == null) || (second == null)) {
            dePt[0] = x1;
            dePt[1] = x2;
            dePs[0] = 0;
            dePs[1] = 0;
        }

        // The -1 locations are placeholders; the loops below always overwrite them because the
        // infinite starting values lose to any finite difference.
        double xmax = -1, ymax = Double.NEGATIVE_INFINITY;
        double xmin = -1, ymin = Double.POSITIVE_INFINITY;

        // Samplers are rebuilt on every call, including every evaluate, so each call pays that
        // cost.
        Curve fun1 = first.createSampler(DoubleRange.FULL_RANGE);
        Curve fun2 = second.createSampler(DoubleRange.FULL_RANGE);

        // compute min/max of the difference, checking the range end-points of each of the two functions.
        {
            // Only the extreme locations of each curve alone are tried, so the result is an
            // approximation of the range of the difference.
            fun1.range(x1, x2, dePt, dePs);

            // Gives second minus first at each of the reference's extreme locations.
            dePs[0] = fun2.evaluate(dePt[0]) - dePs[0];
            dePs[1] = fun2.evaluate(dePt[1]) - dePs[1];

            /* compute min and max */
            for (int i = 0; i < 2; ++i) {
                if (dePs[i] > ymax) {
                    xmax = dePt[i];
                    ymax = dePs[i];
                }
                if (dePs[i] < ymin) {
                    xmin = dePt[i];
                    ymin = dePs[i];
                }
            }
        }

        {
            // Same step with the roles reversed, again computing second minus first.
            fun2.range(x1, x2, dePt, dePs);

            dePs[0] -= fun1.evaluate(dePt[0]);
            dePs[1] -= fun1.evaluate(dePt[1]);

            /* compute min and max */
            for (int i = 0; i < 2; ++i) {
                if (dePs[i] > ymax) {
                    xmax = dePt[i];
                    ymax = dePs[i];
                }
                if (dePs[i] < ymin) {
                    xmin = dePt[i];
                    ymin = dePs[i];
                }
            }
        }

        // Output ordered by location
        if (xmin <= xmax) {
            dePt[0] = xmin;
            dePs[0] = ymin;

            dePt[1] = xmax;
            dePs[1] = ymax;
        }
        else {
            dePt[1] = xmin;
            dePs[1] = ymin;

            dePt[0] = xmax;
            dePs[0] = ymax;
        }
    }

    @Override
    public boolean isEmpty() {
        Curve fun1 = first.createSampler(DoubleRange.FULL_RANGE);
        Curve fun2 = second.createSampler(DoubleRange.FULL_RANGE);
        return (fun1.isEmpty() && fun2.isEmpty());
    }

    /********************************************************************
     * Field, evaluate caches.
     *******************************************************************/

    /** Spectrum plot from which the other one is subtracted. */
    private final AbstractSpectrumPlot first;

    /** Spectrum plot that is compared to the first one. */
    private final AbstractSpectrumPlot second;

    /** Buffer of two locations. Avoid to repeatedly allocate small arrays. */
    private double[] valueBuffer = new double[2];

    /** Buffer of two values. Avoid to repeatedly allocate small arrays. */
    private double[] derivateBuffer = new double[2];
}
