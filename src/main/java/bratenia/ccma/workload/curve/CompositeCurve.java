package bratenia.ccma.workload.curve;

import com.google.common.collect.Lists;

import bratenia.util.range.DoubleRange;

import java.util.Collections;
import java.util.List;

/**
 * CompositeCurve --- a sum of several Lorentzian functions, each described by a Bump.
 *
 **/

public class CompositeCurve implements Curve
{

    /**
     * Default constructor; returns a zero spectrum. 
     * Meant to be used with the setBumps(...) method. 
     **/
    public CompositeCurve() {}

    /** Constructor from a list of Bump geometry objects. 
     * 
     * @param bumps Input Bump values.
     **/
    public CompositeCurve(Bump... bumps) {
        // A null or empty array leaves the curve empty, so setBumps can still be called once
        // later.
        if ((bumps != null) && bumps.length != 0) {
            setBumps(bumps);
        }
    }

    /**
     * Set the bumps of this curve. May only be called once with a non-empty array.
     */
    protected final void setBumps(Bump[] bumps) {
        if (bumps == null) { throw new IllegalArgumentException(); }
        // Only an earlier non-empty array is caught; calling this first with an empty array lets a
        // second call go through.
        if (this.bumps.length != 0) { throw new IllegalStateException("don't call this method twice!"); }

        this.bumps = bumps;

        List<DoubleRange> nonNullDomains = Lists.newLinkedList();
        // keep only the non-null domains
        for (Bump bump : this.bumps) {
            if ((bump != null) && (bump.domain != null)) {
                nonNullDomains.add(bump.domain);
            }
        }

        // Sorting by the range ordering puts possible overlaps next to each other so one forward
        // pass can merge them.
        Collections.sort(nonNullDomains);

        // Merge overlapping neighbours.
        int domainI = 0;
        while (domainI < nonNullDomains.size() - 1) {
            DoubleRange left = nonNullDomains.get(domainI);
            DoubleRange right = nonNullDomains.get(domainI + 1);

            if (left.overlaps(right)) {
                // The same index is removed twice because the first removal shifts the right range
                // into its place.
                nonNullDomains.remove(domainI);
                nonNullDomains.remove(domainI); // twice!
                // domainI is not advanced, so the merged range is tested against the next
                // neighbour; chains of overlaps collapse into one.
                nonNullDomains.add(domainI, left.unionWith(right));
            }
            else {
                ++domainI;
            }
        }

        // and store
        excludedRanges = nonNullDomains.toArray(new DoubleRange[nonNullDomains.size()]);
    }

    /**
     * Return true if the given x location is outside all the bump domains.
     *
     * @param x Location.
     */
    private final boolean isUnexcluded(double x) {
        for (DoubleRange excluded : excludedRanges) {
            if (excluded.contains(x)) { return false; }
        }

        return true;
    }

    private final boolean isRangeUnexcluded(double x1, double x2) {
        // A one-point range is tested by containment only.
        if (x1 == x2) { return isUnexcluded(x1); }

        DoubleRange prop = new DoubleRange(x1, x2);
        for (DoubleRange excluded : excludedRanges) {
            if (excluded.overlaps(prop)) { return false; }
        }

        return true;
    }

    /**
     * Find the locations within the given interval at which this function reaches its min and max.
     *
     * See the Curve interface for more information.
     *
     * @param x1 Input parameter (interval start bound).
     * @param x2 Input parameter (interval end bound).
     * @param dePt Output parameter (output range provided as a pair of position values).
     * @param dePs Output parameter (value at the given positions).
     **/
    @Override
    public final void range(double x1, double x2, double[] dePt, double[] dePs) {
        assert (x1 <= x2) : "assertion 1";
        assert (dePt.length == 2) : "assertion 2";
        assert (dePs.length == 2) : "assertion 3";

        dePt[0] = x1; dePt[1] = x2;

        // Outside every bump domain the curve is exactly zero, so no evaluation is needed.
        if (isRangeUnexcluded(x1, x2) || (bumps.length == 0)) { // the function is zero over the range
            dePs[0] = dePs[1] = 0;
            return;
        }

        double maxXI = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY; // inside peak.

        // For near-zero spans the centers are skipped and only the end points are used.
        boolean inRange = (x2 - x1) > 9.99999993922529e-09; // not degenerate...
        // for non-degenerate spans, the bump centers inside the interval are checked as candidate maxima.

        if (inRange) {
            for (Bump bump : bumps) {
                // Maximums are looked for only at bump centers, so with overlapping bumps the
                // maximum found is approximate.
                if ((x1 <= bump.center) && (bump.center <= x2)) {
                    // might contain the peak max
                    // => need to compute y!
                    double candidate = bump.center;
                    double cval = 0;
                    for (Bump candidateAll : bumps) {
                        DoubleRange range = candidateAll.domain;
                        // Same as range != null && range.contains(candidate): a bump contributes
                        // only inside its own domain.
                        if (!((range == null) || !range.contains(candidate))) {
                            double h2 = candidateAll.width * candidateAll.width; // width square.
                            double eq = candidate - candidateAll.center;
                            // Lorentzian: amplitude * w^2 / (w^2 + 4 d^2). Example: amplitude 10,
                            // width 2 at d = 1 gives 10 * 4 / 8 = 5, half the peak.
                            cval += candidateAll.amplitude * h2 / ((h2) + 4 * eq * eq);
                        }
                    }
                    if (cval > maxY) { // local max (better than previous one).
                        maxY = cval;
                        maxXI = candidate;
                    }
                }
            }
        }
        boolean hasLocalPeakMax = (maxXI != Double.NEGATIVE_INFINITY); // for readability

        double py;

        // first end-point.
        py = 0;
        for (Bump bump : bumps) {
            DoubleRange range = bump.domain;
            if ((range == null) || !range.contains(x1)) { continue; }

            // the inner value is the following.
            double h2 = bump.width * bump.width; // width square.
            double eq = x1 - bump.center;
            py += bump.amplitude * h2 / ((h2) + 4 * eq * eq);
        }
        double value1 = py;

        // second end point.
        py = 0;
        for (Bump bump : bumps) {
            DoubleRange range = bump.domain;
            if ((range == null) || !range.contains(x2)) { continue; }

            // the inner value is the following.
            double h2 = bump.width * bump.width; // width square.
            double eq = x2 - bump.center;
            py += bump.amplitude * h2 / ((h2) + 4 * eq * eq);
        }
        double min2 = py;

        // minimum
        dePs[0] = value1;
        // A center value is a minimum candidate as well when it is below the first end point.
        if (hasLocalPeakMax && (maxY < dePs[0])) {
            dePt[0] = maxXI; dePs[0] = maxY;
        }
        if (min2 < dePs[0]) {
            dePt[0] = x2; dePs[0] = min2;
        }

        // maximum
        dePs[1] = min2;
        if (hasLocalPeakMax && (maxY > dePs[1])) {
            dePs[1] = maxY; dePt[1] = maxXI;
        }
        if (value1 > dePs[1]) {
            dePs[1] = value1; dePt[1] = x1;
        }

        // Keeps the location pair ordered as the Curve contract asks, swapping the values with
        // them.
        if (dePt[0] > dePt[1]) {
            // keep the output locations in order
            double swapPt = dePt[0];
            dePt[0] = dePt[1];
            dePt[1] = swapPt;
            double swapPs = dePs[0];
            dePs[0] = dePs[1];
            dePs[1] = swapPs;
        }
    }

    @Override
    public final boolean isEmpty() {
        // Empty means no bump has a non-null domain; a bump with a zero amplitude also has a null
        // domain.
        return excludedRanges.length == 0;
    }


    @Override
    public final double evaluate(double x) {
        // Checking the merged domains first skips the per-bump loop for points outside every
        // domain.
        if (isUnexcluded(x) ||(bumps == null)) { return 0; /* 0 */}
        {
            double y = 0;
            for (Bump bump : bumps) {
                DoubleRange range = bump.domain;
                if ((range != null) && range.contains(x)) {
                    double h2 = bump.width * bump.width; // width square.
                    double eq = x - bump.center;
                    y += bump.amplitude * h2 / ((h2) + 4 * eq * eq);
                }
            }

            return y;
        }
    }

    /**
     * Accumulate the value of this function to a discrete function, at every integer location
     * inside the bump domains.
     *
     * @param discreteTarget an array of double values. All values that correspond to an integer location in a
     * bump domain are incremented by the bump value there.
     * @param subtract if true instead of accumulating it will subtract.
     *
     * @exception IllegalArgumentException if the target array is null.
     **/
    public final void accumulate(double[] discreteTarget, boolean subtract) {
        if (discreteTarget == null) { throw new IllegalArgumentException(); }

        for (Bump bump : bumps) {
            if (bump.domain == null) {
                continue; /* excluded bump */
            }

            // Only integer locations inside the domain and inside the array are written. Example:
            // a domain of [-2.5, 7.9] on a length-5 array writes indexes 0 to 4.
            int from = (int) Math.ceil(bump.domain.getLower());
            if (from < 0) {
                from = 0;
            }
            int to = bump.domain.getUpper().intValue();
            if (to > discreteTarget.length - 1) {
                to = discreteTarget.length - 1;
            }

            for (int x = from; x <= to; ++x) {
                // eval at x
                double h2 = bump.width * bump.width;
                double eq = x - bump.center;
                double y = bump.amplitude * h2 / (h2 + 4 * eq * eq);

                if (subtract) {
                    discreteTarget[x] -= y;
                }
                else {
                    discreteTarget[x] += y;
                }
            }
        }
    }


    public final double maxValue() {
        double[] dePt = new double[2];
        double[] dePs = new double[2];
        // Covers the whole double line, so the centers and both end points are the candidates.
        range(-Double.MAX_VALUE, Double.MAX_VALUE, dePt, dePs);

        double p = dePs[0];
        if (dePs[1] > p) { p = dePs[1]; }

        return p;
    }


    /**
     * Area under the whole curve: each bump a*w^2/(w^2+4(x-c)^2) adds pi*a*w/2.
     */
    public final double getIntegral() {
        double area = 0;
        if (bumps != null) {
            for (Bump bump : bumps) { area += Math.PI * bump.amplitude * bump.width / 2; }
        }
        return area;
    }


    /********************************************************************
     * Instance fields.
     *******************************************************************/

    /**
     * Values of parameters for each of the bumps composing this function. DO NOT MODIFY IN PLACE!
     */
    private Bump[] bumps = new Bump[0];

    /**
     * Merged domains of the bumps of this function, sorted.
     */
    private DoubleRange[] excludedRanges = new DoubleRange[0];
}
