/*
 * Supplies BoundedLeastSquares with the residuals of a rational function in x against fixed data,
 * one residual per point. The solver calls compute repeatedly with trial parameters, which are
 * split into numerator and denominator coefficients.
 */
package bratenia.ccma.phfit;

import bratenia.ccma.chemistry.RationalFunction;

import com.imsl.math.BoundedLeastSquares;

/**
 * Residuals of a rational function against the data. The first half of the
 * parameters (rounded down) are the numerator coefficients, the remaining ones
 * the denominator coefficients.
 */
final class ResidualFunction implements BoundedLeastSquares.Function
{
	public ResidualFunction(final double[] xData, final double[] yData)
	{
		// The data arrays are kept, not copied, so they must not change while a fit runs.
		if (xData.length != yData.length || xData.length < 3)
			throw new IllegalArgumentException();
		this.xData = xData;
		this.yData = yData;
	}

	public void compute(final double[] params, final double[] residuals)
	{
		if (residuals.length != xData.length)
			throw new IllegalArgumentException("the BoundedLeastSquares object must have the same 'number of functions' as this Objective function's 'data size.'");
		if (params.length < 3 || params.length % 2 == 0)
			throw new IllegalArgumentException("the BoundedLeastSquares object must have a 'number of variables' that is an odd number that > 3");

		// With 5 parameters, 5/2 = 2 numerator coefficients and 3 denominator coefficients; an odd
		// count always leaves one more denominator coefficient than numerators.
		final double[] numerators = new double[params.length/2];
		final double[] denominators = new double[numerators.length + 1];
		assert numerators.length + denominators.length == params.length;
		int i = 0;
		for (int a = 0; a < numerators.length; ++a)
			numerators[a] = params[i++];
		for (int a = 0; a < denominators.length; ++a)
			denominators[a] = params[i++];

		for (int j = 0; j < residuals.length; ++j)
			residuals[j] = RationalFunction.evaluate(xData[j], numerators, denominators) - yData[j];
	}

	private final double[] xData;
	private final double[] yData;
}
