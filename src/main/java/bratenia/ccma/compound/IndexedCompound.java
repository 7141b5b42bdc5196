package bratenia.ccma.compound;

/**
 * Common parent for indexed compounds.
 * <p>
 * Indices of the raw data are valid from 0 up to, but excluding, <code>size()</code>.
 * </p>
 */

public abstract class IndexedCompound
    extends AbstractCompound
{
    protected IndexedCompound(final boolean peak)
    {
        super(peak);
    }

    protected IndexedCompound(final IndexedCompound value)
    {
        super(value);
    }

    /**
     * Valid indices run from 0 to size() - 1, so an empty compound has none.
     */
    public boolean isValidIndex(final int radix)
    {
        return radix >= 0 && radix < size();
    }

    public abstract int size();
}
