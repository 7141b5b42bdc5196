/*
 * Logs a block of support details framed by two star lines, with one labelled line each for build,
 * JVM, operating system, processor count, heap limit, each screen and the profile folder, all in
 * one static call.
 */
package bratenia.ccma.application;

import bratenia.util.Strings;
import bratenia.util.log.Log;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

/**
 * Writes the environment the program runs in to the log: build, Java, system, memory, screens
 * and profile folder, for support.
 */
final class EnvironmentReport {

    private EnvironmentReport() {}

    static void writeReport() {
        final Runtime runtime = Runtime.getRuntime();
        Log.log(Strings.centerWithFill(" Environment ", '*'));
        Log.log("  Build:        " + BuildInfo.getFullDescription() + ", build " + BuildInfo.getBuildNumber());
        Log.log("  Java:         " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor")
                + ", " + System.getProperty("java.home") + ")");
        Log.log("  System:       " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " " + System.getProperty("os.arch"));
        Log.log("  Processors:   " + runtime.availableProcessors());
        // Shifting right by 20 turns bytes into whole mebibytes and drops the remainder:
        // 4294967296 >> 20 is 4096.
        Log.log("  Max memory:   " + (runtime.maxMemory() >> 20) + " MB");
        // Writes one line per screen device; in a headless environment getScreenDevices throws
        // HeadlessException, which this method does not catch.
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            final DisplayMode mode = device.getDisplayMode();
            Log.log("  Screen:       " + device.getIDstring() + " " + mode.getWidth() + "x" + mode.getHeight());
        }
        Log.log("  Profile:      " + AppPaths.getProfileDir());
        Log.log(Strings.centerWithFill("", '*'));
    }
}
