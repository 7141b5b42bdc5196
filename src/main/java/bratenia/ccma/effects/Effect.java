package bratenia.ccma.effects;

import bratenia.math.ComplexNumber;

/**
 * Base class for actions that can alter FIDs or spectra in some way. Each effect states whether it works in the time
 * domain or the frequency domain.
 */
abstract public class Effect {
    
    /** Corrects complex data, returning complex data. */
    abstract ComplexNumber[] applyFid(ComplexNumber[] fidOriginal, boolean inPlace);
    
    /** Corrects complex data, returning real data. */
    abstract double[] applyFidToSpectrum(ComplexNumber[] fidOriginal, boolean inPlace);
    
    /** Corrects real data, returning complex data. */
    abstract ComplexNumber[] applySpectrumToFid(double[] fidOriginal, boolean inPlace);
    
    /**
     * Transforms real data using this {@link Effect}.
     * 
     * @param fidOriginal the values to correct
     * @param inPlace if true, fidOriginal's contents may be overwritten with the correct result, and fidOriginal returned
     * @return a new array or alias to fidOriginal
     */
    abstract double[] applySpectrum(double[] fidOriginal, boolean inPlace);
    
    /** Returns the domain this {@link Effect} works in. */
    abstract Domain domain();
    
    /**
     * Does this transformation leave the data unchanged?
     * 
     * @return true if the effect changes nothing, so a history may drop it.
     */
    abstract boolean isIdentity();
    
    /** Returns a {@link String} describing what this {@link Effect} does. */
    abstract public String describe();
    
    /**
     * Declared abstract so that every concrete effect must define its own equality instead of
     * inheriting identity comparison from Object.
     */
    @Override
    abstract public boolean equals(Object o);
    
    /**
     * Abstract for the same reason. Implementations must keep it consistent with equals, so that
     * equal effects always produce the same hash.
     */
    @Override
    abstract public int hashCode();
    
    /** {@link Effect} domains. */
    public enum Domain {
        /** Time domain. */
        TIME,
        
        /** Frequency domain. */
        FREQ
    }
    
}
