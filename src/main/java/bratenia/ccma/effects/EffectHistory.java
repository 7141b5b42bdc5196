/*
 * Keeps an ordered list of effects and runs them in sequence over a FID to produce a spectrum. The
 * static builders append and truncate return new histories and leave their input untouched; the
 * effect list is only filled while a history is being built. applyEffects carries the data as
 * either a FID or a spectrum, never both, switches form according to each effect's domain, and
 * always ends with a spectrum. isCompatibleWith checks that one history is a prefix of another,
 * which lets applyFrom run only the effects past that prefix over a spectrum the shorter history
 * already produced.
 */
package bratenia.ccma.effects;

import bratenia.math.ComplexNumber;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class EffectHistory implements Iterable
{
  /**
   * Effects in the order they are applied; index 0 runs first.
   */
  private final List effects = Lists.newArrayList();

  public EffectHistory (Effect...effects)
  {
    for (Effect e : effects)
      this.effects.add (e);
  }

  /**
   * Copies the parent's effect references into a new list, so building on this copy does not
   * change the parent.
   */
  public EffectHistory (EffectHistory parent)
  {
    effects.addAll (parent.effects);
  }

  /**
   * Identity effects are dropped, so appending one yields a history equal to h; e must not be null
   * because isIdentity is called on it.
   */
  public static EffectHistory append (EffectHistory h, Effect e)
  {
    EffectHistory result = new EffectHistory();
    result.effects.addAll (h.effects);
    if (!e.isIdentity())
      result.effects.add (e);

    return result;
  }

  /**
   * Keeps the first limit effects: limit 0 gives an empty history, and limit equal to h.size()
   * gives an equal copy. Any other limit makes the precondition checks throw
   * IllegalArgumentException.
   */
  public static EffectHistory truncate (EffectHistory h, int limit)
  {
    Preconditions.checkArgument (limit >= 0);
    Preconditions.checkArgument (limit <= h.size());

    EffectHistory result = new EffectHistory();
    for (int i = 0; i < limit; ++i)
      result.effects.add (h.effects.get (i));

    return result;
  }


  /**
   * Read-only view backed by this history's own list.
   */
  public List getEffects () { return Collections.unmodifiableList (effects); }

  public int size() { return effects.size(); }

  public Effect getEffect (final int index)
  {
    return (Effect) effects.get (index);
  }

  /**
    * Runs all effects on the given fid and returns the resulting
    * spectrum.
    */
  public double[] processSpectra (final ComplexNumber[] fid)
  {
    if (fid == null)
      throw new IllegalArgumentException();

    double[] realSpectrum = null;
    double [] result;

    // With no effects the result is just the phase-corrected real part of the fid; otherwise every
    // effect runs, starting from the fid.
    if (effects.size() == 0)
      result = FidTransforms.phaseCorrectedReal (fid);
    else
      result = applyEffects (0, fid, realSpectrum);

    return result;
  }

  public double[] applyFrom (final EffectHistory otherHistory,
    final double[] spectrum)
  {
    if ((spectrum == null) || (otherHistory == null))
      throw new IllegalArgumentException();

    // If the other history has no effects, then this is no 
    // different than just running this history.
    double[] result;
    // otherHistory must be a prefix of this one. If both have the same length, the spectrum
    // already reflects every effect and is returned as is; otherwise only the remaining effects
    // run. Example: this holds three effects and otherHistory the first two, so applyEffects
    // starts at index 2 and runs just the last one.
    if ( (otherHistory.size() != 0) &&
         !isCompatibleWith (otherHistory))
      throw new IllegalArgumentException ("incompatible history");
    else
    if (otherHistory.size() == this.size())
      result = spectrum;
    else
    {
      result = applyEffects (otherHistory.size(), null, spectrum);
    }

    return result;
  }

  public boolean isCompatibleWith (EffectHistory other)
  {
    if (other == null)
      throw new IllegalArgumentException();

    boolean result;

    // Compatible means that other's effects match this history's first other.size() effects in
    // order, so a longer other can never match.
    if (this.size() < other.size())
      result = false;
    else
    {
      result = true;
      for (int i = 0; (i < other.size()) && result; ++i)
      {
        Effect mine = this.getEffect (i);
        Effect theirs = other.getEffect (i);
        if ( !mine.equals (theirs) )
          result = false;
      }
    }

    return result;
  }

  public boolean equals (Object o)
  {
    boolean result;

    if (o instanceof EffectHistory)
    {
      EffectHistory that = (EffectHistory) o;

      if (o == this)
        result = true;
      else if (this.effects.size() != that.effects.size())
        result = false;
      else
      {
        result = true;
        for (int i = 0; (i < effects.size()) && result; ++i)
        {
          Effect e1 = (Effect) this.effects.get (i);
          Effect e2 = (Effect) that.effects.get (i);
          if (!e1.equals (e2))
            result = false;
        }
      }
    }
    else
      result = false;

    return result;
  }

  /**
   * Summing makes the hash independent of order, while equals compares position by position; equal
   * histories still get equal sums.
   */
  public int hashCode()
  {
    int result = 0;
    for (int i = 0; i < this.effects.size(); ++i)
      result += ((Effect) effects.get (i)).hashCode();

    return result;
  }

  public Iterator iterator () { return effects.iterator(); }

  public String toString()
  { return Strings.format ("EffectHistory (%d elements)", effects.size()); }

  /**
    * Applies all of the effects between a given starting index and
    * the end of the history.
    *
    * Either the fid or spectrum could be null on entry.
    */
  private double[] applyEffects (final int firstEffectIndex,
    ComplexNumber[] input_fid, double[] input_spectrum)
  {
    if ((input_fid == null) && (input_spectrum == null))
      throw new IllegalArgumentException();
    // The index must name an existing effect, so an empty history never gets past this check.
    if ( (firstEffectIndex < 0) || (firstEffectIndex >= effects.size()) )
      throw new IllegalArgumentException ("bad effect index " +
        firstEffectIndex);

    double[] spectrum = input_spectrum;   // could be null
    ComplexNumber[] fid = input_fid;        // could be null

    // All but the last effect run here; the last one is handled after the loop so that it can be
    // made to produce a spectrum.
    for (int i = firstEffectIndex; i < effects.size() - 1; ++i)
    {
      // Pre-conditions
      assert ((fid == null) || (spectrum == null));
      assert ((fid != null) || (spectrum != null));

      // intermediate effect
      Effect effect = (Effect) effects.get (i);
      final Effect.Domain domain = effect.domain();

      if (fid != null)
      {
        // current output is a fid
        if (domain == Effect.Domain.TIME)
        {
          // replace is true only once the fid is an intermediate array, so the caller's input
          // array is always passed with replace false.
          final boolean replace = (fid != input_fid);
          fid = effect.applyFid (fid, replace);
          assert (spectrum == null);
        }
        else if (domain == Effect.Domain.FREQ)
        {
          // baseline correction, etc:
          final boolean replace = (fid != input_fid);
          spectrum = effect.applyFidToSpectrum (fid, replace);
          // A frequency-domain effect turns the fid into a spectrum, so the fid is dropped to keep
          // exactly one form live.
          fid = null; // invalidates fid
        }
        else
          throw new RuntimeException ("Unrecognized output domain!");
      }
      else
      {
        assert (spectrum != null);

        if (domain == Effect.Domain.TIME)
        {
          final boolean replace = (spectrum != input_spectrum);
          // A time-domain effect on a spectrum rebuilds a fid from it first, and the spectrum is
          // then dropped.
          fid = effect.applySpectrumToFid (spectrum, replace);
          spectrum = null;
        }
        else if (domain == Effect.Domain.FREQ)
        {
          final boolean replace = (spectrum != input_spectrum);
          spectrum = effect.applySpectrum (spectrum, replace);
        }
        else
          throw new RuntimeException ("Unrecognized output domain!");
      }
    }

    // render the final effect, which always yields a spectrum.
    Effect lastEffect = (Effect) effects.get (effects.size()-1);
    double[] outputSpectrum;
    // Example: a TIME effect followed by a FREQ effect on an input fid leaves a new fid after the
    // loop, so the else branch calls applyFidToSpectrum with replace true.
    if (spectrum != null)   // last iteration returned a spectrum
    {
      final boolean replace = (spectrum != input_spectrum);
      outputSpectrum = lastEffect.applySpectrum (spectrum, replace);
    }
    else
    {
      assert (fid != null);
      // Last iteration returned a fid.
      final boolean replace = (fid != input_fid);
      outputSpectrum = lastEffect.applyFidToSpectrum (fid, replace);
    }

    return outputSpectrum;
  }
}
