package bratenia.ccma.application.cache;

import bratenia.util.log.Log;

/**
 * Base class for actions performed on the cache in the operation queue.
 */
abstract class CacheTask implements Runnable {
    private Object result = null;
    private boolean done = false;
    private RuntimeException failure = null;

    // Runs the action, stores its result and wakes up a waiting caller
    @Override
    public final synchronized void run() {
        // A failing action is logged and handed to the caller of await; the cache thread goes on.
        try {
            result = execute();
        } catch (RuntimeException e) {
            failure = e;
            Log.logWithCause("Auto save cache operation failed:", e);
        }
        done = true;
        // A single notify is enough because only the submitting caller waits on a task.
        notify();
    }

    // Ends a task that is dropped unrun; await then returns null, as when its wait is interrupted
    synchronized void drop() {
        done = true;
        notify();
    }

    // The actual action that gets performed
    protected abstract Object execute();

    // Waits for the action to finish; if interrupted, gives up and returns the current result.
    // Throws what the action threw.
    public synchronized Object await() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                Log.logWithCause("Interrupted while waiting for task result!", e);
                break;
            }
        }

        if (failure != null) {
            throw failure;
        }
        return result;
    }
}
