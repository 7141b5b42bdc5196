package bratenia.ccma.chemistry;

import bratenia.util.range.DoubleRange;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * These objects describe pH indicator functions. This class contains the logic
 * to calculate the pH from an observed set of absorbances and back.
 * 
 * These objects are immutable and final; you cannot change their title,
 * constants, or data.
 */
public abstract class PHIndicator 
{
    /** The first standard pH indicator. */
    public static final PHIndicator FIRST = PropertyChecking.createFirst();
    
    /** The second standard pH indicator. */
    public static final PHIndicator SECOND = PropertyChecking.createSecond();
    
    /** The simple pH indicator, valid from pH 5.0 to 7.5. */
    public static final PHIndicator SIMPLE = SimplePHIndicator.create();

    /** All the pH indicators */
    public static final PHIndicator[] ALL = new PHIndicator[] { FIRST, SECOND, SIMPLE };

    /** title of the ph indicator */
    private final String title;
    
    /** This is the map of constants; from a key like "pka" to value with double type */
    private final Map<String, Double> constants;
    
    /** Range of this ph indicator; null means no range */
    private final DoubleRange range;

    /**
     * Default constructor, called by the static factories.
     */
    protected PHIndicator(String title, Map<String, Double> constants, DoubleRange range)
    {
        this.title = title;
        // it's final, so make an immutable copy.
        this.constants = ImmutableMap.copyOf(constants);
        this.range = range;
    }

    /**
     * Retrieves the range of this PHIndicator.
     * 
     * @return the range of this PHIndicator or null if PHIndicator has no range
     */
    public DoubleRange getRange()
    {
        return this.range;
    }

    /**
     * Get the constant value from the constant name.
     * 
     * @param name The name, case sensitive
     * @return the constant value. Maybe null. It is the caller's duty to handle them.
     */
    public Double getConstant(String name)
    {
        if (name == null)
            throw new IllegalArgumentException();
        
        // A missing key returns null, and assigning that to a double throws a
        // NullPointerException.
        return this.constants.get(name);
    }
    
    /**
     * This is the title of the ph indicator.
     * 
     * @return the title of the ph indicator
     */
    public String getName()
    {
        return this.title;
    }
    
    @Override
    public String toString()
    {
        return "[PHIndicator: " + this.title + "]";
    }
    
    /**
     * Converts the given absorbances into a PH value, or returns null if
     * the PHIndicator cannot resolve these absorbances into a logical PH
     * value.
     * 
     * @param absorbances measured absorbances with this ph indicator
     * @return PHValue for the given absorbance 
     */
    public abstract PHValue fromAbsorbances(double[] absorbances);

    /**
     * Converts the given PH value into a set of absorbances depicting
     * how this indicator would look like.
     * 
     * @param ph the PHValue to translate for this indicator
     * @return the set of absorbances that the ph indicator returns for the given PHValue
     */
    public abstract double[] toAbsorbances(PHValue ph);
}
