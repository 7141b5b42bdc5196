/*
 * Broadens spectral lines by applying an exponential decay, set by lineWidth and sweepWidth, to a
 * FID. It works in the time domain, so spectrum inputs are first rebuilt into a FID, and spectrum
 * outputs are the phase-corrected real part of the decayed FID.
 */
package bratenia.ccma.effects;

import bratenia.math.ComplexNumber;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.util.Strings;

/** 
  * Applies an exponential decay to the FID, given a line width and a
  * sweep width, both in Hz.
  */
public final class LineBroadening extends Effect
{
  private final double lineWidth;
  private final double sweepWidth;

  public LineBroadening (double lineWidth, double sweepWidth)
  { 
    // A zero sweep width is rejected; lineWidth is not checked.
    if (sweepWidth == 0.0)
      throw new IllegalArgumentException();

    this.lineWidth = lineWidth;
    this.sweepWidth = sweepWidth;
  }

  public double getLineWidth() { return lineWidth; }

  public boolean isIdentity ()
  { 
    // A zero line width means no decay, so EffectHistory.append drops the effect.
    if (lineWidth == 0.0) 
      return true;
    else
      return false;
  }

  public boolean equals (Object o)
  {
    if (o instanceof LineBroadening)
    {
      return (this.sweepWidth == ((LineBroadening)o).sweepWidth) &&
        (this.lineWidth == ((LineBroadening)o).lineWidth);
    }
    else
      return false;
  }

  public int hashCode()
  { 
    int result;
    // Example: lineWidth 0.5 and sweepWidth 5000 give 500000 + 5000 = 505000; both terms are
    // truncated toward zero.
    result = (int) (100 * 10000 * lineWidth);
    result += (int) sweepWidth;
    return result;
  }

  double[] applySpectrum (double[] data, final boolean replace)
  {
    double[] result;
    ComplexNumber[] fid = FidTransforms.buildFidFromSpectrum (data);
    // The fid was built just above, so it can be decayed in place.
    result = applyFidToSpectrum (fid, true);
    return result;
  }

  ComplexNumber[] applySpectrumToFid (double[] data, final boolean replace)
  {
    ComplexNumber[] fid = FidTransforms.buildFidFromSpectrum (data);
    return applyFid (fid, true);
  }

  double[] applyFidToSpectrum (ComplexNumber[] fid, final boolean replace)
  {
    fid = applyFid (fid, replace);
    return FidTransforms.phaseCorrectedReal (fid);
  }

  ComplexNumber[] applyFid (ComplexNumber[]fid, final boolean replace)
  {
    if (fid == null)
      throw new IllegalArgumentException();

    ComplexNumber[] copy;
    // With replace false, the decay works on a new array filled with the same element references
    // instead of on the caller's array.
    if (replace)
      copy = fid;
    else
    {
      copy = new ComplexNumber [fid.length];
      for (int i = 0; i < fid.length; ++i)
        copy[i] = fid[i];
    }

    FidTransforms.applyExponentialDecay (copy, sweepWidth, lineWidth);

    return copy;
  }

  Domain domain () { return Domain.TIME; }

  public String toString ()
  {
    return Strings.format ("Line Broadening ( %f Hz, sw = %f Hz )",
      lineWidth, sweepWidth);
  }

  public String describe () { return "[Line Broadening: " + getLineWidth() + 
    " hz]"; }
}
