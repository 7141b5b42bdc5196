/*
 * Stand-in for the IMSL numerical library's com.imsl.math.Spline, written for this project
 * because no package registry serves that library. A piecewise polynomial held as a
 * commons-math3 PolynomialSplineFunction; value(x) evaluates it, continuing the end pieces
 * outside the breakpoints. Subclasses (CsInterpolate) build the pieces.
 */
package com.imsl.math;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public abstract class Spline {

    /** The pieces; null when the spline is the constant {@link #constant}. */
    private PolynomialSplineFunction pieces;
    private double constant;

    protected void setPieces(PolynomialSplineFunction pieces) {
        this.pieces = pieces;
    }

    protected void setConstant(double constant) {
        this.pieces = null;
        this.constant = constant;
    }

    /** Value of the spline at x. */
    public double value(double x) {
        if (pieces == null)
            return constant;
        final double[] knots = pieces.getKnots();
        final PolynomialFunction[] polys = pieces.getPolynomials();
        int i;
        if (x <= knots[0]) {
            i = 0;
        } else if (x >= knots[knots.length - 1]) {
            i = polys.length - 1;
        } else {
            return pieces.value(x);
        }
        return polys[i].value(x - knots[i]);
    }
}
