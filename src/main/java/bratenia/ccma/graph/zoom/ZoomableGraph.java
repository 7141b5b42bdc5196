package bratenia.ccma.graph.zoom;

import bratenia.ccma.graph.view.AbstractGraphPanel;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.util.command.GraphicsThreads;

import java.awt.geom.Rectangle2D;

/**
 * Base class for graphs that own a ZoomController. Subclasses draw whatever box the controller
 * applies.
 */
public abstract class ZoomableGraph extends AbstractGraphPanel {
  private final ZoomController zoomController;
  
  public ZoomableGraph(GraphViewBase model) {
    super(model);
    this.zoomController = new ZoomController(model, this);
  }
  
  @Override
  public void reset() {
    // The controller resets first, so its spectrum listener is removed before the panel state is
    // cleared.
    zoomController.reset();
    super.reset();
  }
  
  protected abstract void setAnimationEnabled(boolean enable);

  /**
   * Called when a requested zoom is rejected as invalid.
   */
  protected abstract void onInvalidZoom();

  public ZoomController getZoomController() {
    return zoomController;
  }
  
  protected abstract void applyZoom(ViewBox zoom);
  
  /**
   * Called by the animation thread: while an animation runs (tracking false) the graph's cursor is
   * frozen, so it does not follow the mouse over a moving view.
   */
  void setZoomTracking(final boolean tracking) {
    GraphicsThreads.invokeLater(new Runnable() {
      @Override
      public void run() {
        setCursorFrozen(!tracking);
      }
    });
  }
  
  /**
   * Called by the animation thread when its last step is queued; ends what setZoomTracking(false)
   * started.
   */
  void resumeZoomTracking() {
    setZoomTracking(true);
  }
  
  /**
   * Narrows the unzoomed data bounds to the current zoom box. ViewBox y fractions count up from
   * the bottom edge, so they are flipped against top.
   */
  @Override
  public Rectangle2D getDataBounds() {
    Rectangle2D bounds = super.getDataBounds();
    double x = bounds.getX();
    double right = bounds.getX() + bounds.getWidth();
    double y = bounds.getY();
    double top = bounds.getY() + bounds.getHeight();
    double width = right - x;
    double height = top - y;
    
    assert x <= right : "assertion 1";
    assert y <= top : "assertion 2";
    
    ViewBox zoom = zoomController.getCurrentZoom();
    assert zoom != null;
    
    double zoomLeft   = x + width  * zoom.getXMin();
    double zoomRight  = x + width  * zoom.getXMax();
    double zoomBottom = top - height * zoom.getYMin();  //  in screen
                                                        //  coordinates,
                                                        //  bottom is
                                                        //  *up* *from*
                                                        //  top
    double zoomTop    = top - height * zoom.getYMax();  //  ditto
    
    // Each edge is clamped into the base bounds, so a box beyond 0..1 never reaches past the data.
    double minX = Math.min(Math.max(zoomLeft, x), right);
    double maxX = Math.min(Math.max(zoomRight, x), right);
    double minY = Math.min(Math.max(zoomTop, y), top);
    double maxY = Math.min(Math.max(zoomBottom, y), top);
    
    return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
  }
  
  /**
   * Unzoomed bounds; every zoom fraction in this package is relative to these.
   */
  public Rectangle2D getBaseBounds() {
    return super.getDataBounds();
  }
  
  /**
   * Converts a value between 0.0 and 1.0 to an x pixel location in the graph.
   * @param fraction a value between 0.0 and 1.0 with the left of the graph at 0
   * and the right at 1.0.
   * @return a pixel location (x, horizontal) in the graph.
   */
  public int fractionToPixel(double fraction) {
    Rectangle2D bounds = getBaseBounds();
    double width = bounds.getWidth();
    double pixel = width * fraction;
    
    if (pixel < 0) {
      pixel = 0.0;
    }
    
    // Keeps the result inside the last pixel column: a fraction of 1.0 on width 200 gives pixel
    // 199.
    if (pixel >= width) {
      pixel = width - 1;
    }
    
    return (int) Math.ceil(bounds.getX() + pixel);
  }
}
