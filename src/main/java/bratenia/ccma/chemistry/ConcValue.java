package bratenia.ccma.chemistry;

/**
 * An immutable transform value of a cluster: the shift in ppm of its peaks, flagged when it was set
 * automatically (by a fit) rather than by the user. {@link #EMPTY} stands for "no value set".
 */
public final class ConcValue implements Comparable
{
    /** No value set; holds 0.0 and is told apart from ZERO only by identity. */
    public static final ConcValue EMPTY = new ConcValue(0.0, false);
    /**
     * The same instance as EMPTY, so isEmpty holds for it too.
     */
    public static final ConcValue NO_VALUE = EMPTY;
    public static final ConcValue ZERO = new ConcValue(0.0, false);
    /**
     * The default is the set value zero, not "no value".
     */
    public static final ConcValue DEFAULT = ZERO;

    public static final ConcValue of(double value)
    {
        return of(value, false);
    }

    /**
     * Creates a value; an unflagged zero is always {@link #ZERO}.
     */
    public static final ConcValue of(double value, boolean automatic)
    {
        ConcValue result = new ConcValue(value, automatic);
        // Only an unflagged zero matches ZERO. An automatic 0.0 stays a separate instance.
        if (result.equals(ZERO))
            result = ZERO;
        return result;
    }

    public static final ConcValue valueOf(double value, boolean automatic)
    {
        return of(value, automatic);
    }

    private final double value;
    private final boolean automatic;

    private ConcValue(double value, boolean automatic)
    {
        // NaN becomes 0.0, so every value orders and hashes consistently.
        if (Double.isNaN(value))
            value = 0.0;
        this.value = value;
        this.automatic = automatic;
    }

    /**
     * @return the shift in ppm (0.0 for {@link #EMPTY}).
     */
    public double getValue()
    {
        return this.value;
    }

    public double getShift()
    {
        return getValue();
    }

    public boolean isEmpty()
    {
        return this == EMPTY;
    }

    public boolean isUnknown()
    {
        return isEmpty();
    }

    /**
     * @return true if the value was set automatically, by a fit.
     */
    public boolean isAutomatic()
    {
        return this.automatic;
    }

    public boolean isFlagged()
    {
        return isAutomatic();
    }

    public boolean isSnapped()
    {
        return isAutomatic();
    }

    public int compareValue(ConcValue other)
    {
        // EMPTY is less than any value
        if (this == EMPTY)
            return other == EMPTY ? 0 : -1;
        if (other == EMPTY)
            return 1;

        int result = Double.compare(this.value, other.value);
        // At equal values the user-set one sorts first. A manual 1.0 comes before an automatic
        // 1.0.
        if (result == 0 && this.automatic != other.automatic)
            result = this.automatic ? 1 : -1;
        return result;
    }

    @Override
    public boolean equals(Object object)
    {
        return object instanceof ConcValue && compareValue((ConcValue) object) == 0;
    }

    @Override
    public int hashCode()
    {
        if (this == EMPTY)
            return 1337;
        // Equal values share both the double and the flag, so equal objects hash alike.
        return Double.hashCode(this.value) * (this.automatic ? 1 : 13);
    }

    @Override
    public String toString()
    {
        if (isEmpty())
            return "??";
        // Rounds to four decimals. 1.23456 becomes 12345.6, rounds to 12346, and shows as 1.2346.
        double rounded = Math.round(this.value * 10000) / 10000.0;
        return Double.toString(rounded) + " " + FrequencyUnit.PPM.getSymbol();
    }

    public int compareTo(Object otherObject)
    {
        return compareValue((ConcValue) otherObject);
    }
}
