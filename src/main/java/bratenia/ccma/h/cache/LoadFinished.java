/*
 * Runs on the graphics thread when a loader empties its queue: starts a thread to log the loaded
 * count, then calls onLoadFinished on every cache listener.
 */
package bratenia.ccma.h.cache;

class LoadFinished implements Runnable {
    final int count;
    final CompoundCache.Loader loader;

    LoadFinished(CompoundCache.Loader loader, int count) {
        this.loader = loader;
        this.count = count;
    }

    @Override
    public void run() {
        new CacheLoggerThread(this, "cache-logger").start();

        // Notify listeners
        for(CacheListener listener : loader.cache.listeners) {
            listener.onLoadFinished();
        }
    }

}
