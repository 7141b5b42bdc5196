/*
 * In-place radix-2 FFT for arrays whose length passes NumericUtils.isPowerOfTwo. forward and
 * inverse copy the parts into parallel double arrays, run the shared transform, then write new
 * ComplexNumber objects back. forward uses a +2π/k twiddle angle with no scaling, while inverse
 * uses −2π/k and divides by n, the opposite placement of the 1/n factor from ImslFft.
 */
package bratenia.math;

import bratenia.util.command.GraphicsThreads;

public final class RadixTwoFft {

	public static void forward(ComplexNumber[] values) {

		GraphicsThreads.checkGraphicsThread(false);

		if (values == null)
			throw new IllegalArgumentException();

		if (!NumericUtils.isPowerOfTwo(values.length))
			throw new IllegalArgumentException("Length must be power of 2");

		double[] real = new double[values.length];
		double[] imag = new double[values.length];

		for (int i = 0; i < values.length; i++) {
			real[i] = values[i].getReal();
			imag[i] = values[i].getImag();
		}

		transform(real, imag, false);

		for (int i = 0; i < values.length; i++)
			values[i] = new ComplexNumber(real[i], imag[i]);

	}

	public static void inverse(ComplexNumber[] values) {

		GraphicsThreads.checkGraphicsThread(false);

		if (values == null)
			throw new IllegalArgumentException();

		if (!NumericUtils.isPowerOfTwo(values.length))
			throw new IllegalArgumentException("Length must be power of 2");

		double[] real = new double[values.length];
		double[] imag = new double[values.length];

		for (int i = 0; i < values.length; i++) {
			real[i] = values[i].getReal();
			imag[i] = values[i].getImag();
		}

		transform(real, imag, true);

		for (int i = 0; i < values.length; i++)
			values[i] = new ComplexNumber(real[i], imag[i]);

	}

	// In-place radix-2 FFT: bit-reversal permutation followed by butterfly passes
	private static void transform(final double[] re, final double[] im, final boolean invert) {

		int n = re.length;
		// twice the number of points; indices below step by 2
		int r = n << 1;

		// Swaps each element with its bit-reversed index, tracked in j in doubled units; for n = 8
		// this swaps positions 1 and 4, then 3 and 6, and the j > i test stops each pair from
		// being swapped back.
		for (int i = 0, j = 0; i < r; i += 2) {
			if (j > i) {
				double temp = re[j/2];
				re[j/2] = re[i/2];
				re[i/2] = temp;
				temp = im[j/2];
				im[j/2] = im[i/2];
				im[i/2] = temp;
			}
			int m = r >> 1;
			while (m >= 2 && j > m - 1) {
				j -= m;
				m >>= 1;
			}
			j += m;
		}

		// Each pass merges blocks of size k, rotating the twiddle (real, imag) from 1 by the angle
		// step after each butterfly; at k = 2 the step is π and a pair a, b becomes a+b and a-b.
		for (int k = 2; k <= n; k *= 2) {
			double tmp = (invert ? (-2 * Math.PI) : (2 * Math.PI)) / (double) k;
			double rcos = Math.cos(tmp);
			double rsin = Math.sin(tmp);
			for (int i = 0; i < n; i += k) {
				double real = 1.0;
				double imag = 0.0;
				for (int s = 0; s < (k / 2); s++) {
					double rtmp = real * re[i + s + (k / 2)] - imag * im[i + s + (k / 2)];
					double itmp = real * im[i + s + (k / 2)] + imag * re[i + s + (k / 2)];
					re[i + s + (k / 2)] = re[i + s] - rtmp;
					im[i + s + (k / 2)] = im[i + s] - itmp;
					re[i + s] = re[i + s] + rtmp;
					im[i + s] = im[i + s] + itmp;
					double Wrtemp = real * rcos - imag * rsin;
					imag = real * rsin + imag * rcos;
					real = Wrtemp;
				}
			}
		}

		if (invert) {
			for (int i = 0; i < n; i++) {
				re[i] /= n;
				im[i] /= n;
			}
		}

	}

}
