package bratenia.ccma.application;

import bratenia.util.log.Log;

import javax.swing.UIManager;

/**
 * Sets the look and feel of the program's windows: the system's own.
 */
final class LookAndFeelManager {

    /**
     * The class name, set only after a successful install. It is null otherwise and after
     * shutdown.
     */
    private static String installed = null;

    private LookAndFeelManager() {}

    /** Installs the system look and feel; the Swing default stays if it cannot be loaded. */
    static void initialize() {
        final String className = UIManager.getSystemLookAndFeelClassName();
        try {
            UIManager.setLookAndFeel(className);
            installed = className;
        } catch (Exception e) {
            Log.logWithCause("WARNING: could not set the look and feel " + className + ": ", e);
        }
        Log.log("Look and feel: " + UIManager.getLookAndFeel().getName());
    }

    /** Forgets the installed look and feel at shutdown. */
    static void shutdown() {
        // Only logs and forgets the name. The look and feel in UIManager stays set.
        if (installed != null) {
            Log.log("Look and feel released: " + installed);
            installed = null;
        }
    }
}
