/*
 * Immutable complex value whose parts must be finite: the constructor rejects NaN and infinity.
 * multiply, scale and divide each return a new instance, so any result that overflows to infinity
 * or becomes NaN throws IllegalArgumentException.
 */
package bratenia.math;

public final class ComplexNumber {
	public static final ComplexNumber ZERO = new ComplexNumber(0.0, 0.0);

	private final double real, imag;

	public ComplexNumber(double real, double imag) {
		if (Double.isInfinite(real) || Double.isInfinite(imag) || Double.isNaN(real) || Double.isNaN(imag))
			throw new IllegalArgumentException();
		this.real = real;
		this.imag = imag;
	}

	public double getReal() {return real;}

	public double getImag() {return imag;}

	public ComplexNumber multiply(ComplexNumber other) {
		// This is the product (a+bj)(c+dj) = (ac-bd)+(ad+bc)j; for example (1+2j)(3+4j) gives 3-8
		// = -5 and 4+6 = 10.
		double re = real * other.real - imag * other.imag;
		double im = real * other.imag + imag * other.real;
		return new ComplexNumber(re, im);
	}

	public ComplexNumber scale(double factor) {
		double re = real * factor;
		double im = imag * factor;
		return new ComplexNumber(re, im);
	}

	public ComplexNumber divide(ComplexNumber other) {
		if (other.equals(ZERO))
			throw new IllegalArgumentException("Bad divisor");
		// The numerator is multiplied by the divisor's conjugate and divided by its squared
		// magnitude, so (1+2j)/(3+4j) gives 11 and 2 over 25, which is 0.44+0.08j.
		double re = real * other.real + imag * other.imag;
		double im = imag * other.real - real * other.imag;
		double denom = other.real * other.real + other.imag * other.imag;
		return new ComplexNumber(re / denom, im / denom);
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof ComplexNumber) {
			ComplexNumber other = (ComplexNumber) o;
			ret = (real == other.real) && (imag == other.imag);
		}
		return ret;
	}

	@Override
	public int hashCode() {
		// Equal numbers always hash alike, including 0.0 and -0.0, which equals treats as equal;
		// 1.5+2.25j hashes to 150000 + 225 = 150225.
		return (int) (real * 1E5) + (int)(imag * 100.0);
	}

	@Override
	public String toString() {
		return "[" + real + "r + " + imag + "j]";
	}

}
