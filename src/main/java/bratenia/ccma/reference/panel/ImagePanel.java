/*
 * Paints an image stretched to fill the whole panel, caching the scaled copy in an off-screen ARGB
 * buffer. setImage and every resize mark the buffer stale and request a repaint; paintComponent
 * rebuilds the buffer only while it is stale, then draws it.
 */
package bratenia.ccma.reference.panel;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImagePanel extends JPanel {
    private Image image;
    private Image buffer;
    private boolean bufferStale = true;

    public ImagePanel() {
        setLayout(new BorderLayout());
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                invalidateBuffer();
            }
        });
    }

    public final void setImage(Image image) {
        this.image = image;
        invalidateBuffer();
    }

    @Override protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setBackground(getBackground());
        g2.clearRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            // The rebuild is skipped while the panel has zero width or height, because a
            // BufferedImage needs positive dimensions; the stale flag stays set so the next paint
            // with a real size rebuilds it.
            if (bufferStale && (getWidth() > 0) && (getHeight() > 0)) {
                buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D bufferGraphics = (Graphics2D)buffer.getGraphics();
                bufferGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // Bilinear interpolation smooths the stretch to the panel's exact width and
                // height; aspect ratio is not kept.
                bufferGraphics.drawImage(image, 0, 0, getWidth(), getHeight(), this);
                bufferStale = false;
            }
            g2.drawImage(buffer, 0, 0, this);
        }
    }

    private void invalidateBuffer() {
        bufferStale = true;
        repaint();
    }
}
