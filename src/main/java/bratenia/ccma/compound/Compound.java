package bratenia.ccma.compound;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.util.range.DoubleRange;

import java.util.UUID;

/**
 * Common interface for compounds.
 * <p>
 * Every compound is identified by its <tt>CompoundKey</tt>.  Compounds are either peak-based or
 * region-based, and may hold indexed raw data points.
 * </p>
 */

public interface Compound
{
    /**
     * Default name of a compound.
     */

    public static final String defaultName = CommonMessages.compoundDefaultDisplayName$;

    /**
     * Gets a unique CompoundKey identifying this Compound
     */
    public CompoundKey getKey();

    /**
     * Gets a unique UUID identifying this Compound
     */
    public UUID getId();

    /**
     * Gets the time in ms that this Compound was created
     */
    public long getTime();

    /**
     * Returns the revision value for the Compound: either a positive
     * number, or -1 if no revision has been set.
     *
     * @return the revision value for the Compound.
     */
    public long getRevision();

    /**
     * Returns the name of the metabolite specified by this instance.
     * The returned string is interned.
     *
     * @return the name of the metabolite specified by this instance
     */

    public String getName();

    /**
     * Returns a string describing this instance.
     * The returned string is interned.
     *
     * @return the description of this instance
     */

    public String getDescription();

    /**
     * Returns the rate of this Compound; always positive.
     *
     * @return the rate
     */

    public double getRate();

    /**
     * Returns a summary of the metabolite specified by this instance.
     * The returned string is interned.
     *
     * @return a potentially multiline summary of the metabolite
     */

    public String getSummary();

    /**
     * Returns a <tt>DoubleRange</tt> object which represents a range of pH
     * values associated with this metabolite.
     *
     * @return the pH range associated with this metabolite
     */

    public DoubleRange getBounds();

    /**
     * Returns the label of this Compound.
     * The returned string is interned.
     *
     * @return the label for this Compound
     */

    public String getLabel();

    /**
     * Returns true if this compound should be considered a "peak" compound,
     * false if it should be considered a region compound.
     */
    public boolean isPeak();

    /**
     * Returns true if this compound should be considered a "region" compound,
     * false if it should be considered a peak compound.
     */
    public boolean isRegion();

    /**
     * Gets the number of raw data points held by this Compound.
     *
     * @return a non-negative integer indicating the number of data points
     */
    public int size();

    /**
     * Returns true if the specified value can be used to safely dereference a
     * raw data value.
     *
     * @param index
     *            the value to be interrogated as a legal index
     * @return true if index is a legal index for this compound, false otherwise
     */
    public boolean isValidIndex(int index);
}
