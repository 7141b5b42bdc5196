/*
 * Stand-in for the IMSL numerical library's com.imsl.math.ComplexFFT, written for this project
 * because no package registry serves that library. It computes the discrete Fourier transform of
 * a complex sequence of any length, handing the work on to commons-math3's FastFourierTransformer
 * (directly for lengths that are powers of two, through Bluestein's chirp-z convolution for other
 * lengths).
 *
 * Scaling, as the callers (bratenia.math.ImslFft) assume it: neither direction is normalised.
 *   forward:  out[k] = sum_j in[j] * exp(-2 pi i j k / n)
 *   backward: out[k] = sum_j in[j] * exp(+2 pi i j k / n)
 * so backward(forward(x)) equals n * x.
 */
package com.imsl.math;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.apache.commons.math3.util.ArithmeticUtils;

public class ComplexFFT {

    private final int n;

    public ComplexFFT(int n) {
        if (n < 0)
            throw new IllegalArgumentException("negative transform length " + n);
        this.n = n;
    }

    /** Forward transform of seq (length n), not normalised. */
    public Complex[] forward(Complex[] seq) {
        return transform(seq, false);
    }

    /** Backward transform of coef (length n), not normalised (no division by n). */
    public Complex[] backward(Complex[] coef) {
        return transform(coef, true);
    }

    private Complex[] transform(Complex[] in, boolean backward) {
        if (in == null || in.length != n)
            throw new IllegalArgumentException("sequence length must be " + n);

        // The backward transform is the conjugate of the forward transform of the conjugate.
        final double sign = backward ? -1.0 : 1.0;
        final double[] re = new double[n];
        final double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            re[i] = in[i].real();
            im[i] = sign * in[i].imag();
        }

        forwardInPlace(re, im);

        final Complex[] out = new Complex[n];
        for (int i = 0; i < n; i++)
            out[i] = new Complex(re[i], sign * im[i]);
        return out;
    }

    /** Unnormalised forward DFT of (re, im), in place, for any length. */
    private static void forwardInPlace(double[] re, double[] im) {
        final int len = re.length;
        if (len <= 1)
            return;
        if (ArithmeticUtils.isPowerOfTwo(len)) {
            FastFourierTransformer.transformInPlace(new double[][] { re, im },
                    DftNormalization.STANDARD, TransformType.FORWARD);
            return;
        }

        // Bluestein: j*k = (j^2 + k^2 - (k-j)^2) / 2 turns the DFT into a convolution with the
        // chirp exp(+pi i m^2 / len), done with power-of-two transforms of length >= 2 len - 1.
        int m = 1;
        while (m < 2 * len - 1)
            m <<= 1;

        final double[] chirpRe = new double[len];
        final double[] chirpIm = new double[len];
        for (int j = 0; j < len; j++) {
            // j^2 mod 2 len keeps the angle small and exact for long sequences.
            final long sq = ((long) j * j) % (2L * len);
            final double angle = Math.PI * sq / len;
            chirpRe[j] = Math.cos(angle);
            chirpIm[j] = Math.sin(angle);
        }

        // a[j] = x[j] * conj(chirp[j]), zero padded
        final double[] aRe = new double[m];
        final double[] aIm = new double[m];
        for (int j = 0; j < len; j++) {
            aRe[j] = re[j] * chirpRe[j] + im[j] * chirpIm[j];
            aIm[j] = im[j] * chirpRe[j] - re[j] * chirpIm[j];
        }

        // b[j] = chirp[|j|], wrapped around for negative j
        final double[] bRe = new double[m];
        final double[] bIm = new double[m];
        bRe[0] = chirpRe[0];
        bIm[0] = chirpIm[0];
        for (int j = 1; j < len; j++) {
            bRe[j] = bRe[m - j] = chirpRe[j];
            bIm[j] = bIm[m - j] = chirpIm[j];
        }

        final double[][] a = { aRe, aIm };
        final double[][] b = { bRe, bIm };
        FastFourierTransformer.transformInPlace(a, DftNormalization.STANDARD, TransformType.FORWARD);
        FastFourierTransformer.transformInPlace(b, DftNormalization.STANDARD, TransformType.FORWARD);
        for (int k = 0; k < m; k++) {
            final double r = aRe[k] * bRe[k] - aIm[k] * bIm[k];
            final double i = aRe[k] * bIm[k] + aIm[k] * bRe[k];
            aRe[k] = r;
            aIm[k] = i;
        }
        // The standard inverse divides by m, which the circular convolution needs.
        FastFourierTransformer.transformInPlace(a, DftNormalization.STANDARD, TransformType.INVERSE);

        // X[k] = conj(chirp[k]) * (a * b)[k]
        for (int k = 0; k < len; k++) {
            re[k] = aRe[k] * chirpRe[k] + aIm[k] * chirpIm[k];
            im[k] = aIm[k] * chirpRe[k] - aRe[k] * chirpIm[k];
        }
    }
}
