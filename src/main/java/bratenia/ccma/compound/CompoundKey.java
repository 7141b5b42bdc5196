package bratenia.ccma.compound;

import bratenia.util.Strings;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.UUID;

/**
 * Unique key for identifying a compound.
 * <p>
 * A key holds the UUID of the compound, its creation time, its type (peak or region) and its name.
 * Two keys are equal when their UUIDs and times are equal.
 * </p>
 * <p>
 * Compound keys can be compared (by UUID, then by time).
 * </p>
 */

public final class CompoundKey
    implements Serializable, Comparable
{
    private final UUID id;
    private final long time;
    private final boolean peak;    
    private final String name;

    /**
     * Constructor
     * 
     * @param id Compound UUID
     * @param time Compound creation time
     * @param peak Compound type boolean - true indicates peak based 
     * @param name Compound name
     */
    public CompoundKey(final UUID id, final long time, final boolean peak, final String name)
    {
        Preconditions.checkNotNull(id);
        // Blank names fail here, so every key holds a non-blank, interned name.
        Preconditions.checkArgument(!Strings.isBlank(name));
        this.id = id;
        this.time = time;
        this.peak = peak;
        this.name = name.intern();
    }
    
    /**
     * Returns the compound UUID.
     * 
     * @return the compound uuid
     */
    public UUID getId()
    {
        return id;
    }    

    public long getTime()
    {
        return time;
    }

    public String getName()
    {
        assert name != null;
        return name;
    }

    /**
     * A key counts as a sentinel only when its time equals this fixed value, whatever its UUID.
     */
    public boolean isSentinel()
    {
        return time == 1337;
    }
    
    public boolean isPeak()
    {
        return peak;
    }
    
    public boolean isRegion()
    {
        return !peak;
    }

    /**
     * Only the id and time take part; peak and name do not, so renaming a compound keeps its key
     * equal to the old one.
     */
    public boolean equals(final Object o)
    {
        boolean result = false;
        if (o instanceof CompoundKey) {
            final CompoundKey key = (CompoundKey)o;
            result = id.equals(key.id) && time == key.time;
        }
        return result;
    }
    
    public String toString()
    {
        return "[CompoundKey: " + getName() + " (" + getTime() + ", " + (isPeak() ? "peak" : "region")  + "-based)]";
    }

    public int compareKeys(final CompoundKey key)
    {
        int result = id.compareTo(key.id);
        if (result == 0) {
            if (time < key.time) {
                result = -1;
            }
            else
                if (time > key.time) {
                    result = 1;
                }
        }
        return result;
    }

    public int hashCode()
    {
        // The sum is taken as a long, then reduced modulo Integer.MAX_VALUE before the cast. A
        // negative UUID hash can leave the result negative.
        return (int)((id.hashCode() + time) % Integer.MAX_VALUE);
    }

    public int compareTo(final Object o)
    {
        // Casts without checking, so a non-CompoundKey argument throws ClassCastException.
        return compareKeys((CompoundKey) o);
    }
}
