package bratenia.ccma.ui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SvgPanelTest
{
    /** A square drawn to fit a 200x200 panel is drawn anew, larger and centred, once the panel grows to 600x400. */
    @Test
    void scaledPanelFollowsAResize() throws Exception
    {
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'><rect width='100' height='100' fill='red'/></svg>";
        SvgPanel panel = new SvgPanel(svg, SvgPanel.ScaleMode.PROPORTIONAL);
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            panel.setSize(200, 200);
            panel.paint(image.getGraphics());
            panel.setSize(600, 400);
        });
        SwingUtilities.invokeAndWait(() -> panel.paint(image.getGraphics()));
        // the square now spans x 100..499 of the panel's full height
        assertEquals(0xffff0000, image.getRGB(450, 300));
        assertEquals(0xff000000 | panel.getBackground().getRGB(), image.getRGB(50, 300));
    }
}
