package bratenia.util.threading;

/**
 * A computation that runs while holding the one lock shared by all locked calls, so that locked
 * calls from several threads never overlap.
 *
 * @param <T> the kind of result
 */
public abstract class LockedCall<T> {

    private static final Object LOCK = new Object();

    /**
     * @return the result; runs under the lock
     */
    public abstract T compute();

    /**
     * Runs {@link #compute()} under the lock.
     *
     * @return its result
     */
    public final T invoke() {
        synchronized (LOCK) {
            return compute();
        }
    }
}
