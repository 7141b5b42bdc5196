/*
 * Stand-in for the IMSL numerical library's com.imsl.math.MinUncon, written for this project
 * because no package registry serves that library. Finds a local minimum of a function of one
 * variable near a starting guess: steps downhill from the guess with a growing step (starting at
 * the step set by setStep) to bracket a minimum, never moving further from the guess than the
 * bound set by setBound, then refines the bracket with commons-math3's BrentOptimizer. If the
 * function keeps falling up to the bound, the bound point is the result.
 */
package com.imsl.math;

import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;

public class MinUncon {

    /** The function to minimise. */
    public interface Function {
        double f(double x);
    }

    private static final int MAX_EVALUATIONS = 1000;

    private double guess = 0.0;
    private double step = 1.0;
    private double bound = 100.0;

    public MinUncon() {
    }

    /** The starting point of the search. */
    public void setGuess(double guess) {
        this.guess = guess;
    }

    /** The first step of the search, positive. */
    public void setStep(double step) {
        if (!(step > 0.0))
            throw new IllegalArgumentException("step must be positive");
        this.step = step;
    }

    /** The largest distance from the guess that the search may reach, positive. */
    public void setBound(double bound) {
        if (!(bound > 0.0))
            throw new IllegalArgumentException("bound must be positive");
        this.bound = bound;
    }

    /** @return the point of a local minimum of fcn within the bound around the guess */
    public double computeMin(Function fcn) {
        final double lo = guess - bound;
        final double hi = guess + bound;

        final double f0 = value(fcn, guess);
        double h = Math.min(step, bound);
        double x1 = guess + h;
        double f1 = value(fcn, x1);
        if (f1 >= f0) {
            // uphill to the right: try the left
            final double xl = guess - h;
            final double fl = value(fcn, xl);
            if (fl >= f0)
                return refine(fcn, xl, x1, guess);
            h = -h;
            x1 = xl;
            f1 = fl;
        }

        // downhill from guess through x1: grow the step until the function stops falling
        double xa = guess;
        while (true) {
            if (x1 <= lo || x1 >= hi)
                return x1;
            h *= 2.0;
            final double x2 = Math.max(lo, Math.min(hi, x1 + h));
            final double f2 = value(fcn, x2);
            if (f2 >= f1)
                return refine(fcn, Math.min(xa, x2), Math.max(xa, x2), x1);
            xa = x1;
            x1 = x2;
            f1 = f2;
        }
    }

    private static double refine(Function fcn, double lower, double upper, double start) {
        final BrentOptimizer brent = new BrentOptimizer(1e-10, 1e-12);
        final UnivariatePointValuePair best = brent.optimize(new MaxEval(MAX_EVALUATIONS),
                new UnivariateObjectiveFunction(x -> value(fcn, x)), GoalType.MINIMIZE,
                new SearchInterval(lower, upper, start));
        return best.getPoint();
    }

    /** NaN counts as larger than any number, so the search moves away from it. */
    private static double value(Function fcn, double x) {
        final double v = fcn.f(x);
        return Double.isNaN(v) ? Double.POSITIVE_INFINITY : v;
    }
}
