package bratenia.ccma.chemistry;

import com.google.common.base.Preconditions;

/**
 * A molarity value. Every MolarityValue is immutable and can't be changed.
 */
public final class MolarityValue implements Comparable 
{
    /**
     * Creates a new molarity value from the given value.
     * 
     * @param molarity molarity value.
     */
    public static final MolarityValue of(double molarity)
    {
        // use always the same zero instance; a zero point dissolved amount gets the same representation
        // no matter how it was created
        MolarityValue result = new MolarityValue(molarity);
        // UNKNOWN also has the value 0.0 but compares unequal to ZERO, because compareValue checks
        // identity first.
        if (result.equals(ZERO))
            result = ZERO;
        
        return result;
    }
    
    /**
     * UNKNOWN must be declared before ZERO, because of() compares against ZERO and ZERO is only
     * assigned after it.
     */
    public static final MolarityValue UNKNOWN = new MolarityValue(0.0);
    public static final MolarityValue ZERO = new MolarityValue(0.0);

    private final double value;
    
    /**
     * Private constructor; values below 0.000001 in magnitude become zero.
     */
    private MolarityValue(double molarity)
    {
        Preconditions.checkArgument(!Double.isNaN(molarity));
        Preconditions.checkArgument(!Double.isInfinite(molarity));
        
        // Tiny magnitudes of either sign, such as -5e-7, become exactly 0.0 and therefore map to
        // ZERO.
        if (Math.abs(molarity) < 0.000001)
            molarity = 0.0;
        
        this.value = molarity;
    }

    /**
     * Returns the molarity value.
     * 
     * @return the molarity value.
     */
    public double getValue() 
    {
        return this.value;
    }
    
    /**
     * Determine whether this molarity value is the {@link #UNKNOWN} value.
     * @return true if this is the unknown molarity value.
     */
    public boolean isUnknown()
    {
        return this == UNKNOWN;
    }
    
    /**
     * Compares this molarity value with the given molarity value.
     *
     * The result will be negative if this value is
     * less than the given molarity, zero if equal,
     * and positive if greater than the given molarity.
     *
     * @param otherMolarity the molarity value to compare.
     *
     * @return the result of the comparison.
     */
    public int compareValue(MolarityValue otherMolarity) 
    {
        // handle UNKNOWN - is less then any known values
        if (this == UNKNOWN)
            return otherMolarity == UNKNOWN ? 0 : -1;
        
        if (otherMolarity == UNKNOWN)
            return 1;

        // Double.compare treats 0.0 and -0.0 as different, but the constructor's threshold turns
        // -0.0 into 0.0.
        return Double.compare(getValue(), otherMolarity.getValue());
    }
    
    @Override
    public boolean equals(Object object)
    {
        boolean result = false;
        
        if (object instanceof MolarityValue)
        {
            result = 0 == compareValue((MolarityValue)object);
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
            // hash the float value, calculated like the hashCode for a Float object
            return Float.floatToIntBits((float) this.value);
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
     * Compares this molarity value with the given molarity value.
     *
     * @param otherObject other MolarityValue to compare.
     *
     * @return the result of the comparison.
     */
    public int compareTo(Object otherObject) 
    {
        return this.compareValue((MolarityValue) otherObject);
    }
}
