package bratenia.util;

import java.util.Locale;

/**
 * The operating systems that the program tells apart, and the one it runs on.
 */
public enum OperatingSystem {
    WINDOWS,
    MAC,
    LINUX,
    SOLARIS,
    OTHER;

    /**
     * The system this program runs on, taken from the "os.name" system property.
     */
    private static final OperatingSystem current = fromName(System.getProperty("os.name"));

    /**
     * Maps a system name, as Java reports it in "os.name", to a member.
     *
     * @param osName the name; may be null
     * @return the matching member, OTHER if none matches
     */
    static OperatingSystem fromName(String osName) {
        // Locale.ROOT keeps the lower-casing independent of the user's locale. A null name becomes
        // empty and gives OTHER.
        final String name = (osName == null) ? "" : osName.toLowerCase(Locale.ROOT);
        // The tests run in this order, so a name matching several gets the first. Windows and Mac
        // match at the start of the name, the others anywhere in it.
        if (name.startsWith("windows")) {
            return WINDOWS;
        } else if (name.startsWith("mac") || name.startsWith("darwin")) {
            return MAC;
        } else if (name.contains("linux")) {
            return LINUX;
        } else if (name.contains("sunos") || name.contains("solaris")) {
            return SOLARIS;
        }
        return OTHER;
    }

    /**
     * @return the operating system this program runs on
     */
    public static OperatingSystem getCurrent() {
        // Fixed when the class loads, so later changes to "os.name" are not seen.
        return current;
    }

    /**
     * @return true when running on Mac OS X
     */
    public static boolean isMac() {
        return current == MAC;
    }

    /**
     * @return true when running on Windows
     */
    public static boolean isWindows() {
        return current == WINDOWS;
    }

    /**
     * @return true when running on Linux
     */
    public static boolean isLinux() {
        return current == LINUX;
    }
}
