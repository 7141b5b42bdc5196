/*
 * Stand-in for the IMSL numerical library's com.imsl.stat.LinearRegression, written for this
 * project because no package registry serves that library. Ordinary least squares fitted by
 * observations added one at a time, handed on to commons-math3's MillerUpdatingRegression.
 * getCoefficients() gives the intercept first (when the model has one), then one coefficient per
 * variable. Where the data cannot determine a coefficient (a variable that never varies, or fewer
 * observations than coefficients) that coefficient is set to zero and the others are fitted
 * without it.
 */
package com.imsl.stat;

import org.apache.commons.math3.stat.regression.MillerUpdatingRegression;
import org.apache.commons.math3.stat.regression.ModelSpecificationException;

public class LinearRegression {

    private final int nVariables;
    private final boolean intercept;
    private final MillerUpdatingRegression regression;
    private long count;
    private double sumY;

    /**
     * @param nVariables the number of independent variables
     * @param intercept whether the model has an intercept term
     */
    public LinearRegression(int nVariables, boolean intercept) {
        if (nVariables < 1)
            throw new IllegalArgumentException("at least one variable is needed");
        this.nVariables = nVariables;
        this.intercept = intercept;
        this.regression = new MillerUpdatingRegression(nVariables, intercept);
    }

    /** Adds one observation: the variables x (length nVariables) and the response y. */
    public void update(double[] x, double y) {
        if (x == null || x.length != nVariables)
            throw new IllegalArgumentException("x must hold " + nVariables + " values");
        regression.addObservation(x, y);
        count++;
        sumY += y;
    }

    /** @return the fitted coefficients, the intercept first when the model has one */
    public double[] getCoefficients() {
        if (count == 0)
            throw new IllegalStateException("no observations");
        double[] beta;
        try {
            beta = regression.regress().getParameterEstimates();
        } catch (ModelSpecificationException ex) {
            // Fewer observations than coefficients: only the intercept (the mean) is determined.
            beta = new double[intercept ? nVariables + 1 : nVariables];
            if (intercept)
                beta[0] = sumY / count;
        }
        for (int i = 0; i < beta.length; i++) {
            if (Double.isNaN(beta[i]))
                beta[i] = 0.0;
        }
        return beta;
    }
}
