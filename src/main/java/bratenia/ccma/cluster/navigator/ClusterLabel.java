package bratenia.ccma.cluster.navigator;

import com.google.common.base.Preconditions;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * ClusterLabel
 * <p>
 * An <code>Object</code> capable of offering text information for the cluster navigator.
 * 
 */
final class ClusterLabel {

    final String text;
    final double x;
    final double y;
    final double height;
    final double width;
    final Font font;

    /**
     * Measures the given string with the given font.
     * 
     * @param s string to measure
     * @param f font to draw in
     * @param g graphics to use for measuring
     * @return dimensions of the string
     */
    public static java.awt.Dimension measure(String s, Font f, Graphics2D g) {
        java.awt.Font oldFont = g.getFont();
        if (f != null) {
            g.setFont(f);
        }

        Rectangle2D bounds = g.getFontMetrics().getStringBounds(s, g);
        java.awt.Dimension result = new java.awt.Dimension();
        result.setSize(bounds.getWidth(), bounds.getHeight());

        // Compares with f rather than with the font that is now set; with f null the original font
        // was never changed and is simply set again.
        if (!oldFont.equals(f)) {
            g.setFont(oldFont);
        }

        return result;
    }

    /**
     * ctor
     * 
     * @param text string with which to label
     * @param f optional font with which to label (may be <code>null</code>: then the current graphics font
     *            is used)
     * @param g graphics to used for measuring
     * @param x x position of the label upper left corner
     * @param y y position of the label upper left corner
     */
    public ClusterLabel(String text, Font f, Graphics2D g, double x, double y) {

        Preconditions.checkNotNull(g);

        // A null text is treated as empty, so measure and draw always have a string.
        if (text == null) {
            text = "";
        }

        this.text = text;
        this.x = x;
        this.y = y;

        java.awt.Dimension d = measure(text, f, g);
        this.height = d.getHeight();
        this.width = d.getWidth();

        // Records the font that was measured, so drawing matches the stored size even if g's font
        // changes later.
        this.font = (f == null ? g.getFont() : f);
    }

    /**
     * Draws the label in the given graphics.
     * 
     * @param g <code>Graphics</code> to draw this label in
     */
    public void draw(Graphics2D g) {
        if (g != null) {
            assert font != null;
            java.awt.Font oldFont = g.getFont();
            g.setFont(font);

            // adjust y, measuring is done as typical when the fontMetrics were at (0,0) - however, when we set the y value,
            // we want the y to be where the max ascent starts.  Thus, we need to subtract the max descent
            // from the height (that includes descent)
            int maxDescent = g.getFontMetrics().getMaxDescent();
            // y is the top of the label; the baseline is the bottom of the measured box minus the
            // maximum descent.
            g.drawString(text, (float) x, (float) (y + height - maxDescent));
            g.setFont(oldFont);
        }
    }

    /**
     * Gets the bounds of this label.
     * 
     * @return bounds rectangle, somewhat conservative
     */
    public Rectangle getBounds() {
        // Rounded down and padded by 1 px, so the stored fractional size always fits inside.
        return new Rectangle((int) x, (int) y, (int) width + 1, (int) height + 1);
    }
}
