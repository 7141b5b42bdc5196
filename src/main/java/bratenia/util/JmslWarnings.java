package bratenia.util;

/**
 * Whether the numerical library may report its warnings. The program turns them off around
 * fits whose warnings are expected. The library stand-ins of this build give no warnings.
 */
public final class JmslWarnings {

    /**
     * Volatile, so a change made on one thread is seen by fits running on another.
     */
    private static volatile boolean warningsEnabled = true;

    private JmslWarnings() {
    }

    public static void setWarningsEnabled(boolean enabled) {
        warningsEnabled = enabled;
    }

    public static boolean isWarningsEnabled() {
        return warningsEnabled;
    }
}
