/*
 * Stand-in for the IMSL numerical library's com.imsl.math.BoundedLeastSquares, written for this
 * project because no package registry serves that library. Solves a nonlinear least squares
 * problem, minimising the sum of squares of the m residuals that a Function computes from n
 * variables, with each variable kept within its lower and upper bound. The work is handed on to
 * commons-math3's LevenbergMarquardtOptimizer, with a forward-difference Jacobian and every trial
 * point projected onto the bounds. The stand-in supports the bound type that the project uses
 * (0: the caller gives all bounds).
 */
package com.imsl.math;

import com.imsl.IMSLException;

import org.apache.commons.math3.exception.ConvergenceException;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

public class BoundedLeastSquares {

    /** Computes the m residuals f at the n variables x. */
    public interface Function {
        void compute(double[] x, double[] f);
    }

    /** Bound type: the caller gives the lower and upper bound of every variable. */
    private static final int USER_BOUNDS = 0;

    private static final int MAX_ITERATIONS = 100;
    private static final int MAX_EVALUATIONS = 1000;

    private final Function function;
    private final int m;
    private final int n;
    private final double[] lower;
    private final double[] upper;

    private double[] guess;
    private double relativeFcnTol = 1.0e-10;

    private double[] solution;
    private double[] residuals;

    /** Best point evaluated so far, kept in case the optimizer stops without converging. */
    private double[] bestPoint;
    private double bestCost;

    /**
     * @param fcn the residual function
     * @param m the number of residuals
     * @param n the number of variables
     * @param ibtype the bound type; only 0 (all bounds given) is supported
     * @param xlb the lower bounds, length n
     * @param xub the upper bounds, length n
     */
    public BoundedLeastSquares(Function fcn, int m, int n, int ibtype, double[] xlb, double[] xub) {
        if (fcn == null || m < 1 || n < 1)
            throw new IllegalArgumentException("a function, m >= 1 and n >= 1 are needed");
        // Bound types 1 to 3 throw in this stub, unlike IMSL, which also takes them: all variables
        // nonnegative, all nonpositive, or the first variable's bounds used for all.
        if (ibtype != USER_BOUNDS)
            throw new IllegalArgumentException("this stand-in supports only bound type 0 (all bounds given)");
        if (xlb == null || xub == null || xlb.length != n || xub.length != n)
            throw new IllegalArgumentException("xlb and xub must hold n bounds");
        for (int i = 0; i < n; i++) {
            if (!(xlb[i] <= xub[i]))
                throw new IllegalArgumentException("lower bound above upper bound for variable " + i);
        }
        this.function = fcn;
        this.m = m;
        this.n = n;
        this.lower = xlb.clone();
        this.upper = xub.clone();
    }

    /** The starting point; without one the search starts at zero (projected onto the bounds). */
    public void setGuess(double[] guess) {
        if (guess == null || guess.length != n)
            throw new IllegalArgumentException("the guess must hold n values");
        this.guess = guess.clone();
    }

    /**
     * Relative function tolerance: the search stops when a step lowers the sum of squares by no
     * more than this fraction. Zero turns that test off, leaving the step size tests.
     */
    public void setRelativeFcnTol(double relativeFcnTol) {
        if (relativeFcnTol < 0.0)
            throw new IllegalArgumentException("negative tolerance");
        this.relativeFcnTol = relativeFcnTol;
    }

    /** Runs the fit; the results are then read with getSolution and getResiduals. */
    public void solve() throws IMSLException {
        final double[] start = project(guess == null ? new double[n] : guess);
        bestPoint = null;
        bestCost = Double.POSITIVE_INFINITY;

        final MultivariateJacobianFunction model = new MultivariateJacobianFunction() {
            @Override
            public Pair<RealVector, RealMatrix> value(RealVector point) {
                return evaluate(project(point.toArray()));
            }
        };
        final LeastSquaresProblem problem = new LeastSquaresBuilder()
                .model(model)
                .target(new double[m])
                .start(start)
                .parameterValidator(point -> new ArrayRealVector(project(point.toArray()), false))
                .maxIterations(MAX_ITERATIONS)
                .maxEvaluations(MAX_EVALUATIONS)
                .lazyEvaluation(false)
                .build();
        final LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer()
                .withCostRelativeTolerance(relativeFcnTol);

        double[] x;
        try {
            final LeastSquaresOptimizer.Optimum optimum = optimizer.optimize(problem);
            x = project(optimum.getPoint().toArray());
        } catch (TooManyEvaluationsException | TooManyIterationsException | ConvergenceException ex) {
            // Out of iterations or no further progress: the best point found is the answer.
            if (bestPoint == null)
                throw new IMSLException("the least squares fit found no point with finite residuals", ex);
            x = bestPoint;
        }

        final double[] f = new double[m];
        function.compute(x.clone(), f);
        solution = x;
        residuals = f;
    }

    /** @return the variables at the solution found by solve() */
    public double[] getSolution() {
        if (solution == null)
            throw new IllegalStateException("solve() has not run");
        return solution.clone();
    }

    /** @return the residuals at the solution found by solve() */
    public double[] getResiduals() {
        if (residuals == null)
            throw new IllegalStateException("solve() has not run");
        return residuals.clone();
    }

    /** Residuals and forward-difference Jacobian at x, which lies within the bounds. */
    private Pair<RealVector, RealMatrix> evaluate(double[] x) {
        final double[] f = new double[m];
        function.compute(x.clone(), f);

        double cost = 0.0;
        for (double r : f)
            cost += r * r;
        if (cost < bestCost) {
            bestCost = cost;
            bestPoint = x.clone();
        }

        final double[][] jac = new double[m][n];
        final double[] fh = new double[m];
        final double eps = Math.sqrt(Math.ulp(1.0));
        for (int j = 0; j < n; j++) {
            double h = eps * Math.max(Math.abs(x[j]), 1.0);
            // step inward when the forward step would leave the bounds
            if (x[j] + h > upper[j])
                h = -h;
            final double[] xh = x.clone();
            xh[j] += h;
            function.compute(xh, fh);
            for (int i = 0; i < m; i++)
                jac[i][j] = (fh[i] - f[i]) / h;
        }
        return new Pair<RealVector, RealMatrix>(new ArrayRealVector(f, false), new Array2DRowRealMatrix(jac, false));
    }

    private double[] project(double[] x) {
        final double[] p = new double[n];
        for (int i = 0; i < n; i++)
            p[i] = Math.max(lower[i], Math.min(upper[i], x[i]));
        return p;
    }
}
