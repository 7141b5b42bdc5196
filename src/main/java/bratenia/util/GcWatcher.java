package bratenia.util;

import bratenia.util.log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Watches objects that should be garbage collected once they are done with (closed windows and
 * their controllers), to find leaks: after a collection, those still alive are logged.
 */
public final class GcWatcher {

    /**
     * Only weak references are held, so watching never keeps an object alive. Cleared entries stay
     * in the list until dumpUncollected removes them.
     */
    private static final List<WeakReference<Object>> watched = new ArrayList<WeakReference<Object>>();

    private GcWatcher() {
    }

    /**
     * Starts watching an object, without keeping it alive.
     */
    public static synchronized void watch(Object object) {
        watched.add(new WeakReference<Object>(object));
    }

    /**
     * Asks for a collection, then logs every watched object that is still alive; collected
     * ones are forgotten.
     */
    public static synchronized void dumpUncollected() {
        // System.gc is only a request. An object logged below may still be collected later, so a
        // single report does not prove a leak.
        System.gc();
        int alive = 0;
        for (Iterator<WeakReference<Object>> it = watched.iterator(); it.hasNext();) {
            final Object object = it.next().get();
            if (object == null) {
                it.remove();
            } else {
                alive++;
                Log.log("Uncollected: " + object.getClass().getName() + "@"
                        + Integer.toHexString(System.identityHashCode(object)));
            }
        }
        Log.log(alive + " watched object(s) not collected");
    }
}
