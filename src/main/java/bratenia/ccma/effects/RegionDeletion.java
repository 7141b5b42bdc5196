/*
 * Replaces every spectrum point whose index lies in a region with a straight line drawn between
 * the spectrum values at the region's two ends. The work happens on a real spectrum, so FID inputs
 * are first reduced to their phase-corrected real part. fitLine computes the line and stores it in
 * the slope and intercept fields, which applySpectrum reads right afterwards, so each application
 * first refits them from the spectrum it is given.
 */
package bratenia.ccma.effects;

import bratenia.math.ComplexNumber;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.util.Strings;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
  * Fits a line between a pair of endpoints and replaces all points in the
  * region with that line.
  *
  * The y-values of the line describing the region replaces those of the
  * intensities at those x-points.
  */
public final class RegionDeletion extends Effect
{
  /**
   * Set by fitLine from the spectrum most recently processed; these are the only fields that
   * change after construction.
   */
  private double slope;
  private double intercept;

  private final DoubleRange region;

  public RegionDeletion (DoubleRange range)
  {
    Preconditions.checkNotNull (range);
    region = range;
  }

  public DoubleRange getRegion() { return region; }

  public boolean equals (Object o)
  {
    boolean result;
    if (o instanceof RegionDeletion)
    {
      RegionDeletion that = (RegionDeletion) o;
      result = this.region.equals (that.region);
    }
    else
      result = false;

    return result;
  }

  public int hashCode()
  {
    int result;
    result = (int) (region.getLower() * 1000000);
    result += (int) (1000 * region.getUpper());
    return result;
  }

  public String toString ()
  {
    return Strings.format ("[Region Deletion from %.1f to %.1f pts]",
      region.getLower(), region.getUpper());
  }

  public String describe() { return toString(); }

  /**
   * A region of zero length counts as no change.
   */
  public boolean isIdentity() { return (region.length() == 0); }

  double[] applySpectrum (double[] spectrum, final boolean replace)
  {
    Preconditions.checkNotNull (spectrum);

    final int n = spectrum.length;
    // With replace true the spectrum is overwritten in place; fitLine reads the endpoint values
    // before any write.
    final double[] result = replace ? spectrum : new double [n];


    fitLine (region, spectrum);

    for (int i = 0; i < n; ++i)
    {
      if (region.contains (i))
        result[i] = slope * i + intercept;
      else
        result[i] = spectrum[i];
    }

    return result;
  }

  ComplexNumber[] applySpectrumToFid (double[] spectrum, boolean replace)
  {
    return FidTransforms.buildFidFromSpectrum (applySpectrum (spectrum, replace));
  }

  double[] applyFidToSpectrum (ComplexNumber[] fid, boolean replace)
  {
    return applySpectrum (FidTransforms.phaseCorrectedReal (fid), true);
  }

  ComplexNumber[] applyFid (ComplexNumber[] fid, boolean replace)
  {
    return applySpectrumToFid (FidTransforms.phaseCorrectedReal (fid), true);
  }

  Domain domain () { return Domain.FREQ; }

  private void fitLine (DoubleRange range, double[] spectrum)
  {
    double x1, y1, x2, y2;

    // convert range endpoints to actual points on the x-y plane
    x1 = range.getLower();
    x2 = range.getUpper();
    final DoubleRange indexRange = new DoubleRange (0, spectrum.length - 1);

    // An end outside indices 0 to length-1 is taken as height 0, and an end inside is rounded to
    // the nearest index. Example: a lower end of 2.4 reads spectrum[2].
    if (indexRange.contains (x1))
      y1 = spectrum[(int) Math.round (range.getLower().doubleValue())];
    else
      y1 = 0;

    if (indexRange.contains (x2))
      y2 = spectrum[(int) Math.round (range.getUpper().doubleValue())];
    else
      y2 = 0;

    // Non-finite ends or endpoint values are rejected before they could make the slope or
    // intercept NaN or infinite.
    if ( Double.isInfinite(x1) || Double.isNaN(x1) ||
         Double.isInfinite(x2) || Double.isNaN(x2) ||
         Double.isInfinite(y1) || Double.isNaN(y1) ||
         Double.isInfinite(y2) || Double.isNaN(y2) )
    {
      throw new IllegalArgumentException();
    }

    // Force x1 < x2 by swapping points
    if (x1 > x2)
    {
      double temp;
      temp = x1; x1 = x2; x2 = temp;
      temp = y1; y1 = y2; y2 = temp;
    }

    assert (x1 <= x2);

    // both endpoints on one point: use a horizontal line of that height
    if (x1 == x2)
    {
      // Equal ends would divide by zero, so a flat line at height y1 is used instead.
      slope = 0;
      intercept = y1;
    }
    else
    {
      // Example: ends (2, 10) and (6, 30) give slope 20 / 4 = 5 and intercept 30 - 5*6 = 0, so
      // index 4 becomes 20.
      slope = (y2 - y1) / (x2 - x1);
      intercept = y2 - slope * x2;
    }

    assert (!Double.isInfinite (slope));
    assert (!Double.isNaN (slope));
    assert (!Double.isInfinite (intercept));
    assert (!Double.isNaN (intercept));
  }
}
