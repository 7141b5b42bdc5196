package bratenia.ccma.ui.handles;

import bratenia.ccma.workload.curve.CompositeCurve;

import java.awt.geom.Point2D;

import bratenia.util.command.SimpleCommand;

/**
 * Utility class for point metric calculations.
 */
public class PointMetrics extends SimpleCommand {
    /**
     * Creates a command.
     */
    protected PointMetrics(boolean reg, boolean undo, boolean redo) {
        super(reg, undo, redo);
    }

    
    /**
     * Computes the ratio of two points by comparing the Y coordinate of the second
     * point (scaled by the first).
     * 
     * @param p1 first point, whose Y coordinate is the divisor
     * @param p2 second point, whose Y coordinate is the dividend
     * @return non-negative ratio, or 0 if either Y is not finite or the first Y is 0
     */
    public static double ratio(Point2D p1, Point2D p2) {
        if(p1 == null || p2 == null) {
            throw new IllegalArgumentException();
        }
        double y1 = p1.getY();
        double y2 = p2.getY();
        boolean valid = !(Double.isInfinite(y1) || Double.isNaN(y1));
        valid = valid && !(Double.isInfinite(y2) || Double.isNaN(y2));
        // A zero divisor yields 0 instead of an infinite ratio, so results stay finite and the
        // assertion holds.
        valid = valid && y1 != 0;
        double res = 0;
        if(valid) {
            res = y2 / y1;
            // Truncate negs to zero
            res = Math.max(res, 0);
        }
        assert res >= 0 && !Double.isInfinite(res) && !Double.isNaN(res);
        return res;
    }

    /**
     * Returns the ratio of the 2nd point to the first, scaled over the passed-in
     * base curve.
     *
     * @param base baseline curve to scale the metric values by
     * @param p1 first intercept point
     * @param p2 second intercept point
     * @return ratio of scaled y values between the points passed in
     */
    public static double scaledRatio(CompositeCurve base, Point2D p1, Point2D p2) {
        // Unlike ratio, null points are not checked here and cause a NullPointerException.
        double y1 = p1.getY();
        double y2 = p2.getY();
        boolean useBase = !(Double.isInfinite(y1) || Double.isNaN(y1));
        useBase = useBase && !(Double.isInfinite(y2) || Double.isNaN(y2));
        double res = 0;
        if(useBase) {
            double baseRange = 0;
            // Only the X of the first point is used, as the position at which the base curve is
            // read.
            double deltaX = p1.getX();
            // If the X coordinate is not finite, use the max of the curve
            if(Double.isNaN(deltaX) || Double.isInfinite(deltaX)) {
                baseRange = base.maxValue();
            } else {
                baseRange = base.evaluate(deltaX);
                // For 0 or less, return max as a fallback
                if(baseRange <= 0) {
                    baseRange = base.maxValue();
                }
            }
            // Clamps a negative curve maximum to 0, which then gives a ratio of 0.
            baseRange = Math.max(0, baseRange);
            if(baseRange == 0) {
                // Avoid division by zero, return 0 for the ratio
                res = 0;
            } else {
                // y1 only needs to be finite; the dividend is y2 and the divisor the base value,
                // so y2 = 3 over a base of 12 gives 0.25.
                res = y2/baseRange;
                // Truncate negs to zero
                res = Math.max(res, 0);
            }
        }
        assert res >= 0 && !Double.isInfinite(res) && !Double.isNaN(res);
        return res;
    }
    
    /** Describes the change in mark position between two points as a movement along
      * the x axis.
      * Positive results indicate an increase in x-coordinate from a to b. */
    public static double deltaX(Point2D a, Point2D b) {
        return b.getX() - a.getX();
    }

    /**
     * Helper function that returns one third of the X difference between two points.  If
     * reverse is true, the delta is inverted.
     * 
     * @param p1 starting point
     * @param p2 ending point
     * @param reverse true to invert the delta
     * @return one third of the X difference from p1 to p2, negated if reverse is true
     */
    public static double oneThirdDelta(Point2D p1, Point2D p2, boolean reverse) {
        // For x values 3 and 12 this is 3, or -3 with reverse set.
        double delta = (p2.getX() - p1.getX()) / 3;
        if(reverse) {
            delta *= -1;
        }
        return delta;
    }
}
