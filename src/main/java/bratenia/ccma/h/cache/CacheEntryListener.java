package bratenia.ccma.h.cache;

import bratenia.ccma.compound.CompoundKey;

/**
 * Interface used to notify objects that entries of a cache have been
 * invalidated and should be discarded.
 */
public interface CacheEntryListener {

    /**
     * Called when the entry associated with the given key has been
     * invalidated and should be removed from the caller's cache.
     * @param key compound key to evict
     */
    public void onEntryInvalidated(CompoundKey key);

    /**
     * Called when the cache has been entirely cleared and all of its
     * entries have been invalidated. This method should be used to
     * notify dependent objects that their entries have also been
     * cleared.
     */
    public void onCleared();
}
