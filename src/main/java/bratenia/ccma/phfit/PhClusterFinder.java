/*
 * Fits a rational curve in pH to each data series of a PhDataSet and turns every fit into three
 * parsed Expressions stored in a ClusterResult. findClusters drives the loop, and fitBest climbs
 * from 3 to 5, 7 and 9 fit parameters using the fit*Pkas methods. Each of those runs
 * LeastSquaresFit over ResidualFunction from several starting guesses and keeps the lowest
 * mean-square ClusterFit. The chosen fit's coefficients and its extrema from findExtremaPh are
 * formatted into message templates. The two shared NumberFormats are static, so separate threads
 * all use the same format objects.
 */
package bratenia.ccma.phfit;

import bratenia.math.NumericUtils;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.chemistry.RationalFunction;
import bratenia.util.expression.Expression;
import bratenia.util.ratio.Ratio;
import bratenia.util.ratio.Latch;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.JmslWarnings;
import bratenia.util.Strings;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;
import com.imsl.IMSLException;
import com.imsl.math.BoundedLeastSquares;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

public final class PhClusterFinder
{
	/**
	 * phFormat renders pH values (range bounds, logged extrema), while fractionFormat renders
	 * fitted coefficients.
	 */
	private static final NumberFormat phFormat = ParameterRanges.pHSpinner.createFormat();
	private static final NumberFormat fractionFormat;

	static
	{
		// Coefficients get between 1 and 7 fraction digits, so 2 prints as "2.0" and 0.123456789
		// as "0.1234568".
		fractionFormat = new DecimalFormat();
		fractionFormat.setMaximumFractionDigits(7);
		fractionFormat.setMinimumFractionDigits(1);
	}

	/**
	 * @throws IllegalArgumentException if dataSet is null
	 * @throws IllegalArgumentException if dataSet has 0 elements
	 */
	public static ClusterResult findClusters(final PhDataSet dataSet, Ratio progress, Latch cancel)
	{
		GraphicsThreads.checkGraphicsThread(false);
		if (dataSet == null || dataSet.size() < 1)
			throw new IllegalArgumentException();
		// A null progress or cancel is replaced by a shared default object, so the loop below
		// calls them without null checks.
		if (progress == null)
			progress = Ratio.ZERO;
		if (cancel == null)
			cancel = Latch.NEVER;

		final double[] xData = dataSet.getXValues();
		// A single pH range is taken from the x values, which every data series shares, and it is
		// used in every cluster's expressions.
		ClusterResult result = new ClusterResult(NumericUtils.range(xData));
		try
		{
			// Solver warnings stay off during fitting; the finally block turns them on again on
			// return, cancel or exception.
			JmslWarnings.setWarningsEnabled(false);
			for (int i = 0; i < dataSet.size(); ++i)
			{
				// Cancellation is checked before each cluster; when tripped, the method returns
				// null and the clusters fitted so far are dropped.
				if (cancel.isTripped())
				{
					result = null;
					break;
				}
				final ClusterFit optimalFit = fitBest(xData, dataSet.getYValues(i));
				final DoubleRange phRange = result.getRange();
				// All three expressions come from the same fit: the xform expression is built with
				// higher=false, the bound expression with higher=true.
				result.add(buildClusterExpr(optimalFit, phRange), buildXformBoundExpr(optimalFit, phRange, false), buildXformBoundExpr(optimalFit, phRange, true));

				String s = "";
				final Double[] extrema = findExtremaPh(optimalFit);
				if (extrema.length > 0)
				{
					s = " (extrema pH: ";
					for (double x : extrema)
						s += phFormat.format(x)+" ";
					// Drops the trailing space after the last value, so two extrema log as "
					// (extrema pH: a b)".
					s = s.substring(0, s.length()-1);
					s += ")";
				}
				Log.log("  --> Optimized cluster "+ i +" with "+ optimalFit.getCurve().getNumeratorCount() +" pkas"+ s);

				// Progress is the fraction of clusters finished, e.g. after cluster index 1 of 4
				// it is 2/4 = 0.5.
				progress.setValue((double)(i+1) / dataSet.size());
			}
			assert result == null || result.size() == dataSet.size();
			return result;
		}
		finally
		{
			JmslWarnings.setWarningsEnabled(true);
		}
	}

	/**
	 * Moves on to a fit with more parameters while the current fit is out of tolerance
	 * or the larger fit halves the mean absolute residual.
	 */
	private static ClusterFit fitBest(final double[] xData, final double[] yData)
	{
		if (xData == null || yData == null || xData.length < 3 || xData.length != yData.length)
			throw new IllegalArgumentException();

		ClusterFit candidate, best;

		candidate = fitThreePkas(xData, yData);
		best = candidate;

		// A larger fit is tried only when there are at least as many points as its parameters (5,
		// 7, 9).
		if (xData.length < 5)
			return best;

		candidate = fitFivePkas(xData, yData);
		// An out-of-tolerance fit is replaced by the larger one even if that one is worse;
		// otherwise the larger one must halve the mean absolute residual, e.g. 0.4 needs below
		// 0.2, or the current fit is returned.
		if (!isWithinTolerance(best))
			best = candidate;
		else if (candidate.getMeanAbsResidual() < best.getMeanAbsResidual() * 0.5)
			best = candidate;
		else
			return best;

		if (xData.length < 7)
			return best;

		candidate = fitSevenPkas(xData, yData);
		if (!isWithinTolerance(best))
			best = candidate;
		else if (candidate.getMeanAbsResidual() < best.getMeanAbsResidual() * 0.5)
			best = candidate;
		else
			return best;

		if (xData.length < 9)
			return best;

		candidate = fitNinePkas(xData, yData);
		if (!isWithinTolerance(best))
			best = candidate;
		else if (candidate.getMeanAbsResidual() < best.getMeanAbsResidual() * 0.5)
			best = candidate;
		else
			return best;

		return best;
	}

	private static ClusterFit fitThreePkas(final double[] xData, final double[] yData)
	{
		if (xData == null || yData == null || xData.length < 3 || xData.length != yData.length)
			throw new IllegalArgumentException();

		final ResidualFunction resFn = new ResidualFunction(xData, yData);
		final double ymean = NumericUtils.mean(yData);

		ClusterFit best = null;
		double minChiSq = Double.POSITIVE_INFINITY;

		// The first parameter starts at 1.0, 4.25, 7.5 and 10.75, giving four starts, and the
		// others start at the y mean.
		for (double pka1guess = 1.0; pka1guess <= 13.0; pka1guess += 3.25)
		{
			LeastSquaresFit fit = new LeastSquaresFit(resFn, xData.length, 3);
			fit.setGuess(new double[] {pka1guess, ymean, ymean});
			fit.solveFit();

			final ClusterFit fnFit = new ClusterFit(fit.getSolution(), fit.getResiduals(), xData);
			// Among the starts, the lowest mean square residual wins; fitBest later compares fits
			// by mean absolute residual instead.
			if (fnFit.getMeanSquare() < minChiSq)
			{
				best = fnFit;
				minChiSq = fnFit.getMeanSquare();
			}
		}

		assert best != null;
		return best;
	}

	private static ClusterFit fitFivePkas(final double[] xData, final double[] yData)
	{
		if (xData == null || yData == null || xData.length < 5 || xData.length != yData.length)
			throw new IllegalArgumentException();

		final ResidualFunction resFn = new ResidualFunction(xData, yData);
		final double ymean = NumericUtils.mean(yData);

		ClusterFit best = null;
		double minChiSq = Double.POSITIVE_INFINITY;

		// Two nested loops of four values each give 16 starts, e.g. (1.0, 1.1), (1.0, 4.35) …
		// (10.75, 10.85).
		for (double pka1guess = 1.0; pka1guess <= 13.0; pka1guess += 3.25)
		for (double pka2guess = 1.1; pka2guess <= 13.0; pka2guess += 3.25)
		{
			LeastSquaresFit fit = new LeastSquaresFit(resFn, xData.length, 5);
			fit.setGuess(new double[] {pka1guess, pka2guess, ymean, ymean, ymean});
			fit.solveFit();

			final ClusterFit fnFit = new ClusterFit(fit.getSolution(), fit.getResiduals(), xData);
			if (fnFit.getMeanSquare() < minChiSq)
			{
				best = fnFit;
				minChiSq = fnFit.getMeanSquare();
			}
		}

		assert best != null;
		return best;
	}

	private static ClusterFit fitSevenPkas(final double[] xData, final double[] yData)
	{
		if (xData == null || yData == null || xData.length < 7 || xData.length != yData.length)
			throw new IllegalArgumentException();

		final ResidualFunction resFn = new ResidualFunction(xData, yData);
		final double ymean = NumericUtils.mean(yData);

		ClusterFit best = null;
		double minChiSq = Double.POSITIVE_INFINITY;

		double pka1guess = 1.0;
		double pka2guess = 4.0;
		double pka3guess = 7.0;
		// The bounded parameters move together over four offsets, so the last start is (7, 10,
		// 13).
		for (double offset = 0.0; offset <= 6.0; offset += 2.0)
		{
			LeastSquaresFit fit = new LeastSquaresFit(resFn, xData.length, 7);
			fit.setGuess(new double[] {pka1guess + offset, pka2guess + offset, pka3guess + offset, ymean, ymean, ymean, ymean});
			fit.solveFit();

			final ClusterFit fnFit = new ClusterFit(fit.getSolution(), fit.getResiduals(), xData);
			if (fnFit.getMeanSquare() < minChiSq)
			{
				best = fnFit;
				minChiSq = fnFit.getMeanSquare();
			}
		}

		assert best != null;
		return best;
	}

	private static ClusterFit fitNinePkas(final double[] xData, final double[] yData)
	{
		if (xData == null || yData == null || xData.length < 9 || xData.length != yData.length)
			throw new IllegalArgumentException();

		final ResidualFunction resFn = new ResidualFunction(xData, yData);
		final double ymean = NumericUtils.mean(yData);

		ClusterFit best = null;
		double minChiSq = Double.POSITIVE_INFINITY;

		double pka1guess = 1.0;
		double pka2guess = 3.0;
		double pka3guess = 5.0;
		double pka4guess = 7.0;
		// Offsets 0, 2, 4 and 6 give four starts, the last being (7, 9, 11, 13).
		for (double offset = 0.0; offset <= 6.0; offset += 2.0)
		{
			LeastSquaresFit fit = new LeastSquaresFit(resFn, xData.length, 9);
			fit.setGuess(new double[] {pka1guess + offset, pka2guess + offset, pka3guess + offset, pka4guess + offset, ymean, ymean, ymean, ymean, ymean});
			fit.solveFit();

			final ClusterFit fnFit = new ClusterFit(fit.getSolution(), fit.getResiduals(), xData);
			if (fnFit.getMeanSquare() < minChiSq)
			{
				best = fnFit;
				minChiSq = fnFit.getMeanSquare();
			}
		}

		assert best != null;
		return best;
	}

	/**
	 * A bounded least squares fit: the first half of the parameters is kept within
	 * [0, 14], the remaining parameters within [-999, 999].
	 */
	private static class LeastSquaresFit extends BoundedLeastSquares
	{
		LeastSquaresFit(final ResidualFunction fn, final int dataSize, final int numVars)
		{
			super(fn, dataSize, numVars, 0, lowerBounds(numVars), upperBounds(numVars));
			// A relative function tolerance of zero keeps the solver from stopping merely because
			// the sum of squares changes little.
			setRelativeFcnTol(0.0);
		}

		void solveFit()
		{
			try
			{
				solve();
			}
			catch (IMSLException ex)
			{
				// The checked solver exception becomes unchecked, so a failed fit aborts
				// findClusters while its finally block still restores warnings.
				throw new RuntimeException("Can't complete fit", ex);
			}
		}

		private static final double[] upperBounds(int numVars)
		{
			if (numVars < 3)
				throw new IllegalArgumentException();
			double[] bounds = new double[numVars];
			// With numVars 5, indices 0 and 1 get 14 and indices 2 to 4 get 999, matching how
			// ResidualFunction splits parameters into numerators and denominators.
			for (int i = 0; i < numVars/2; ++i)
				bounds[i] = 14.0;
			for (int i = numVars/2; i < numVars; ++i)
				bounds[i] = 999.0;
			return bounds;
		}

		private static final double[] lowerBounds(int numVars)
		{
			if (numVars < 3)
				throw new IllegalArgumentException();
			double[] bounds = new double[numVars];
			for (int i = 0; i < numVars/2; ++i)
				bounds[i] = 0.0;
			for (int i = numVars/2; i < numVars; ++i)
				bounds[i] = -999.0;
			return bounds;
		}
	}

	/**
	 * Whether every residual lies within the tolerance widened by the change of the
	 * curve around its x value.
	 */
	private static boolean isWithinTolerance(final ClusterFit fit)
	{
		final double step = 0.1;
		final double tolerance = ParameterRanges.halfWindowMin;
		final double[] residuals = fit.getResiduals();

		boolean withinTolerance = true;
		final double[] xData = fit.getXData();
		final RationalFunction expr = fit.getCurve();
		for (int i = 0; i < residuals.length; ++i)
		{
			final double x = xData[i];
			// h is how much the curve changes between x-0.1 and x+0.1, so residuals on steep
			// stretches are allowed to be larger.
			final double h = Math.abs(expr.evaluate(x + step) - expr.evaluate(x - step));
			// The check stops at the first residual above halfWindowMin + h; every residual must
			// pass for the fit to count as within tolerance.
			if (Math.abs(residuals[i]) > tolerance + h)
			{
				withinTolerance = false;
				break;
			}
		}
		return withinTolerance;
	}

	private static Expression buildClusterExpr(final ClusterFit fit, final DoubleRange range)
	{
		final RationalFunction curve = fit.getCurve();
		final int numPkas = curve.getNumeratorCount();

		// Produces "lower, upper, ph," followed by the pKa count, then the numPkas numerator
		// coefficients, then numPkas+1 denominator coefficients.
		final String rangeString = phFormat.format(range.getLower())+", "+phFormat.format(range.getUpper())+", ph,";
		final String numPkaString = Integer.toString(numPkas) +", ";

		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < numPkas; ++i)
		{
			sb.append(fractionFormat.format(curve.numeratorCoefficient(i)));
			sb.append(", ");
		}
		final String numerators = sb.toString();

		sb.setLength(0);
		for (int i = 0; i <= numPkas; ++i)
		{
			sb.append(fractionFormat.format(curve.denominatorCoefficient(i)));
			sb.append(", ");
		}
		// The last ", " is cut because the denominators are the final argument of this template.
		final String denominators = sb.substring(0, sb.length()-2);

		final String text = Strings.format(Messages.phcFinderClusterCenterExpnText$, rangeString, numPkaString, numerators, denominators);
		final Expression expn = Expression.parse(text);
		if (expn == null)
			throw new RuntimeException("invalid expression: \n"+text);

		return expn;
	}

	private static Expression buildXformBoundExpr(final ClusterFit fit, final DoubleRange range, final boolean higher)
	{
		final RationalFunction curve = fit.getCurve();
		final int numPkas = curve.getNumeratorCount();

		final String rangeString = phFormat.format(range.getLower())+", "+phFormat.format(range.getUpper())+", ph,";
		final String numPkaString = Integer.toString(numPkas) +", ";

		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < numPkas; ++i)
		{
			sb.append(fractionFormat.format(curve.numeratorCoefficient(i)));
			sb.append(", ");
		}
		final String numerators = sb.toString();

		sb.setLength(0);
		for (int i = 0; i <= numPkas; ++i)
		{
			sb.append(fractionFormat.format(curve.denominatorCoefficient(i)));
			sb.append(", ");
		}
		// Unlike the cluster expression, the trailing ", " is kept here because more parameters
		// follow.
		final String denominators = sb.toString();

		// Gives "1," for the bound expression and "0," for the xform expression.
		final String additionalParams = (higher ? 1 : 0) +",";
		final String xformAndMinima = "phdelta, minxform,";
		final Double[] extrema = findExtremaPh(fit);
		final String extremaNum = extrema.length+", ";
		sb.setLength(0);
		for (double x : extrema)
			sb.append(x+", ");
		// Extrema are written with Double's own toString rather than phFormat, with the last ", "
		// removed; an empty list leaves an empty string.
		final String extrema_string = (extrema.length > 0 ? sb.substring(0, sb.length()-2) : sb.toString());

		final String text;
		// With no extrema, the singular template is used without the extrema count and values;
		// otherwise the plural template receives both.
		if (extrema.length == 0)
			text = Strings.format(Messages.singular(Messages.phcFinderXformBoundExpnText$), rangeString,
				numPkaString, numerators, denominators, additionalParams, xformAndMinima);
		else
			text = Strings.format(Messages.plural(Messages.phcFinderXformBoundExpnText$), rangeString,
				numPkaString, numerators, denominators, additionalParams, xformAndMinima,
				extremaNum, extrema_string);

		final Expression expn = Expression.parse(text);
		if (expn == null)
			throw new RuntimeException("invalid expression: \n"+text);

		return expn;
	}

	private static Double[] findExtremaPh(final ClusterFit fnFit)
	{
		final double SPAN = 0.1;
		final double PRECISION = 0.01;
		final double RESOLUTION = ParameterRanges.halfWindowMin / 10.0;

		List<Double> results = Lists.newLinkedList();
		final RationalFunction fn = fnFit.getCurve();
		final DoubleRange range = NumericUtils.range(fnFit.getXData());
		double min = range.getLower();
		double max = range.getUpper() - SPAN;
		double yval = min;

		// The slope sign over a 0.1 span is -1 where the curve rises, +1 where it falls and 0
		// where it is flat; a change of sign marks an extremum near yval. If the x range is no
		// wider than 0.1, the scan does not run and no extrema are returned.
		double sign2 = Math.signum(fn.evaluate(min) - fn.evaluate(min+SPAN));
		while (yval < max)
		{
			double sign1 = Math.signum(fn.evaluate(yval) - fn.evaluate(yval+SPAN));
			if (sign1 != sign2)
			{
				double pHextrema_rough = Double.NaN;
				// Searches yval±0.1 in 0.01 steps and records the first point whose local slope
				// sign differs from the sign at the start of the search.
				double low = yval - SPAN;
				double hi = yval + SPAN;
				double sign4 = Math.signum(fn.evaluate(low) - fn.evaluate(low+PRECISION));
				while(low <= hi)
				{
					double sign3 = Math.signum(fn.evaluate(low) - fn.evaluate(low+PRECISION));
					if (sign3 != sign4)
					{
						pHextrema_rough = low;
						break;
					}
					low += PRECISION;
				}
				assert !Double.isNaN(pHextrema_rough);
				results.add(pHextrema_rough);

				// The new sign becomes the reference, so a rise then a fall yields one extremum,
				// not one per step.
				sign2 = sign1;
			}
			yval = yval + SPAN;
		}
		// Drops extrema whose curve value lies within halfWindowMin/10 of the previous candidate's
		// value (or, for the first, the value at the lower bound); y1 advances even past removed
		// entries.
		double y1 = fn.evaluate(range.getLower());
		// Iterates over a copy so that removing from results does not disturb the iteration, and
		// remove(Double) removes by value, not by index.
		for (Double y : new LinkedList<Double>(results))
		{
			double y2 = fn.evaluate(y);
			if (Math.abs(y1 - y2) < RESOLUTION)
				results.remove(y);
			y1 = y2;
		}

		return results.toArray(new Double[results.size()]);
	}

	/**
	 * Result of one fit: the fitted curve, its residuals, the mean square of the
	 * residuals and the x data.
	 */
	private static class ClusterFit
	{
		public ClusterFit(final double[] rationalizedCoefficients, final double[] residuals, final double[] xData)
		{
			if (rationalizedCoefficients == null || rationalizedCoefficients.length < 3 || residuals == null || xData == null || residuals.length != xData.length)
				throw new IllegalArgumentException();

			this.xData = xData;
			// The coefficient layout is the one ResidualFunction uses: numerators first, then
			// denominators.
			curve = new RationalFunction(rationalizedCoefficients);
			this.residuals = residuals;

			double sumsq = 0.0;
			for (final double r : residuals)
				sumsq += r * r;
			// Example: residuals {0.1, -0.2} give (0.01 + 0.04) / 2 = 0.025.
			meanSquare = sumsq / residuals.length;
		}

		/**
		 * The mean square of residuals
		 */
		public double getMeanSquare()
		{
			return meanSquare;
		}

		public RationalFunction getCurve()
		{
			return curve;
		}

		public double[] getResiduals()
		{
			return residuals;
		}

		/**
		 * Computed on each call; residuals {0.1, -0.2} give 0.15.
		 */
		public double getMeanAbsResidual()
		{
			double result = 0.0;
			for (double r : getResiduals())
				result += Math.abs(r);
			return result/getResiduals().length;
		}

		public double[] getXData()
		{
			return xData;
		}

		private final RationalFunction curve;
		private final double[] xData;
		private final double[] residuals;
		private final double meanSquare;
	}
}
