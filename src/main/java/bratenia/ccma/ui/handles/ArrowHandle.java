package bratenia.ccma.ui.handles;

import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.GuiUtils;
import bratenia.util.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Superclass for handles that draw arrows at the start and/or end of a range on a plot, to
 * allow the user to drag the range edges. Operates on a range along the chart X axis.
 */
public abstract class ArrowHandle extends PlotComponentState {

	public ArrowHandle(GraphViewBase viewBase) {
		super(viewBase);
	}

    /** Provides access to state during a given drag operation */
    private final class DragState {
    	/** Offset from the mouse position to the dragged edge, in screen coordinates */
        private final double m_offset;
        /** Indicates whether the drag started on the arrow of the start edge */
        private final boolean m_fromStart;
        /** Client specific drag state, if any */
        private final Object m_state;

        DragState(double offset, boolean fromStart, Object state) {
            m_offset = offset;
            m_fromStart = fromStart;
            m_state = state;
        }
        final double getOffset() { return m_offset; }
        final boolean isFromStart() { return m_fromStart; }
        final Object getState() { return m_state; }
    }

    /** Client color for the arrow shapes */
    private Color color;
    /** Faded version of the color, to use if the mouse is not on top of the arrows */
    private Color fadedColor;
    /** Data bounds of the shape to use arrows for */
    private Rectangle2D bounds;
    /** Overall outline shape, used as the handle shape and for repaint bounds */
    private final GeneralPath outline = new GeneralPath();
    /** Hit areas for the arrows. Index 0 corresponds to the initial edge,
     * and index 1 corresponds to the end edge. If either actual shape is not drawn, the
     * array element will be null. */
    private final Shape[] hitAreas = new Shape[2];
    /** Paint shapes for the arrows, when visible. Index 0 corresponds to the initial edge,
     * and index 1 corresponds to the end edge. If either actual shape is not drawn, the
     * array element will be null. */
    private final Shape[] paintShapes = new Shape[2];
    /** Indicates the shapes must be rebuilt before the next paint */
    private boolean dirty = false;

    @Override
    public final Object applyDrag(Point2D p1, Point2D p2, Object state) {
        SpectrumView dataSet = getDataSet();
		GraphSettings graphSettings = getChart();
        FourierSpectrum spectrum = graphSettings.getSpectrum();
        DragState stateToReturn = null;
        if (spectrum != null && graphSettings.isInteractive()) {
            // A null state marks the first pass of a drag; the returned DragState is passed back
            // on every later pass.
            if (state == null) {
                // First pass of a drag - figure out which arrow the mouse is on, and
                // cache that in the drag state
                double delta = 0;
                Object guideState = null;
                // Carry out the drag operation
                Boolean fromStart = null;
                // The start arrow is tested first, so where the two enlarged hit areas overlap the
                // start edge wins.
                if (hitAreas[0] != null && hitAreas[0].contains(p1))
                    fromStart = true;
                else if (hitAreas[1] != null && hitAreas[1].contains(p1))
                    fromStart = false;
                // With assertions off a press outside both hit areas leaves this null, and
                // unboxing it on the next line throws NullPointerException.
                assert fromStart != null : "Shape dragging not in active area!";
                if (fromStart) {
                    // The grab offset keeps the edge from jumping to the mouse: if the start edge
                    // sits at screen x 100 and the press is at 104, delta is -4 and every later
                    // position is shifted by -4.
                    double startPos = dataSet.dataToScreenValue(bounds.getMinX(), true);
                    delta = startPos - p1.getX();
                    guideState = moveHandle(startPos, p2.getX() + delta, true, null);
                } else {
                    double endPos = dataSet.dataToScreenValue(bounds.getMaxX(), true);
                    delta = endPos - p1.getX();
                    guideState = moveHandle(endPos, p2.getX() + delta, false, null);
                }
                stateToReturn = new DragState(delta, fromStart, guideState);
            } else {
                // Computed and cached from the first drag pass
                DragState ds = (DragState) state;
                double offset = ds.getOffset();
                Boolean fromStart = ds.isFromStart();
                Object guideState = ds.getState();
                // Later passes rebuild both positions from the cached offset, so both mouse points
                // are shifted by the same amount as the first pass.
                moveHandle(p1.getX() + offset, p2.getX() + offset, fromStart, guideState);
                stateToReturn = ds;
            }
        }
        // Returns null when there is no spectrum or the chart is not interactive, so the next pass
        // is again treated as a first pass.
        return stateToReturn;
    }

    /**
     * Places the handle in a potentially new position, based on a drag operation.
     * @param oldX X coordinate of the dragged edge before a drag operation, in screen coordinates
     * @param newX X coordinate of the dragged edge after a drag operation, in screen coordinates.
     * This may not represent a legal position, and should be checked for legality in method implementations.
     * @param fromStart if true, indicates the client is dragging the x start of the shape, otherwise
     * the x end of the shape is being dragged.
     * @param clientGuideState client-defined guide drag state to use, if any.
     * @return client-defined guide drag state to use, if any (may be same as passed-in state). 
     */
    protected abstract Object moveHandle(double oldX, double newX, boolean fromStart, Object clientGuideState);

    @Override
    public Shape getShape() {
        if (!isVisible())
            return EMPTY_BOUNDS;
        return outline;
    }

    @Override
    public void paint(Graphics2D g) {
        // Shapes are rebuilt lazily here rather than in setBounds or invalidate, so several
        // changes before a paint cost one rebuild.
        if (dirty)
            rebuildShapes();
        Color oldColor = g.getColor();
        if (isCurrent()) {
        	g.setColor(color);
        } else {
        	g.setColor(fadedColor);
        }
        for (Shape shape : paintShapes)
            if (shape != null)
                g.fill(shape);
        // The caller's color is restored so other painters sharing this Graphics2D are not
        // affected.
        g.setColor(oldColor);
    }

    /**
     * Sets the overall color of this handle
     * @param color desired color to set
     */
    public final void setColor(Color color) {
        if (!GuiUtils.safeEquals(this.color, color)) {
            this.color = color;
            // The faded color is derived at 20% opacity and only when the color changes; paint
            // uses it whenever the mouse is not over the handle.
            fadedColor = ImageUtils.withOpacity(color, 0.2f);
            requestRepaint();
        }
    }
    /**
     * Method to mark this state as potentially dirty, meaning it
     * will recompute its shapes before the next paint operation.
     * Note this is not the same as calling requestRepaint(), since
     * that also marks the state as dirty, but immediately repaints
     * the chart as well.
     */
    protected void invalidate() {
        dirty = true;
    }

    @Override
    public boolean isVisible() {
    	boolean visible = super.isVisible();
    	// While the graph is not interactive the handle reports itself invisible, which also makes
    	// getShape return the empty shape.
    	if (visible && !getChart().isInteractive()) {
    		visible = false;
    	}
        return visible;
    }

    /**
     * Used to update the data bounds underlying the arrow, in graph model coordinates
     * @param bounds new data bounds to set. Supports null meaning no shape.
     */
    protected final void setBounds(Rectangle2D bounds) {
        if (!GuiUtils.safeEquals(bounds, this.bounds)) {
            this.bounds = bounds;
            requestRepaint();
        }
    }
    private void requestRepaint() {
        dirty = true;
        getCanvas().repaint();
    }

    private final void rebuildShapes() {
        outline.reset();
        hitAreas[0] = null;
        hitAreas[1] = null;
        paintShapes[0] = null;
        paintShapes[1] = null;
        if (bounds != null) {
            SpectrumView dataSet = getDataSet();
            Rectangle plotBounds = dataSet.getPlotBounds();
            double minX = plotBounds.getMinX();
            // Pixel extents are inclusive, so a plot 400 wide starting at 10 spans 10 to 409.
            double maxX = minX + plotBounds.width - 1;
            double minY = plotBounds.getMinY();
            double maxY = minY + plotBounds.height - 1;
            // Arrows sit at screen height of half the top of the data bounds.
            double y = dataSet.dataToScreenValue(bounds.getMaxY() / 2.0, false);
            double startX = dataSet.dataToScreenValue(bounds.getMinX(), true);
            double endX = dataSet.dataToScreenValue(bounds.getMaxX(), true);
            final double height = 6;
            final double length = 12;
            // An arrow is built only when its tip lies inside the plot; the start test is
            // inclusive at both ends, the end test below is exclusive, so an end edge on the plot
            // border gets no arrow.
            if (startX >= minX && startX <= maxX && y >= minY && y <= maxY) {
                double eX = startX;
                // The start arrow points left with its tip on the edge and its 12 pixel long, 12
                // pixel tall base to the right, inside the range.
                double mX = startX + length;
                double topY = y - height;
                double bottomY = y + height;
                Path2D shape = new Path2D.Double();
                shape.moveTo(eX, y);
                shape.lineTo(mX, topY);
                shape.lineTo(mX, bottomY);
                shape.closePath();
                paintShapes[0] = shape;
                // Useful to have a slightly larger hitbox to make it easier to hit the shape
                shape = new Path2D.Double();
                // The hit box spans 28 by 28 pixels around the 12 by 12 triangle, adding 8 pixels
                // on each side.
                final double margin = 8;
                shape.moveTo(eX - margin, topY - margin);
                shape.lineTo(mX + margin, topY - margin);
                shape.lineTo(mX + margin, bottomY + margin);
                shape.lineTo(eX - margin, bottomY + margin);
                shape.closePath();
                hitAreas[0] = shape;
            }
            if (endX < maxX && endX > minX && y >= minY && y <= maxY) {
                double eX = endX;
                // The end arrow mirrors the start arrow: tip on the edge, base to the left, inside
                // the range.
                double mX = endX - length;
                double topY = y - height;
                double bottomY = y + height;
                Path2D shape = new Path2D.Double();
                shape.moveTo(eX, y);
                shape.lineTo(mX, topY);
                shape.lineTo(mX, bottomY);
                shape.closePath();
                paintShapes[1] = shape;
                // Useful to have a slightly larger hitbox to make it easier to hit the shape
                shape = new Path2D.Double();
                final double margin = 8;
                shape.moveTo(mX - margin, topY - margin);
                shape.lineTo(eX + margin, topY - margin);
                shape.lineTo(eX + margin, bottomY + margin);
                shape.lineTo(mX - margin, bottomY + margin);
                shape.closePath();
                hitAreas[1] = shape;
            }
            // The outline holds only the hit areas, so it bounds both the hover repaint and
            // getShape.
            if (hitAreas[0] != null)
                outline.append(hitAreas[0], false);
            if (hitAreas[1] != null)
                outline.append(hitAreas[1], false);
        }
        // Cleared even when bounds is null, leaving all shapes empty until the next invalidation.
        dirty = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        // Only the arrow area is repainted on hover changes, since only the color of the arrows
        // depends on hover.
        Rectangle bds = outline.getBounds();
        getCanvas().repaint(bds);
    }
    @Override
    public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        Rectangle bds = outline.getBounds();
        getCanvas().repaint(bds);
    }
    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        // Repaint the entire chart
        getCanvas().repaint();
    }
}
