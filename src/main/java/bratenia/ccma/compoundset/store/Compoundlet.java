/*
 * Immutable Compound value, built either by copying another Compound or from explicit values, with
 * every invalid argument rejected up front. The constructor interns the strings, keeps the key,
 * and derives a validity flag from the package string. Time, id and peak status are read through
 * the key rather than stored. Equality compares every stored value except that flag, and the hash
 * uses only the key, so equal instances hash alike.
 */
package bratenia.ccma.compoundset.store;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.chemistry.CompoundletFilter;
import bratenia.util.Strings;
import bratenia.util.range.DoubleRange;

import java.util.UUID;

/**
 * An immutable implementation of {@link Compound}.
 */
public final class Compoundlet implements Compound
{
    private final String name;
    private final String label;
    private final CompoundKey source;
    private final double value;
    private final String trimmedLabel;
    private final DoubleRange extra;
    private final String tag;
    private final long timestamp;
    private final boolean valid;
    
    /**
     * Copies the values of another compound
     * 
     * @param c
     */
    public Compoundlet(Compound c)
    {
        // The copy passes getSummary() as the label, getLabel() as the tag and getDescription() as
        // the package. Copying a Compoundlet therefore reproduces its values, because its summary
        // is already trimmed and trimming again changes nothing.
        this(c.getName(), c.getKey(), c.getRate(), c.getSummary(), c.getBounds(), c.getLabel(), c.getRevision(), c.getDescription());
    }
    
    /**
     * Constructor
     * 
     */
    public Compoundlet(String name, CompoundKey id, double value, String label, DoubleRange bounds, String tag, long revision, String pkg)
    {
        // The NaN test is needed because value <= 0 is false for NaN. Revision must be positive or
        // exactly -1, so 5 and -1 pass while 0 and -2 throw.
        if (Strings.isBlank(name)
                || (id == null)
                || (value <= 0) || Double.isInfinite(value) || Double.isNaN(value)
                || (label == null)
                || (bounds == null)
                || !CompoundletFilter.isValidRange(bounds)
                || (tag == null)
                || !((revision > 0) || (revision == -1))
                || (pkg == null)) {
            throw new IllegalArgumentException();
        }
        // These fields must be assigned before the flag below, since getDescription() reads
        // this.label.
        this.name = name.intern();
        this.label = pkg.intern();
        this.source = id;
        this.value = value;
        // The label is stored trimmed, so "  x " is kept and returned by getSummary() as "x".
        this.trimmedLabel = label.trim().intern();
        this.extra = bounds;
        this.tag = tag.intern();
        this.timestamp = revision;
        // Derived from the package by UiHelper.isOwnPackage; it decides whether the compound
        // counts for the system sets or the user set.
        this.valid = UiHelper.isOwnPackage(getDescription());
    }
    
    /**
     * @return - whether this compound comes from a vendor package, and so is left out of the {@link UserCompoundSet}
     */
    public boolean isValidLabel()
    {
        return this.valid;
    }
    
    @Override
    public String getName()
    {
        assert (this.name != null);
        return this.name;
    }
    
    @Override
    public String getDescription()
    {
        assert (this.label != null);
        return this.label;
    }
    
    @Override
    public CompoundKey getKey()
    {
        return this.source;
    }
    
    @Override
    public long getTime()
    {
        // Time and id live only in the key, so they follow whatever the key reports.
        return this.source.getTime();
    }
    
    @Override
    public UUID getId()
    {
        return this.source.getId();
    }
    
    @Override
    public double getRate()
    {
        return this.value;
    }
    
    @Override
    public String getSummary()
    {
        return this.trimmedLabel;
    }
    
    @Override
    public DoubleRange getBounds()
    {
        return this.extra;
    }
    
    @Override
    public String getLabel()
    {
        return this.tag;
    }
    
    @Override
    public long getRevision()
    {
        return this.timestamp;
    }

    /**
     * Explicit check for all fields except the derived validity flag.
     * 
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Identity short-circuits the check. The derived flag is skipped because it comes from the
        // package string, which is already compared.
        boolean equal = (obj == this);
        if (!equal && (obj instanceof Compoundlet)) {
            Compoundlet other = (Compoundlet) obj;
            equal = name.equals(other.getName())
                    && label.equals(other.getDescription())
                    && source.equals(other.getKey())
                    && (value == other.getRate())
                    && trimmedLabel.equals(other.getSummary())
                    && extra.equals(other.getBounds())
                    && tag.equals(other.getLabel())
                    && (timestamp == other.getRevision());
        }
        return equal;
    }

    @Override
    public boolean isPeak()
    {
        return this.source.isPeak();
    }
    
    
    @Override
    public boolean isRegion()
    {
        // Being the negation of isPeak(), every instance is exactly one of peak or region.
        return !isPeak();
    }

    @Override
    public int size()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isValidIndex(int index)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Java API Hashcode method, consistent with equality
     */
    @Override
    public int hashCode()
    {
        // Hashing on the key alone stays consistent with equals, which requires equal keys.
        return this.source.hashCode();
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "[Compoundlet: " + getName() + "]";
    }
}
