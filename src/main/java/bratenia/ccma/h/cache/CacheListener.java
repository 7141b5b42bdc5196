package bratenia.ccma.h.cache;

import bratenia.ccma.compound.CompoundKey;

/**
 * Callbacks from CompoundCache run on the graphics thread and fire after the cache maps are
 * already updated.
 */
public interface CacheListener {

    /**
     * Called when a compound has been added to or removed from the cache.
     * @param compound key of the compound that was added or removed
     * @param added true if the compound was added to the cache or false if it was removed
     */
    public void onCompoundToggled(CompoundKey compound, boolean added);

    /**
     * Called when the cache has started to load compounds and is
     * populating the cache with their data. This method
     * should be used to initialize any members that respond to the load
     * operation. This method will be called on the GT.
     */
    public void onLoadStarted();

    /**
     * Called when the cache has finished loading all of the pending
     * compounds. At this point in time, all of the models that could be
     * loaded have been loaded into the cache and listeners can act
     * accordingly. This method is called on the GT.
     */
    public void onLoadFinished();

}
