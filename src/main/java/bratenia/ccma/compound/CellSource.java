package bratenia.ccma.compound;

/**
 * Listener of the general fields of a compound (see {@link AbstractCompound}): each setter tells
 * its listeners through one of these calls. Every event is ignored unless overridden.
 */
public interface CellSource
{
    /**
     * The empty defaults let a listener override only the fields it shows. An event can be added
     * here without changing existing listeners.
     */
    default void idChanged()
    {
    }

    default void timeChanged()
    {
    }

    default void revisionChanged()
    {
    }

    default void nameChanged()
    {
    }

    default void descriptionChanged()
    {
    }

    default void rateChanged()
    {
    }

    default void summaryChanged()
    {
    }

    default void boundsChanged()
    {
    }

    default void labelChanged()
    {
    }
}
