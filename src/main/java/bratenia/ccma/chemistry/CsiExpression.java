package bratenia.ccma.chemistry;

import bratenia.ccma.swing.LabelProvider;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ExpressionParseException;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Arrays;

/**
 * A CSI Expression holds a named set of expressions of the pH (and frequency),
 * together with the concentration they refer to.
 * 
 * The name is truncated to 30 characters.
 * 
 * This object is always immutable. You can freely share these objects among
 * various components.
 */
public class CsiExpression implements LabelProvider
{
    /**
     * Name of this CSI expression. Immutable.
     */
    private final String name;
    /**
     * Concentration the expressions refer to; neither unknown nor zero.
     */
    private final Concentration unit;
    /**
     * Expression of the pH. Contains only the variable "ph".
     */
    private final Expression phExpression;
    /**
     * Expression used with a concentration. Contains only the variables "ph" and/or "freq".
     */
    private final Expression freqCorrectionExpression;
    /**
     * Expression of pH and frequency. Contains only the variables "ph" and/or "freq".
     */
    private final Expression phFreqExpression;
    /**
     * Whether this CSI is enabled.
     */
    private final boolean isEnabled;

    /**
     * Constructor.
     * 
     * @param name Name. Cannot be blank.
     * @param unit concentration the expressions refer to; cannot be unknown or zero.
     * @param phExpression Expression that must contain only the variable "ph", not null.
     * @param freqCorrectionExpression Expression that must contain only the variables "ph" and "freq", not null.
     * @param phFreqExpression Expression that must contain only the variables "ph" and "freq", not null.
     * @param isEnabled Whether this CSI is enabled.
     */
    CsiExpression(final String name, final Concentration unit, final Expression phExpression,
            final Expression freqCorrectionExpression, Expression phFreqExpression, final boolean isEnabled)
    {
        Preconditions.checkArgument(!Strings.isBlank(name));
        Preconditions.checkNotNull(unit);
        Preconditions.checkArgument(!unit.isUnknown());
        Preconditions.checkArgument(!unit.isZero());
        Preconditions.checkNotNull(phExpression);
        Preconditions.checkNotNull(freqCorrectionExpression);
        Preconditions.checkNotNull(phFreqExpression);
        // check for variables
        String[] VARIABLE_PH = new String[] { "ph" },
                 VARIABLE_PH_FREQ = new String[] { "ph", "freq" };
        // Each check requires that an expression uses no variables beyond those allowed; using
        // fewer, or none, is accepted.
        Preconditions.checkArgument(Sets.difference(Sets.newTreeSet(Arrays.asList(phExpression.getVariables())), Sets.newHashSet(VARIABLE_PH)).size() == 0);
        Preconditions.checkArgument(Sets.difference(Sets.newTreeSet(Arrays.asList(phFreqExpression.getVariables())), Sets.newHashSet(VARIABLE_PH_FREQ)).size() == 0);
        Preconditions.checkArgument(Sets.difference(Sets.newTreeSet(Arrays.asList(freqCorrectionExpression.getVariables())), Sets.newHashSet(VARIABLE_PH_FREQ)).size() == 0);
        
        // Names longer than 30 characters are cut, so two names differing only after that point
        // become equal names.
        this.name = Strings.truncate(name, 30);
        this.unit = unit;
        this.phExpression = phExpression;
        this.freqCorrectionExpression = freqCorrectionExpression;
        this.phFreqExpression = phFreqExpression;
        this.isEnabled = isEnabled;
    }

    /**
     * Gets the name of this CSI expression. 
     */
    public String getName()
    {
        return this.name;
    }
    
    /**
     * Gets the concentration that the expressions refer to.
     */
    public Concentration getUnit()
    {
        return this.unit;
    }
    
    /**
     * Evaluates the pH expression.
     * 
     * @param ph pH value to calculate at. Not null.
     * @return computed value.
     */
    public double phAbsorbance(PHValue ph)
    {
        Preconditions.checkNotNull(ph);
        double result = 0;
        try
        {
            result = this.phExpression.evaluateWithVariable("ph", ph.getValue());
        } catch (ExpressionParseException ex)
        {
            throw new RuntimeException("Bad CSI Expression! (L)", ex);
        }
        return result;
    }

    /**
     * Evaluates the pH and frequency expression.
     * 
     * @param ph pH value to calculate at. Not null.
     * @param freq Frequency to calculate at.
     * @return computed value.
     */
    public double absorbanceAt(final PHValue ph, final double freq)
    {
        Preconditions.checkNotNull(ph);
        double result = 0;
        try
        {
            result = this.phFreqExpression.evaluateWithVariables("ph", ph.getValue(), "freq", freq);
        } catch (ExpressionParseException ex)
        {
            throw new RuntimeException("Bad CSI Expression (W)!", ex);
        }
        return result;
    }

    /**
     * Evaluates the frequency correction expression, scaled by the ratio of the given
     * concentration to {@link #getUnit()}.
     * 
     * @param ph pH value to calculate at. Not null.
     * @param freq Frequency to calculate at.
     * @param concentration The concentration to scale by; null means {@link #getUnit()}. Cannot be unknown.
     * @return computed value.
     */
    public double absorbanceAtConcentration(final PHValue ph, final double freq, Concentration concentration)
    {
        if (concentration == null)
            concentration = getUnit();
        
        // A null concentration falls back to the unit concentration before the checks, so only ph
        // must be non-null.
        Preconditions.checkNotNull(ph);
        Preconditions.checkArgument(!concentration.isUnknown());
        double result = 0;
        try
        {
            // Scales linearly by concentration over the unit concentration. For example, with a
            // unit of 2 mmol/L and a concentration of 1 mmol/L, the result is half the expression
            // value. The unit concentration is never zero, so the division is defined.
            result = (concentration.getValue() / this.unit.getValue()) 
                   * this.freqCorrectionExpression.evaluateWithVariables("ph", ph.getValue(), "freq", freq);
        } catch (ExpressionParseException ex)
        {
            throw new RuntimeException("Bad CSI Expression (W)!", ex);
        }
        return result;
    }
    
    /**
     * Gets the pH expression.
     */
    public Expression getPhExpression()
    {
        return this.phExpression;
    }
    
    /**
     * Gets a copy of this CSI expression with a new pH {@link Expression}.
     * We do it this way because the class is immutable.
     */
    public CsiExpression withPhExpression(Expression pe)
    {
        // Runs the full constructor checks again, so an expression with variables that are not
        // allowed is rejected here too.
        return new CsiExpression(this.name, this.unit, pe, this.freqCorrectionExpression, this.phFreqExpression, this.isEnabled);
    }

    /**
     * Gets the frequency correction expression.
     */
    public Expression getFreqCorrectionExpression()
    {
        return this.freqCorrectionExpression;
    }    
    
    /**
     * Gets a copy of this CSI expression with a new frequency correction {@link Expression}.
     * We do it this way because the class is immutable.
     */
    public CsiExpression withFreqCorrectionExpression(Expression pe)
    {
        return new CsiExpression(this.name, this.unit, this.phExpression, pe, this.phFreqExpression, this.isEnabled);
    }

    /**
     * Gets the pH and frequency expression.
     */
    public Expression getPhFreqExpression()
    {
        return this.phFreqExpression;
    }

    /**
     * Gets a copy of this CSI expression with a new pH and frequency expression.
     * We do it this way because the class is immutable.
     */
    public CsiExpression withPhFreqExpression(Expression pe)
    {
        return new CsiExpression(this.name, this.unit, this.phExpression, this.freqCorrectionExpression, pe, this.isEnabled);
    }

    /**
     * Whether this CSI expression is enabled.
     */
    public boolean isEnabled()
    {
        return this.isEnabled;
    }
    
    @Override
    public String toString()
    {
        return "[CSI: " + this.name + "]";
    }
    
    /**
     * Returns a label for this CSI expression. The label is the name. 
     */
    @Override
    public String getLabel()
    {
        return this.name;
    }

    public String getCompoundName()
    {
        return getName();
    }

    /**
     * @return true for an imaginary CSI (see ChannelType#create), which is flagged enabled.
     */
    public boolean isCsi()
    {
        return isEnabled();
    }

    /**
     * @return the location (ppm) of this CSI at the given pH.
     */
    public double getShift(PHValue ph)
    {
        return phAbsorbance(ph);
    }

    public double adjustedFor(PHValue ph)
    {
        return getShift(ph);
    }
    
    //
    // object.equals() and hashCode()
    //
    
    public boolean equals(Object o)
    {
        if (o instanceof CsiExpression)
        {
            CsiExpression that = (CsiExpression)o;
            // Expressions are compared with their own equals. Concentrations compare by value and
            // estimate flag, but hash with factors 1 and 13.
            return GuiUtils.safeEquals(that.name, this.name)
                    && GuiUtils.safeEquals(that.unit, this.unit)
                    && GuiUtils.safeEquals(that.phExpression, this.phExpression)
                    && GuiUtils.safeEquals(that.freqCorrectionExpression, this.freqCorrectionExpression)
                    && GuiUtils.safeEquals(that.phFreqExpression, this.phFreqExpression)
                    && that.isEnabled == this.isEnabled;
        }
        else
            return false;
    }
    
    public int hashCode()
    {
        // This combines the hashes of the parts that equals compares; the enabled flag adds 0 or
        // 13.
        return this.name.hashCode() + this.unit.hashCode() + this.phExpression.hashCode()
                + this.freqCorrectionExpression.hashCode() + this.phFreqExpression.hashCode()
                + (this.isEnabled ? 0 : 13);
    }
}
