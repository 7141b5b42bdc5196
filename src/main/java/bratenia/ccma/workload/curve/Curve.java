package bratenia.ccma.workload.curve;

/**
 * Curve --- an interface used to represent a function on the double line.
 *
 */

public interface Curve
{
    /**
     * Evaluate the function at the given location.
     *
     * @param x Location at which the function must be evaluated.
     * @return Value of the function at the given location.
     **/

    double evaluate(double x);

    /**
     * Approximate the range of the function over an interval of double values, by finding
     * the locations at which the function reaches its min and max in the input range.
     *
     * The input range must be defined with low <= high.
     * The output arrays must be pre-allocated arrays of length 2 (outputs are stored in [0] and [1]).
     * Outputs are only approximate.
     *
     * @param x1 Lower bound of the input range.
     * @param x2 Upper bound of the input range.
     * @param dePt output: pair of locations defining the range.
     * @param dePs output: pair of values reached at the given locations.
     **/

    void range(double x1, double x2, double[] dePt, double[] dePs);

    /**
     * Determine if the function is empty (zero everywhere).
     */

    boolean isEmpty();
}
