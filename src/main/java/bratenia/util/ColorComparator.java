package bratenia.util;

import java.awt.Color;
import java.util.Comparator;

/**
 * Orders colours as a colour chooser shows them: by hue, then saturation, then brightness, then
 * alpha. Null comes first.
 */
public final class ColorComparator implements Comparator<Color> {

    @Override
    public int compare(Color first, Color second) {
        // Covers the same instance and two nulls.
        if (first == second) {
            return 0;
        } else if (first == null) {
            return -1;
        } else if (second == null) {
            return 1;
        }
        // RGBtoHSB ignores alpha and gives hue, saturation and brightness, each from 0 to 1; alpha
        // is compared only once all three are equal.
        final float[] a = Color.RGBtoHSB(first.getRed(), first.getGreen(), first.getBlue(), null);
        final float[] b = Color.RGBtoHSB(second.getRed(), second.getGreen(), second.getBlue(), null);
        for (int i = 0; i < 3; i++) {
            final int result = Float.compare(a[i], b[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(first.getAlpha(), second.getAlpha());
    }
}
