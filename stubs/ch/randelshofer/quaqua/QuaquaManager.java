/*
 * Stand-in for the Quaqua look and feel's ch.randelshofer.quaqua.QuaquaManager, written for this
 * project because no package registry serves that library (a Mac look and feel, never active on
 * Linux, so a plain stand-in). getDesign() tells which Mac OS X design to follow: the minor
 * version of Mac OS X 10.x, or -1 on any other system.
 */
package ch.randelshofer.quaqua;

public class QuaquaManager {

    private QuaquaManager() {
    }

    public static int getDesign() {
        final String os = System.getProperty("os.name", "");
        final String version = System.getProperty("os.version", "");
        if (!os.toLowerCase().startsWith("mac"))
            return -1;
        final String[] parts = version.split("\\.");
        try {
            if (parts.length >= 2 && Integer.parseInt(parts[0]) == 10)
                return Integer.parseInt(parts[1]);
        } catch (NumberFormatException ex) {
            // not a numeric version: unknown design
        }
        return -1;
    }
}
