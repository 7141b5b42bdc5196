/*
 * Stand-in for the IMSL numerical library's com.imsl.math.CsInterpolate, written for this project
 * because no package registry serves that library. A cubic spline through the given points, with
 * the end conditions that the project uses (second derivative zero at both ends, i.e. the natural
 * spline), handed on to commons-math3's SplineInterpolator. The points may come in any order;
 * their x values must be distinct. Two points give the straight line, one point a constant.
 */
package com.imsl.math;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;

public class CsInterpolate extends Spline {

    /** End condition type: the second derivative is given. */
    private static final int SECOND_DERIVATIVE = 2;

    /**
     * @param xData the abscissas, distinct
     * @param yData the ordinates
     * @param ileft type of the left end condition; only 2 (second derivative given) is supported
     * @param left the second derivative at the left end; only 0 is supported
     * @param iright type of the right end condition; only 2 is supported
     * @param right the second derivative at the right end; only 0 is supported
     */
    public CsInterpolate(double[] xData, double[] yData, int ileft, double left, int iright, double right) {
        if (xData == null || yData == null || xData.length != yData.length || xData.length == 0)
            throw new IllegalArgumentException("xData and yData must be non-empty and of equal length");
        // Other end condition types or nonzero end derivatives throw in this stub, unlike IMSL,
        // which fits them.
        if (ileft != SECOND_DERIVATIVE || left != 0.0 || iright != SECOND_DERIVATIVE || right != 0.0)
            throw new IllegalArgumentException("this stand-in supports only the natural end conditions (2, 0.0, 2, 0.0)");

        final int n = xData.length;
        if (n == 1) {
            setConstant(yData[0]);
            return;
        }

        final Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        Arrays.sort(order, Comparator.comparingDouble(i -> xData[i]));
        final double[] x = new double[n];
        final double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = xData[order[i]];
            y[i] = yData[order[i]];
        }

        // The natural spline through two points is the line through them.
        setPieces(n == 2 ? new LinearInterpolator().interpolate(x, y)
                         : new SplineInterpolator().interpolate(x, y));
    }
}
