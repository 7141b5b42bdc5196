/*
 * Checks small GuiUtils helpers: keystroke text with a platform menu modifier, strict boolean
 * parsing, clamping a point into a rectangle, and cutting text with an ellipsis to a pixel width.
 * Unreadable keystroke or boolean text comes back as null rather than as an exception.
 */
package bratenia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class GuiUtilsTest {

    @Test
    void keyStrokesParseWithThePlatformMenuModifier() {
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK),
                GuiUtils.getKeyStroke("shift control pressed A"));
        // The word menu maps to Meta on a Mac and Control elsewhere, so the expectation uses the
        // same OperatingSystem check; the surrounding spaces in the input are tolerated.
        final int menu = OperatingSystem.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu | InputEvent.SHIFT_DOWN_MASK),
                GuiUtils.getKeyStroke(" shift menu pressed Z "));
        // "menu" is only a whole word: CONTEXT_MENU stays a key name
        assertEquals(KeyEvent.VK_CONTEXT_MENU, GuiUtils.getKeyStroke("pressed CONTEXT_MENU").getKeyCode());
        // Empty text, null and an unknown key name all give null.
        assertNull(GuiUtils.getKeyStroke(""));
        assertNull(GuiUtils.getKeyStroke(null));
        assertNull(GuiUtils.getKeyStroke("pressed NO_SUCH_KEY"));
    }

    @Test
    void booleansParseStrictly() {
        // Case and surrounding spaces are ignored, but words other than true and false, such as
        // yes, give null.
        assertEquals(Boolean.TRUE, GuiUtils.parseBoolean(" TRUE "));
        assertEquals(Boolean.FALSE, GuiUtils.parseBoolean("false"));
        assertNull(GuiUtils.parseBoolean("yes"));
        assertNull(GuiUtils.parseBoolean(null));
    }

    @Test
    void pointsAreClampedIntoBounds() {
        final Rectangle2D bounds = new Rectangle2D.Double(0, 0, 10, 20);
        // Each coordinate is clamped on its own: x 15 is past the right edge 10 and y -3 is above
        // the top 0, giving (10, 0). A point already inside comes back unchanged.
        assertEquals(new Point2D.Double(10, 0), GuiUtils.clampPoint(new Point2D.Double(15, -3), bounds));
        assertEquals(new Point2D.Double(4, 5), GuiUtils.clampPoint(new Point2D.Double(4, 5), bounds));
    }

    @Test
    void longTextIsCutWithAnEllipsisToFit() {
        final JLabel label = new JLabel();
        // The width of five em in the label's font is the pixel limit both truncations use.
        final int width = GuiUtils.measureEmWidth(label, null, 5);
        assertEquals("abc", GuiUtils.truncateWithEllipsis(label, null, "abc", width));
        final String cut = GuiUtils.truncateWithEllipsis(label, null, "MMMMMMMMMMMMMMMMMMMM", width);
        assertTrue(cut.endsWith("\u2026"));
        assertTrue(label.getFontMetrics(label.getFont()).stringWidth(cut) <= width);
        // Text that fits is returned unchanged; the long text ends in an ellipsis, fits the width,
        // and so holds fewer than its twenty characters.
        assertFalse(cut.length() >= 20);
    }
}
