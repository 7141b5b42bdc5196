/*
 * Defines expression functions as static NamedFunction fields; registerFunctions finds them by
 * reflection and passes them to Expression.registerOperators once. bphcurve evaluates a
 * RationalFunction at a clamped point, and btransformwindow returns the lower or upper bound of
 * the function's values over a window around a center. phcurve and transformwindow add infinite
 * limits in front of their arguments and call the bounded versions. clustercenter and
 * bclustercenter forward to phcurve and bphcurve. Malformed argument lists or failed evaluations
 * yield NaN rather than an exception.
 */
package bratenia.ccma.compound;

import bratenia.ccma.chemistry.RationalFunction;
import bratenia.util.expression.Expression;
import bratenia.util.expression.NamedFunction;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Functions used for compound locations within expressions.
 * <p>
 * The client-oriented functions (<tt>phcurve</tt>, <tt>transformwindow</tt>) delegate to the
 * bounded variants (<tt>bphcurve</tt>, <tt>btransformwindow</tt>) with unbounded limits.
 * </p>
 */

public final class ExpressionFunctions
{
    /**
     * Evaluates <tt>bphcurve</tt> with unbounded lower and upper limits
     * prepended to the arguments.
     */

    static final NamedFunction phCurve = new NamedFunction("phcurve", 0)
    {
        @Override
        public double evaluate(final double... x2)
        {
            double result = 0.0;
            // With limits of negative and positive infinity, the clamp in bphcurve never moves x;
            // for example, phcurve(7, 1, 2, 3, 4) evaluates bphcurve(-inf, +inf, 7, 1, 2, 3, 4).
            double[] x = new double[x2.length + 2];
            x[0] = Double.NEGATIVE_INFINITY;
            x[1] = Double.POSITIVE_INFINITY;
            for (int i = 0; i < x2.length; i++) {
                x[i + 2] = x2[i];
            }
            result = bphCurve.evaluate(x);
            return result;
        }

        @Override
        public boolean acceptsArgumentCount(final int index)
        {
            // Adds the two limits this function supplies, so phcurve accepts odd counts from 5
            // upward.
            return bphCurve.acceptsArgumentCount(index + 2);
        }
    };
    
    /**
     * Evaluates a rational function at a value clamped to a range.
     * 
     * <pre>
     * bphcurve(low, high, x, n, numerator[0..n-1], denominator[0..n])
     * </pre>
     * 
     * Returns NaN when the arguments don't fit this layout or the evaluation fails.
     */
    static final NamedFunction bphCurve = new NamedFunction("bphcurve", 0)
    {
        @Override
        public double evaluate(final double... arguments)
        {
            double result = Double.NaN;

            // At least low, high, x and n are needed before any of them can be read.
            boolean ok = arguments.length>=4;

            double pixel = 0.0;
            int coeffCount = 0;
            if (ok) {
                pixel = arguments[2];
                // The two limits may be given in either order; with limits 6 and 4 and x = 7, x is
                // clamped to 6.
                final double pixel0 = Math.min(arguments[0], arguments[1]);
                final double pixelN = Math.max(arguments[0], arguments[1]);
                if (pixel < pixel0)
                    pixel = pixel0;
                else
                    if (pixel > pixelN)
                        pixel = pixelN;

                // n is truncated toward zero; the layout needs exactly n numerator and n + 1
                // denominator coefficients, so with n = 2 the call needs 4 + 2 + 3 = 9 arguments.
                coeffCount = (int) arguments[3];
                ok &= coeffCount > 0 && arguments.length==4+coeffCount+coeffCount+1;
            }

            if (ok) {
                final double[] numerator = new double[coeffCount];
                for (int i = 0; i < coeffCount; ++i)
                    numerator[i] = arguments[4 + i];
                final double[] denominator = new double[coeffCount+1];
                for (int i = 0; i <= coeffCount; ++i)
                    denominator[i] = arguments[4 + coeffCount + i];

                try {
                    // Any exception from the evaluation is logged, and the result is NaN.
                    result=RationalFunction.evaluate(pixel,numerator,denominator);
                }
                catch (final Exception e) {
                    Log.logWithCause("Exception while evaluating Expression", e);
                    result=Double.NaN;
                }
            }
            return result;
        }

        @Override
        public boolean acceptsArgumentCount(final int radix) {
            // With n of 1 or more, a valid call has 5 + 2n arguments, which is odd and at least 7;
            // evaluate still checks that the length matches n exactly.
            return radix >= 7 && radix % 2 == 1;
        }
    };
    
    /**
     * Same as <tt>phcurve</tt>.
     */
    static final NamedFunction clusterCenter = new NamedFunction("clustercenter", 0) 
    {
        @Override
        public double evaluate(final double... x)
        {
            return phCurve.evaluate(x);
        }

        @Override
        public boolean acceptsArgumentCount(final int index)
        {
            return phCurve.acceptsArgumentCount(index);
        }
    };
    
    /**
     * Same as <tt>bphcurve</tt>.
     */
    static final NamedFunction bclusterCenter = new NamedFunction("bclustercenter", 0) 
    {
        @Override
        public double evaluate(final double... x)
        {
            return bphCurve.evaluate(x);
        }

        @Override
        public boolean acceptsArgumentCount(final int index)
        {
            return bphCurve.acceptsArgumentCount(index);
        }
    };

    /**
     * Evaluates <tt>btransformwindow</tt> with unbounded window limits
     * prepended to the arguments.
     */
    static final NamedFunction transformWindow = new NamedFunction("transformwindow", 0){
        @Override
        public double evaluate(final double... x2)
        {
            double result = 0.0;
            double[] x = new double[x2.length + 2];
            x[0] = Double.NEGATIVE_INFINITY;
            x[1] = Double.POSITIVE_INFINITY;
            for (int i = 0; i < x2.length; i++) {
                x[i + 2] = x2[i];
            }
            result = btransformWindow.evaluate(x);
            
            return result;
        }

        @Override
        public boolean acceptsArgumentCount(final int index)
        {
            return btransformWindow.acceptsArgumentCount(index + 2);
        }
    };

    /**
     * Returns the lowest or highest value of a rational function over the
     * window center +/- halfWindow, clamped to [xMin, xMax].
     *
     * <pre>
     * btransformwindow(xMin, xMax, center, n, numerator[0..n-1], denominator[0..n],
     *                  returnHigh, halfWindow, margin, m, thresholds[0..m-1])
     * </pre>
     *
     * Values at thresholds inside the window widen the range by the margin,
     * and the range always reaches at least the margin around the value at
     * the center.  Returns NaN when the arguments don't fit this layout or the
     * evaluation fails.
     */

    static final NamedFunction btransformWindow = new NamedFunction("btransformwindow", 0) 
    {
        @Override
        public double evaluate(final double... arguments)
        {
            double value = Double.NaN;

            // 11 is the smallest valid call: n = 1 and no thresholds, giving 4 + 1 + 2 + 4
            // arguments.
            boolean ok = arguments.length>=5+6;

            final DoubleRange window;

            final double center;

            final int coeffCount;
            if (ok) {
                window = new DoubleRange(arguments[0], arguments[1]);
                center=arguments[2];
                coeffCount=(int) arguments[3];

                // Ensures that returnHigh, halfWindow, margin and m exist after the coefficients
                // before they are read.
                ok &= coeffCount > 0 && arguments.length>=4+coeffCount+(coeffCount+1)+4;
            }
            else {
                window = null;
                center=0.0;
                coeffCount=0;
            }

            final double[] numerator;
            final double[] denominator;
            final boolean returnYHi;
            final double halfWindow;
            final double yMinLimit;
            final int threshCount;
            if (ok) {
                numerator = new double[coeffCount];
                for (int i = 0; i < coeffCount; ++i)
                    numerator[i] = arguments[4 + i];
                denominator = new double[coeffCount+1];
                for (int i = 0; i <= coeffCount; ++i)
                    denominator[i] = arguments[4 + coeffCount + i];
                // The numerator occupies indices 4 to 3 + n and the denominator 4 + n to 4 + 2n,
                // so the four fixed parameters start at 4 + 2n + 1.
                returnYHi = arguments[4 + 2*coeffCount + 1] != 0.0;
                halfWindow = arguments[4 + 2*coeffCount + 2];
                yMinLimit = arguments[4 + 2*coeffCount + 3];
                threshCount = (int) arguments[4 + 2*coeffCount + 4];

                // The final check requires exactly m thresholds; with n = 1 and m = 2, the call
                // needs 13 arguments.
                ok = arguments.length==4+coeffCount+coeffCount+1+4+threshCount;
            }
            else {
                numerator = null;
                denominator = null;
                returnYHi = false;
                halfWindow = 0.0;
                yMinLimit = 0.0;
                threshCount = 0;
            }

            final double[] thresholds=new double[threshCount];

            if (ok) {
                for (int i = 0; i<threshCount; i++)
                    thresholds[i] = arguments[9+ 2 * coeffCount+i];
            }

            if (ok) {
                try {
                    final double low = window.clamp(center - halfWindow);

                    final double high = window.clamp(center + halfWindow);

                    // The function values at the two clamped window ends give the starting range,
                    // ordered into ymin and ymax.
                    double ymax = RationalFunction.evaluate(low, numerator, denominator);
                    final double yMaxLimit = RationalFunction.evaluate(high, numerator, denominator);

                    double ymin = Math.min(ymax, yMaxLimit);
                    ymax = Math.max(ymax, yMaxLimit);

                    for (final double f : thresholds) {
                        // Only thresholds strictly inside the clamped window widen the range; one
                        // lying exactly on an end is ignored.
                        if (f < high && f > low) {
                            final double thresh = RationalFunction.evaluate(f, numerator, denominator);

                            ymin = Math.min(ymin, thresh - yMinLimit);
                            ymax = Math.max(ymax, thresh + yMinLimit);
                        }
                    }

                    final double y0 = RationalFunction.evaluate(window.clamp(center).doubleValue(), numerator, denominator);

                    // For example, with ends at 2 and 5, a center value of 4.8 and a margin of
                    // 0.5, ymax becomes 5.3 and ymin stays 2.
                    if (y0 - ymin < yMinLimit)
                        ymin = y0 - yMinLimit;

                    if ( ymax - y0 < yMinLimit)
                        ymax = y0 + yMinLimit;

                    value = 
                            returnYHi ? ymax : ymin;
                }
                catch (final Exception e) {
                    Log.logWithCause("Exception while evaluating Expression", e);
                    value = Double.NaN;
                }
            }

            return value;
        }

        @Override
        public boolean acceptsArgumentCount(final int radix) {
            // Only the minimum is checked here; evaluate returns NaN when the count does not match
            // n and m.
            return radix >= 11;
        }
    };

    /**
     * Makes registerFunctions run its registration only once; later calls do nothing.
     */
    private static boolean registered = false;

    private ExpressionFunctions()
    {
        // Do nothing on purpose
    }
    
    public static final void registerFunctions()
    {
        if (!registered) {
            registered = true;
            final List<NamedFunction> functions = Lists.newLinkedList();
            for (final Field field : ExpressionFunctions.class.getDeclaredFields()) {
                // The check compares declared field types exactly, so it picks up every
                // NamedFunction constant in this class and skips the boolean flag.
                if (field.getType() == NamedFunction.class) {
                    try {
                        // For a static field, Field.get ignores its object argument.
                        functions.add((NamedFunction) field.get(ExpressionFunctions.class));
                    }
                    catch (final IllegalAccessException e) {
                        // A field that cannot be read is logged and left out, and registration
                        // goes on with the rest.
                        Log.logWithCause("WARNING: can't access field: " + field.getName(), e);
                    }
                }
            }
            Expression.registerOperators(functions);
        }
    }
}
