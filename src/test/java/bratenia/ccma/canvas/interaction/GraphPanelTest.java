/*
 * Uses a minimal MouseTool whose hit shape is a fixed rectangle. It checks that setLayer clamps
 * depth into 0..100 and that GraphPanel.itemAt returns the deepest item containing the point,
 * whether added as a layer or as an item. After removal or dispose, the removed items are no
 * longer found.
 */
package bratenia.ccma.canvas.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import org.junit.jupiter.api.Test;

/** Layers of a graph: depth clamped to 0..100, hits go to the top layer that contains the point. */
class GraphPanelTest
{
    /**
     * Drawing does nothing; only the shape and the depth matter to hit testing.
     */
    private static final class Layer extends MouseTool
    {
        private final Rectangle shape;

        Layer(GraphPanel panel, Rectangle shape, int depth)
        {
            super(panel);
            this.shape = shape;
            setLayer(depth);
        }

        @Override public void paint(Graphics2D g) {}
        @Override public Shape getShape() { return shape; }
    }

    @Test
    void depthIsClampedIntoTheDepthRange()
    {
        GraphPanel panel = new GraphPanel();
        // 150 clamps down to 100, -5 up to 0, and 30 is kept as given.
        assertEquals(100, new Layer(panel, new Rectangle(), 150).getDepth());
        assertEquals(0, new Layer(panel, new Rectangle(), -5).getDepth());
        assertEquals(30, new Layer(panel, new Rectangle(), 30).getDepth());
    }

    @Test
    void theDeepestLayerContainingThePointIsHit()
    {
        GraphPanel panel = new GraphPanel();
        Layer back = new Layer(panel, new Rectangle(0, 0, 100, 100), 10);
        Layer front = new Layer(panel, new Rectangle(40, 40, 20, 20), 90);
        panel.addLayer(back);
        // back is added with addLayer and front with addItem, and itemAt searches both.
        panel.addItem(front);

        // Point (50, 50) lies in both rectangles, and depth 90 wins over 10. Point (10, 10) lies
        // only in back, and (150, 150) in neither.
        assertSame(front, panel.itemAt(new Point(50, 50)));
        assertSame(back, panel.itemAt(new Point(10, 10)));
        assertNull(panel.itemAt(new Point(150, 150)));

        panel.removeItem(front);
        assertSame(back, panel.itemAt(new Point(50, 50)));
        // After dispose, even the back layer is no longer hit.
        panel.dispose();
        assertNull(panel.itemAt(new Point(10, 10)));
    }
}
