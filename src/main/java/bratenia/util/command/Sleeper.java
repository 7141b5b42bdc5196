package bratenia.util.command;

/**
 * Provides a thin convenience wrapper around {@link Thread#sleep(long)}. Does <em>not</em> allow the graphics thread to
 * be slept.
 *
 */

public final class Sleeper
{
    /**
     * Provides a convenience wrapper to call {@link Thread#sleep(long)}. If the given value is > 0, then the current
     * thread is slept for <em>at least</em> the given number of milliseconds, unless it's interrupted.
     */
    public static void sleep(long theTimeToSleepInMillis) {
        GraphicsThreads.checkGraphicsThreadWithMessage(false, "You cannot put the graphics thread to sleep!");

        if (theTimeToSleepInMillis > 0) {
            try {
                Thread.sleep(theTimeToSleepInMillis);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Sleeps the current thread, then returns as soon as the given time has come. The given time is in milliseconds
     * since midnight January 1, 1970 UTC.
     */
    public static void sleepUntil(long theTime) {
        // A time in the past or now gives a value of zero or less and returns at once.
        long timeToSleep = theTime - System.currentTimeMillis();

        if (timeToSleep > 0) {
            sleep(timeToSleep);
        }
    }

}
