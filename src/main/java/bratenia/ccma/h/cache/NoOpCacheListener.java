package bratenia.ccma.h.cache;

import bratenia.ccma.compound.CompoundKey;

/**
 * Null class that provides empty implementations for all CacheListener
 * interface methods. To reduce the amount of boilerplate code required
 * when not all methods are interesting for a particular use case, sub-
 * classes can extend this object and override only those methods that
 * are interesting to them.
 */
public class NoOpCacheListener implements CacheListener {

    /** {@inheritDoc} */
    @Override
    public void onLoadFinished() {
        // Do nothing
    }

    /** {@inheritDoc} */
    @Override
    public void onLoadStarted() {
        // Do nothing
    }

    /** {@inheritDoc} */
    @Override
    public void onCompoundToggled(CompoundKey key, boolean added) {
        // Do nothing
    }
}
