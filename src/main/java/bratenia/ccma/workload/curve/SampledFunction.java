package bratenia.ccma.workload.curve;

/**
 * A function implemented as a set of samples (of a continuous function).
 *
 **/

public class SampledFunction implements Curve
{

    /** Construct a sampled function from sampled information. */
    public SampledFunction(double[] samples) {
        // A null array is stored as an empty array, which keeps the samples field non-null.
        setSamples(samples);
    }

    /** Accessor to samples field (allows direct modifications!). */
    public double[] getSamples() {
        // The returned array is the live field; writes to it change this function.
        return this.samples;
    }

    /** Set the samples of this function. */
    public void setSamples(double[] samples) {
        if (samples == null) {
            this.samples = new double[0];
        }
        else {
            this.samples = samples;
        }
    }

    /*
     * Range computation
     */
    @Override
    public final void range(double x1, double x2, double[] dePt, double[] dePs) {
        // we search the range by evaluating the end points and every integer sample in between.
        assert ((dePt.length == 2) && (dePs.length == 2)) : "assertion 1";
        assert (x1 <= x2) : "assertion 2";

        // An empty function is zero everywhere, and the code below also yields zeros here, so
        // these writes are overwritten.
        if (samples.length == 0) {
            dePt[0] = x1; dePs[0] = 0;
            dePt[1] = x2; dePs[1] = 0;
        }

        double y1 = evaluate(x1), y2 = evaluate(x2);
        double ymin = y1, ymax = y2;
        double xmin = x1, xmax = x2;
        if (ymax < ymin) {
            ymin = y2; xmin = x2;
            ymax = y1; xmax = x1;
        }

        // inner samples ?
        int x1Floor = (int) Math.ceil(x1);
        int x2Floor = (int) Math.floor(x2);
        for (int x = x1Floor; x <= x2Floor; ++x) {
            double y = evaluate(x);
            if (y > ymax) {
                ymax = y; xmax = x;
            }
            else if (y < ymin) {
                ymin = y; xmin = x;
            }
        }

        // We must not return xmin > xmax, so the two locations are assigned to the output in order.
        dePt[0] = Math.min(xmin, xmax); dePs[0] = evaluate(dePt[0]);
        dePt[1] = Math.max(xmin, xmax); dePs[1] = evaluate(dePt[1]);
    }

    @Override
    public final boolean isEmpty() {
        if (samples == null || samples.length == 0) { return true; }

        for (double sample : samples) {
            if (sample != 0) { return false; }
        }
        return true;
    }

    @Override
    public double evaluate(double x) {
        // When x is out of range we return the value zero (and
        // we never throw an IndexOutOfBoundsException).
        //
        // The implementation is a simple linear interpolation between lowX and highX.
        int lowX = (int) Math.floor(x);
        int highX = (int) Math.ceil(x);

        int n = samples.length;

        // An integer x hits a sample exactly; this also avoids dividing by highX - lowX, which is
        // zero there.
        if (lowX == highX) {
            return ((lowX >= 0) && (lowX < n)) ? samples[lowX] : 0;
        }
        else {
            // linear interpolation between the two neighbouring samples.

            double sampleLowX = ((lowX >= 0) && (lowX < n)) ? samples[lowX] : 0;
            double sampleHighX = ((highX >= 0) && (highX < n)) ? samples[highX] : 0;

            // highX - lowX is always 1 here. Example: samples 2 and 6 at x = 3.25 give 2 + 0.25 *
            // 4 = 3.
            return sampleLowX + (x - lowX) * ((sampleHighX - sampleLowX) / (highX - lowX));
        }
    }

    /********************************************************************
     * Instance fields.
     *******************************************************************/

    /* Sample values; never null. */
    private double[] samples;
}
