package bratenia.ccma.effects;

import bratenia.math.ComplexNumber;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;

public final class Phasing extends Effect
{
  private final double zeroOrderPhase;
  private final double firstOrderPhase;
  

  public Phasing() 
  { 
    zeroOrderPhase = 0.0; 
    firstOrderPhase = 0.0; 
  }

  /**
   * @throws IllegalArgumentException
   *   if any of the arguments are not proper finite doubles (no NaNs, no infinities)
   */
  public Phasing (final double zeroOrder, final double firstOrder)
  { 
    Preconditions.checkArgument (! Double.isInfinite(zeroOrder));
    Preconditions.checkArgument (! Double.isNaN(zeroOrder));
    Preconditions.checkArgument (! Double.isInfinite(firstOrder));
    Preconditions.checkArgument (! Double.isNaN(firstOrder));
    
    this.zeroOrderPhase  = zeroOrder;
    this.firstOrderPhase = firstOrder;
  }

  /**
    * Returns the zero-order phase correction operation in radians.
    */
  public double getZeroOrderPhase() { return this.zeroOrderPhase; }

  /**
    * Returns the first-order phase correction operation in radians.
    */
  public double getFirstOrderPhase()  { return this.firstOrderPhase; }

  /** 
    * Returns the zero-order phase in degrees.
    */
  public double getZeroOrderDegrees()  
  { return (180.0 * getZeroOrderPhase()) / Math.PI; }

  /**
    * Returns the first-order phase in degrees.
    */
  public double getFirstOrderDegrees() 
  { return (180.0 * getFirstOrderPhase()) / Math.PI; }
  
  /**
    * Normalizes the phase operation such that the absolute value of the zero-order is between 0 and 180 degrees inclusive.
    */
  public Phasing normalized()
  {
    double newZeroPhase = getZeroOrderPhase();
    final double TWO_PI = Math.PI * 2.0;
    // Steps by 2 pi until the magnitude is at most pi. For example 4 radians becomes 4 - 6.283 =
    // -2.283.
    while( Math.abs(newZeroPhase) > Math.PI )
    {
      if( newZeroPhase < 0.0 )
        newZeroPhase += TWO_PI;
      else
        newZeroPhase -= TWO_PI; 
    }
    
    // Returns this when no change was needed, so callers can test by identity.
    if( newZeroPhase == getZeroOrderPhase() )
      return this;
    else
      return new Phasing( newZeroPhase, getFirstOrderPhase() );
  }
  
  public boolean isIdentity() 
  { return ((zeroOrderPhase == 0.0) && (firstOrderPhase == 0.0)); }

  public boolean equals (Object o)
  {
    if (o instanceof Phasing)
    {
      Phasing that = (Phasing) o;
      return this.zeroOrderPhase == that.getZeroOrderPhase() &&
             this.firstOrderPhase == that.getFirstOrderPhase();
    }
    else
      return false;
  }

  public int hashCode()
  { return (int) (10000000 * zeroOrderPhase) + (int) (10 * firstOrderPhase); }

  double[] applySpectrum (double[] spectrum, final boolean replace)
  {
    ComplexNumber[] fid = FidTransforms.buildFidFromSpectrum (spectrum);
    return applyFidToSpectrum (fid, true);
  }

  ComplexNumber[] applySpectrumToFid (double[] spectrum, final boolean replace)
  {
    ComplexNumber[] fid = FidTransforms.buildFidFromSpectrum (spectrum);
    return applyFid (fid, true);
  }

  /**
    * Splits the FID into real and imaginary spectrum components and
    * rotates them by this phase into a real spectrum.
    */
  double[] applyFidToSpectrum (ComplexNumber[] fid, final boolean replace)
  {
    if (fid == null)
      throw new IllegalArgumentException();

    final int n = fid.length;

    double[] real = new double [n];
    double[] imag = new double [n];
    // Real and imaginary parts are both needed; rotation mixes them to give the phased real
    // spectrum.
    FidTransforms.inverseFidToComponents (fid, false, real, imag);

    final double[] result = new double [n];
    FidTransforms.rotatePhase (this, real, imag, result);
    real = imag = null;
    return result;
  }

  ComplexNumber[] applyFid (ComplexNumber[] fid, final boolean replace)
  {
    // Going back to a fid keeps only the phased real spectrum, so the imaginary part is rebuilt
    // rather than kept.
    double[] s = applyFidToSpectrum (fid, replace);
    return FidTransforms.buildFidFromSpectrum (s);
  }

  Domain domain () { return Domain.FREQ; }

  public String toString ()
  {
    return Strings.format ("[Phasing of %.2f\u00B0 and %.2f\u00B0]", 
      this.getZeroOrderDegrees(), this.getFirstOrderDegrees());
  }

  public String describe() { return toString(); }
}
