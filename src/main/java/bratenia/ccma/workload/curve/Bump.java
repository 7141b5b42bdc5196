package bratenia.ccma.workload.curve;

import bratenia.ccma.desktop.PeakProfile;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.util.GuiUtils;
import bratenia.util.range.DoubleRange;

/**
 * Bump --- one Lorentzian function "bump", described by three parameters.
 **/

public final class Bump
{

    /** Amplitude parameter. */
    public final double amplitude;

    /** Center location parameter. */
    public final double center;

    /** Width parameter. */
    public final double width;

    /**
     * Range of x-values where the bump's value is above its cut-off level.
     * 
     * A null domain means the cut-off is not below the amplitude; a zero cut-off gives the full range.
     */
    public final DoubleRange domain;

    /** Create a Bump curve with the given parameters and no cut-off.
     * 
     * @param amplitude Amplitude.
     * @param center Center.
     * @param width Width. 
     **/

    public static final Bump create(double amplitude, double center, double width) {
        // Zero means no cut-off, so the domain is the full range whenever the amplitude is
        // positive; a zero amplitude still gets a null domain because the cut-off is not below it.
        return new Bump(amplitude, center, width, 0);
    }

    /** Create a Bump curve whose cut-off is a fixed fraction of its amplitude. */
    public static final Bump createDefaultCutoff(
            double amplitude, double center, double width) {
        // Example: an amplitude of 200 gives a cut-off of 0.002; a zero amplitude gives a zero
        // cut-off and so a null domain.
        return new Bump(amplitude, center, width, DEFAULT_CUTOFF_FRACTION * amplitude);
    }
    
    /**
     * Creates a bump whose cut-off depends on the given view; the view must not be null.
     */
    public static final Bump createCapped(
        double amplitude, double center, double width, SpectrumView view /* to compute cap */) {
        // The cut-off is a thousandth of the amplitude, but never more than half of the view's maximum.
        double cutoff = Math.min(view.getDataBounds().getMaxY() * MAX_CAP, amplitude * 0.001);
        // Example: an amplitude of 1000 and a view maximum of 0.8 give min(0.4, 1.0) = 0.4.
        return new Bump(amplitude, center, width, cutoff);
    }

    /** Private constructor.
     * 
     * @param amplitude Amplitude parameter.
     * @param center Center-location parameter.
     * @param width Width parameter.
     * @param cutoff a cut-off level. The domain of the curve goes until
     * the point at which the curve value is the cut-off level. Zero means no cut-off.
     **/
    private Bump(double amplitude, double center, double width, double cutoff) {
        // These checks run before any field is assigned, so a rejected argument never yields a
        // partial Bump.
        if (amplitude < 0) {
            throw new IllegalArgumentException();
        }

        if (width < 0) {
            throw new IllegalArgumentException();
        }
        if (cutoff < 0) {
            throw new IllegalArgumentException();
        }

        // This test comes before the zero test, so a zero amplitude with a zero cut-off gets a
        // null domain rather than the full range.
        if (cutoff >= amplitude) {
            domain = null; // no domain
        } else if (cutoff == 0) { // no cut-off
            domain = DoubleRange.FULL_RANGE;
        } else {
            // compute inverse of cutoff
            domain = PeakProfile.cutoffRange(amplitude, center, width, cutoff);
        }

        this.amplitude = amplitude;
        this.center = center;
        this.width = width;
    }

    /** Values-equality.
     * 
     **/
    @Override
    public boolean equals(Object x) {
        if (x instanceof Bump) {
            Bump other = (Bump) x;
            // Exact double comparison; the domain is compared too, so equal parameters with
            // different cut-offs are unequal.
            return amplitude == other.amplitude && center == other.center && width == other.width &&
                    GuiUtils.safeEquals(domain, other.domain);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Each term is truncated to an int, so bumps whose parameters differ only past those
        // decimals share a hash; equal bumps always hash alike.
        return((int)(amplitude * 10) + (int)(center * 100) + (int)(width * 1000) +
                (domain == null ? 0 : (domain.hashCode() * 10000)));
    }


    /********************************************************************
     * Constants
     *******************************************************************/

    /* package */final static double DEFAULT_CUTOFF_FRACTION = 0.00001;

    /**
     * The capped cut-off must not be over this fraction of the view's maximum.
     */
    private final static double MAX_CAP = 0.5;
    
    
    public String toString() {
        return "[ACWR: " + amplitude + ", " + center + ", " + width + ", " + domain + "]";
    }

}
