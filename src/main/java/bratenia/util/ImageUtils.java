package bratenia.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

/**
 * Helpers for colours, images, borders and screens.
 */
public final class ImageUtils {

    /**
     * The gray that disabled colours are drawn toward.
     */
    private static final Color DISABLED_GRAY = new Color(0xC0C0C0);

    private ImageUtils() {
    }

    /**
     * @return the colour with its alpha set to the given opacity, 0 (clear) to 1 (opaque)
     */
    public static Color withOpacity(Color color, float opacity) {
        // The opacity is limited to 0..1 before scaling. For example, 0.5 gives round(127.5) =
        // 128, and 1.5 gives 255.
        final int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f);
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * Mixes two colours.
     *
     * @param first the first colour
     * @param second the second colour
     * @param weight the share of the first colour, 0 to 1; 0 gives the second colour
     * @return the mixed colour
     */
    public static Color blendColors(Color first, Color second, double weight) {
        final double w = Math.max(0.0, Math.min(1.0, weight));
        return new Color(mix(first.getRed(), second.getRed(), w), mix(first.getGreen(), second.getGreen(), w),
                mix(first.getBlue(), second.getBlue(), w), mix(first.getAlpha(), second.getAlpha(), w));
    }

    private static int mix(int a, int b, double w) {
        // Linear mix per channel. For example, a = 200, b = 100 and w = 0.25 give round(50 + 75) =
        // 125.
        return (int) Math.round(a * w + b * (1.0 - w));
    }

    /**
     * @return the colour as it is drawn for a disabled component: grayed and paled, with its
     *         alpha kept
     */
    public static Color getAdjustedColor(Color color) {
        // Luma weights summing to 1 keep the gray within 0..255. For example, pure red gives
        // round(76.245) = 76.
        final int gray = (int) Math.round(0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue());
        // The gray is taken half way to DISABLED_GRAY. For example, 76 mixed with 192 gives 134.
        // The alpha is then replaced by the original one.
        final Color mixed = blendColors(new Color(gray, gray, gray), DISABLED_GRAY, 0.5);
        return new Color(mixed.getRed(), mixed.getGreen(), mixed.getBlue(), color.getAlpha());
    }

    /**
     * @return a copy of the icon drawn with the given opacity, 0 (clear) to 1 (opaque)
     */
    public static ImageIcon withAlpha(ImageIcon icon, float opacity) {
        // An icon reporting 0 or -1 as its size still gets a 1 by 1 image, because BufferedImage
        // rejects sizes below 1.
        final int w = Math.max(1, icon.getIconWidth());
        final int h = Math.max(1, icon.getIconHeight());
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        // SRC_OVER with an extra alpha scales each pixel's alpha by the opacity, so 0.5 halves it.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, opacity))));
        g.drawImage(icon.getImage(), 0, 0, null);
        g.dispose();
        return new ImageIcon(image);
    }

    /**
     * Makes a soft glow from the shape of an image: its opaque pixels in one colour, blurred.
     * The result is larger than the source by the glow size on each side.
     *
     * @param source the image whose alpha gives the shape
     * @param size the glow size in pixels
     * @param opacity the opacity of the glow, 0 to 1
     * @param color the glow colour
     * @return the glow image
     */
    public static BufferedImage createGlow(BufferedImage source, int size, float opacity, Color color) {
        // The padding of size on every side gives the blur room. For example, 40 by 20 with size 5
        // becomes 50 by 30.
        final int w = source.getWidth() + 2 * size;
        final int h = source.getHeight() + 2 * size;
        final BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = mask.createGraphics();
        g.drawImage(source, size, size, null);
        // SRC_IN keeps only the coverage of the source just drawn: each pixel takes the colour,
        // with the source alpha times the opacity.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, Math.max(0f, Math.min(1f, opacity))));
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        // Size 0 returns the tinted shape without blurring.
        if (size <= 0) {
            return mask;
        }
        // A box blur: a square kernel of equal weights summing to 1. For example, size 5 gives 11
        // by 11 weights of 1/121 each.
        final int kernelSize = 2 * size + 1;
        final float[] data = new float[kernelSize * kernelSize];
        Arrays.fill(data, 1f / data.length);
        final BufferedImage glow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // ConvolveOp cannot filter an image into itself, hence the separate destination.
        // EDGE_NO_OP copies the outer band, size pixels wide, from the mask without blurring it.
        new ConvolveOp(new Kernel(kernelSize, kernelSize, data), ConvolveOp.EDGE_NO_OP, null).filter(mask, glow);
        return glow;
    }

    /**
     * @return a titled border with the look's standard line; the title may be null
     */
    public static Border createTitledBorder(String title) {
        return BorderFactory.createTitledBorder(title);
    }

    /**
     * Makes a window's background see-through, so that it can draw its own shadow, or opaque
     * again.
     *
     * @param window the window; it must be undecorated to be made see-through
     * @param transparent true to make the background see-through
     * @return true if the window now has the requested background
     */
    public static boolean setWindowOpaque(Window window, boolean transparent) {
        if (!transparent) {
            // Making the window opaque again needs no capability check and always reports success.
            window.setBackground(null);
            return true;
        }
        final GraphicsDevice device = window.getGraphicsConfiguration().getDevice();
        // A fully clear background needs per-pixel translucency. Without it the window keeps its
        // background.
        if (!device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
            return false;
        }
        try {
            // A clear background throws for a decorated window or an unsupported device, and both
            // cases are caught.
            window.setBackground(new Color(0, 0, 0, 0));
            return true;
        } catch (UnsupportedOperationException | IllegalComponentStateException e) {
            return false;
        }
    }

    /**
     * @return the union of the bounds of all screens
     */
    public static Rectangle getScreenBounds() {
        Rectangle result = null;
        for (Rectangle screen : screens()) {
            // Stays null when no screen is reported. The first bounds are copied so the array's
            // rectangle is left as it is.
            result = (result == null) ? new Rectangle(screen) : result.union(screen);
        }
        return result;
    }

    /**
     * @return the bounds of the screen with the largest area
     */
    public static Rectangle largestScreen() {
        Rectangle result = null;
        for (Rectangle screen : screens()) {
            // Areas are computed in long so that width times height cannot overflow. On a tie the
            // earlier screen is kept.
            if (result == null || (long) screen.width * screen.height > (long) result.width * result.height) {
                result = screen;
            }
        }
        return result;
    }

    /**
     * @return the bounds of the screen that holds the largest part of the rectangle; the
     *         largest screen if no screen holds any part of it
     */
    public static Rectangle containingScreen(Rectangle rect) {
        Rectangle result = null;
        long best = 0;
        for (Rectangle screen : screens()) {
            final Rectangle common = screen.intersection(rect);
            // For disjoint rectangles the intersection has negative width and height, whose
            // product would be positive, so empty ones count as 0.
            final long area = common.isEmpty() ? 0 : (long) common.width * common.height;
            if (area > best) {
                best = area;
                result = screen;
            }
        }
        // A rectangle that touches no screen falls back to the largest screen.
        return (result == null) ? largestScreen() : result;
    }

    private static Rectangle[] screens() {
        final GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        final Rectangle[] result = new Rectangle[devices.length];
        for (int i = 0; i < devices.length; i++) {
            final GraphicsConfiguration config = devices[i].getDefaultConfiguration();
            result[i] = config.getBounds();
        }
        return result;
    }
}
