/*
 * Holds a readout FID in one of two forms. It either wraps an array of complex samples, or, when
 * built from a length alone, stands for that many zero samples without allocating them. Each
 * instance is in exactly one form: samples is null in the length-only form, and length is -1 in
 * the array form. Every reader must check samples before trusting length.
 */
package bratenia.ccma.spectrum;

import bratenia.math.ComplexNumber;

public class SampleBuffer {
    private final int             length;
    private final ComplexNumber[] samples;

    public static SampleBuffer of(ComplexNumber[] samples) {
        if (samples == null || samples.length == 0) {
            throw new IllegalArgumentException();
        }
        return new SampleBuffer(samples);
    }

    public static SampleBuffer ofLength(int length) {
        if (length <= 0) {
            throw new IllegalArgumentException();
        }
        return new SampleBuffer(length);
    }

    private SampleBuffer(int length) {
        this.samples = null;
        this.length = length;
    }

    private SampleBuffer(ComplexNumber[] samples) {
        // The caller's array is kept as is, so later writes to it show through this buffer.
        this.samples = samples;
        this.length = -1;
    }

    public int getLength() {
        if (this.samples == null) {
            return this.length;
        } else {
            return this.samples.length;
        }
    }

    public ComplexNumber[] copySamples() {
        if (this.samples == null) {
            // Length-only buffers build their zeros on each call; for example, ofLength(4) yields
            // a fresh four-element array of ComplexNumber.ZERO.
            ComplexNumber[] samples = new ComplexNumber[this.length];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = ComplexNumber.ZERO;
            }
            return samples;
        } else {
            // clone() copies the array but shares its ComplexNumber elements.
            return this.samples.clone();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof SampleBuffer) {
            final SampleBuffer other = (SampleBuffer) o;
            // Java arrays compare by identity, so two wrapped buffers are equal only when they
            // hold the same array object; hashCode follows the same rule.
            if (this.samples == null && other.samples == null && this.length == other.length) {
                return true;
            } else if (this.samples != null && other.samples != null && this.samples.equals(other.samples)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (this.samples == null) {
            return this.length;
        }
        return this.samples.hashCode();
    }
}
