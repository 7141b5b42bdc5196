package bratenia.ccma.chemistry;

import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * Represents a molecular weight in Daltons.
 * 
 * The underlying value is a double floating point number that must be
 * between the max and min values defined by the class.
 * 
 * The value of this class is immutable.
 */
public final class MolecularWeight implements Comparable
{
    /**
     * Values are in Daltons. Constructed values must lie inside this range, which is checked, not
     * clamped.
     */
    public final static DoubleRange RANGE = new DoubleRange(0.001, 100000.0);
    /**
     * A real value built with this same number is still not UNKNOWN, because UNKNOWN is recognised
     * only by identity.
     */
    public final static MolecularWeight UNKNOWN = new MolecularWeight(99979.23212442323);

    private final double value;
    
    /**
     * Constructs a new molecular weight with the specified value
     * @param mwVal
     */
    public MolecularWeight(double mwVal)
    {
        Preconditions.checkArgument(!Double.isNaN(mwVal));
        Preconditions.checkArgument(!Double.isInfinite(mwVal));
        Preconditions.checkArgument(RANGE.contains(mwVal));
        
        this.value = mwVal;
    }

    /**
     * Constructs a new molecular weight with the specified value
     * @param mwVal the value of this molecular weight, given as a Number: use doubleValue().
     */
    public MolecularWeight(Number mwVal)
    {
        // A null Number throws a NullPointerException.
        this(mwVal.doubleValue());
    }

    public double getValue() 
    {
        // Callers must check isUnknown() before calling this.
        if (isUnknown())
            throw new UnsupportedOperationException("can't convert UNKNOWN mol weight into a double.");
        
        return this.value;
    }
    
    public boolean isUnknown()
    {
        return this == UNKNOWN;
    }
    
    public int compareValue(MolecularWeight otherValue) 
    {
        // handle UNKNOWN - is less then any known values
        if (this == UNKNOWN)
            return otherValue == UNKNOWN ? 0 : -1;
        
        if (otherValue == UNKNOWN)
            return 1;

        // Reads the fields directly, because getValue() would throw for UNKNOWN.
        return Double.compare(this.value, otherValue.value);
    }
    
    @Override
    public boolean equals(Object object)
    {
        boolean result = false;
        
        if (object instanceof MolecularWeight)
        {
            result = 0 == compareValue((MolecularWeight)object);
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
        if (this.isUnknown())
            return "??";
        else
            return Double.toString(this.value) + " Da";
    }
    
    //
    // Implements Comparable (convenience interface)
    //
    
    /**
     * Compares this mol weight value with the given mol weight value.
     * 
     * The result will be negative if this mol weight is
     * less than the given value, zero if equal, and positive if greater than
     * the given value.
     *
     * @param otherObject the mol weight value to compare.
     *
     * @return the result of the comparison.
     */
    public int compareTo(Object otherObject)
    {
        return this.compareValue((MolecularWeight) otherObject);
    }
}
