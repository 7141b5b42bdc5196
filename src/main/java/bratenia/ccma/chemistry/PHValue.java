package bratenia.ccma.chemistry;

import bratenia.util.range.DoubleRange;

import java.text.NumberFormat;

/**
 * An immutable PH value, determined by a PH indicator or set by the user.
 */
public final class PHValue implements Comparable
{
    /**
     * The default PH value, 7.
     */
    public final static PHValue DEFAULT = new PHValue(new Double(7.0));
    
    /**
     * The minimum PH value
     */
    public final static PHValue MINIMUM = new PHValue(new Double(0));
    /**
     * The maximum PH value
     */
    public final static PHValue MAXIMUM = new PHValue(new Double(14));
    
    /**
     * Range of valid PH values
     */
    public final static DoubleRange RANGE = new DoubleRange(MINIMUM.getValue(), MAXIMUM.getValue());
    
    /**
     * Formatting object for PH values, with two decimal places.
     */
    private final static NumberFormat FORMAT = NumberFormat.getInstance();
    /**
     * The format follows the default locale, so the decimal separator may be a comma, which parse
     * does not accept.
     */
    static
    {
        FORMAT.setMinimumFractionDigits(2);
        FORMAT.setMaximumFractionDigits(2);
    }
    
    /** 
     * The PH value.
     */
    private double value;
    
    /**
     * Constructor used to set the max, min, and default values.
     */
    private PHValue(Double phValue)
    {
        // Skips clamping. Only the static constants use this constructor, and MINIMUM and MAXIMUM
        // must exist before setValueClamped can read them.
        this.value = phValue.doubleValue();
    }
    
    /**
     * Creates a PH value clamped between the minimum possible and the maximum possible
     * values.
     * 
     * @param phValue Any PH value as a double.
     */
    public PHValue(double phValue)
    {
        setValueClamped(phValue);
    }

    /** 
     * Construct a {@link PHValue} from a string.
     * 
     * @param s a string describing a PH value as a double, or the markers "-", "+" and "??" for {@link #MINIMUM}, {@link #MAXIMUM} and {@link #DEFAULT}
     * @return the new PHValue.
    */
    public static PHValue parse(String s)
    {
        // A null s throws a NullPointerException. Markers are compared after trimming. A number
        // outside 0..14 is clamped, and text that is not a number throws NumberFormatException.
        String string = s.trim();
        // special markers
        if ("-".equals(string))
            return MINIMUM;
        else if ("+".equals(string))
            return MAXIMUM;
        else if ("??".equals(string))
            return DEFAULT;
        else
            return new PHValue(Double.parseDouble(s));
    }
    
    private void setValueClamped(double phValue)
    {
        // A NaN fails both comparisons and is stored unchanged.
        if (phValue < MINIMUM.value)
            this.value = MINIMUM.value;
        else if (phValue > MAXIMUM.value)
            this.value = MAXIMUM.value;
        else
            this.value = phValue;
    }
    
    /**
     * Returns the PH value as double.
     * 
     * @return the PH value.
     */
    public double getValue()
    {
        return this.value;
    }
    
    @Override
    public String toString()
    {
        String result = "[PHValue: ";
        
        // Constants are recognised by identity, so new PHValue(7.0) prints as a number, not as
        // DEFAULT.
        if (this == DEFAULT)
            result += "DEFAULT";
        else if (this == MINIMUM)
            result += "MINIMUM";
        else if (this == MAXIMUM)
            result += "MAXIMUM";
        else
            result += FORMAT.format(getValue()); 
        
        return result + "]";
    }

    /**
     * Returns a formatted string value of the PH Value object. This will output a string of 
     * the PH value with two decimal places.
     * 
     * @return String value of the PH Value object with two decimal places.
     */
    public String toFormattedString()
    {
        return FORMAT.format(getValue());
    }
    
    /** Compares two PH values for value. 
     * 
     * @param other PH value to compare this to.
     */
    public int compareValue(PHValue other)
    {
        return Double.compare(value, other.value);
    }
  
    /**
     * Returns true if the compared Object is a PHValue object with the same value.
     * 
     * @return true or false depending on whether Object is an equal PHValue.
     */
    public boolean equals(Object obj)
    {
        boolean result = false;
        
        if (obj instanceof PHValue)
        {
            PHValue v = (PHValue)obj;
            // Uses ==, so 0.0 equals -0.0 here, while compareValue uses Double.compare and keeps
            // them apart.
            result = this.value == v.value;
        }
                
        return result;
    }
    
    /**
     * Returns the PH value as a hash.
     * 
     * @return hash value for the PH value.
     */
    public int hashCode()
    {
        // Truncates: for example, pH 7.12345 gives 71234. Values that are equal under == always
        // get the same hash.
        return (int)(this.value * 10000);
    }
    
    

    //
    // Implements Comparable (convenience interface)
    //
    
    /**
     * Compares this PH value with the given Object of type PH value. The result will be
     * negative if this PH is
     * less than the given value, zero if equal, and positive if greater than
     * the given value.
     *
     * @param otherObject the PH value to compare.
     *
     * @return the result of the comparison.
     */
    public int compareTo(Object otherObject) 
    {
        return this.compareValue((PHValue) otherObject);
    }
}
