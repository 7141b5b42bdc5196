package bratenia.ccma.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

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
        assertSame(IconLoader.MISSING_ICON, IconLoader.loadIcon((String) null));
        // an unknown key gives the suite's icon, never the placeholder
        assertNotSame(IconLoader.MISSING_ICON, IconLoader.loadIcon((Object) "some key"));
        assertEquals(32, IconLoader.loadIcon((Object) null).getIconWidth());
    }

    @Test
    void iconsScaleToAHeightKeepingProportions() {
        final ImageIcon scaled = IconLoader.scale(IconLoader.loadIcon("/graphics/launcher/launcher.png"), 42);
        assertEquals(42, scaled.getIconHeight());
        assertEquals(58, scaled.getIconWidth());
    }
}
