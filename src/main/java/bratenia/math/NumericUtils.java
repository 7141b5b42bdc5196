/*
 * Static numeric helpers: power-of-two tests, mean, sample standard deviation and sum over
 * inclusive index ranges, the min/max range of an array, and decimal rounding through BigDecimal.
 * In the statistics overloads, from = to = -1 selects the whole array.
 */
package bratenia.math;

import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public final class NumericUtils {

	public static boolean isPowerOfTwo(long n) {
		boolean ret = false;
		if (n >= 0) {
			// Rounds log2(n) to the nearest exponent and checks that shifting 1 by it gives back
			// n; for 8 that is 3 and 1<<3 = 8, while 0 yields exponent 0 and 0 != 1 gives false.
			final int pow2 = (int) Math.round(Math.log(n)/Math.log(2));
			ret = (n == (1L << pow2));
		}
		return ret;
	}

	public static long nextPowerOfTwo(long n) {
		// Negative input gives 1 and a power of two is kept; otherwise log2 is rounded up, so 5
		// gives ceil(2.32) = 3, which is 8.
		long ret;
		if (n < 0)
			ret = 1L;
		else if (isPowerOfTwo(n))
			ret = n;
		else
			ret = (1L << ((long)Math.ceil(Math.log(n)/Math.log(2))));
		return ret;
	}

	public static int nextPowerOfTwoInt(int n) {
		return (int) nextPowerOfTwo(n);
	}

	public static double mean(double... values) {
		return mean(values, -1, -1);
	}

	public static double mean(double[] values, int from, int to) {
		if (from == -1 && to == -1 && values != null) {
			from = 0;
			to = values.length - 1;
		}
		double ret = 0.0;
		// Divides by the inclusive count to-from+1, so mean(2, 4, 6) is 12 / 3 = 4; null or empty
		// input gives 0.0.
		if (values != null && values.length > 0)
			ret = sum(values, from, to) / (to - from + 1);
		return ret;
	}

	public static double stdDev(double... values) {
		return stdDev(values, -1, -1);
	}

	public static double stdDev(double[] values, int from, int to) {
		if (from == -1 && to == -1 && values != null) {
			from = 0;
			to = values.length - 1;
		}
		double ret = 0.0;
		if (values != null && values.length > 1) {
			double avg = mean(values, from, to);
			for (int i = from; i <= to; i++)
				ret += Math.pow(avg - values[i], 2);
			// Dividing by to-from, one less than the count, gives the sample deviation: for 2, 4,
			// 6 the squared gaps 4+0+4 = 8 over 2 give sqrt(4) = 2.
			ret = Math.sqrt(ret / (to - from));
		}
		return ret;
	}

	public static double sum(double[] a, int from, int to) {
		if (from == -1 && to == -1 && a != null) {
			from = 0;
			to = a.length - 1;
		}
		double ret = 0.0;
		if (a != null && a.length > 0) {
			for (int i = from; i <= to; i++ )
				ret += a[i];
		}
		return ret;
	}

	public static DoubleRange range(double... data) {
		return range(data, 0, data.length - 1);
	}

	public static DoubleRange range(double[] data, int from, int to) {
		Preconditions.checkNotNull(data);
		Preconditions.checkArgument(data.length > 0);
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = from; i <= to; i++) {
			final double d = data[i];
			Preconditions.checkArgument(!Double.isNaN(d));
			if (d < min)
				min = d;
			if (d > max)
				max = d;
		}
		return new DoubleRange(min, max);
	}

	public static double round(double d, int numDecimalDigits) {

		if (numDecimalDigits < 0)
			throw new IllegalArgumentException();

		if (Double.isInfinite(d) || Double.isNaN(d))
			return d;

		// Going through Double.toString rounds the shortest decimal form rather than the exact
		// binary value, so 2.675 becomes 2.68 at two places, not 2.67.
		return new BigDecimal(Double.toString(d)).setScale(numDecimalDigits, RoundingMode.HALF_UP).doubleValue();

	}

	public static double roundUp(double d, int numSigDigits) {
		if (Double.isInfinite(d) || Double.isNaN(d))
			return d;
		return roundDecimal(new BigDecimal(Double.toString(d)), numSigDigits, false).doubleValue();
	}

	public static double roundDown(double d, int numSigDigits) {
		if (Double.isInfinite(d) || Double.isNaN(d))
			return d;
		return roundDecimal(new BigDecimal(Double.toString(d)), numSigDigits, true).doubleValue();
	}

	private static BigDecimal roundDecimal(BigDecimal d, int numSigDigits, boolean down) {

		if (numSigDigits < 0 || d == null)
			throw new IllegalArgumentException();

		BigDecimal bd = d;

		int intDigits = 0;

		final BigInteger bi = bd.toBigInteger();

		if (!bi.equals(new BigInteger("0")))
			intDigits = (new BigDecimal(bi)).precision();

		// The integer digits are added on, so numSigDigits acts as a count of decimal places:
		// roundUp(123.456, 1) rounds to 4 significant digits, giving 123.5, and roundDown gives
		// 123.4.
		int sigDigits = intDigits + numSigDigits;

		BigDecimal ret;

		// Zero digits here means |d| < 1 with no decimals kept, so the result is the neighbouring
		// integer in the rounding direction: 0.4 goes up to 1 or down to 0, and -0.4 goes down to
		// -1 or up to 0.
		if (sigDigits == 0) {
			final int signum = bd.signum();
			if (signum == 0)
				ret = new BigDecimal("0");
			else if (signum == -1)
				if (down)
					ret = new BigDecimal("-1");
				else
					ret = new BigDecimal("0");
			else if (signum == 1)
				if (down)
					ret = new BigDecimal("0");
				else
					ret = new BigDecimal("1");
			else
				throw new RuntimeException();
		} else {
			// with no integer digits, shift by one so the precision counts decimal places
			if (intDigits == 0) {
				// Adding 1 away from zero gives the value one integer digit. For 0.0123 with 2
				// places this makes 1.0123, CEILING at 3 digits gives 1.02, and removing the 1
				// below leaves 0.02.
				sigDigits++;
				if (bd.signum() < 0)
					bd = bd.subtract(BigDecimal.ONE);
				else
					bd = bd.add(BigDecimal.ONE);
			}
			if (down)
				ret = bd.round(new MathContext(sigDigits, RoundingMode.FLOOR));
			else
				ret = bd.round(new MathContext(sigDigits, RoundingMode.CEILING));
			if (intDigits == 0) {
				if (ret.signum() < 0)
					ret = ret.add(BigDecimal.ONE);
				else
					ret = ret.subtract(BigDecimal.ONE);
			}
		}

		return ret;

	}

}
