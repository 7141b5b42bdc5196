package bratenia.util;

import java.awt.Color;

/**
 * Colours as text.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * @return the colour as "#RRGGBB" in hexadecimal
     */
    public static String toText(Color color) {
        // The mask drops alpha and %06X pads with zeros. Blue at any alpha gives "#0000FF". A null
        // colour throws.
        return String.format("#%06X", color.getRGB() & 0xFFFFFF);
    }
}
