package bratenia.ccma.graph.mirror;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.ui.CursorFactory;
import bratenia.util.ImageUtils;
import bratenia.util.command.BackgroundWorker;
import bratenia.util.command.Sleeper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Renders the "current zoom" into the whole ("full zoom") graph spectrum contained in the MirrorPanel as a translucent rectangle. The zoom box can be directly
 * manipulated with the mouse.
 *
 */
public class ZoomBoxTool extends PlotComponentState
{
    private enum DragMode
    {
        NEW_VIEWBOX,        // User dragging outside existing viewbox (or no existing viewbox)
        MOVE_VIEWBOX,       // User dragging inside existing viewbox
        RESIZE_VIEWBOX,     // User dragging on edge of existing viewbox
        REMOVE_VIEWBOX,     // User cancelling existing viewbox by clicking outside it
        INACTIVE            // No drag in progress
    }

    private static enum HitArea
    {
        OUTSIDE_GRAPH_OVERVIEW,
        OUTSIDE_VIEWBOX,
        INSIDE_VIEWBOX,
        NORTH_EDGE_OF_VIEWBOX,
        EAST_EDGE_OF_VIEWBOX,
        SOUTH_EDGE_OF_VIEWBOX,
        WEST_EDGE_OF_VIEWBOX,
        NORTH_EAST_CORNER_OF_VIEWBOX,
        SOUTH_EAST_CORNER_OF_VIEWBOX,
        SOUTH_WEST_CORNER_OF_VIEWBOX,
        NORTH_WEST_CORNER_OF_VIEWBOX
    }

    private final MirrorPanel panel;
    private HitArea hitArea = HitArea.OUTSIDE_GRAPH_OVERVIEW;        // Where the drag started
    private DragMode dragMode = DragMode.INACTIVE;          // What type of drag is in progress
    private Color zoomBoxColor;
    private Color zoomBoxFill;
    private boolean settling;           // True while the zoom box stays visible after the graph has returned to full zoom
    private boolean dragged;            // True once the range has been changed away from full zoom
    private static final BasicStroke outlineStroke = new BasicStroke(1);
    private GraphViewListener selectionListener = null;
    private PrefListener colorListener = null;


    public ZoomBoxTool(MirrorPanel panel)
    {
        super(panel.getChart());
        this.panel = panel;
        settling = false;
        dragged = false;

        install();

        // The listener is fired by hand so zoomBoxColor and zoomBoxFill are set before the first
        // paint. paint() draws with them unconditionally. This must come after install(), which
        // creates colorListener.
        colorListener.prefChanged("platform.graphs.color.zoombox");
    }


    /**
     * Removes the listeners.
     */
    @Override
    public void dispose()
    {
        uninstall();
    }


    /**
     * Install listeners if necessary
     */
    private void install()
    {
        // Uninstalling first keeps a repeated install from registering listeners twice. On the
        // first call both listener fields are still null.
        uninstall();

        selectionListener = new EmptyGraphListener()
        {
            @Override
            public void onClose()
            {
                panel.repaint();
            }


            @Override
            public void onEnabledChanged(boolean animating)
            {
                // The box is hidden while the zoom animates, so it is drawn again once that ends.
                panel.repaint();
            }


            @Override
            public void onRangeChanged(ViewBox range)
            {
                // dragged latches true on the first non-full range and is never cleared. After
                // that, every return to full zoom starts a settle delay.
                boolean isFull = range.equals(ViewBox.FULL);
                if (dragged == false && isFull == false)
                    dragged = true;

                if (settling == false && dragged == true)
                    settling = true;

                panel.repaint();

                // Each return to full zoom while settling starts another delay worker. The first
                // worker to finish clears settling, so overlapping delays do not extend the
                // visible time.
                if (isFull && settling)
                    settleAfterDelay();
            }
        };
        getDataSet().addListener(selectionListener);

        colorListener = new PrefListener()
        {

            @Override
            public void prefChanged(String po)
            {
                if ("platform.graphs.color.zoombox".equals(po))
                {
                    zoomBoxColor = Prefs.getColor("platform.graphs.color.zoombox");
                    zoomBoxFill = ImageUtils.withOpacity(zoomBoxColor, 0.10f);
                    panel.repaint();
                }
            }
        };
        Prefs.addListener(colorListener, "platform.graphs.color.zoombox");
    }


    /**
     * Uninstall listeners if necessary
     */
    private void uninstall()
    {
        getDataSet().removeListener(selectionListener);
        Prefs.removeListener(colorListener);
    }


    @Override
    public void updateCursor(Point p, GraphPanel pm)
    {
        if (p == null || pm == null)
            throw new IllegalArgumentException("Received null argument");

        HitArea ha = hitTest(p);
        switch (ha)
        {
            case NORTH_EAST_CORNER_OF_VIEWBOX:
                pm.setCursor(CursorFactory.getNorthEastResizeCursor());
                break;
            case NORTH_WEST_CORNER_OF_VIEWBOX:
                pm.setCursor(CursorFactory.getNorthWestResizeCursor());
                break;
            case SOUTH_EAST_CORNER_OF_VIEWBOX:
                pm.setCursor(CursorFactory.getSouthEastResizeCursor());
                break;
            case SOUTH_WEST_CORNER_OF_VIEWBOX:
                pm.setCursor(CursorFactory.getSouthWestResizeCursor());
                break;
            case NORTH_EDGE_OF_VIEWBOX:
                pm.setCursor(CursorFactory.getNorthResizeCursor());
                break;
            case EAST_EDGE_OF_VIEWBOX:
                pm.setCursor(CursorFactory.getEastResizeCursor());
                break;
            case SOUTH_EDGE_OF_VIEWBOX:
                pm.setCursor(CursorFactory.getSouthResizeCursor());
                break;
            case WEST_EDGE_OF_VIEWBOX:
                pm.setCursor(CursorFactory.getWestResizeCursor());
                break;
            case INSIDE_VIEWBOX:
                pm.setCursor(CursorFactory.getPlatformHandCursor());
                break;
            case OUTSIDE_VIEWBOX:
                pm.setCursor(CursorFactory.getCrosshairCursor(getDataSet().getForeground()));
                break;
            case OUTSIDE_GRAPH_OVERVIEW:
                super.updateCursor(p, pm);
                break;
        }
    }


    /**
     * @return The region of matching pixels
     */
    @Override
    public Shape getShape()
    {
        // The hit and drawing area is the whole panel, starting at 0,0. Pixel conversions and
        // clamping all use this size, so a zero-sized panel gives divisions by zero in
        // toNormalizedRect.
        return new Rectangle(0, 0, panel.getWidth(), panel.getHeight());
    }


    @Override
    public void paint(Graphics2D graphics)
    {
        if (graphics == null)
            throw new IllegalArgumentException("Received null argument");

        SpectrumView spectrum = getDataSet();
        FourierSpectrum mirror = getChart().getSpectrum();
        ViewBox zoom = spectrum.getZoomController().getCurrentZoom();
        boolean isFull = ViewBox.FULL.equals(zoom);
        // The box is drawn whenever zoomed in, and also at full zoom while settling. Hiding it
        // during animation avoids drawing a rectangle for a zoom that is still changing.
        boolean showRectangle = mirror != null && (isFull && settling || isFull == false) && spectrum.getZoomController().isAnimating() == false;
        if (showRectangle)
        {
            // The painted box is clamped so a tiny or off-panel zoom still shows a grabbable
            // 4-pixel target. hitTest clamps the same way, so what is drawn matches what can be
            // hit.
            Rectangle2D rect = clampRect(toPixelRect(zoom));
            graphics.setColor(zoomBoxColor);
            graphics.setStroke(outlineStroke);
            graphics.draw(rect);
            graphics.setColor(zoomBoxFill);
            graphics.fill(rect);
        }
    }


    @Override
    public void mousePressed(MouseEvent e)
    {
        super.mousePressed(e);

        // If there's an existing zoom box, determine where was clicked.  Outside the viewbox == cancel the
        // viewbox, inside the viewbox == start dragging it (or resizing it)
        SpectrumView spec = getDataSet();
        // At full zoom there is no box to hit, so any press is treated as the start of a new box.
        // dragMode stays INACTIVE, so release will not reset the zoom.
        if (spec.getZoomController().getCurrentZoom().equals(ViewBox.FULL))
        {
            hitArea = HitArea.OUTSIDE_VIEWBOX;
            dragMode = DragMode.INACTIVE;
        }
        else
        {
            hitArea = hitTest(e.getPoint());
            // A press outside an existing box is only marked for removal here. The reset happens
            // on release, and only if applyDrag has not switched dragMode to NEW_VIEWBOX
            // meanwhile.
            if (hitArea == HitArea.OUTSIDE_VIEWBOX)
                dragMode = DragMode.REMOVE_VIEWBOX;
        }
    }


    @Override
    public void mouseReleased(MouseEvent e)
    {
        super.mouseReleased(e);

        // If a click was made outside the viewbox (i.e., not inside of it), cancel it
        ZoomController zc = getDataSet().getZoomController();
        // A drag that started outside the box sets dragMode to NEW_VIEWBOX, so this test fails and
        // the newly drawn box is kept.
        if (hitArea == HitArea.OUTSIDE_VIEWBOX && dragMode == DragMode.REMOVE_VIEWBOX)
            zc.resetZoom(ZoomController.ZoomMode.SINGLE, false);

        // Reset state for the next drag
        hitArea = HitArea.OUTSIDE_GRAPH_OVERVIEW;
        dragMode = DragMode.INACTIVE;
    }


    @Override
    public void mouseClicked(MouseEvent e)
    {
        super.mouseClicked(e);
        if (UiHelper.isPrimaryButtonClick(e) && e.getClickCount() == 2)
        {
            ZoomController zc = getDataSet().getZoomController();
            zc.resetZoom(ZoomController.ZoomMode.SINGLE, false);
        }
    }


    @Override
    public Object applyDrag(Point2D startPt, Point2D p2, Object modelObject)
    {
        if (startPt == null || p2 == null)
            throw new IllegalArgumentException("Received null argument");

        Object newModelObject = null;
        Rectangle2D rect = null;
        Point2D pt = null;
        // The returned object is handed back as modelObject on the next call of the same drag.
        // Resizes keep the unrounded pixel rectangle in it, and a new box keeps its fixed start
        // point.
        switch (hitArea)
        {
            case OUTSIDE_VIEWBOX:
                dragMode = DragMode.NEW_VIEWBOX;
                pt = (Point2D) modelObject;
                // On the first drag event there is no saved start point, so startPt is copied and
                // reused for the rest of the drag.
                if (pt == null)
                    pt = new Point2D.Double(startPt.getX(), startPt.getY());
                newModelObject = pt;
                createViewBox(pt, p2);
                break;
            case EAST_EDGE_OF_VIEWBOX:
                dragMode = DragMode.RESIZE_VIEWBOX;
                rect = (Rectangle2D) modelObject;
                // The first resize event starts from the current zoom in pixels. Later events keep
                // growing this same rectangle object, since each resize mutates rect in place.
                if (rect == null)
                    rect = selectedRect();
                newModelObject = resizeEastEdge(rect, startPt, p2);
                break;
            case INSIDE_VIEWBOX:
                dragMode = DragMode.MOVE_VIEWBOX;
                // Moving is recomputed from the current zoom on every event and returns null, so
                // no rectangle is carried between events.
                moveViewBox(startPt, p2);
                break;
            case NORTH_EAST_CORNER_OF_VIEWBOX:
                dragMode = DragMode.RESIZE_VIEWBOX;
                rect = (Rectangle2D) modelObject;
                if (rect == null)
                    rect = selectedRect();
                newModelObject = resizeNorthEastCorner(rect, startPt, p2);
                break;
            case NORTH_EDGE_OF_VIEWBOX:
                dragMode = DragMode.RESIZE_VIEWBOX;
                rect = (Rectangle2D) modelObject;
                if (rect == null)
                    rect = selectedRect();
                newModelObject = resizeNorthEdge(rect, startPt, p2);
                break;
            case NORTH_WEST_CORNER_OF_VIEWBOX:
                dragMode = DragMode.RESIZE_VIEWBOX;
                rect = (Rectangle2D) modelObject;
                if (rect == null)
                    rect = selectedRect();
                newModelObject = resizeNorthWestCorner(rect, startPt, p2);
                break;
            case SOUTH_EAST_CORNER_OF_VIEWBOX:
                dragMode = DragMode.RESIZE_VIEWBOX;
                rect = (Rectangle2D) modelObject;
                if (rect == null)
                    rect = selectedRect();
                newModelObject = resizeSouthEastCorner(rect, startPt, p2);
                break;
            case SOUTH_WEST_CORNER_OF_VIEWBOX:
                dragMode = DragMode.RESIZE_VIEWBOX;
                rect = (Rectangle2D) modelObject;
                if (rect == null)
                    rect = selectedRect();
                newModelObject = resizeSouthWestCorner(rect, startPt, p2);
                break;
            case SOUTH_EDGE_OF_VIEWBOX:
                dragMode = DragMode.RESIZE_VIEWBOX;
                rect = (Rectangle2D) modelObject;
                if (rect == null)
                    rect = selectedRect();
                newModelObject = resizeSouthEdge(rect, startPt, p2);
                break;
            case WEST_EDGE_OF_VIEWBOX:
                dragMode = DragMode.RESIZE_VIEWBOX;
                rect = (Rectangle2D) modelObject;
                if (rect == null)
                    rect = selectedRect();
                newModelObject = resizeWestEdge(rect, startPt, p2);
                break;
            default:
                break;

        }
        return newModelObject;
    }


    /**
     * After the selected range changes to full, give it a moment to "settle", i.e. the box shows that the mirror has returned to full zoom mode. While
     * settling, the selection box is still painted; afterwards it is hidden.
     */
    private void settleAfterDelay()
    {
        BackgroundWorker animation = new BackgroundWorker()
        {
            @Override
            public Object computeResult()
            {
                // The box stays visible for half a second after returning to full zoom.
                // applyResult then clears settling and repaints, which hides it.
                Sleeper.sleep(500);
                return null;
            }


            @Override
            public void applyResult(Object result)
            {
                settling = false;
                panel.repaint();
            }
        };
        animation.start();
    }


    /**
     * Return the selected range in pixels
     */
    private Rectangle2D selectedRect()
    {
        SpectrumView spec = getDataSet();
        ViewBox zoom = spec.getZoomController().getCurrentZoom();
        return toPixelRect(zoom);
    }


    /**
     * Return a rectangle that is 4 pixels on a side (or more) and lies inside the panel
     *
     * @param rect A viewport rectangle in pixel coordinates
     * @return The rectangle, enlarged to 4 pixels square if both sides are smaller, and moved inside the panel
     */
    private Rectangle2D clampRect(Rectangle2D rect)
    {
        // Rect must be at least 4 pixels in each dimension (so it's not undraggable)
        Rectangle2D newRect = rect;
        final double MIN_SIZE = 4;
        // The 4-pixel minimum applies only when both sides are under 4. A 2x50 box stays 2 wide.
        // Example: a 1x2 box at (10,10) becomes 4x4 at (8.5,9).
        if (rect.getWidth() < MIN_SIZE && rect.getHeight() < MIN_SIZE)
        {
            double adjustX = (MIN_SIZE - rect.getWidth()) / 2.0;
            double adjustY = (MIN_SIZE - rect.getHeight()) / 2.0;
            newRect = new Rectangle2D.Double(rect.getX() - adjustX, rect.getY() - adjustY, MIN_SIZE, MIN_SIZE);
        }

        Rectangle shape = (Rectangle) getShape();

        double x1 = newRect.getMinX();
        double y1 = newRect.getMinY();
        // Despite the names, w and h hold the right and bottom coordinates, not the width and
        // height. The final rectangle converts them back with w - x1 and h - y1.
        double w = newRect.getMaxX();
        double h = newRect.getMaxY();

        // Make sure rect is totally inside the area or it can't be dragged and dropped
        if (x1 < shape.getMinX())
        {
            x1 = shape.getMinX();
            // Moving the left edge in keeps the right edge, but only if at least MIN_SIZE remains.
            // Otherwise the box is widened to MIN_SIZE from the panel edge.
            w = x1 + Math.max(w - x1, MIN_SIZE);
        }

        if (y1 < shape.getMinY())
        {
            y1 = shape.getMinY();
            h = y1 + Math.max(h - y1, MIN_SIZE);
        }

        // The right edge is clamped after the left edge. A box wider than the panel therefore ends
        // up flush with the right side, and x1 may go below zero again. Example: a 0..100 panel
        // with a box from -10 to 120 becomes 0 to 100.
        if (w > shape.getMaxX())
        {
            w = shape.getMaxX();
            x1 = w - Math.max(w - x1, MIN_SIZE);
        }

        if (h > shape.getMaxY())
        {
            h = shape.getMaxY();
            y1 = h - Math.max(h - y1, MIN_SIZE);
        }

        newRect = new Rectangle2D.Double(x1, y1, w - x1, h - y1);

        return newRect;
    }


    /**
     * @param zoom A ViewBox whose values are fractions (0 to 1.0) of the panel width and height
     * @return A Java2D rectangle whose horizontal range is from 0 (left side) to the width of the graph plot panel
     * and whose vertical range is 0 (top of graph plot) to the panel height.
     */
    private Rectangle2D toPixelRect(ViewBox zoom)
    {
        Rectangle shape = (Rectangle) getShape();

        double w = shape.getWidth();
        double h = shape.getHeight();

        // The ViewBox fractions scale to pixels. With a 400-wide panel and xMin = 0.25, xMax =
        // 0.5, the box spans x = 100 with width 100.
        double x = w * zoom.getXMin();
        double w2 = w * zoom.getXMax() - x;
        double y = h * zoom.getYMin();
        double h2 = h * zoom.getYMax() - y;

        return new Rectangle2D.Double(x, y, w2, h2);
    }


    /**
     * @param pixelRect    A rectangle in pixel coordinates
     * @return A ViewBox whose values are fractions (0 to 1.0) of the panel width and height
     */
    private ViewBox toNormalizedRect(Rectangle2D pixelRect)
    {
        Rectangle bounds = (Rectangle) getShape();
        double width = bounds.getWidth();
        double height = bounds.getHeight();

        // This is the inverse of toPixelRect. A 0..200 pixel panel with x from 50 to 150 gives x1
        // = 0.25 and x2 = 0.75.
        double x1 = pixelRect.getX() / width;

        double x2 = pixelRect.getWidth() / width + x1;

        double y1 = pixelRect.getY() / height;

        double y2 = pixelRect.getHeight() / height + y1;

        return new ViewBox(x1, x2, y1, y2);
    }


    /**
     * Determine where a mouse hit occurred, based on the current state.
     * <p>
     * If no zoombox has been drawn, the drag occurs in the entire panel.  If a drag is initiated on the edge or on a corner, it will be a resize.  A drag
     * outside the selection starts a new selection.   A drag inside the selection moves the selection box around.  A click outside the selection box cancels
     * the viewbox. So behavior depends on whether the user clicks in the graph overview, on the drawn selection box, or on the edge of the drawn selection box
     * (or on a corner of it)
     */
    private HitArea hitTest(Point pt)
    {
        if (pt == null)
            throw new IllegalArgumentException("Received null argument");

        HitArea areaHit = HitArea.OUTSIDE_GRAPH_OVERVIEW;
        SpectrumView spec = getDataSet();

        // If there's no zoom box yet, return outside the viewbox so that a new box can be created
        if (spec.getZoomController().isFullZoom())
            areaHit = HitArea.OUTSIDE_VIEWBOX;
        else
        {
            // If there's a zoom box, test for whether a corner or a side has been hit, in which case return that,
            // otherwise return whether the hit point was inside or outside the viewbox.
            Rectangle2D rect = clampRect(selectedRect());
            // Corners are tested before edges because a point near a corner also lies on both
            // adjoining edges. The 5-pixel tolerance gives each handle a 10-pixel-wide band.
            if (onNorthEastCorner(pt, rect))
                areaHit = HitArea.NORTH_EAST_CORNER_OF_VIEWBOX;
            else if (onNorthWestCorner(pt, rect))
                areaHit = HitArea.NORTH_WEST_CORNER_OF_VIEWBOX;
            else if (onSouthEastCorner(pt, rect))
                areaHit = HitArea.SOUTH_EAST_CORNER_OF_VIEWBOX;
            else if (onSouthWestCorner(pt, rect))
                areaHit = HitArea.SOUTH_WEST_CORNER_OF_VIEWBOX;
            else if (onNorthEdge(pt, rect))
                areaHit = HitArea.NORTH_EDGE_OF_VIEWBOX;
            else if (onEastEdge(pt, rect))
                areaHit = HitArea.EAST_EDGE_OF_VIEWBOX;
            else if (onSouthEdge(pt, rect))
                areaHit = HitArea.SOUTH_EDGE_OF_VIEWBOX;
            else if (onWestEdge(pt, rect))
                areaHit = HitArea.WEST_EDGE_OF_VIEWBOX;
            else if (rect.contains(pt))
                areaHit = HitArea.INSIDE_VIEWBOX;
            else
                areaHit = HitArea.OUTSIDE_VIEWBOX;
        }

        return areaHit;
    }


    /**
     * @return True if the point is on the line segment that represents the northern border of r
     */
    private boolean onNorthEdge(Point pt, Rectangle2D r)
    {
        if (pt == null || r == null)
            throw new IllegalArgumentException("Received null argument");

        boolean onEdge = false;
        double x = pt.getX();
        double y = pt.getY();
        double xMin = r.getMinX();
        double xMax = r.getMaxX();
        double yMin = r.getMinY();
        if (x >= xMin && x <= xMax && y >= yMin - 5 && y <= yMin + 5)
            onEdge = true;
        return onEdge;
    }


    /**
     * @return True if the point is on the line segment that represents the eastern (right-hand) border of r
     */
    private boolean onEastEdge(Point pt, Rectangle2D r)
    {
        if (pt == null || r == null)
            throw new IllegalArgumentException("Received null argument");

        boolean onEdge = false;
        double x = pt.getX();
        double y = pt.getY();
        double xMax = r.getMaxX();
        double yMin = r.getMinY();
        double yMax = r.getMaxY();
        if (x <= xMax + 5 && x >= xMax - 5 && y >= yMin && y <= yMax)
            onEdge = true;

        return onEdge;
    }


    /**
     * @return True if the point is on the line segment that represents the southern border of r
     */
    private boolean onSouthEdge(Point pt, Rectangle2D r)
    {
        if (pt == null || r == null)
            throw new IllegalArgumentException("Received null argument");

        boolean onEdge = false;
        double x = pt.getX();
        double y = pt.getY();
        double xMin = r.getMinX();
        double xMax = r.getMaxX();
        double yMax = r.getMaxY();
        if (x >= xMin && x <= xMax && y <= yMax + 5 && y >= yMax - 5)
            onEdge = true;
        return onEdge;
    }


    /**
     * @return True if the point is on the line segment that represents the west (left-hand side) border of r
     */
    private boolean onWestEdge(Point pt, Rectangle2D r)
    {
        if (pt == null || r == null)
            throw new IllegalArgumentException("Received null argument");

        boolean onEdge = false;
        double x = pt.getX();
        double y = pt.getY();
        double xMin = r.getMinX();
        double yMin = r.getMinY();
        double yMax = r.getMaxY();

        if (x >= xMin - 5 && x <= xMin + 5 && y >= yMin && y <= yMax)
            onEdge = true;

        return onEdge;
    }


    /**
     * @return True if the point is on the point that represents the northwestern corner of rectangle r
     */
    private boolean onNorthWestCorner(Point pt, Rectangle2D r)
    {
        if (pt == null || r == null)
            throw new IllegalArgumentException("Received null argument");

        boolean onCorner = false;
        double x = pt.getX();
        double y = pt.getY();
        double xMin = r.getMinX();
        double yMin = r.getMinY();
        if (x >= xMin - 5 && x <= xMin + 5 && y >= yMin - 5 && y <= yMin + 5)
            onCorner = true;
        return onCorner;
    }


    /**
     * @return True if the point is on the point that represents the northeastern corner of rectangle r
     */
    private boolean onNorthEastCorner(Point pt, Rectangle2D r)
    {
        if (pt == null || r == null)
            throw new IllegalArgumentException("Received null argument");

        boolean onCorner = false;
        double x = pt.getX();
        double y = pt.getY();
        double xMax = r.getMaxX();
        double yMin = r.getMinY();
        if (x <= xMax + 5 && x >= xMax - 5 && y >= yMin - 5 && y <= yMin + 5)
            onCorner = true;
        return onCorner;
    }


    /**
     * @return True if the point is on the point that represents the southeastern corner of rectangle r
     */
    private boolean onSouthEastCorner(Point pt, Rectangle2D r)
    {
        if (pt == null || r == null)
            throw new IllegalArgumentException("Received null argument");

        boolean onCorner = false;
        double x = pt.getX();
        double y = pt.getY();
        double xMax = r.getMaxX();
        double yMax = r.getMaxY();
        if (x <= xMax + 5 && x >= xMax - 5 && y <= yMax + 5 && y >= yMax - 5)
            onCorner = true;
        return onCorner;
    }


    /**
     * @return True if the point is on the point that represents the southwestern corner of rectangle r
     */
    private boolean onSouthWestCorner(Point pt, Rectangle2D r)
    {
        if (pt == null || r == null)
            throw new IllegalArgumentException("Received null argument");

        boolean onCorner = false;
        double x = pt.getX();
        double y = pt.getY();
        double xMin = r.getMinX();
        double yMax = r.getMaxY();
        if (x >= xMin - 5 && x <= xMin + 5 && y <= yMax + 5 && y >= yMax - 5)
            onCorner = true;
        return onCorner;
    }


    /**
     * Create a new view box starting at startPt and ending at endPt.
     */
    private void createViewBox(Point2D startPt, Point2D endPt)
    {
        if (startPt == null || endPt == null)
            throw new IllegalArgumentException("Received null argument");

        assert hitArea == HitArea.OUTSIDE_VIEWBOX && dragMode == DragMode.NEW_VIEWBOX;
        double x1 = startPt.getX();
        double y1 = startPt.getY();
        double x2 = endPt.getX();
        double y2 = endPt.getY();

        // Normalize, adjusting for dragging up or to the left
        double w = x2 - x1;
        double h = y2 - y1;
        // Dragging left or up gives a negative extent. Flipping the sign and shifting the origin
        // keeps the rectangle's x and y at its top-left. Example: from 100 to 60 gives x = 60, w =
        // 40.
        if (w < 0)
        {
            w *= -1;
            x1 -= w;
        }

        if (h < 0)
        {
            h *= -1;
            y1 -= h;
        }

        Rectangle2D pixels = new Rectangle2D.Double(x1, y1, w, h);

        applyViewBox(pixels);
    }


    /**
     * Redraw an existing view box at a new location.
     */
    private void moveViewBox(Point2D startPt, Point2D endPt)
    {
        if (startPt == null || endPt == null)
            throw new IllegalArgumentException("Received null argument");

        assert hitArea == HitArea.INSIDE_VIEWBOX && dragMode == DragMode.MOVE_VIEWBOX;
        Rectangle2D rect = selectedRect();
        Rectangle bounds = (Rectangle) getShape();

        double x = endPt.getX() - startPt.getX();
        double y = endPt.getY() - startPt.getY();
        // The offset is limited so the box stops flush against the panel edge instead of passing
        // it. Math.max and Math.min keep an already-outside box from being pushed further out.
        if (rect.getMaxX() + x > bounds.getMaxX())
        {
            // Would hit or pass the end
            x = Math.max(0, bounds.getMaxX() - rect.getMaxX());
        }
        else if (rect.getMinX() + x < bounds.getMinX())
        {
            // Would hit or pass the beginning
            x = Math.min(0, bounds.getMinX() - rect.getMinX());
        }

        if (rect.getMaxY() + y > bounds.getMaxY())
        {
            // Would hit or pass the end
            y = Math.max(0, bounds.getMaxY() - rect.getMaxY());
        }
        else if (rect.getMinY() + y < bounds.getMinY())
        {
            // Would hit or pass the beginning
            y = Math.min(0, bounds.getMinY() - rect.getMinY());
        }
        // selectedRect builds a new rectangle on each call, so changing it here does not touch the
        // stored zoom until applyViewBox.
        rect.setRect(rect.getX() + x, rect.getY() + y, rect.getWidth(), rect.getHeight());

        applyViewBox(rect);
    }


    /**
     * Drag the northern edge of the overview box (used for drawing and updating and cancelling)
     *
     * @param rect     The current selection rectangle
     * @return The updated rectangle
     */
    private Rectangle2D resizeNorthEdge(Rectangle2D rect, Point2D startPt, Point2D endPt)
    {
        if (rect == null || startPt == null || endPt == null)
            throw new IllegalArgumentException("Received null argument");

        assert hitArea == HitArea.NORTH_EDGE_OF_VIEWBOX && dragMode == DragMode.RESIZE_VIEWBOX;
        double dy = endPt.getY() - startPt.getY();
        // Moving the top edge shifts y by dy and shrinks the height by the same amount, so the
        // bottom edge stays put. Example: y 50, h 100, dy 20 gives y 70, h 80.
        rect.setRect(rect.getX(), rect.getY() + dy, rect.getWidth(), rect.getHeight() + dy * -1);

        // The stored rect may have a negative size after crossing the opposite edge. Only the
        // normalized copy goes to the zoom, while the raw rect is returned so later events
        // continue from it.
        applyViewBox(normalizeRect(rect));
        return rect;
    }


    /**
     * Drag the eastern edge of the overview box (used for drawing and updating and cancelling)
     *
     * @param rect     The current selection rectangle
     * @return The updated rectangle
     */
    private Rectangle2D resizeEastEdge(Rectangle2D rect, Point2D start, Point2D end)
    {
        if (rect == null || start == null || end == null)
            throw new IllegalArgumentException("Received null argument");
        assert hitArea == HitArea.EAST_EDGE_OF_VIEWBOX && dragMode == DragMode.RESIZE_VIEWBOX;
        double dx = end.getX() - start.getX();
        rect.setRect(rect.getX(), rect.getY(), rect.getWidth() + dx, rect.getHeight());
        applyViewBox(normalizeRect(rect));
        return rect;
    }


    /**
     * Drag the southern  edge of the overview box (used for drawing and updating and cancelling)
     *
     * @param rect     The current selection rectangle
     * @return The updated rectangle
     */
    private Rectangle2D resizeSouthEdge(Rectangle2D rect, Point2D startPt, Point2D endPt)
    {
        if (rect == null || startPt == null || endPt == null)
            throw new IllegalArgumentException("Received null argument");

        assert hitArea == HitArea.SOUTH_EDGE_OF_VIEWBOX && dragMode == DragMode.RESIZE_VIEWBOX;
        double dy = endPt.getY() - startPt.getY();
        rect.setRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight() + dy);
        applyViewBox(normalizeRect(rect));
        return rect;
    }


    /**
     * Drag the western  edge of the overview box (used for drawing and updating and cancelling)
     *
     * @param rect     The current selection rectangle
     * @return The updated rectangle
     */
    private Rectangle2D resizeWestEdge(Rectangle2D rect, Point2D startPt, Point2D endPt)
    {
        if (rect == null || startPt == null || endPt == null)
            throw new IllegalArgumentException("Received null argument");

        assert hitArea == HitArea.WEST_EDGE_OF_VIEWBOX && dragMode == DragMode.RESIZE_VIEWBOX;
        double dx = endPt.getX() - startPt.getX();
        // The left edge moves by dx and the width shrinks by the same amount, so the right edge
        // stays fixed.
        rect.setRect(rect.getX() + dx, rect.getY(), rect.getWidth() + dx * -1, rect.getHeight());
        applyViewBox(normalizeRect(rect));
        return rect;
    }


    /**
     * Continue a drag starting from the northwestern corner of the overview box (used for drawing and updating and cancelling)
     *
     * @param rect     The current selection rectangle (may be larger precision than what the view box holds, which is fraction of the panel 0-1.0)
     * @return On completion of the drag, the updated rectangle (used for tracking)
     */
    private Rectangle2D resizeNorthWestCorner(Rectangle2D rect, Point2D startPt, Point2D endPt)
    {
        if (rect == null || startPt == null || endPt == null)
            throw new IllegalArgumentException("Received null argument");

        assert hitArea == HitArea.NORTH_WEST_CORNER_OF_VIEWBOX && dragMode == DragMode.RESIZE_VIEWBOX;
        double dx = endPt.getX() - startPt.getX();
        double wx = dx * -1;
        double dy = endPt.getY() - startPt.getY();
        double hy = dy * -1;

        rect.setRect(rect.getX() + dx, rect.getY() + dy, rect.getWidth() + wx, rect.getHeight() + hy);
        applyViewBox(normalizeRect(rect));
        return rect;
    }


    /**
     * Continue a drag starting from the northeastern corner of the overview box (used for drawing and updating and cancelling)
     *
     * @param rect     The current selection rectangle (may be larger precision than what the view box holds, which is fraction of the panel 0-1.0)
     * @return On completion of the drag, the updated rectangle (used for tracking)
     */
    private Rectangle2D resizeNorthEastCorner(Rectangle2D rect, Point2D startPt, Point2D endPt)
    {
        if (rect == null || startPt == null || endPt == null)
            throw new IllegalArgumentException("Received null argument");

        assert hitArea == HitArea.NORTH_EAST_CORNER_OF_VIEWBOX && dragMode == DragMode.RESIZE_VIEWBOX;
        double dx = endPt.getX() - startPt.getX();
        double dy = endPt.getY() - startPt.getY();

        rect.setRect(rect.getX(), rect.getY() + dy, rect.getWidth() + dx, rect.getHeight() + dy * -1);
        applyViewBox(normalizeRect(rect));
        return rect;
    }


    /**
     * Continue a drag starting from the southeastern corner of the overview box (used for drawing and updating and cancelling)
     *
     * @param rect     The current selection rectangle (may be larger precision than what the view box holds, which is fraction of the panel 0-1.0)
     * @return On completion of the drag, the updated rectangle (used for tracking)
     */
    private Rectangle2D resizeSouthEastCorner(Rectangle2D rect, Point2D startPt, Point2D endPt)
    {
        if (rect == null || startPt == null || endPt == null)
            throw new IllegalArgumentException("Received null argument");

        assert hitArea == HitArea.SOUTH_EAST_CORNER_OF_VIEWBOX && dragMode == DragMode.RESIZE_VIEWBOX;
        double dx = endPt.getX() - startPt.getX();
        double dy = endPt.getY() - startPt.getY();

        rect.setRect(rect.getX(), rect.getY(), rect.getWidth() + dx, rect.getHeight() + dy);
        applyViewBox(normalizeRect(rect));
        return rect;
    }


    /**
     * Continue a drag starting from the southwestern corner of the overview box (used for drawing and updating and cancelling)
     *
     * @param rect     The current selection rectangle (may be larger precision than what the view box holds, which is fraction of the panel 0-1.0)
     * @return On completion of the drag, the updated rectangle (used for tracking)
     */
    private Rectangle2D resizeSouthWestCorner(Rectangle2D rect, Point2D startPt, Point2D endPt)
    {
        if (rect == null || startPt == null || endPt == null)
            throw new IllegalArgumentException("Received null argument");

        assert hitArea == HitArea.SOUTH_WEST_CORNER_OF_VIEWBOX && dragMode == DragMode.RESIZE_VIEWBOX;
        double dx = endPt.getX() - startPt.getX();
        double wx = dx * -1;
        double dy = endPt.getY() - startPt.getY();

        rect.setRect(rect.getX() + dx, rect.getY(), rect.getWidth() + wx, rect.getHeight() + dy);
        applyViewBox(normalizeRect(rect));
        return rect;
    }


    /**
     * Arrange a drawn rectangle so that it has positive dimensions, rather than a negative width or height
     *
     * @return A new rectangle with non-negative width and height
     */
    private Rectangle2D normalizeRect(Rectangle2D rect)
    {
        if (rect == null)
            throw new IllegalArgumentException("received null argument");

        Rectangle2D newRect;

        double x = rect.getX();
        double y = rect.getY();
        double w = rect.getWidth();
        double h = rect.getHeight();
        // A negative width means the right edge is left of x. Adding it moves x there. Example: x
        // 100, w -30 gives x 70, w 30.
        if (rect.getWidth() < 0)
        {
            w *= -1;
            x += rect.getWidth();
        }

        if (rect.getHeight() < 0)
        {
            h *= -1;
            y += rect.getHeight();
        }
        newRect = new Rectangle2D.Double(x, y, w, h);

        return newRect;
    }


    /**
     * Update the model's zoom to match the given pixel rectangle
     */
    private void applyViewBox(Rectangle2D rect)
    {
        ViewBox newZoom = toNormalizedRect(rect);
        SpectrumView mirror = panel.getChart().getModel();
        ZoomController zc = mirror.getZoomController();
        // The model's zoom is changed in SERIAL mode, while resets elsewhere in this class use
        // SINGLE.
        zc.setZoom(newZoom, ZoomController.ZoomMode.SERIAL, false);
    }
}
