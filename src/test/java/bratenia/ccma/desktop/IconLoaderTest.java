/*
 * Tests IconLoader on images from the class path. It covers loading by path or by key, the shared
 * placeholder for missing paths, scaling to a given height, and whether the wordmark drawn onto
 * two images loses any of its pixels at their edges.
 */
package bratenia.ccma.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class IconLoaderTest {

    @Test
    void namedImagesLoadAndMissingOnesAreBlankPlaceholders() {
        final ImageIcon launcher = IconLoader.loadIcon("/graphics/launcher/launcher.png");
        // the launcher image holds all its hot-spots, the furthest at (556, 410)
        assertEquals(580, launcher.getIconWidth());
        assertEquals(420, launcher.getIconHeight());
        assertEquals(24, IconLoader.load("/graphics/icons/common/24x24/cut.png").getIconWidth());
        assertSame(IconLoader.MISSING_ICON, IconLoader.loadIcon("/graphics/no/such.png"));
        // The casts choose the String overload here and the Object overload in the next two calls,
        // and the two handle null differently: one gives the placeholder, the other a
        // 32-pixel-wide icon.
        assertSame(IconLoader.MISSING_ICON, IconLoader.loadIcon((String) null));
        // an unknown key gives the suite's icon, never the placeholder
        assertNotSame(IconLoader.MISSING_ICON, IconLoader.loadIcon((Object) "some key"));
        assertEquals(32, IconLoader.loadIcon((Object) null).getIconWidth());
    }

    @Test
    void iconsScaleToAHeightKeepingProportions() {
        final ImageIcon scaled = IconLoader.scale(IconLoader.loadIcon("/graphics/launcher/launcher.png"), 42);
        assertEquals(42, scaled.getIconHeight());
        // A 580 by 420 image scaled to height 42 keeps its ratio: 580 × 42 / 420 = 58.
        assertEquals(58, scaled.getIconWidth());
    }

    @Test
    void theWordmarkStaysWholeInsideTheImagesItsCallersDrawOn() {
        // the activation dialog's banner and the Launcher's background, with their callers' numbers
        assertWhole(IconLoader.loadIcon("/graphics/activation/banner.png").getImage(), 505, 52, 24, false);
        assertWhole(IconLoader.loadIcon("/graphics/launcher/launcher.png").getImage(), 152, 89, 41, true);
    }

    /** The text drawn on the image has as much ink as the same text drawn with room to spare. */
    private static void assertWhole(Image source, int x, int y, double size, boolean centered) {
        final BufferedImage drawn = IconLoader.scaleImage(source, x, y, size, centered);
        final BufferedImage blank = new BufferedImage(drawn.getWidth(), drawn.getHeight(), BufferedImage.TYPE_INT_ARGB);
        blank.getGraphics().drawImage(source, 0, 0, null);
        final BufferedImage roomy = IconLoader.drawWordmark(
                new BufferedImage(2000, 200, BufferedImage.TYPE_INT_ARGB), 50, 100, size, false);
        final BufferedImage empty = new BufferedImage(2000, 200, BufferedImage.TYPE_INT_ARGB);
        final double ink = ink(drawn, blank);
        assertEquals(ink(roomy, empty), ink, ink * 0.1);
    }

    /**
     * Both images must be at least as large as image, since each pixel of image is looked up in
     * without.
     */
    private static int ink(BufferedImage image, BufferedImage without) {
        int count = 0;
        for (int i = 0; i < image.getWidth(); i++) {
            for (int j = 0; j < image.getHeight(); j++) {
                if (image.getRGB(i, j) != without.getRGB(i, j)) {
                    count++;
                }
            }
        }
        return count;
    }
}
