/*
 * Runs the IMSL complex FFT over a ComplexNumber array in place, converting each element to the
 * library's Complex type and writing new ComplexNumber objects back into the same slots. forward
 * scales its output by 1/length while inverse leaves it unscaled, so forward followed by inverse
 * returns the original values.
 */
package bratenia.math;

import bratenia.util.command.GraphicsThreads;

import com.imsl.math.Complex;
import com.imsl.math.ComplexFFT;

public final class ImslFft {

	public static void inverse(ComplexNumber[] values) {

		if (values == null)
			throw new IllegalArgumentException();

		GraphicsThreads.checkGraphicsThread(false);

		final int len = values.length;

		Complex[] input = new Complex[len];

		// A null element throws NullPointerException here, before any slot of the array is
		// overwritten.
		for (int i = 0; i < len; i++)
			input[i] = new Complex(values[i].getReal(), values[i].getImag());

		// Backward output is not divided by the length here, unlike forward below.
		Complex[] output = new ComplexFFT(len).backward(input);

		for (int i = 0; i < len; i++)
			values[i] = new ComplexNumber(output[i].real(), output[i].imag());

	}

	public static void forward(ComplexNumber[] values) {

		if (values == null)
			throw new IllegalArgumentException();

		GraphicsThreads.checkGraphicsThread(false);

		final int len2 = values.length;

		Complex[] input = new Complex[len2];

		for (int i = 0; i < len2; i++)
			input[i] = new Complex(values[i].getReal(), values[i].getImag());

		Complex[] output = new ComplexFFT(len2).forward(input);

		for (int i = 0; i < len2; i++)
			values[i] = new ComplexNumber(output[i].real() / len2, output[i].imag() / len2);

	}

}
