package bratenia.ccma.canvas.interaction;

import bratenia.util.range.IntegerRange;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * Items live in a GraphPanel's depth-sorted set and receive the mouse events it routes to them. An
 * item's depth and hash code must stay unchanged while it is held, because the set finds the item
 * again by those two values.
 */
public interface CanvasItem extends MouseListener, MouseMotionListener {

    /**
     * Depths outside 0 to 100 are clamped only for ordering, so an item at 150 sorts as 100 and
     * ties with one at 100. A higher depth is painted on top and is hit first.
     */
    public static final IntegerRange DEPTH_RANGE = new IntegerRange(0, 100);

    /**
     A tangible instance of empty bounds for cross-class use in comparisons.

     <p>This rectangle asserts, whenever it is read, that it is still empty.</p>

     @see Shape
     */
    public static final Rectangle EMPTY_BOUNDS = new Rectangle() {

        // The fields are public, so any caller can grow this rectangle. These checks catch that
        // only with assertions enabled, and only on these five reads; calls such as contains or
        // getBounds are not checked.
        @Override
        public PathIterator getPathIterator(AffineTransform at, double flatness) {
            assert height == 0 && width == 0;
            return super.getPathIterator(at, flatness);
        }

        @Override
        public double getX() {
            assert height == 0 && width == 0;
            return super.getX();
        }

        @Override
        public double getY() {
            assert height == 0 && width == 0;
            return super.getY();
        }

        @Override
        public double getWidth() {
            assert height == 0 && width == 0;
            return super.getWidth();
        }

        @Override
        public double getHeight() {
            assert height == 0 && width == 0;
            return super.getHeight();
        }
    };

    /**
     Draws the item through the graphical instance.

     @param g the graphics to be used in drawing.
     */
    void paint(Graphics2D g);

    /**
     Bounds used by the graph panel for hit detection.

     @return the internal shape of the drawable item. Can be null if item has not defined bounds
     which implies that it has null physical existence.
     */
    Shape getShape();

    /**
     @see #DEPTH_RANGE
     */
    int getDepth();

    /**
     Determines if this item is meant to be rendered on drawing passes of surrounding contexts.

     @return whether the item is displayed
     */
    boolean isVisible();

    /**
     Updates a {@link GraphPanel}'s cursor according to its configuration.

     @param position the cursor location
     @param panel the graph panel to use and configure (non-null)
     */
    void updateCursor(Point position, GraphPanel panel);

    /**
     Checks for the first suitor of the mouse wheel current configuration.
     <p>In other words, an item receives the wheel event internally only if the upstream
     considered it as responsive (e.g., enclosed inside its shape) and that it wants to respond (by
     checks within the item).</p>

     @param wheel the native mouse event of the graph panel
     @return true only if this item agrees to respond to the rotation
     */
    boolean handleWheel(MouseWheelEvent wheel);
}
