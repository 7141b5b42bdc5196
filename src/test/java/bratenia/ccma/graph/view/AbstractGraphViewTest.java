/*
 * Sets up a graph with no series at 200 by 100 pixels with fixed margins. It checks the plot
 * rectangle, the default data bounds and the conversion between pixels and data in both
 * directions.
 */
package bratenia.ccma.graph.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The graph's mapping between pixels and data: margins, padding around zero, flipped y. */
class AbstractGraphViewTest
{
    private static final class EmptyGraph extends AbstractGraphView
    {
        @Override protected List getSeries() { return Collections.emptyList(); }
    }

    private static EmptyGraph graph()
    {
        EmptyGraph g = new EmptyGraph();
        g.setSize(200, 100);
        // The order is top, left, bottom, right: the plot starts at (20, 10) and is 200 - 20 - 40
        // = 140 wide and 100 - 10 - 30 = 60 high.
        g.setMargins(10, 20, 30, 40);
        g.recomputeBounds();
        return g;
    }

    @Test
    void anEmptyGraphKeepsZeroInsideAPaddedRange()
    {
        Rectangle2D data = graph().getDataBounds();
        assertEquals(0.0, data.getMinX(), 1e-12);
        assertEquals(1.0, data.getWidth(), 1e-12);
        assertEquals(-0.05, data.getMinY(), 1e-12);
        assertEquals(0.07, data.getMaxY(), 1e-12);
    }

    @Test
    void marginsShrinkThePlotAndNegativeMarginsKeepTheOldOnes()
    {
        EmptyGraph g = graph();
        assertEquals(new Rectangle(20, 10, 140, 60), g.getPlotBounds());
        g.setMargins(-1, 0, -1, -1);
        // Left set to 0 widens the plot to 160; the -1 entries keep top 10, bottom 30 and right
        // 40.
        assertEquals(new Rectangle(0, 10, 160, 60), g.getPlotBounds());
        g.setMargins(500, -1, -1, -1);
        // A top margin of 500 leaves no room, and the height stays at 1 pixel.
        assertEquals(1, g.getPlotBounds().height);
    }

    @Test
    void pixelsMapToDataWithYGrowingUpwards()
    {
        EmptyGraph g = graph();
        assertEquals(0.0, g.screenToDataValue(20, true), 1e-12);
        // x pixel 90 is 70 of 140 pixels into the plot, so half the 0 to 1 range; y pixel 10 is
        // the plot's top, hence the maximum.
        assertEquals(0.5, g.screenToDataValue(90, true), 1e-12);
        assertEquals(0.07, g.screenToDataValue(10, false), 1e-12);
        assertEquals(-0.05, g.screenToDataValue(70, false), 1e-12);

        Point2D p = new Point2D.Double(55, 40);
        g.screenToData(p);
        g.dataToScreen(p);
        assertEquals(55, p.getX(), 1e-9);
        assertEquals(40, p.getY(), 1e-9);
    }
}
