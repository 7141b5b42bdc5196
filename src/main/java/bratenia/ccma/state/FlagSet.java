package bratenia.ccma.state;

import bratenia.util.Strings;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

/**
 * A flag set manages a set of flags. 
 */
public abstract class FlagSet 
{
    /**
     * Flags are compared as exact strings.
     */
    private final Set<String> flags = Sets.newHashSet();
    
    /**
     * Constructor 
     */
    protected FlagSet() {}
    
    /**
     * @param flag flag to add.
     */
    public void addFlag(String flag)
    {
        if (Strings.isBlank(flag))
            throw new IllegalArgumentException();

        // onFlagsChanged fires only on the change between empty and non-empty. Adding a second
        // flag or a duplicate does not fire it.
        boolean hasFlagsBefore = hasFlags();
        flags.add(flag);
        if (hasFlagsBefore != hasFlags())
            onFlagsChanged(hasFlags());
    }
    
    /**
     * Remove the given flag from this flag set.
     * @param flag flag value to remove.
     * @ensure {@link #hasFlags()} returns false if no other flags were set.
     */
    public void removeFlag(String flag)
    {
        if (Strings.isBlank(flag))
            throw new IllegalArgumentException();

        boolean hasFlagsBefore = hasFlags();
        flags.remove(flag);
        // Removing a flag that is not set leaves hasFlags unchanged, so nothing fires.
        if (hasFlagsBefore != hasFlags())
            onFlagsChanged(hasFlags());
    }
    
    /**
     * @return true if any flag is set.
     */
    public boolean hasFlags()
    {
        return !flags.isEmpty();
    }
    
    /**
     * Clear all flags. 
     */
    public void clearFlags()
    {
        // Iterates over a copy because removeFlag changes the set. onFlagsChanged(false) fires at
        // most once, after the last flag goes.
        for (String flag : new HashSet<String>(flags))
            removeFlag(flag);
    }
    
    /**
     * Called when the result of {@link #hasFlags()} changes. 
     * @param hasFlags true if this flag set now has flags.
     */
    public abstract void onFlagsChanged(boolean hasFlags);
}
