package bratenia.util.ratio;

/**
 * A Ratio represents a value from 0 to 1 corresponding to the numerator in
 * a ratio problem:
 * <pre>
 *   numerator    value
 *  ------------ =======
 *  denominator   (fixed at 1)
 * </pre>
 */

public interface Ratio {

	// shared ratio that is always zero
	public static final ZeroRatio ZERO = new ZeroRatio();

	/**
	 * Allows a client to set the value of the ratio.
	 *
	 * @param value the numerator that will increase the value of this
	 *              ratio with respect to 1. If this value is outside
	 *              the acceptable range [0,1], the internal ratio
	 *              will be set to the nearest bound.
	 */
	void setValue( double value );


	/**
	 * Allows a client to read the internal value of the ratio,
	 * which will be stable on the range [0,1].
	 *
	 * @return a ratio of N/D where N=value, and D=1
	 */
	double getValue();
}
