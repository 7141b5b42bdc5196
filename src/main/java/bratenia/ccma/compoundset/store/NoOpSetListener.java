package bratenia.ccma.compoundset.store;

import bratenia.ccma.compoundset2.CompoundSet;

/**
 * No op listener utility class.
 *
 */
public class NoOpSetListener implements SetLibraryListener
{

    /* (non-Javadoc)
     * @see SetLibraryListener#onSetAdded(CompoundSet, String)
     */
    @Override
    public void onSetAdded(CompoundSet set, String description)
    {
        // noop
    }

    /* (non-Javadoc)
     * @see SetLibraryListener#onSetRemoved(CompoundSet, String)
     */
    @Override
    public void onSetRemoved(CompoundSet set, String description)
    {
        // noop

    }

    /* (non-Javadoc)
     * @see SetLibraryListener#onSetChanged(CompoundSet, String)
     */
    @Override
    public void onSetChanged(CompoundSet set, String description)
    {
        // noop

    }

}
