package bratenia.util;

import bratenia.util.log.Log;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Small helpers for the user interface: key strokes from message text, text measuring, geometry,
 * dialogs, the heap and the desktop.
 */
public final class GuiUtils {

    /**
     * The word that stands, in a key stroke text, for the platform's menu shortcut modifier:
     * "meta" (the command key) on the Mac, "control" elsewhere.
     */
    private static final Pattern MENU_MODIFIER = Pattern.compile("\\bmenu\\b");

    /**
     * Appended to text that was cut to fit.
     */
    private static final String ELLIPSIS = "\u2026";

    /**
     * Time allowed for a reachability check to connect and to answer.
     */
    private static final int REACH_TIMEOUT_MS = 5000;

    private GuiUtils() {
    }

    /**
     * Compares two objects, either of which may be null.
     *
     * @return true if both are null or they are equal
     */
    public static boolean safeEquals(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * Parses a key stroke written as for {@link KeyStroke#getKeyStroke(String)}, for example
     * "shift control pressed A", where the modifier "menu" stands for the platform's menu
     * shortcut modifier (command on the Mac, control elsewhere).
     *
     * @param text the key stroke text, as a message bundle holds it
     * @return the key stroke; null if the text is blank or not a key stroke
     */
    public static KeyStroke getKeyStroke(String text) {
        if (Strings.isBlank(text)) {
            return null;
        }
        final String modifier = OperatingSystem.isMac() ? "meta" : "control";
        // The word boundaries leave "menu" inside a longer word alone, and only the lower-case
        // word matches. For example, "menu pressed S" becomes "meta pressed S" on the Mac.
        // KeyStroke.getKeyStroke gives null for text it cannot parse.
        return KeyStroke.getKeyStroke(MENU_MODIFIER.matcher(text.trim()).replaceAll(modifier));
    }

    /**
     * Parses a boolean written as "true" or "false", in any case and with surrounding blanks.
     *
     * @return the value, or null if the text is neither
     */
    public static Boolean parseBoolean(String text) {
        if (text != null) {
            final String value = text.trim();
            if ("true".equalsIgnoreCase(value)) {
                return Boolean.TRUE;
            } else if ("false".equalsIgnoreCase(value)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    /**
     * @return the point moved to the nearest point inside the bounds
     */
    public static Point2D clampPoint(Point2D point, Rectangle2D bounds) {
        // Each coordinate is limited to the bounds. For example, (15, -3) with bounds 0..10 by
        // 0..10 gives (10, 0).
        final double x = Math.max(bounds.getMinX(), Math.min(bounds.getMaxX(), point.getX()));
        final double y = Math.max(bounds.getMinY(), Math.min(bounds.getMaxY(), point.getY()));
        return new Point2D.Double(x, y);
    }

    /**
     * Grows a rectangle in place by the given amount on each side.
     */
    public static void inflateRectangle(Rectangle2D rect, double amount) {
        // Each side moves out by the amount, so width and height grow by twice it. For example,
        // (10, 10, 20, 20) grown by 5 becomes (5, 5, 30, 30). A negative amount shrinks the
        // rectangle.
        rect.setRect(rect.getX() - amount, rect.getY() - amount,
                rect.getWidth() + 2 * amount, rect.getHeight() + 2 * amount);
    }

    /**
     * Returns the position of the mouse pointer relative to a component.
     *
     * @return the position; null if the component is not showing, the pointer is not over it
     *         or the pointer position is not available
     */
    public static Point getPointerLocation(Component component) {
        if (component == null || !component.isShowing()) {
            return null;
        }
        final PointerInfo info = MouseInfo.getPointerInfo();
        if (info == null) {
            return null;
        }
        final Point point = info.getLocation();
        // The screen point is turned into component coordinates so that contains can test it.
        SwingUtilities.convertPointFromScreen(point, component);
        return component.contains(point) ? point : null;
    }

    /**
     * Measures the width of a number of "M" characters.
     *
     * @param component the component whose font metrics are used
     * @param font the font; null for the component's font
     * @param ems the number of characters
     * @return the width in pixels
     */
    public static int measureEmWidth(Component component, Font font, int ems) {
        // One "M" is taken as an em. For example, an "M" 9 pixels wide and ems 4 give 36.
        return metrics(component, font).charWidth('M') * ems;
    }

    /**
     * Cuts text at the end so that, with an ellipsis appended, it fits in a width.
     *
     * @param component the component whose font metrics are used
     * @param font the font; null for the component's font
     * @param text the text
     * @param maxWidth the width in pixels
     * @return the text itself if it fits, else its longest start that fits with the ellipsis
     */
    public static String truncateWithEllipsis(Component component, Font font, String text, int maxWidth) {
        if (text == null) {
            return null;
        }
        final FontMetrics fm = metrics(component, font);
        // Text that already fits is returned unchanged, without an ellipsis.
        if (fm.stringWidth(text) <= maxWidth) {
            return text;
        }
        int length = text.length();
        // Each shorter start is measured with the ellipsis attached. If even the ellipsis alone is
        // wider than maxWidth, the loop ends at 0 and only the ellipsis is returned.
        while (length > 0 && fm.stringWidth(text.substring(0, length) + ELLIPSIS) > maxWidth) {
            length--;
        }
        return text.substring(0, length) + ELLIPSIS;
    }

    private static FontMetrics metrics(Component component, Font font) {
        // The component must not be null. A null font falls back to the component's own font.
        return component.getFontMetrics((font == null) ? component.getFont() : font);
    }

    /**
     * Finds a modal dialog that is showing and blocks a window: a modal dialog owned, directly
     * or through other windows, by it, or an application-wide modal dialog.
     *
     * @param owner the window; may be null, in which case only application-wide modal dialogs
     *        count
     * @return the dialog, or null if there is none
     */
    public static Dialog findModalDialog(Window owner) {
        // The first match in the order of Window.getWindows is returned.
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && window != owner && window.isShowing()) {
                final Dialog dialog = (Dialog) window;
                if (!dialog.isModal()) {
                    continue;
                }
                final Dialog.ModalityType type = dialog.getModalityType();
                // Application and toolkit modal dialogs block every window, so they count for any
                // owner, even null. Other modal dialogs count only through the owner chain.
                if (type == Dialog.ModalityType.APPLICATION_MODAL || type == Dialog.ModalityType.TOOLKIT_MODAL
                        || isOwnedBy(dialog, owner)) {
                    return dialog;
                }
            }
        }
        return null;
    }

    private static boolean isOwnedBy(Window window, Window owner) {
        // The loop walks up the owner chain. A null owner ends it at once, so nothing counts as
        // owned by null.
        for (Window w = window.getOwner(); w != null && owner != null; w = w.getOwner()) {
            if (w == owner) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for a garbage collection, at once or after a delay on a background thread.
     *
     * @param delayMillis the delay; 0 or less collects at once
     */
    public static void cleanupHeap(long delayMillis) {
        if (delayMillis <= 0) {
            System.gc();
        } else {
            // A daemon thread, so a pending collection never holds the program open. The task
            // cancels its own timer, which ends the thread after its single run.
            final Timer timer = new Timer("heap-cleanup", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    System.gc();
                    timer.cancel();
                }
            }, delayMillis);
        }
    }

    /**
     * @return a line describing the heap: used, free, total and maximum size in megabytes
     */
    public static String getMemoryUsage() {
        final Runtime rt = Runtime.getRuntime();
        // Each figure is cut down to whole megabytes, so 1.9 MB shows as 1. When the heap has no
        // limit, maxMemory gives Long.MAX_VALUE, which shows as a huge number.
        final long mb = 1024L * 1024L;
        final long total = rt.totalMemory();
        final long free = rt.freeMemory();
        return Strings.format("Memory: %d MB used, %d MB free, %d MB total, %d MB max",
                (total - free) / mb, free / mb, total / mb, rt.maxMemory() / mb);
    }

    /**
     * Opens a file with the program the desktop associates with it.
     *
     * @return true if the desktop accepted the request
     */
    public static boolean openFile(Path path) {
        // Support is checked first, because Desktop.getDesktop throws when the desktop is
        // unsupported.
        if (path == null || !Desktop.isDesktopSupported()
                || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            return false;
        }
        try {
            Desktop.getDesktop().open(path.toFile());
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.log("Could not open " + path + ": " + e);
            return false;
        }
    }

    /**
     * Checks whether a web address answers, with a HEAD request.
     *
     * @param uri the address; may be null
     * @return true if it answered without an error status
     */
    public static boolean isReachable(URI uri) {
        if (uri == null) {
            return false;
        }
        try {
            // toURL throws IllegalArgumentException for a relative address, which is caught below
            // along with malformed addresses.
            final URLConnection connection = uri.toURL().openConnection();
            connection.setConnectTimeout(REACH_TIMEOUT_MS);
            connection.setReadTimeout(REACH_TIMEOUT_MS);
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // HEAD asks only for the status and headers, not the body.
                http.setRequestMethod("HEAD");
                try {
                    // Every status below 400 counts as answering, so redirects count too.
                    return http.getResponseCode() < 400;
                } finally {
                    http.disconnect();
                }
            }
            // Addresses that are not HTTP count as reachable once they connect.
            connection.connect();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
