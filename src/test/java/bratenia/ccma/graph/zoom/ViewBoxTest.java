/*
 * Checks ViewBox, a zoom box in data fractions from 0 to 1. It covers constructor normalisation,
 * sub-boxes placed inside a base box, panning by box widths and overlap tests.
 */
package bratenia.ccma.graph.zoom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The zoom box rules: boxes stay inside the data, sub-boxes and pans are relative to a base box. */
class ViewBoxTest
{
    @Test
    void swappedAndOutOfRangeEdgesAreNormalized()
    {
        // The x edges arrive swapped, NaN becomes 0 and 1.5 is clamped to 1.
        ViewBox box = new ViewBox(0.8, 0.2, Double.NaN, 1.5);
        assertEquals(0.2, box.getXMin(), 1e-12);
        assertEquals(0.8, box.getXMax(), 1e-12);
        assertEquals(0.0, box.getYMin(), 1e-12);
        assertEquals(1.0, box.getYMax(), 1e-12);
        assertTrue(new ViewBox(-1, 2, 0, 1).isFullX());
    }

    @Test
    void fractionsAreTakenRelativeToTheBaseBox()
    {
        ViewBox base = new ViewBox(0.2, 0.6, 0.0, 0.5);
        // x: 0.2 + 0.25 × 0.4 = 0.3 and 0.2 + 0.75 × 0.4 = 0.5; y: 0.5 of a 0.5-high base gives
        // 0.25.
        ViewBox sub = new ViewBox(base, 0.25, 0.75, 0.0, 0.5);
        assertEquals(0.3, sub.getXMin(), 1e-12);
        assertEquals(0.5, sub.getXMax(), 1e-12);
        assertEquals(0.0, sub.getYMin(), 1e-12);
        assertEquals(0.25, sub.getYMax(), 1e-12);
    }

    @Test
    void panningKeepsTheSizeAndStopsAtTheDataEdge()
    {
        ViewBox base = new ViewBox(0.6, 0.8, 0.0, 1.0);
        // A shift of five widths would leave the data, so the 0.2-wide box stops against the right
        // edge at 0.8 to 1.0.
        ViewBox right = new ViewBox(base, 5.0, 0.0);
        assertEquals(0.8, right.getXMin(), 1e-12);
        assertEquals(1.0, right.getXMax(), 1e-12);
        // Half a width to the left is 0.1, so 0.6 to 0.8 becomes 0.5 to 0.7.
        ViewBox left = new ViewBox(base, -0.5, 0.0);
        assertEquals(0.5, left.getXMin(), 1e-12);
        assertEquals(0.7, left.getXMax(), 1e-12);
    }

    @Test
    void overlapIsDetected()
    {
        ViewBox a = new ViewBox(0.0, 0.5, 0.0, 0.5);
        assertTrue(a.intersects(new ViewBox(0.4, 0.9, 0.4, 0.9)));
        assertFalse(a.intersects(new ViewBox(0.6, 0.9, 0.6, 0.9)));
        assertFalse(a.intersects(null));
    }
}
