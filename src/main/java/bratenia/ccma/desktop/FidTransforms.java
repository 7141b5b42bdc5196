/*
 * Converts between real spectra and complex time-domain signals (FIDs) and applies
 * signal-processing steps to them. computeFid builds a complex signal from a real spectrum by a
 * forward FFT, editing of the frequency bins and an inverse FFT, and inverseFidToComponents runs a
 * forward FFT and reorders the result into real and imaginary spectrum arrays. rotatePhase and
 * rotatePhaseAt mix those two arrays under a zero- and first-order phase. buildFidFromSpectrum
 * reverses that reordering, and transformInPlace chains phaseCorrectedReal into it. Zero padding,
 * frequency shifting, exponential decay and a binary stream format of 32-bit float pairs are also
 * provided.
 */
package bratenia.ccma.desktop;

import bratenia.ccma.effects.Phasing;
import bratenia.math.ComplexNumber;
import bratenia.math.ImslFft;
import bratenia.math.NumericUtils;
import bratenia.math.RadixTwoFft;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class FidTransforms {
	
	////////////////////////////////////////////////
	// CONSTRUCTORS
	////////////////////////////////////////////////
	
	private FidTransforms() {
		super();
		
		throw new UnsupportedOperationException();
	}
	
	////////////////////////////////////////////////
	// PUBLIC FUNCTIONS
	////////////////////////////////////////////////
	
	public final static ComplexNumber[] computeFid(double[] spectrumX, boolean rawSpectrum) {
		if (spectrumX == null)
			throw new IllegalArgumentException();
		final int n = spectrumX.length;
		final boolean power2 = NumericUtils.isPowerOfTwo(n);
		ComplexNumber fid[] = new ComplexNumber[n];
		for (int i = 0; i < n; i++)
			fid[i] = new ComplexNumber(spectrumX[i], 0);
		if (power2)
			RadixTwoFft.forward(fid);
		else
			ImslFft.forward(fid);
		// Bin 0 and bin n/2 are kept, bins above n/2 are doubled and bins 1 to n/2-1 are zeroed;
		// for n = 8, bins 5, 6 and 7 are doubled, bins 1, 2 and 3 become zero, and bins 0 and 4
		// stay.
		final int half = n / 2;
		for (int i = n - 1; i >= 0; i--) {
			if (i != 0 && i != half) {
				if (i > half)
					fid[i] = fid[i].scale(2);
				else
					fid[i] = ComplexNumber.ZERO;
			}
		}
		if (power2)
			RadixTwoFft.inverse(fid);
		else
			ImslFft.inverse(fid);
		// Unless the raw result is asked for, each element becomes (negated imaginary part,
		// original spectrum value), so the input spectrum sits in the imaginary part.
		if (!rawSpectrum) {
			for (int i = 0; i < n; i++)
				fid[i] = new ComplexNumber(fid[i].getImag() * -1, spectrumX[i]);
		}
		return fid;
	}
	
	/**
	 * Fills rn and in with the real and imaginary parts of the forward FFT of fid, reversed and
	 * rotated; with inplace true the caller's array is overwritten by that reversed transform.
	 */
	public final static void inverseFidToComponents(ComplexNumber[] fid, boolean inplace, double[] rn, double[] in) {
		if (fid == null || rn == null || in == null)
			throw new IllegalArgumentException();
		final int n = fid.length;
		if (!NumericUtils.isPowerOfTwo(n))
			throw new IllegalArgumentException("Not power of 2 FID (" + fid.length + ")");
		if (rn.length != n || in.length != n)
			throw new IllegalArgumentException("Phase component lengths do not match FID");
		GraphicsThreads.checkGraphicsThread(false);
		ComplexNumber[] temp = fid;
		if (!inplace) {
			temp = new ComplexNumber[fid.length];
			System.arraycopy(fid, 0, temp, 0, fid.length);
		}
		RadixTwoFft.forward(temp);
		// Reversing the array and then shifting by midpoint + 1 sets the output order; for n = 8,
		// temp[0] lands at index 5, temp[3] at 0 and temp[7] at 4, and buildFidFromSpectrum undoes
		// exactly this mapping.
		final int midpoint = fid.length / 2;
		ComplexNumber hold;
		for (int i = 0; i < midpoint; i++) {
			hold = temp[i];
			temp[i] = temp[n - 1 - i];
			temp[n - 1 - i] = hold;
		}
		for (int i = 0; i < fid.length; i++) {
			final int index = (i + midpoint + 1) % n;
			final ComplexNumber value = temp[i];
			rn[index] = value.getReal();
			in[index] = value.getImag();
		}
	}
	
	/**
	 * The angle is the zero-order phase plus the first-order phase scaled by the distance from the
	 * last index over n, so at i = n - 1 only the zero-order phase applies and at i = 0 nearly the
	 * full first-order phase is added.
	 */
	public final static void rotatePhase(Phasing phase, double[] rn, double[] in, double[] raw) {
		if (rn == null || in == null || raw == null || raw.length != rn.length)
			throw new IllegalArgumentException();
		final int midpoint = raw.length - 1;
		final int n = raw.length;
		final double ph_zero = phase.getZeroOrderPhase();
		final double ph_first = phase.getFirstOrderPhase();
		for (int i = 0; i < n; i++) {
			final double angle = ph_zero + ph_first * Math.abs(i - midpoint) / n;
			final double c = Math.cos(angle);
			final double s = Math.sin(angle);
			raw[i] = c * rn[i] + s * in[i];
		}
	}
	
	/**
	 * Same formula as rotatePhase for one index, for callers needing a single point without
	 * filling a whole array.
	 */
	public final static double rotatePhaseAt(Phasing phase, double[] rn, double[] in, int i) {
		final int midpoint = rn.length - 1;
		final double ph_zero = phase.getZeroOrderPhase();
		final double ph_first = phase.getFirstOrderPhase();
		final double angle = ph_zero + ph_first * Math.abs(i - midpoint) / rn.length;
		final double c = Math.cos(angle);
		final double s = Math.sin(angle);
		return c * rn[i] + s * in[i];
	}
	
	public final static double[] phaseCorrectedReal(ComplexNumber[] fid) {
		if (fid == null)
			throw new IllegalArgumentException();
		final int n = fid.length;
		double[] rn = new double[n], in = new double[n];
		// Passing inplace false makes inverseFidToComponents work on a copy, so the caller's fid
		// is left untouched; the default Phasing supplies the phase.
		inverseFidToComponents(fid, false, rn, in);
		double[] raw = new double[n];
		rotatePhase(new Phasing(), rn, in, raw);
		rn = in = null;
		return raw;
	}
	
	public final static ComplexNumber[] buildFidFromSpectrum(double[] raw) {
		if (raw == null || raw.length <= 0)
			throw new IllegalArgumentException();
		// Undoes the ordering of inverseFidToComponents: for length 8, temp[i] is taken from
		// raw[(i + 5) % 8], and the halves are then mirrored.
		double[] temp = new double[raw.length];
		final boolean isPower2 = NumericUtils.isPowerOfTwo(raw.length);
		final int midpoint = raw.length / 2;
		for (int i = 0; i < raw.length; i++)
			temp[i] = raw[(i + midpoint + 1) % raw.length];
		for (int i = 0; i < midpoint; i++) {
			double hold = temp[i];
			temp[i] = temp[raw.length - 1 - i];
			temp[raw.length - 1 - i] = hold;
		}
		// computeFid is called with rawSpectrum true, and its result goes through a further
		// inverse FFT; non power-of-two lengths use ImslFft.
		ComplexNumber fid[] = computeFid(temp, true);
		if (isPower2)
			RadixTwoFft.inverse(fid);
		else
			ImslFft.inverse(fid);
		// The check runs only when assertions are enabled.
		assert !isIllFormed(fid) : "generated ill formed fid";
		return fid;
	}
	
	/**
	 * Compares the spread of the real parts in the first half with the second half and reports
	 * true when the first half varies less; with an odd length the last element is left out.
	 */
	public final static boolean isIllFormed(ComplexNumber[] fid) {
		if (fid == null || fid.length == 0)
			throw new IllegalArgumentException();
		final int half = fid.length / 2;
		double x1[] = new double[half];
		double x2[] = new double[half];
		for (int i = 0; i < half; i++) {
			x1[i] = fid[i].getReal();
			x2[i] = fid[half + i].getReal();
		}
		double sd1 = NumericUtils.stdDev(x1, 0, half - 1);
		double sd2 = NumericUtils.stdDev(x2, 0, half - 1);
		x1 = x2 = null;
		return sd1 < sd2;
	}
	
	public final static void transformInPlace(ComplexNumber[] fid) {
		if (fid == null || fid.length < 2)
			throw new IllegalArgumentException();
		GraphicsThreads.checkGraphicsThread(false);
		// fid is not changed until the final copy, because phaseCorrectedReal works on a copy; its
		// length must be a power of two for inverseFidToComponents.
		double[] g = phaseCorrectedReal(fid);
		ComplexNumber[] xform = buildFidFromSpectrum(g);
		System.arraycopy(xform, 0, fid, 0, fid.length);
	}
	
	/**
	 * Returns a new array of length pow2 holding the same element objects as fid followed by
	 * ComplexNumber.ZERO; pow2 must exceed the current length.
	 */
	public final static ComplexNumber[] zeroPadFid(final ComplexNumber[] fid, final int pow2) {
		if (fid == null || fid.length == 0 || pow2 <= fid.length)
			throw new IllegalArgumentException();
		GraphicsThreads.checkGraphicsThread(false);
		ComplexNumber[] padded = null;
		if (pow2 > fid.length) {
			padded = new ComplexNumber[pow2];
			for (int i = 0; i < padded.length; i++) {
				if (i < fid.length)
					padded[i] = fid[i];
				else
					padded[i] = ComplexNumber.ZERO;
			}
		}
		return padded;
	}
	
	public final static void applyFrequencyShift(ComplexNumber fid[], double shift) {
		// Swapping the halves puts bin n/2 at index 0, and each bin is then turned by
		// 2*pi*shift*k/n with k = n/2 - i; for n = 8, index 0 turns by pi*shift and index 4 is
		// unchanged. The halves are swapped back before the inverse FFT, and the array is changed
		// in place.
		RadixTwoFft.forward(fid);
		for (int i = 0; i < fid.length / 2; i++) {
			ComplexNumber hold = fid[i];
			fid[i] = fid[i + fid.length / 2];
			fid[i + fid.length / 2] = hold;
		}
		double angle = 2 * shift * Math.PI;
		for (int i = 0; i < fid.length; i++) {
			double k = -(i - fid.length / 2);
			double k2 = k / fid.length;
			double angle2 = angle * k2;
			ComplexNumber t1 = new ComplexNumber(Math.cos(angle2), Math.sin(angle2));
			fid[i] = fid[i].multiply(t1);
		}
		for (int i = 0; i < fid.length / 2; i++) {
			ComplexNumber hold = fid[i];
			fid[i] = fid[i + fid.length / 2];
			fid[i + fid.length / 2] = hold;
		}
		RadixTwoFft.inverse(fid);
	}
	
	/**
	 * Scales element i by exp(-pi*lb*i/sw); for sw = 1000 and lb = 2, element 500 is multiplied by
	 * exp(-pi), about 0.043. lb = 0 leaves the array unchanged.
	 */
	public static void applyExponentialDecay(ComplexNumber fid[], double sw, double lb) {
		Preconditions.checkNotNull(fid);
		Preconditions.checkArgument(sw > 0);
		Preconditions.checkArgument(lb >= 0);
		if (lb > 0) {
			final int n = fid.length;
			final double factor = -Math.PI * lb * (1 / sw);
			for (int i = 0; i < n; i++)
				fid[i] = fid[i].scale(Math.exp(factor * i));
		}
	}
	
	/**
	 * Writes each value as two floats, real then imaginary, so double precision is cut to float;
	 * the stream is flushed but not closed, and false is returned after logging an IOException.
	 */
	public final static boolean writeFid(OutputStream stream, ComplexNumber[] fid) {
		boolean done = true;
		DataOutputStream dataStream = new DataOutputStream(stream);
		try {
			for (ComplexNumber value : fid) {
				dataStream.writeFloat((float)value.getReal());
				dataStream.writeFloat((float)value.getImag());
			}
			dataStream.flush();
		} catch (IOException e) {
			done = false;
			Log.logWithCause("ERROR: problem encountered writing FID to stream", e);
		}
		return done;
	}
	
	/**
	 * Reads 8-byte records until end of stream, matching the layout writeFid produces through
	 * DataOutputStream; an empty stream yields an empty array, while a trailing partial record or
	 * an IOException yields null.
	 */
	public final static ComplexNumber[] readFid(InputStream stream) {
		ArrayList<ComplexNumber> accumulator = Lists.newArrayList();
		try {
			final int n = (Float.SIZE + Float.SIZE) / Byte.SIZE;
			byte[] temp = new byte[n];
			while (true) {
				int p = 0, q = 0;
				while (p < n && (q = stream.read()) != -1)
					temp[p++] = (byte)q;
				if (p == 0)
					break;
				if (p != n) {
					Log.log("ERROR: corrupt fid length in CNXFile");
					accumulator = null;
					break;
				}
				// each value pair is stored as two big-endian floats
				float real =
						Float.intBitsToFloat(((0xff & temp[3])) | ((0xff & temp[2]) << 8) | ((0xff & temp[1]) << 16)
								| ((0xff & temp[0]) << 24));
				float imag =
						Float.intBitsToFloat(((0xff & temp[7])) | ((0xff & temp[6]) << 8) | ((0xff & temp[5]) << 16)
								| ((0xff & temp[4]) << 24));
				accumulator.add(new ComplexNumber(real, imag));
			}
		} catch (IOException e) {
			Log.logWithCause("ERROR: couldn't read time domain data from stream:", e);
			accumulator = null;
		}
		ComplexNumber[] result = null;
		if (accumulator != null)
			result = accumulator.toArray(new ComplexNumber[accumulator.size()]);
		return result;
	}
	
}
