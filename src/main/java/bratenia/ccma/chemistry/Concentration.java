package bratenia.ccma.chemistry;

import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * An immutable concentration value that can be converted to other, related, units.
 * 
 * A concentration ranges from 0 (minimum value) to 5000 (max).
 * Values outside of these ranges are clamped into range.
 */
public final class Concentration implements Comparable 
{
    /**
     * Values are in mmol/L. Anything outside 0..5000 is clamped by the constructor.
     */
    public final static DoubleRange RANGE = new DoubleRange(0.0, 5000.0);
    // use an unknown value of zero that is different than all of our preset possible values.
    public final static Concentration UNKNOWN = new Concentration(0.0, false);
    /**
     * ZERO and UNKNOWN both hold 0.0 and are told apart only by identity.
     */
    public final static Concentration ZERO = new Concentration(0.0, false);
    public final static Concentration MAX = new Concentration(RANGE.getUpper(), false);

    /**
     * Instantiates a pure concentration (no estimate) from the given value. 
     */
    public static final Concentration of(double value)
    {
        return of(value, false);
    }
    
    /**
     * Creates an instance of the given value. This method of construction falls back to use the singleton
     * value if possible and ensures that zero values always represent the same zero. 
     */
    public static final Concentration of(double value, boolean estimate)
    {
        // a concentration is always a new instance - but ensure that only one zero instance exist
        Concentration result = new Concentration(value, estimate);
        // A zero that is flagged as an estimate does not equal ZERO, because the flag breaks the
        // tie, so it stays a separate instance.
        if (result.equals(ZERO))
            result = ZERO;
        
        return result;
    }

    /**
     * Creates an instance of the given micromolar value. This method of construction falls back to use the singleton
     * value if possible and ensures that zero values always represent the same zero. 
     */
    public static final Concentration ofMicromolar(double value, boolean estimate)
    {
        // create new concentration instance and return singleton zero in case the value equals zero
        Concentration result = new Concentration(value / 1000.0, estimate);
        if (result.equals(ZERO))
            result = ZERO;
        
        return result;
    }
    
    /**
     * Convenience constructor using mg/dL units. Returns {@link #UNKNOWN} for an unknown molecular weight.
     */
    public static final Concentration ofMgPerDl(double value, MolecularWeight molecularWeight, boolean estimate)
    {
        /**
         * Concentration = (value * 10) / molecular weight
         */
        Preconditions.checkNotNull(molecularWeight);
        
        if (molecularWeight.isUnknown())
            return UNKNOWN;

        // create new concentration instance and return singleton zero in case the value equals zero
        Concentration result = new Concentration((10 * value) / molecularWeight.getValue(), estimate); 
        if (result.equals(ZERO))
            result = ZERO;

        return result;
    }
    
    /**
     * Constructor for a particular value and unit. 
     */
    public static final Concentration ofUnit(double value, ConcentrationUnit unit, MolecularWeight molecularWeight, boolean estimate)
    {
        Concentration result;
        
        // A null unit throws a NullPointerException here.
        switch (unit)
        {
        case MMOL_PER_LITRE:
            result = of(value, estimate);
            break;
            
        case MICROMOL_PER_LITRE:
            result = Concentration.ofMicromolar(value, estimate);
            break;
            
        case MG_PER_DLITRE:
            result = Concentration.ofMgPerDl(value, molecularWeight, estimate);
            break;
            
        default:
            throw new IllegalStateException("unrecognized unit!");
        }
        
        return result;
    }
    
    private final double value;
    private final boolean estimated;
    
    /**
     * Constructor for a given concentration value; NaN becomes zero.
     */
    private Concentration(double concentration, boolean estimate) 
    {
        // NaN is mapped to 0 rather than rejected. Infinities are clamped to 0 or 5000.
        if (Double.isNaN(concentration))
            concentration = 0.0;

        // clamp into range
        concentration = RANGE.clamp(concentration);
        // After clamping the value is at least 0, so this only zeroes values below 1e-6.
        if (concentration < 0.000001)
            concentration = 0.0;
        
        this.value = concentration;
        this.estimated = estimate;
    }

    /**
     * Extract the value as a scalar in mmol/L. 
     * 
     * @return the value of this concentration in mmol/L.
     */
    public double getValue() 
    {
        return this.value;
    }
    
    /**
     * Extract this concentration value as a scalar in µmol/L. 
     * 
     * @return the value of this concentration in µmol/L.
     */
    public double getValueMicromolar() 
    {
        return this.value * 1000.0;
    }
    
    /**
     * Extract this concentration value as a scalar in mg/dl.
     * 
     * @param molecularWeight
     * @return the value of this concentration in mg/dl, or 0 for an unknown molecular weight.
     */
    public double getValueMgPerDl(MolecularWeight molecularWeight)
    {
        /**
         * Concentration = (value * molecular weight) / 10
         */
        Preconditions.checkNotNull(molecularWeight);
        
        if (molecularWeight.isUnknown())
            return 0.0;
        
        // For example, 10 mmol/L at 180 Da gives 180 mg/dL.
        return (this.value * molecularWeight.getValue()) / 10.0;
    }
    
    /**
     * Extract this concentration in a given unit. 
     * 
     * @see #getValue()
     * @see #getValueMicromolar()
     * @see #getValueMgPerDl(MolecularWeight)
     * 
     * @param unit unit to use to obtain the concentration in.
     * @param molecularWeight molecular weight to use for mg/dL.
     * @return the value in the given unit.
     */
    public double getValueInUnit(ConcentrationUnit unit, MolecularWeight molecularWeight)
    {
        Preconditions.checkNotNull(unit);
        
        double result;
        
        switch (unit)
        {
        case MMOL_PER_LITRE:
            result = this.getValue();
            break;
            
        case MICROMOL_PER_LITRE:
            result = this.getValueMicromolar();
            break;
            
        case MG_PER_DLITRE:
            result = this.getValueMgPerDl(molecularWeight);
            break;
        
        default:
            throw new IllegalStateException("unrecognized unit!");
        }
        
        return result;
    }
    
    /**
     * Determine whether this concentration value is the unknown value.
     *
     * @return true if this is an unknown value, false otherwise.
     */
    public boolean isUnknown()
    {
        return this == UNKNOWN;
    }

    /**
     * Determine whether this concentration value is zero.
     *
     * @return true if the value of the concentration is zero.
     */
    public boolean isZero()
    {
        // isZero is also true for UNKNOWN and for zero estimates.
        return this.value == 0;
    }
    
    /**
     * @return true if this concentration is an estimate.
     */
    public boolean isEstimated()
    {
        return this.estimated;
    }
    
    /**
     * Compares this concentration value with the given concentration value. The result will be
     * negative if this concentration is less than the given value,
     * zero if equal, and positive if greater than the given value.
     *
     * @param otherConcentration the concentration value to compare.
     *
     * @return the result of the comparison.
     */
    public int compareValue(Concentration otherConcentration) 
    {
        // handle UNKNOWN - is less then any known values
        if (this == UNKNOWN)
            return otherConcentration == UNKNOWN ? 0 : -1;
        
        if (otherConcentration == UNKNOWN)
            return 1;

        int result = Double.compare(getValue(), otherConcentration.getValue());
        
        // only in case both concentrations have equal value the estimated flag might be used:
        if (result == 0 && isEstimated() != otherConcentration.isEstimated())
            result = isEstimated() ? 1 : -1;
        
        return result;
    }
    
    @Override
    public boolean equals(Object object)
    {
        boolean result = false;
        
        if (object instanceof Concentration)
        {
            result = 0 == compareValue((Concentration)object);
        }
        
        return result;
    }

    @Override 
    public int hashCode()
    {
        // hashcode of the singleton UNKNOWN value is a magic number. 
        if (this == UNKNOWN)
            return 1337;
        else
        {
            // hash the float value, calculated like the hashCode for a Float object;
            // estimated and exact values get different hash codes
            int factor = this.estimated ? 1 : 13;
            // Exact values multiply the hash by 13 and estimates by 1, so they hash differently.
            return Float.floatToIntBits((float)this.value) * factor;
        }
    }
    
    @Override
    public String toString()
    {
        // no value?
        if (isUnknown())
            return "??";
                
        // round to 4 places after the decimal
        double rounded = Math.round(getValue() * 10000) / 10000.0;
        return Double.toString(rounded) + " " + ConcentrationUnit.MMOL_PER_LITRE.getSymbol();
    }
    
    //
    // Implements Comparable (convenience interface)
    //
    
    /**
     * Compares this concentration value with the given concentration value. The result will be
     * negative if this concentration is less than the given value,
     * zero if equal, and positive if greater than the given value.
     *
     * @param otherObject the concentration value to compare.
     *
     * @return the result of the comparison.
     */
    public int compareTo(Object otherObject)
    {
        return this.compareValue((Concentration) otherObject);
    }
}
