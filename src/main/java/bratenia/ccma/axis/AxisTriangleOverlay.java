/*
 * Draws and drags small triangle handles for selection rectangles that a subclass supplies. The
 * horizontal rectangles are reduced to their center X values and the vertical ones to their max Y
 * values. Each value becomes a triangle placed at the plot bounds' max-Y edge (horizontal) or
 * max-X edge (vertical). updateGeometry rebuilds all triangles and hit boxes when the chart's
 * "user_input" or "spctrum" property changes, when the view range changes or closes, when the
 * rectangles change, and when a left-button drag ends. applyDrag turns mouse motion into data-unit
 * deltas and hands them to the subclass's updateValue. The subclass's private data travels inside
 * the DragState that the caller passes back on the next call.
 */
package bratenia.ccma.axis;

import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.ImageUtils;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <div>Base class for the axis triangle handles of selection rectangles.</div>
 * <div>Responsibilities:</div>
 * <ol>
 * <li>listen to model and view and update the triangle geometry</li>
 * <li>paint the triangle handles</li>
 * <li>respond to mouse drags on the handles</li>
 * <li>instruct derived classes to update values in response to drags</li>
 * </ol>
 */
public abstract class AxisTriangleOverlay extends PlotComponentState {
  /**
   * Listeners are attached here, so release() must be called to detach this overlay from the chart
   * and the data set.
   */
  public AxisTriangleOverlay(GraphViewBase view) {
    super(view);
    addListeners();
  }
  
  public void release() {
    removeListeners();
  }
  
  private final void addListeners() {
    removeListeners(); // prevent multiple AxisTriangleOverlay.this listeners
    
    modelListener = new StateListener() {
      //
      // rebuild geometry on user input and spectrum changes
      //
      
      @Override
      public void onStateChanged(ObservableState state, String property) {
        // Only these two property names rebuild the geometry. The strings must match the keys
        // registered below character for character.
        if ("user_input".equals(property) || "spctrum".equals(property)) {
          updateGeometry();
        }
      }
    }; // modelListener
    
    GraphSettings chart = getChart();
    chart.addPropertyListener(modelListener, "user_input");
    chart.addPropertyListener(modelListener, "spctrum");
    
    // view change listener
    viewListener = new EmptyGraphListener() {
      @Override
      public void onClose() {
        updateGeometry();
      }
      
      @Override
      public void onRangeChanged(ViewBox box) {
        updateGeometry();
      }
    };
    // A range change moves the screen position of the same data values, so the triangles must be
    // rebuilt even though the selections did not change.
    getDataSet().addListener(viewListener);
  }
  
  private final void removeListeners() {
    getChart().removeListener(modelListener);
    getDataSet().removeListener(viewListener);
  }
  
  /**
   * Protocol: on a press the caller passes fq as null and the closest triangle under the mouse
   * starts a drag. Later calls pass back the object returned last time. The return value is always
   * the current dragState2 field, so a press that hits no triangle returns whatever that field
   * held.
   */
  @Override
  public final Object applyDrag(Point2D mouse1, Point2D mouse2, Object fq) {
    final GraphSettings chart = getChart();
    // No dragging is possible without a loaded spectrum or while the chart is not interactive.
    boolean drag = ((chart.getSpectrum() != null) && chart.isInteractive());
    
    if (drag) {
      if (fq == null) { // initial press
        final AxisTriangle tri = triangleAt(mouse1);
        if (tri == null) {
          drag = false;
        } else {
          // The selection count is recorded at press time so that later calls can notice if the
          // selection list was replaced in the meantime.
          int count = tri.isHorizontal() ? horizontalRects.size() : verticalRects.size();
          dragState2 = new DragState(tri.getIndex(), tri.isHorizontal(), count, null);
        }
      } else {
        dragState2 = (DragState)fq;
        
        // abort drag if selections modified!
        int count = dragState2.horizontal ? horizontalRects.size() : verticalRects.size();
        // When the count differs, no value is updated on this call, but the stored state is still
        // returned.
        if (count != dragState2.count) {
          drag = false;
        }
      }
    }
    
    if (drag) {
      final int ix = dragState2.index;
      final int count = dragState2.count;
      assert ix != -1;
      
      if (dragState2.horizontal) {
        // dragging horizontal triangle
        double delta = getDataSet().screenToDataValue(mouse2.getX(), true) - getDataSet().screenToDataValue(mouse1.getX(), true);
        // The delta is measured in data units. For example, if mouse1 maps to 5.0 and mouse2 to
        // 5.2, the delta is 0.2 and a center of 5.1 is offered as 5.3. The center is read from
        // horizontalCenters, which changes only when the subclass calls setHorizontalRects.
        if (delta != 0) {
          double c = horizontalCenters[ix];
          final Object data = updateValue(ix, c, c + delta, true, dragState2.data);
          // Index and count are kept and only the subclass's data is replaced, so the abort check
          // above keeps comparing against the press-time count.
          dragState2 = new DragState(ix, true, count, data);
        }
      } else {
        // dragging vertical triangle
        double delta = getDataSet().screenToDataValue(mouse2.getY(), false) - getDataSet().screenToDataValue(mouse1.getY(), false);
        if (delta != 0) {
          double c = verticalMaxes[ix];
          // The vertical target is clamped at zero: a max of 0.3 dragged by -0.5 gives 0, not
          // -0.2. Horizontal centers are not clamped.
          c = Math.max(0, c + delta);
          final Object data = updateValue(ix, verticalMaxes[ix], c, false, dragState2.data);
          dragState2 = new DragState(ix, false, count, data);
        }
      }
    }
    
    return dragState2;
  }
  
  /**
   * Instructs derived class to set internal state and take external action to
   * reflect the drag action. Called repeatedly as drag proceeds.
   * 
   * @param ix
   *          selection index
   * @param c1
   *          current center or top
   * @param c2
   *          dragged center or top
   * @param horizontal
   *          are we dragging horizontal triangle?
   * @param staticDragData
   *          data returned by previous call which must be kept between method
   *          invocations
   * @return data needing to be maintained between method invocations
   */
  protected abstract Object updateValue(int ix, double c1, double c2, boolean horizontal, Object staticDragData);
  
  /**
   * Only the left button ends a drag. The rebuild is needed because the active test includes the
   * handle being dragged, so a handle that was active only because of the drag can change state.
   */
  @Override
  public void mouseReleased(MouseEvent e) {
    super.mouseReleased(e);
    if (e.getButton() == MouseEvent.BUTTON1) {
      dragState2 = null;
      updateGeometry();
    }
  }
  
  /**
   * horizontalFill holds the hit boxes of both horizontal and vertical handles, because
   * addTriangle appends every box to it.
   */
  @Override
  public Shape getShape() {
    Shape shape;
    if (isVisible()) {
      shape = horizontalFill;
    } else {
      shape = EMPTY_BOUNDS;
    }
    return shape;
  }
  
  /**
   * @return the handle bounds for the horizontal (else vertical)
   *         axis selection handles
   */
  public Shape getHandleShape(boolean horizontal) {
    Shape shape;
    if (isVisible()) {
      if (horizontal) {
        shape = horizontalPath;
      } else {
        shape = verticalPath;
      }
    } else {
      shape = EMPTY_BOUNDS;
    }
    return shape;
  }
  
  /**
   * Set the base color used when displaying handles. From it, translucent
   * configurations are derived.
   */
  public void setBaseColor(Color color) {
    // A null color or an unchanged color is ignored, and then no repaint happens.
    if ((color != null) && (!color.equals(palette.base))) {
      palette = new Palette(color);
      getCanvas().repaint();
    }
  }
  
  public Color getBaseColor() {
    return palette.base;
  }
  
  /**
   * With no spectrum loaded, getShape and getHandleShape return EMPTY_BOUNDS.
   */
  @Override
  public boolean isVisible() {
    return super.isVisible() && (getChart().getSpectrum() != null);
  }
  
  /**
   * Draws from the lists filled by the last updateGeometry. Horizontal handles are painted first,
   * so vertical ones end up on top where they overlap.
   */
  @Override
  public void paint(Graphics2D g) {
    // paint horizontal triangles
    for (int ix = 0; ix < horizontalTriangles.size(); ix++) {
      paintTriangle(g, ix, true);
    }
    
    // paint vertical triangles
    for (int ix = 0; ix < verticalTriangles.size(); ix++) {
      paintTriangle(g, ix, false);
    }
  }
  
  /** paints triangle and possibly preview line for the supplied index (i.e. selection).*/
  private void paintTriangle(Graphics2D g, int ix, final boolean horizontal) {
    // Only triangles whose inside flag is set are drawn. The others still count as pick targets in
    // triangleAt and in the hit boxes.
    final AxisTriangle tri = horizontal ? horizontalTriangles.get(ix) : verticalTriangles.get(ix);
    
    // paint selection triangle
    boolean inside = tri.isInside();
    if (inside) {
      g.setStroke(mediumStroke);
      
      // The orientation passed is the triangle's own.
      final boolean canDrag = canDrag(ix, horizontal);
      
      // whiteout background
      g.setColor(getCanvas().getBackground());
      // The background fill hides plot content under the handle, so the translucent palette colors
      // that follow blend with the background instead of the trace.
      g.fill(tri);
      
      // A handle that cannot be dragged keeps only the background fill and its outline.
      if (canDrag) {
        // fill color
        final Color bg = triangleColor(ix, horizontal, true);
        g.setColor(bg);
        g.fill(tri);
      }
      
      // border color
      final Color fg = triangleColor(ix, horizontal, false);
      g.setColor(fg);
      g.draw(tri);
      
      // paint drag line for snapped selections
      final boolean showPreviewDragLine = isSnapped(ix, horizontal);
      // isSnapped returns false in this class, so the line appears only when a subclass overrides
      // it.
      if (showPreviewDragLine) {
        paintDragLine(g, ix, horizontal);
      }
    }
  }
  
  /**
   * paints a short line beside the plot as a wide background-colored line
   * with a thin triangle-colored line on top.
   */
  private void paintDragLine(Graphics2D g, int ix, boolean horizontal) {
    // For a horizontal anchor at x = 140 the line runs from 133 to 147, 12 px beyond the plot's
    // bottom edge. For a vertical handle the same is done along Y, beyond the right edge.
    // Coordinates are truncated to int.
    final SpectrumView dataSet = getDataSet();
    final AxisTriangle tri = horizontal ? horizontalTriangles.get(ix) : verticalTriangles.get(ix);
    final Point2D p = tri.getPoint();
    final int length = 7;
    final int overshoot = 12;
    final Rectangle2D plot = dataSet.getPlotBounds();
    
    int x1, x2, y1, y2;
    if (horizontal) {
      double x = p.getX();
      x1 = (int)x - length;
      x2 = (int)x + length;
      y1 = (int)(plot.getY() + plot.getHeight()) + overshoot;
      y2 = y1;
    } else {
      double y = p.getY();
      y1 = (int)y - length;
      y2 = (int)y + length;
      x1 = (int)(plot.getX() + plot.getWidth()) + overshoot;
      x2 = x1;
    }
    
    // paint wide background-colored line
    g.setStroke(wideStroke);
    g.setColor(getCanvas().getBackground());
    g.drawLine(x1, y1, x2, y2);
    
    // paint triangle border color on top
    g.setColor(triangleColor(ix, horizontal, false));
    g.setStroke(thinStroke);
    g.drawLine(x1, y1, x2, y2);
  }
  
  /**
   * Reads the two flags from the stored triangle and delegates to the overridable paletteColor.
   * The palette is read once into a local so that both work with the same palette.
   */
  protected final Color triangleColor(int ix, boolean horizontal, final boolean dragStyle) {
    final AxisTriangle tri = horizontal ? horizontalTriangles.get(ix) : verticalTriangles.get(ix);
    final boolean highlighted = tri.isHighlighted();
    final boolean inside = tri.isInside();
    
    final Palette palette = this.palette;
    return paletteColor(palette, ix, horizontal, dragStyle, highlighted, inside);
  }
  
  /**
   * Fill (dragStyle true): active when both highlighted and inside are set, otherwise faint.
   * Outline: base when both are set, otherwise normal. Subclasses may override this to color
   * handles per index.
   */
  protected Color paletteColor(final Palette palette, int ix, boolean horizontal, final boolean dragStyle, final boolean highlighted, final boolean inside) {
    Preconditions.checkArgument(ix >= 0);
    Preconditions.checkArgument(horizontal || !horizontal);
    Preconditions.checkNotNull(palette);
    
    final Color base = palette.base;
    final Color alpha = palette.normal;
    final Color beta = palette.faint;
    final Color fillDragActive = palette.active;
    
    final Color c;
    if (dragStyle) {
      if (highlighted && inside) {
        c = fillDragActive;
      } else {
        c = beta;
      }
    } else {
      if (highlighted && inside) {
        c = base;
      } else {
        c = alpha;
      }
    }
    return c;
  }
  
  /**
   * Every handle is draggable in this class. An override returning false suppresses the colored
   * fill in paintTriangle.
   */
  protected boolean canDrag(int ix, boolean horizontal) {
    assert ix != -1;
    assert horizontal != !horizontal; // true
    return true;
  }
  
  protected boolean isSnapped(int ix1, boolean horizontal) {
    assert ix1 != -1;
    assert horizontal != !horizontal; // true
    return false;
  }
  
  /**
   * @return true while a triangle of the given orientation is being dragged.
   */
  protected final boolean isDragging(boolean horizontal) {
    return (dragState2 != null) && (dragState2.horizontal == horizontal);
  }
  
  /**
   * @return index of the horizontal triangle being dragged, or -1.
   */
  protected int draggingIndex() {
    int dragIndex = -1;
    if ((dragState2 != null) && dragState2.horizontal) {
      dragIndex = dragState2.index;
    }
    return dragIndex;
  }
  
  /**
   * A null list is treated as empty. While a drag is in progress the count may not change, which
   * keeps index positions valid for the DragState.
   */
  protected final void setHorizontalRects(List<? extends Rectangle2D> rects) {
    if (rects == null) {
      rects = Collections.emptyList();
    }
    
    if (dragState2 != null && (rects.size() != horizontalRects.size())) {
      throw new IllegalArgumentException("Number of horizontal rectangles changed during drag!");
    }
    
    // Rectangle2D.equals compares coordinates, so passing equal rectangles skips the copy and the
    // rebuild. The list is copied, but the rectangles themselves are shared with the caller.
    if (!rects.equals(horizontalRects)) {
      horizontalRects = new ArrayList<Rectangle2D>(rects);
      horizontalCenters = new Double[horizontalRects.size()];
      for (int ix = 0; ix < horizontalRects.size(); ix++) {
        final Rectangle2D r = horizontalRects.get(ix);
        // For example, a rectangle at x = 2 with width 4 gives a center of 4. The array indices
        // match the rectangle indices and the triangle indices.
        horizontalCenters[ix] = r.getCenterX();
      }
      updateGeometry();
    }
  }
  
  protected final void setVerticalRects(List<? extends Rectangle2D> rects) {
    if (rects == null) {
      rects = Collections.emptyList();
    }
    
    if (dragState2 != null && (rects.size() != verticalRects.size())) {
      throw new IllegalArgumentException("Number of vertical rectangles changed during drag!");
    }
    
    if (!rects.equals(verticalRects)) {
      verticalRects = new ArrayList<Rectangle2D>(rects);
      verticalMaxes = new Double[verticalRects.size()];
      for (int ix = 0; ix < verticalRects.size(); ix++) {
        final Rectangle2D r = verticalRects.get(ix);
        // The handle tracks the selection's max Y. For example, y = 0.2 with height 0.5 gives 0.7.
        verticalMaxes[ix] = r.getMaxY();
      }
      updateGeometry();
    }
  }
  
  private final void updateGeometry() {
    // All three paths are reset first because addTriangle only appends to them. Without the reset,
    // stale hit boxes would pile up.
    horizontalFill.reset();
    horizontalPath.reset();
    verticalPath.reset();
    buildHorizontalTriangles();
    buildVerticalTriangles();
    getDataSet().repaint();
  }
  
  private final void buildHorizontalTriangles() {
    horizontalTriangles.clear();
    
    // Data bounds are in data units, the same units as the stored centers.
    final Rectangle2D plot = getDataSet().getDataBounds();
    final double min = plot.getX();
    final double max = plot.getX() + plot.getWidth();
    
    for (int ix = 0; ix < horizontalCenters.length; ix++) {
      final boolean active = isHorizontalActive(ix);
      if (active) {
        // An active handle outside the visible range is pinned to the nearest edge with inside set
        // to false. For example, with a range of 0..10, a center of 12 is placed at 10. An
        // inactive handle keeps its raw center with inside set to true.
        if (horizontalCenters[ix] < min) {
          addTriangle(ix, min, false, active, true);
        } else if (horizontalCenters[ix] > max) {
          addTriangle(ix, max, false, active, true);
        } else {
          addTriangle(ix, horizontalCenters[ix], true, active, true);
        }
      } else {
        addTriangle(ix, horizontalCenters[ix], true, active, true);
      }
    }
  }
  
  private final void buildVerticalTriangles() {
    verticalTriangles.clear();
    
    // Same as the horizontal case, but along the data bounds' Y range using the stored maxes.
    final Rectangle2D plot = getDataSet().getDataBounds();
    final double min = plot.getY();
    final double max = plot.getY() + plot.getHeight();
    
    for (int ix = 0; ix < verticalMaxes.length; ix++) {
      final boolean active = isVerticalActive(ix);
      if (active) {
        if (verticalMaxes[ix] < min) {
          addTriangle(ix, min, false, active, false);
        } else if (verticalMaxes[ix] > max) {
          addTriangle(ix, max, false, active, false);
        } else {
          addTriangle(ix, verticalMaxes[ix], true, active, false);
        }
      } else {
        addTriangle(ix, verticalMaxes[ix], true, active, false);
      }
    }
  }
  
  /**
   * Worked example, horizontal, center2 = 100 and top = 300. The base is 294, giving corners
   * (100,294), (106,306) and (94,306), and a hit box of x 86..114 by y 286..314. The vertical case
   * swaps the axes: corners (294,100), (306,106), (306,94) and a box of x 286..314 by y 86..114.
   */
  private final void addTriangle(int ix, double center, boolean inside, boolean highlighted, boolean horizontal) {
    // caret triangle
    final SpectrumView view = getDataSet();
    final double center2 = view.dataToScreenValue(center, horizontal);
    final double top = horizontal ? view.getPlotBounds().getMaxY() : view.getPlotBounds().getMaxX();
    final Point2D.Double point = horizontal ? new Point2D.Double(center2, top) : new Point2D.Double(top, center2);
    final AxisTriangle tri = new AxisTriangle(ix, point, inside, highlighted, horizontal);
    
    double minX = 0, maxX = 0, minY = 0, maxY = 0;
    final double padding = 6;
    
    final double base = top - padding;
    if (horizontal) {
      tri.moveTo(center2, base);
      minY = base - 8d;
    } else {
      tri.moveTo(base, center2);
      minX = base - 8d;
    }
    
    final double base2 = base + 12d;
    final double x1 = center2 + 6d;
    if (horizontal) {
      tri.lineTo(x1, base2);
      maxX = x1 + 8d;
      maxY = base2 + 8d;
    } else {
      tri.lineTo(base2, x1);
      maxY = x1 + 8d;
      maxX = base2 + 8d;
    }
    
    final double x2 = x1 - 12d;
    if (horizontal) {
      tri.lineTo(x2, base2);
      minX = x2 - 8d;
    } else {
      tri.lineTo(base2, x2);
      minY = x2 - 8d;
    }
    
    tri.closePath();
    
    if (horizontal) {
      horizontalTriangles.add(tri);
    } else {
      verticalTriangles.add(tri);
    }
    
    // selection handle drag bounds
    horizontalFill.moveTo(minX, minY);
    horizontalFill.lineTo(maxX, minY);
    horizontalFill.lineTo(maxX, maxY);
    horizontalFill.lineTo(minX, maxY);
    horizontalFill.lineTo(minX, minY);
    
    GeneralPath path = horizontal ? horizontalPath : verticalPath;
    path.moveTo(minX, minY);
    path.lineTo(maxX, minY);
    path.lineTo(maxX, maxY);
    path.lineTo(minX, maxY);
    path.lineTo(minX, minY);
  }
  
  /**
   * A handle is active when its selection intersects the visible data bounds or it is the one
   * being dragged. Rectangle2D.intersects reports false for a zero-height rectangle, so a flat
   * selection gets its own test.
   */
  private final boolean isHorizontalActive(int ix) {
    final Rectangle2D plot = getDataSet().getDataBounds();
    final Rectangle2D selection = horizontalRects.get(ix);
    
    boolean isHit = plot.intersects(selection);
    
    boolean isDrag = ((dragState2 != null) && dragState2.horizontal && (dragState2.index == ix));
    
    // zero-height selection: hit when zero intensity is in view and x ranges overlap
    boolean isIntensityHit = false;
    // A flat selection counts as hit when intensity zero lies inside the view's Y range and the X
    // ranges overlap. For example, with a view of x 0..10 and y -1..5, a selection over x 3..5 is
    // hit. A null from intersectWith means no overlap.
    if (selection.getHeight() == 0d) {
      boolean inRange = false;
      double min = 0d;
      DoubleRange rx = new DoubleRange(plot.getMinX(), plot.getMaxX());
      DoubleRange ry = new DoubleRange(selection.getMinX(), selection.getMaxX());
      if ((min <= plot.getMaxY()) && (min >= plot.getMinY())) {
        if (rx.intersectWith(ry) != null) {
          inRange = true;
        }
      }
      isIntensityHit = inRange;
    }
    
    return isHit || isDrag || isIntensityHit;
  }
  
  /**
   * Mirrors isHorizontalActive for the vertical rectangles, including the zero-height test on X
   * ranges and zero intensity.
   */
  private final boolean isVerticalActive(int ix) {
    final Rectangle2D plot = getDataSet().getDataBounds();
    final Rectangle2D selection = verticalRects.get(ix);
    
    boolean isHit = plot.intersects(selection);
    
    boolean isDrag = ((dragState2 != null) && !dragState2.horizontal && (dragState2.index == ix));
    
    // zero-height selection: hit when zero intensity is in view and x ranges overlap
    boolean isIntensityHit = false;
    if (selection.getHeight() == 0d) {
      boolean inRange = false;
      double min = 0d;
      DoubleRange rx = new DoubleRange(plot.getMinX(), plot.getMaxX());
      DoubleRange ry = new DoubleRange(selection.getMinX(), selection.getMaxX());
      if ((min <= plot.getMaxY()) && (min >= plot.getMinY())) {
        if (rx.intersectWith(ry) != null) {
          inRange = true;
        }
      }
      isIntensityHit = inRange;
    }
    
    return isHit || isDrag || isIntensityHit;
  }
  
  private final AxisTriangle triangleAt(Point2D mouse) {
    // A mouse outside the union of all hit boxes selects nothing, even when a triangle lies
    // nearby.
    if (!horizontalFill.contains(mouse)) { return null; }
    
    double minDistance = Double.MAX_VALUE;
    AxisTriangle closest = null;
    
    assert horizontalTriangles != null;
    // Picks the triangle whose anchor point is nearest, across both orientations and including
    // triangles that are not drawn. Because the comparison is strict, ties go to the earlier
    // triangle, and horizontal handles are checked before vertical ones.
    for (int ix = 0; ix < horizontalTriangles.size(); ix++) {
      AxisTriangle tri = horizontalTriangles.get(ix);
      double d = mouse.distance(tri.getPoint());
      if (d < minDistance) {
        minDistance = d;
        closest = tri;
      }
    }
    
    assert verticalTriangles != null;
    for (int ix = 0; ix < verticalTriangles.size(); ix++) {
      AxisTriangle tri = verticalTriangles.get(ix);
      double d = mouse.distance(tri.getPoint());
      if (d < minDistance) {
        minDistance = d;
        closest = tri;
      }
    }
    
    return closest;
  }
  
  // --------------------------------------------------------
  
  private static final Stroke thinStroke, mediumStroke, wideStroke;
  static {
    // Widths 1, 3 and 9: the drag line's top stroke, the triangle outlines, and the background
    // under the drag line.
    thinStroke = new BasicStroke(1f);
    mediumStroke = new BasicStroke(3f);
    wideStroke = new BasicStroke(9f);
  }
  
  /**
   * The last rectangles set by the subclass. Both lists start empty.
   */
  private List<? extends Rectangle2D> horizontalRects = Collections.emptyList();
  private List<? extends Rectangle2D> verticalRects = Collections.emptyList();
  
  /**
   * Derived values kept parallel to the rectangle lists, one entry per index.
   */
  private Double[] horizontalCenters = new Double[0];
  private Double[] verticalMaxes = new Double[0];
  private final List<AxisTriangle> horizontalTriangles = Lists.newArrayList();
  private final List<AxisTriangle> verticalTriangles = Lists.newArrayList();
  /**
   * Despite its name, this path holds the hit boxes of both orientations. It is used by getShape
   * and triangleAt.
   */
  private final GeneralPath horizontalFill = new GeneralPath();
  private final GeneralPath verticalPath = new GeneralPath();
  private final GeneralPath horizontalPath = new GeneralPath();
  /**
   * Set by applyDrag and cleared by a left-button release.
   */
  private DragState dragState2 = null;
  
  private Palette palette = new Palette(Color.BLUE);
  
  public static final class Palette {
    public final Color base, active, normal, faint;
    
    /**
     * Both active and normal are 35% opacity of the base color, and faint is 8%.
     */
    public Palette(Color base) {
      Preconditions.checkNotNull(base);
      this.base = base;
      active = ImageUtils.withOpacity(base, 0.35f);
      normal = ImageUtils.withOpacity(this.base, 0.35f);
      faint = ImageUtils.withOpacity(this.base, 0.08f);
    }
  }
  
  private StateListener modelListener;
  private GraphViewListener viewListener;
  
  /**
   * Immutable. applyDrag replaces it on every step that moves a handle.
   */
  private final class DragState {
    public final int index;
    public final boolean horizontal;
    public final int count;
    public final Object data;
    
    DragState(int index, boolean horizontal, int count, Object data) {
      this.index = index;
      this.horizontal = horizontal;
      this.count = count;
      this.data = data;
    }
  }
}
