package bratenia.util;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Answers questions about the platform look: which system the program runs on and which of the
 * look-and-feel specific behaviours apply. The Mac looks (Aqua, Quaqua) draw compact, padded
 * cells and offer the "LabelFont" key; the other looks do not.
 */
public final class Platform {

    private Platform() {
    }

    /**
     * @return true when running on Mac OS X
     */
    public static boolean isMac() {
        return OperatingSystem.isMac();
    }

    /**
     * @return true when running on Windows
     */
    public static boolean isWindows() {
        return OperatingSystem.isWindows();
    }

    /**
     * @return true when the installed look and feel is the Mac's own Aqua look or Quaqua
     */
    public static boolean isAqua() {
        final LookAndFeel laf = UIManager.getLookAndFeel();
        // A null look means none is installed yet. Aqua is matched by its ID, Quaqua by its class
        // name.
        return (laf != null && "Aqua".equals(laf.getID())) || isQuaquaActive();
    }

    /**
     * @return true when the installed look and feel is Quaqua
     */
    public static boolean isQuaquaActive() {
        final LookAndFeel laf = UIManager.getLookAndFeel();
        // Any look whose class name contains "quaqua", in any case, counts.
        return laf != null && laf.getClass().getName().toLowerCase().contains("quaqua");
    }

    /**
     * @return true when the look and feel looks like the Mac's, so the Mac fonts and sizes apply
     */
    public static boolean isMacLike() {
        // All the compact, padding and label rules below rest on this one test, so changing it
        // changes them all together.
        return isAqua();
    }

    /**
     * @return true when the look and feel provides the small "LabelFont" for labels
     */
    public static boolean isLabelFontSupported() {
        return isMacLike();
    }

    /**
     * @return true when slider labels take the look's "LabelFont"
     */
    public static boolean usesCustomLabelFont() {
        return isLabelFontSupported();
    }

    /**
     * @return true when check boxes are drawn as squares as wide as they are high
     */
    public static boolean usesSquareCheckBox() {
        return isMacLike();
    }

    /**
     * @return true when borders are drawn with no extra vertical padding
     */
    public static boolean usesCompactBorders() {
        return isMacLike();
    }

    /**
     * @return true when components are laid out without extra padding
     */
    public static boolean isCompactPlatform() {
        return isMacLike();
    }

    /**
     * @return true when layouts leave out the extra gaps between components
     */
    public static boolean isCompactLayout() {
        return isMacLike();
    }

    /**
     * @return true when the menu bar sits at the top of the screen instead of in the window
     */
    public static boolean hasScreenMenuBar() {
        // The property is read on each call and counts only on the Mac. A missing value parses as
        // false.
        return isMac() && Boolean.parseBoolean(System.getProperty("apple.laf.useScreenMenuBar"));
    }

    /**
     * @return true when list and table cells are padded by the look, so renderers add no space
     */
    public static boolean hasCellPadding() {
        return isMacLike();
    }

    /**
     * @return true when a cell editor must be cancelled on a later turn of the graphics thread
     */
    public static boolean needsInvokeLater() {
        return isMacLike();
    }
}
