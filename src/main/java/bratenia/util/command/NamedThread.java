package bratenia.util.command;

import bratenia.util.Strings;

/**
 * A thread in the "bratenia" thread group whose name has no whitespace. Named threads are easier to identify in a
 * thread dump.
 *
 */

public class NamedThread extends Thread
{
    private static final ThreadGroup threadGroup = new ThreadGroup("bratenia");

    public NamedThread(String name) {
        super(threadGroup, sanitizeName(name));
    }

    public NamedThread(String name, Runnable task) {
        super(threadGroup, task, sanitizeName(name));
    }

    /**
     * Removes any whitespace in the given String and throws an exception if it's empty.
     */
    private static String sanitizeName(String name) {
        // Every whitespace character is removed, so "Cmd Thread" becomes "CmdThread".
        String result = name.replaceAll("\\s", "");

        // A name made only of whitespace is rejected.
        if (Strings.isBlank(result)) {
            throw new IllegalArgumentException("empty thread name not allowed");
        }
        return result;
    }
}
