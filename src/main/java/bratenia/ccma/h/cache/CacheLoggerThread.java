/*
 * Logs, on its own named thread, how many compounds a finished load added and how many the cache
 * now holds.
 */
package bratenia.ccma.h.cache;

import bratenia.util.command.NamedThread;
import bratenia.util.log.Log;

class CacheLoggerThread extends NamedThread {

    final LoadFinished notifier;

    CacheLoggerThread(LoadFinished notifier, String name) {
        super(name);
        this.notifier = notifier;
    }

    /**
     * The cache size is read when this runs.
     */
    @Override
    public void run() {

        // Notify
        Log.log("-- CompoundCache: done loading " + 
                notifier.count + " compounds" + 
                " (cache size: " + notifier.loader.cache.compoundCache.size() + ")");
    }

}
