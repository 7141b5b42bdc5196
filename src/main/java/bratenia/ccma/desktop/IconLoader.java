package bratenia.ccma.desktop;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ModuleId;
import bratenia.util.log.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Loads the program's images and icons, by resource path ("/graphics/...") or by file path,
 * and makes the variants the views need (scaled, disabled, combined, with the wordmark). It
 * never answers null for an image that cannot be found: such an image is a blank placeholder,
 * {@link #MISSING_ICON}.
 */
public final class IconLoader {

    /**
     * Stands for every image that cannot be found: a blank 16 by 16 icon.
     */
    public static final ImageIcon MISSING_ICON =
            new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    /**
     * The icon of the suite, used for windows and dialogs that have none of their own.
     */
    private static final String SUITE_ICON = "/graphics/icons/nmrSuite/32x32/nmr.suite.png";

    /**
     * The font of the wordmark; where it is not installed, Java gives a default font in its
     * place.
     */
    private static final String BRAND_FONT = "TradeGothicLTStd-Light";

    /**
     * Only static helpers; no instances.
     */
    private IconLoader() {
    }

    /**
     * Loads an image by resource path, or by file path when no resource has that name.
     *
     * @param path the path
     * @return a new icon of the image; {@link #MISSING_ICON} if none can be read
     */
    public static ImageIcon loadIcon(String path) {
        if (path == null) {
            return MISSING_ICON;
        }
        // A resource wins over a file of the same path. A leading "/" looks from the class path
        // root; without it, from this class's package.
        final URL url = IconLoader.class.getResource(path);
        if (url != null) {
            // ImageIcon waits for loading, so a failed read shows as a size of zero or less, which
            // checked turns into MISSING_ICON.
            return checked(new ImageIcon(url), path);
        }
        try {
            // Paths.get throws for strings that are not paths on this platform.
            final Path file = Paths.get(path);
            if (Files.isRegularFile(file)) {
                return checked(new ImageIcon(file.toString()), path);
            }
        } catch (InvalidPathException e) {
            // not a file name either
        }
        Log.log("WARNING: image not found: " + path);
        return MISSING_ICON;
    }

    private static ImageIcon checked(ImageIcon icon, String path) {
        if (icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            Log.log("WARNING: image could not be read: " + path);
            return MISSING_ICON;
        }
        return icon;
    }

    /**
     * Finds the icon for a key that may be an icon, an image path or something else.
     *
     * @param key an icon with a size, an image path, or anything else (null included)
     * @return the icon, the loaded image, or else the suite's icon
     */
    public static ImageIcon loadIcon(Object key) {
        // An icon is used as it is only if it has a positive size.
        if (key instanceof ImageIcon && ((ImageIcon) key).getIconWidth() > 0 && ((ImageIcon) key).getIconHeight() > 0) {
            return (ImageIcon) key;
        }
        // Strings are tried only as resources, never as file paths. Any other key, null included,
        // gives the suite's icon.
        if (key instanceof String && IconLoader.class.getResource((String) key) != null) {
            final ImageIcon icon = loadIcon((String) key);
            // loadIcon(String) answers the one shared MISSING_ICON on failure, so identity is
            // enough here.
            if (icon != MISSING_ICON) {
                return icon;
            }
        }
        return loadIcon(SUITE_ICON);
    }

    /**
     * Same as {@link #loadIcon(String)}.
     */
    public static ImageIcon load(String path) {
        return loadIcon(path);
    }

    /**
     * Same as {@link #loadIcon(String)}.
     */
    public static Icon getIcon(String path) {
        return loadIcon(path);
    }

    /**
     * Loads an animated image whose frames repaint the component while it is showing.
     */
    public static ObservedImageIcon getObservedIcon(Component component, String path) {
        // loadIcon never answers null, so getImage is always reached.
        return new ObservedImageIcon(component, loadIcon(path).getImage());
    }

    /**
     * @return the 32 by 32 icon of a module; the suite's icon for modules without one
     */
    public static ImageIcon getModuleIcon(ModuleId module) {
        final String name;
        // A null module throws here, as switch on a null enum does.
        switch (module) {
            case PROCESSOR:  name = "processor";  break;
            case PROFILER:   name = "profiler";   break;
            case SIMULATOR:  name = "simulator";  break;
            case CUSTOMIZER: name = "customizer"; break;
            case LIBMAN:     name = "libman";     break;
            default:         return loadIcon(SUITE_ICON);
        }
        // Example: CUSTOMIZER gives "/graphics/icons/customizer/32x32/customizer.png".
        return loadIcon("/graphics/icons/" + name + "/32x32/" + name + ".png");
    }

    /**
     * Same as {@link #getModuleIcon(ModuleId)}.
     */
    public static ImageIcon forModule(ModuleId module) {
        return getModuleIcon(module);
    }

    /**
     * @return the window's own icon, or the suite's icon if the window is null or has none
     */
    public static Icon getWindowIcon(Window window) {
        if (window != null) {
            final List<Image> images = window.getIconImages();
            if (!images.isEmpty()) {
                // Takes the first of the window's images.
                return new ImageIcon(images.get(0));
            }
        }
        return loadIcon(SUITE_ICON);
    }

    /**
     * @return the look and feel's disabled form of the icon, or the icon itself if the look
     *         makes none
     */
    public static Icon getDisabledIcon(Component component, Icon icon) {
        final Icon disabled = UIManager.getLookAndFeel().getDisabledIcon(
                (component instanceof JComponent) ? (JComponent) component : null, icon);
        return (disabled == null) ? icon : disabled;
    }

    /**
     * Same as {@link #getDisabledIcon(Component, Icon)}.
     */
    public static Icon createDisabledIcon(Component component, Icon icon) {
        return getDisabledIcon(component, icon);
    }

    /**
     * @return the icon as an image icon, painted into an image if it is none
     */
    public static ImageIcon toImageIcon(Icon icon) {
        if (icon instanceof ImageIcon) {
            return (ImageIcon) icon;
        }
        // BufferedImage rejects sizes below 1, so an icon reporting 0 is painted into a 1 by 1
        // image.
        final BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()),
                Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(image);
    }

    /**
     * @return the icon scaled to a height, keeping its proportions
     */
    public static ImageIcon scale(ImageIcon icon, int height) {
        final int h = Math.max(1, height);
        // Width follows the proportions, rounded. A 64 by 32 icon scaled to height 16 is 32 wide.
        // A height below 1 is taken as 1.
        final int w = Math.max(1, Math.round((float) icon.getIconWidth() * h / Math.max(1, icon.getIconHeight())));
        return new ImageIcon(icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
    }

    /**
     * Draws images one over another, each at the top left corner.
     *
     * @return the combined image of the given size
     */
    public static Image combine(int width, int height, Image[] images) {
        // Later images are drawn over earlier ones. With no observer, an image not yet loaded may
        // be drawn in part or not at all.
        final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = result.createGraphics();
        for (Image image : images) {
            g.drawImage(image, 0, 0, null);
        }
        g.dispose();
        return result;
    }

    /**
     * Copies an image and draws the wordmark on the copy, starting at a point.
     *
     * @param image the image
     * @param x the left end of the wordmark's baseline
     * @param y the baseline
     * @param size the font size of the wordmark
     * @return the copy with the wordmark
     */
    public static BufferedImage scaleImage(Image image, double x, double y, double size) {
        return scaleImage(image, x, y, size, false);
    }

    /**
     * Copies an image and draws the wordmark on the copy.
     *
     * @param image the image
     * @param x the left end of the wordmark's baseline, or its middle if centered
     * @param y the baseline
     * @param size the font size of the wordmark
     * @param centered true to centre the wordmark on x
     * @return the copy with the wordmark
     */
    public static BufferedImage scaleImage(Image image, double x, double y, double size, boolean centered) {
        // The copy keeps the image's own size. An image not yet loaded reports -1, giving a 1 by 1
        // copy.
        final BufferedImage copy = new BufferedImage(Math.max(1, image.getWidth(null)),
                Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        // x and y are rounded to the nearest pixel.
        return drawWordmark(copy, (int) Math.round(x), (int) Math.round(y), size, centered);
    }

    /**
     * Draws the wordmark, the product's marketing name in the brand font, on an image.
     *
     * @param image the image, drawn on in place
     * @param x the left end of the baseline, or its middle if centered
     * @param y the baseline
     * @param size the font size
     * @param centered true to centre the wordmark on x
     * @return the image
     */
    public static BufferedImage drawWordmark(BufferedImage image, int x, int y, double size, boolean centered) {
        return drawText(image, BuildInfo.getMarketingName(), x, y, size, centered);
    }

    /**
     * Draws the version label, in the brand font, on an image.
     *
     * @param image the image, drawn on in place
     * @param x the left end of the baseline
     * @param y the baseline
     * @param size the font size
     * @return the image
     */
    public static BufferedImage drawLabel(BufferedImage image, int x, int y, double size) {
        return drawText(image, BuildInfo.getVersionString(), x, y, size, false);
    }

    private static BufferedImage drawText(BufferedImage image, String text, int x, int y, double size, boolean centered) {
        // With no marketing name or version, the image is left as it is.
        if (text == null) {
            return image;
        }
        final Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(getBrandFont().deriveFont((float) size));
        final Color color = UIManager.getColor("Label.foreground");
        // Dark gray where the look and feel gives no label colour.
        g.setColor((color == null) ? Color.DARK_GRAY : color);
        FontMetrics fm = g.getFontMetrics();
        // The text is kept inside the image: made smaller where it is wider, moved where it
        // would cross an edge.
        if (fm.stringWidth(text) > image.getWidth()) {
            // Scales by image width over text width. Text 300 pixels wide at 12 points on a 200
            // pixel image drops to 8 points.
            g.setFont(g.getFont().deriveFont(g.getFont().getSize2D() * image.getWidth() / fm.stringWidth(text)));
            fm = g.getFontMetrics();
        }
        final int left = centered ? x - fm.stringWidth(text) / 2 : x;
        // Keeps the text between the left and right edges, and the baseline where ascent and
        // descent fit. If the image is shorter than the text, the top stays in view.
        g.drawString(text, Math.max(0, Math.min(left, image.getWidth() - fm.stringWidth(text))),
                Math.max(fm.getAscent(), Math.min(y, image.getHeight() - fm.getDescent())));
        g.dispose();
        return image;
    }

    /**
     * @return the brand font at 12 points; a default font where it is not installed
     */
    public static Font getBrandFont() {
        // A new Font on each call; there is no cache.
        return new Font(BRAND_FONT, Font.PLAIN, 12);
    }

    /**
     * @return the font of dialog titles, the brand font
     */
    public static Font getTitleFont() {
        return getBrandFont();
    }
}
