/*
 * Mirrors a spectrum so that the value at index i moves to n - 1 - i. FID inputs are reduced to
 * their phase-corrected real part first, and FID outputs are rebuilt from the reversed spectrum.
 */
package bratenia.ccma.effects;

import bratenia.math.ComplexNumber;
import bratenia.ccma.desktop.FidTransforms;

public final class ReverseSpectrum extends Effect
{
  double[] applySpectrum (final double[] spectrum, final boolean replace)
  {
    final int n = spectrum.length;

    double[] result = spectrum;
    // Without replace, a reversed copy is built and the input is left untouched.
    if (!replace)
    {
      result = new double [n];
      for (int i = 0; i < n; ++i)
        result[i] = spectrum[n - 1 - i];
    }
    else
    {
      // Swapping only the first half reverses the array in place; for n = 5, indices 0 and 4 swap,
      // then 1 and 3, while 2 stays.
      final int half = n / 2;
      for (int i = 0; i < half; ++i)
      {
        final double temp = result[i];
        result[i] = result [n - 1 - i];
        result [n - 1 - i] = temp;
      }
    }

    return result;
  }

  ComplexNumber[] applySpectrumToFid (final double[] spectrum, final boolean replace)
  {
    double[] s = applySpectrum (spectrum, replace);
    return FidTransforms.buildFidFromSpectrum (s);
  }

  double[] applyFidToSpectrum (final ComplexNumber[] fid, final boolean replace)
  {
    final double[] spectrum = FidTransforms.phaseCorrectedReal (fid);
    return applySpectrum (spectrum, true);
  }

  ComplexNumber[] applyFid (final ComplexNumber[] fid, final boolean replace)
  {
    final double[] s = applyFidToSpectrum (fid, replace);
    return FidTransforms.buildFidFromSpectrum (s);
  }

  Domain domain() { return Domain.FREQ; }

  /**
   * Never an identity, so EffectHistory.append always keeps it.
   */
  boolean isIdentity() { return false; }

  /**
   * All instances are equal, so a constant hash keeps hashCode consistent with equals.
   */
  public boolean equals (Object o) { return o instanceof ReverseSpectrum; }

  public int hashCode() { return 6537892; }

  public String describe() { return toString(); }

  public String toString() { return "[Reverse Spectrum]"; }
}
