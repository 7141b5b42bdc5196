/*
 * Draws the compound name as a large bold title centred in a white strip with two coloured bottom
 * rules. updateFromCompound stores the name and repaints, rejecting empty names. paintComponent
 * measures the name with TextLayout, scales it down to fit the width, and below a 0.7 scale
 * truncates it with an ellipsis instead.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.metacompound.MetaCompound;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class NamePanel extends JPanel implements CompoundObserver {
    private static final RenderingHints antialiasHints =
        new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    private static final RenderingHints metricsHints =
        new RenderingHints(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    private static final Color textColor = new Color(0x707070);
    private final int     preferredHeight;
    private final Font    labelFont;
    private String name = "";

    public NamePanel() {
        Font labelFontBase = UIManager.getFont("Label.font");
        labelFont = labelFontBase.deriveFont((float)16).deriveFont(Font.BOLD);

        JLabel temp = new JLabel("A");
        temp.setFont(labelFont);
        // The preferred height is twice the height of a one-letter label in the title font.
        preferredHeight = temp.getPreferredSize().height * 2;

        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, new Color(0x2A85BB)),
                                                     BorderFactory.createMatteBorder(0, 0, 4, 0, new Color(0x4FAD26))));
        setOpaque(true);
        setBackground(Color.WHITE);
    }

    @Override
    public void updateFromCompound(MetaCompound compound) {
        name = compound.getName();
        // The name is assigned before the check, so an empty name leaves the field empty and
        // paintComponent then draws no text.
        Preconditions.checkState(!name.isEmpty(), "NamePanel cannot handle empty names!");
        repaint();
    }

    @Override public Dimension getPreferredSize() {
        // Width 0 leaves the width to the parent layout; only the height is requested.
        return new Dimension(0, preferredHeight);
    }

    @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!name.isEmpty()) {
            final int    margin = 20;
            final double minScale = 0.7;
            Graphics2D g2 = (Graphics2D)g.create();
            g2.addRenderingHints(antialiasHints);
            g2.setColor(textColor);
            g2.setFont(labelFont);

            Dimension size = getSize();
            TextLayout textLayout = new TextLayout(name, g2.getFont(), g2.getFontRenderContext());
            Rectangle2D layoutBounds = textLayout.getBounds();

            // Example: a 320-pixel-wide panel leaves 300 after the 20-pixel margin. A
            // 400-pixel-wide name gets hScale 0.75 and is drawn squeezed. A 500-pixel name would
            // need 0.6, so it is clamped to 0.7 and truncated to fit (int)(300 / 0.7) = 428
            // unscaled pixels.
            double hScale = 1;
            String finalName = name;
            if (layoutBounds.getWidth() > size.getWidth() - margin) {
                hScale = (size.getWidth() - margin) / layoutBounds.getWidth();
                g2.addRenderingHints(metricsHints);
                if (hScale < minScale) {
                    hScale = minScale;
                    finalName = GuiUtils.truncateWithEllipsis(this, labelFont, name, (int)((size.width - margin) / hScale));
                }
            }

            // The possibly truncated text is measured again so its width, not the full name's, is
            // used for centring.
            layoutBounds = new TextLayout(finalName, g2.getFont(), g2.getFontRenderContext()).getBounds();

            // The horizontal offset centres the scaled text width. The baseline sits where a
            // scaled ascent would be vertically centred, moved up by the bottom border inset; the
            // ascent comes from the full name's layout.
            g2.translate((size.getWidth() - layoutBounds.getWidth() * hScale) / 2,
                         (size.getHeight() - textLayout.getAscent() * hScale) / 2 + textLayout.getAscent() * hScale - getInsets().bottom);
            g2.scale(hScale, hScale);
            g2.drawString(finalName, 0, 0);
        }
    }
}
