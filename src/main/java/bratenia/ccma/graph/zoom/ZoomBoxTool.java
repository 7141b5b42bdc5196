/*
 * Lets the user drag a rectangle over a spectrum view and turns it into a zoom request on release.
 * A qualifying mouse press collapses the box to the press point. applyDrag then grows the box from
 * an anchor carried as drag data. mouseReleased either discards a box under 25 square pixels or
 * hands its plot-relative fractions to the view's ZoomController. zoomBox and its padded
 * dirtyBounds are shared by painting and repaint requests, and dispose must be called to remove
 * the three installed listeners.
 */
package bratenia.ccma.graph.zoom;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.util.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Defines a graphical interactor (or "tool") for selecting a zoom rectangle in
 * an instance of a graph that extends ZoomableGraph.
 * @see ZoomableGraph
 */
public final class ZoomBoxTool extends PlotComponentState {
  private static final BasicStroke boxStroke = new BasicStroke(1.0f);
  /**
   * Current drag rectangle in view pixels; zero-sized when no drag is in progress.
   */
  private final Rectangle zoomBox = new Rectangle();
  /**
   * zoomBox grown by 2 pixels on every side so the outline is fully repainted; also serves as the
   * tool's shape.
   */
  private final Rectangle dirtyBounds = new Rectangle();
  private Color boxColor;
  private Color fillColor;
  private MouseListener mouseListener;
  private GraphViewListener zoomListener;
  private PrefListener preferenceListener;
  
  public ZoomBoxTool(GraphViewBase graph) {
    super(graph);
    updateBoxBounds(0, 0, 0, 0);
    
    this.installListeners();
    // Must follow installListeners, which assigns preferenceListener; the direct call loads the
    // initial colours, so paint never sees them null.
    preferenceListener.prefChanged("platform.graphs.color.zoombox");
  }
  
  public void dispose() {
    uninstallListeners();
  }
  
  private void installListeners() {
    final SpectrumView view = getDataSet();
    final GraphSettings settings = getChart();
    
    mouseListener = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        // A drag starts only on a primary-button press that is not shift-only and happens outside
        // selection mode.
        boolean start = UiHelper.isPrimaryButtonClick(event) &&
                        !UiHelper.isShiftOnly(event) &&
                        !settings.isSelectionMode();
        if (start) {
          // The zero-size box at the press point supplies the anchor that applyDrag reads when it
          // gets no drag data.
          updateBox(new Point2D.Double(event.getX(), event.getY()));
          view.dispatchEvent(event);
        }
      }
    };
    view.addMouseListener(mouseListener);
    
    zoomListener = new EmptyGraphListener() {
      @Override
      public void onRangeChanged(ViewBox zoom) {
        // The old box area is repainted before the box collapses to the origin, so a stale outline
        // is erased once the range changes.
        view.repaint(zoomBox);
        updateBox(new Point());
      }
      
      @Override
      public void onReset() {
        view.repaint(zoomBox);
        updateBox(new Point());
      }
    };
    view.addListener(zoomListener);
    
    preferenceListener = new PrefListener() {
      @Override
      public void prefChanged(String id) {
        if ("platform.graphs.color.zoombox".equals(id)) {
          boxColor = Prefs.getColor("platform.graphs.color.zoombox");
          fillColor = ImageUtils.withOpacity(boxColor, 0.1f);
          view.repaint(zoomBox);
        }
      }
    };
    Prefs.addListener(preferenceListener, "platform.graphs.color.zoombox");
  }
  
  private void uninstallListeners() {
    getDataSet().removeMouseListener(mouseListener);
    getDataSet().removeListener(zoomListener);
    Prefs.removeListener(preferenceListener);
  }
  
  /**
   * Converts the pixel box into fractions of the plot bounds. With plot x=100 and width=400, a box
   * at x=200 with width 100 gives left=0.25 and right=0.5. The zoom is applied in SINGLE mode, so
   * it is recorded for undo, and animated.
   */
  private void zoomToBox(Rectangle2D box) {
    ZoomController controller = getDataSet().getZoomController();
    ViewBox zoom = controller.getCurrentZoom();
    
    if (!isBoxTooSmall()) {
      Rectangle bounds = getDataSet().getPlotBounds();
      
      // compute relative coordinates [0, 1]
      double left =   (box.getX() - bounds.getX())      / bounds.width;
      double top =    (box.getY() - bounds.getY())      / bounds.height;
      double right =  left        + box.getWidth()      / bounds.width;
      double bottom = top         + box.getHeight()     / bounds.height;
      
      ViewBox zoom2;
      if (zoom == null) {
        zoom2 = new ViewBox(left, right, top, bottom);
      } else {
        zoom2 = new ViewBox(zoom, left, right, top, bottom);
      }
      
      controller.setZoom(zoom2, ZoomController.ZoomMode.SINGLE, true);
    }
  }
  
  private void updateBox(Point2D point) {
    if (point != null) {
      updateBoxBounds(point.getX(), point.getY(), 0, 0);
    }
  }
  
  /**
   * Repaints the old dirty area, plus the new one when the box is non-empty; an empty box
   * therefore only erases. A box (10,10,20,20) gives dirty bounds (8,8,24,24).
   */
  private void updateBoxBounds(double x, double y, double width, double height) {
    final int tolerance = 2;
    Rectangle previous = new Rectangle(dirtyBounds);
    
    zoomBox.setRect(x, y, width, height);
    dirtyBounds.setRect(zoomBox.getX() - tolerance,
                        zoomBox.getY() - tolerance,
                        zoomBox.getWidth() + 2*tolerance,
                        zoomBox.getHeight() + 2*tolerance);
    
    if (!zoomBox.isEmpty()) {
      Rectangle2D.union(previous, dirtyBounds, previous);
    }
    
    getDataSet().repaint(previous);
  }
  
  /**
   * Area test: a 4x6 box (24) is too small, and a 5x5 box (25) is not.
   */
  private boolean isBoxTooSmall() {
    return zoomBox.getHeight() * zoomBox.getWidth() < 25;
  }
  
  @Override
  public boolean isVisible() {
    return !zoomBox.isEmpty() && !isBoxTooSmall();
  }

  @Override
  public Shape getShape() {
    return dirtyBounds;
  }

  @Override
  public void paint(Graphics2D g) {
    g.setColor(boxColor);
    g.setStroke(boxStroke);
    g.draw(zoomBox);
    g.setColor(fillColor);
    g.fill(zoomBox);
  }

  @Override
  public Object applyDrag(Point2D start, Point2D end, Object data) {
    // The caller's data is used as the anchor; when it is null, the box corner set on press is
    // used instead. Min/max normalise reverse drags: anchor (50,50) and end (30,70) give box
    // (30,50,20,20).
    Point2D anchor = (Point2D) data;
    
    if (anchor == null) {
      // store last position of zoom box
      anchor = new Point2D.Double(zoomBox.getX(), zoomBox.getY());
    }
    
    // these are the leftmost/rightmost x and upper/lower y coordinates
    double x1 = Math.min(end.getX(), anchor.getX());
    double x2 = Math.max(end.getX(), anchor.getX());
    double y1 = Math.min(end.getY(), anchor.getY());
    double y2 = Math.max(end.getY(), anchor.getY());
    
    updateBoxBounds(x1, y1, x2 - x1, y2 - y1);
    
    return anchor;
  }

  @Override
  public void mouseReleased(MouseEvent event) {
    super.mouseReleased(event);
    if (UiHelper.isPrimaryButtonClick(event)) {
      // A zero-area box also takes this branch, so the release is forwarded to the view and no
      // zoom happens.
      if (isBoxTooSmall()) {
        updateBox(new Point());
        getDataSet().dispatchEvent(event);
      } else if (zoomBox != null && zoomBox.getHeight() != 0.0
                                 && zoomBox.getWidth() != 0.0) {
        zoomToBox(zoomBox.getBounds2D());
        updateBox(new Point());
      }
    }
  }
  
  @Override
  public void updateCursor(Point location, GraphPanel canvas) {
    canvas.setCursor(CursorFactory.getCrosshairCursor(getDataSet().getForeground()));
  }
  
  public static boolean isActiveTool(SpectrumView view) {
    if (view == null) {
      return false;
    }
    
    return view.getFocusedItem() instanceof ZoomBoxTool;
  }
}
