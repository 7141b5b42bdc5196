package bratenia.util.command;

import bratenia.util.Strings;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * This class provides a number of utility methods used to perform operations and make assertions relevant to the
 * Graphics Threads.
 *
 */

public final class GraphicsThreads
{
    /**
     * Throws an {@link IllegalStateException} unless the current thread is the graphics thread exactly when
     * the given value is true.
     * @param willBeWritten whether the current thread should be the graphics thread.
     */
    public static void checkGraphicsThread(boolean willBeWritten) {
        checkGraphicsThreadWithMessage(willBeWritten, null);
    }

    /**
     * Throws an {@link IllegalStateException} with the given message unless the current thread is the graphics thread
     * exactly when the given value is true. A blank message is replaced by a default one.
     * @param writingToGraphics whether the current thread should be the graphics thread.
     * @param message the message to be associated with the thrown exception.
     */
    public static void checkGraphicsThreadWithMessage(boolean writingToGraphics, String message) {
        // A null or blank message gets a default that matches the expected thread.
        if (Strings.isBlank(message)) {
            message = writingToGraphics
                ? "current thread should be the Graphics Thread, but it isn't!"
                : "current thread is the Graphics Thread, but it shouldn't be!";
        }

        // Throw if the current thread doesn't match what was expected.
        if (writingToGraphics != isGraphicsThread()) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Throws an exception if we're not on the graphics thread and the component is showing.
     */
    public static void checkVisibleComponent(Component comp) {
        if (comp.isShowing()) {
            checkGraphicsThread(true);
        }
    }

    /**
     * Returns true if we're currently on the graphics thread. <em>It is only safe to modify UI components on the
     * graphics thread. These include the following examples:</em><ul>
     * <li>Modifying a visible component.</li>
     * <li>Modifying a model upon which a visible component depends.</li></ul>
     */
    public static boolean isGraphicsThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    /**
     * Invoke a runnable that you'd like to run on the graphics thread later.
     */
    public static void invokeLater(Runnable theRunnable) {
        if (theRunnable != null) {
            SwingUtilities.invokeLater(theRunnable);
        }
    }

    /**
     * Runs the given Runnable on the graphics thread and waits for it. If the current thread is the graphics thread,
     * then the Runnable is invoked immediately. Returns false if the wait was interrupted, true otherwise.
     */
    public static boolean runOnGraphicsThread(Runnable theRunnable) {
        boolean invocationFailed = false;

        try {
            // invokeAndWait throws on the event dispatch thread, so that case runs the task
            // directly.
            if (SwingUtilities.isEventDispatchThread()) {
                theRunnable.run();
            } else {
                SwingUtilities.invokeAndWait(theRunnable);
            }
        } catch (InterruptedException interrupt) {
            invocationFailed = true;
        } catch (InvocationTargetException target) {
            // Exceptions from the task come back unchecked, with the original as the cause.
            throw new RuntimeException(target.getCause());
        }
        return !invocationFailed;
    }

}
