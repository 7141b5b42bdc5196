package bratenia.ccma.compoundset.store;

import bratenia.ccma.compoundset2.CompoundSet;

/**
 * Implement this to know when {@link CompoundSet}s are being managed
 */
public interface SetLibraryListener {
    /**
     * The description is a source label for the change and is null when the change comes from the
     * store.
     */
    public void onSetAdded(CompoundSet set, String description);
    public void onSetRemoved(CompoundSet set, String description);
    public void onSetChanged(CompoundSet set, String description);
}
