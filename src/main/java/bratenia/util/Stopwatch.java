/*
 * Measures elapsed time with System.nanoTime: reset starts timing from now, stop freezes the total
 * into accumulatedNanos, and the getters read either that frozen total or the live difference.
 */
package bratenia.util;

/**
 * A stop watch. You can reset, stop or take snapshots at any time.
 */
public final class Stopwatch {

    private boolean stopped = false;
    private long accumulatedNanos = 0;
    private long startNanos;

    public Stopwatch() {
        this(false);
    }

    public Stopwatch(boolean startStopped) {
        // A watch created stopped reports zero until reset is called.
        if (startStopped) {
            accumulatedNanos = 0;
            stopped = true;
        } else {
            reset();
        }
    }

    public void reset() {
        startNanos = System.nanoTime();
        accumulatedNanos = 0;
        stopped = false;
    }

    public void stop() {
        accumulatedNanos = elapsedNanos();
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public long elapsedNanos() {
        if (stopped) {
            return accumulatedNanos;
        } else {
            return System.nanoTime() - startNanos + accumulatedNanos;
        }
    }

    public long elapsedMillis() {
        return elapsedNanos() / 1000000;
    }

    public double elapsedSeconds() {
        // Nanoseconds are cut to whole milliseconds first, so 1,234,567,890 ns gives 1234 ms and
        // then 1.234 seconds.
        return ((double) (elapsedNanos() / 1000000)) / 1000.0;
    }

}
