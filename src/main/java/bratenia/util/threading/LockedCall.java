package bratenia.util.threading;

import bratenia.util.command.GraphicsResultTask;

/**
 * A computation that runs on the graphics thread, the one thread that may read the library's
 * index, so that locked calls from several threads never overlap.
 *
 * @param <T> the kind of result
 */
public abstract class LockedCall<T> {

    /**
     * @return the result; runs on the graphics thread
     */
    public abstract T compute();

    /**
     * Runs {@link #compute()} on the graphics thread and waits for it.
     *
     * @return its result
     */
    public final T invoke() {
        // The caller blocks until the graphics thread has computed the result.
        return new GraphicsResultTask<T>() {
            @Override
            public T compute() {
                // This is qualified with LockedCall.this, because an unqualified compute() would
                // call the anonymous task's own method and recurse forever.
                return LockedCall.this.compute();
            }
        }.computeOnGraphicsThread();
    }
}
