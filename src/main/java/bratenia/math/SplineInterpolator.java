/*
 * Wraps an IMSL cubic spline through the given points and evaluates it only where
 * range.contains(x) holds for the knots' x span, returning 0.0 otherwise and for empty input.
 */
package bratenia.math;

import bratenia.util.range.DoubleRange;

import com.imsl.math.CsInterpolate;
import com.imsl.math.Spline;

public final class SplineInterpolator {

	private final DoubleRange range;
	private final Spline spline;

	public SplineInterpolator(double[] xArr, double[] yArr) {
		if (xArr == null || yArr == null)
			throw new IllegalArgumentException();

		// TODO: boundary types (first, natural, not-a-knot?)
		final int len = xArr.length;
		if (len > 0) {
			// Passes boundary type 2 with value 0.0 at both ends; the range below comes from
			// scanning every x, so the order of the knots does not change it.
			spline = new CsInterpolate(xArr, yArr, 2, 0.0, 2, 0.0);
			double min = xArr[0];
			double max = xArr[0];
			for (int i = 1; i < len; i++) {
				min = Math.min(min, xArr[i]);
				max = Math.max(max, xArr[i]);
			}
			range = new DoubleRange(min, max);
		} else {
			spline = null;
			range = null;
		}
	}

	public double evaluate(double x) {
		double ret = 0.0;
		if (spline != null && range != null && range.contains(x))
			ret = spline.value(x);
		return ret;
	}

}
