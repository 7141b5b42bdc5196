package bratenia.util.command;

import bratenia.util.log.Log;

/**
 * This class makes it possible to pull a result out of a method invoked on the graphics thread. This may only
 * be performed at the expense of blocking the graphics thread. The lifecycle of a GraphicsResultTask looks like this:
 *
 * a. Create an instance of this object.
 * b. Call the {@link #computeOnGraphicsThread()} method; the Graphics Thread then calls the
 * {@link #compute()} method.
 * c. The value returned by {@link #compute()} is returned by {@link #computeOnGraphicsThread()}.
 *
 * @see GraphicsThreads
 * @see BackgroundWorker
 */

public abstract class GraphicsResultTask<T>
{
    /**
     * Reset on every call, so one instance can be reused but shouldn't be shared between threads
     * calling at once.
     */
    private T result = null;

    /**
     * This method blocks until {@link #compute()} has run on the graphics thread.
     *
     * @return the value returned by {@link #compute()}, or null if the graphics thread was interrupted.
     */
    public T computeOnGraphicsThread() {
        result = null;

        Runnable executor = new Runnable() {
            @Override
            public void run() {
                T queuedResult = compute();
                result = queuedResult;
            }
        };

        try {
            if (GraphicsThreads.isGraphicsThread()) {
                // On the graphics thread the computation runs directly; invokeAndWait would throw
                // there.
                executor.run();
            } else {
                boolean resultsReady = GraphicsThreads.runOnGraphicsThread(executor);

                if (!resultsReady) {
                    Log.log("Warning: graphics thread interrupted.");
                    result = null;
                }
            }
        } catch (Throwable throwable) {
            result = null;
            // The cause is kept when present; otherwise the throwable itself is wrapped.
            throw new RuntimeException(throwable.getCause() != null ? throwable.getCause() : throwable);
        }
        return result;
    }

    /**
     * Do whatever processing is needed to transform the field values (if any!) into a usable result. The object
     * returned by this method is the result of {@link #computeOnGraphicsThread()}.
     *
     * @return An object that represents the final result. The calling thread will be responsible for casting it.
     */
    abstract protected T compute();
}
