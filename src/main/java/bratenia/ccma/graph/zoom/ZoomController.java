/*
 * Keeps one graph's zoom as a ViewBox of fractions, ViewBox.FULL when unzoomed, together with undo
 * and redo histories of at most 20 entries each. Every zoom request ends in setZoom. setZoom
 * rejects unchanged or invalid boxes and records history unless the mode is NONE. It then asks
 * ZoomAnimator to animate or jump. currentZoom itself changes only in setCurrentZoom, which also
 * pushes it to the graph, and in reset. Helpers translate between fractions and spectrum units
 * (ppm and SI intensity) through the graph's base bounds. A settings listener clears the zoom and
 * both histories when the spectrum becomes null.
 */
package bratenia.ccma.graph.zoom;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

public final class ZoomController {
  /**
   * SINGLE and SERIAL add history entries and NONE does not; SERIAL entries less than 1500 ms
   * apart replace one another.
   */
  public enum ZoomMode { SINGLE, SERIAL, NONE }
  
  private final GraphViewBase context;
  private final ZoomableGraph graph;
  private ViewBox currentZoom = ViewBox.FULL;
  /**
   * The last entry is the zoom reached by the latest recorded step; undo pops it and returns to
   * the entry beneath.
   */
  private ZoomHistory undoHistory = new ZoomHistory();
  private ZoomHistory redoHistory = new ZoomHistory();
  /**
   * Range used by zoomToScale; setScale maps null to FULL_RANGE.
   */
  private DoubleRange scale = DoubleRange.FULL_RANGE;
  private StateListener spectrumListener;

  public ZoomController(GraphViewBase context, ZoomableGraph graph) {
    if (context == null || graph == null) {
      throw new IllegalArgumentException();
    }
    this.context = context;
    this.graph = graph;
    this.registerSpectrumListener();
  }
  
  public void reset() {
    // Unregistering before registering again keeps a single listener attached to the settings.
    unregisterSpectrumListener();
    clearHistory();
    currentZoom = ViewBox.FULL;
    registerSpectrumListener();
  }
  
  private void registerSpectrumListener() {
    final GraphSettings settings = context.getSettings();
    spectrumListener = new StateListener() {
      @Override
      public void onStateChanged(ObservableState source, String propertyName) {
        // Fires on any change of the watched property. Only when no spectrum remains is the view
        // reset, unanimated and unrecorded, and both histories emptied.
        if (settings.getSpectrum() == null) {
          ZoomController.this.resetZoom(ZoomMode.NONE, false);
          ZoomController.this.clearHistory();
        }
      }
    };
    settings.addPropertyListener(spectrumListener, "spctrum");
  }
  
  private void unregisterSpectrumListener() {
    context.getSettings().removeListener(spectrumListener);
  }
  
  public ViewBox getCurrentZoom() {
    assert currentZoom != null;
    return currentZoom;
  }
  
  public boolean setZoom(ViewBox zoom_, ZoomMode mode_, boolean animate) {
    // A null zoom means FULL and a null mode means NONE.
    ViewBox zoom = zoom_ == null ? ViewBox.FULL : zoom_;
    ZoomMode mode = mode_ == null ? ZoomMode.NONE : mode_;
    boolean updateHistory = mode != ZoomMode.NONE;
    
    if (zoom.equals(currentZoom)) {
      return false;
    }
    
    // An invalid box triggers the graph's onInvalidZoom callback and leaves both histories
    // untouched.
    if (!isValidZoom(zoom)) {
      graph.onInvalidZoom();
      return false;
    }
    
    if (updateHistory) {
      HistoryEntry entry = new HistoryEntry(zoom, mode);
      // Bursts of SERIAL steps collapse into one entry. Steps at 0, 800 and 1600 ms leave only the
      // last, since each gap is under 1500 ms. The loop stops at a non-SERIAL entry, including the
      // synthetic SINGLE entry that an empty history returns.
      if (entry.getMode() == ZoomMode.SERIAL) {
        HistoryEntry prev = undoHistory.getLastEntry();
        while (prev.getMode() == ZoomMode.SERIAL && 
               entry.getTimestamp() - prev.getTimestamp() < 1500) {
          undoHistory.removeLastEntry();
          prev = undoHistory.getLastEntry();
        }
      }
      // Any recorded step invalidates the redo history.
      undoHistory.addEntry(entry);
      redoHistory.clear();
    }
    
    // execute zoom
    boolean animation = Prefs.getBoolean("platform.graphs.animation.enabled");
    if (animate && animation) {
      ZoomAnimator.animateTo(graph, zoom);
    } else {
      ZoomAnimator.zoomTo(graph, zoom);
    }
    
    return true;
  }
  
  void setCurrentZoom(ViewBox zoom) {
    // setZoom never assigns currentZoom; this is where a new zoom is actually stored and applied
    // to the graph.
    currentZoom = zoom == null ? ViewBox.FULL : zoom;
    graph.applyZoom(currentZoom);
  }
  
  /**
   * data_ is either the ViewBox.FULL instance or a Double[4] of {ppmRight, ppmLeft, intensityTop,
   * intensityBottom}, the layout getZoomBounds returns. The values are converted to points and
   * then to fractions of the base bounds. The y axis is flipped: with bounds y=0 and height=100,
   * bottomPts=20 gives yLow=0.8.
   */
  public void zoomToData(Object data_, ZoomMode mode, boolean animate) {
    ViewBox zoom = ViewBox.FULL;
    FourierSpectrum spectrum = context.getSettings().getSpectrum();
    // Identity test: only the FULL instance itself skips the conversion and the array cast.
    if (data_ != ViewBox.FULL && spectrum != null) {
      Double[] data = (Double[]) data_;
      double ppmRight = data[0];
      double ppmLeft = data[1];
      double intensityTop = data[2];
      double intensityBottom = data[3];
      
      double startPts = spectrum.convertScale(
          FrequencyUnit.PPM, FrequencyUnit.PTS, ppmLeft);
      double endPts = spectrum.convertScale(
          FrequencyUnit.PPM, FrequencyUnit.PTS, ppmRight);
      
      double topPts = spectrum.convertUnit(IntensityUnit.SI, IntensityUnit.PTS,
                                           intensityTop);
      double bottomPts = spectrum.convertUnit(IntensityUnit.SI, 
                                              IntensityUnit.PTS,
                                              intensityBottom);
      
      Rectangle2D bounds = graph.getBaseBounds();
      double xLow = (startPts - bounds.getX()) / bounds.getWidth();
      double xHigh = (endPts - bounds.getX()) / bounds.getWidth();
      double yLow = (bounds.getY() - bottomPts) / bounds.getHeight() + 1.0;
      double yHigh = (bounds.getY() - topPts) / bounds.getHeight() + 1.0;
      
      DoubleRange range = new DoubleRange(0.0, 1.0);
      double xLowClamped = range.clamp(xLow);
      double xHighClamped = range.clamp(xHigh);
      double yLowClamped = range.clamp(yLow);
      double yHighClamped = range.clamp(yHigh);
      
      // If clamping collapses either axis to one value, for example a range lying wholly outside
      // the data, the full view is used instead.
      boolean toleranceExceeded = 
          xLowClamped == xHighClamped || yLowClamped == yHighClamped;
      if (toleranceExceeded) {
        zoom = ViewBox.FULL;
      } else {
        zoom = new ViewBox(xLowClamped, xHighClamped, 
                           yLowClamped, yHighClamped);
      }
    }
    setZoom(zoom, mode, animate);
  }
  
  /**
   * The inverse of zoomToData. It returns FULL without a spectrum or when unzoomed, and otherwise
   * returns a Double[4] in the order zoomToData reads. Vertical fractions are flipped with 1 - y
   * before conversion.
   */
  public Object getZoomBounds() {
    Object bounds = ViewBox.FULL;
    
    FourierSpectrum spectrum = context.getSettings().getSpectrum();
    ViewBox zoom = getCurrentZoom();
    if (spectrum != null && !ViewBox.FULL.equals(zoom)) {
      Rectangle2D base = graph.getBaseBounds();
      double right = base.getX() + base.getWidth() * zoom.getXMin();
      double left = base.getX() + base.getWidth() * zoom.getXMax();
      double top = base.getY() + base.getHeight() * (1.0 - zoom.getYMax());
      double bottom = base.getY() + base.getHeight() * (1.0 - zoom.getYMin());
      
      double ppmRight = spectrum.convertScale(
          FrequencyUnit.PTS, FrequencyUnit.PPM, left);
      double ppmLeft = spectrum.convertScale(
          FrequencyUnit.PTS, FrequencyUnit.PPM, right);
      
      double intensityTop = spectrum.convertUnit(
          IntensityUnit.PTS, IntensityUnit.SI, top);
      double intensityBottom = spectrum.convertUnit(
          IntensityUnit.PTS, IntensityUnit.SI, bottom);
      
      bounds = new Double[] { ppmRight, ppmLeft, 
                              intensityTop, intensityBottom };
    }
    
    return bounds;
  }
  
  public boolean isValidZoom(ViewBox zoom) {
    FourierSpectrum spectrum = context.getSettings().getSpectrum();
    
    // A box needs a spectrum, a width of at least three base-bounds pixels and a height of at
    // least 1e-5; FULL passes even without a spectrum.
    boolean ok = spectrum != null 
                 && zoom != null
                 && (zoom.getWidth() >= getMinZoomWidth()
                 && zoom.getHeight() >= getMinZoomHeight());
    
    return ok || ViewBox.FULL.equals(zoom);
  }
  
  public boolean canUndo() {
    return undoHistory.size() > 0;
  }
  
  public boolean canRedo() {
    return redoHistory.size() > 0;
  }
  
  /**
   * With undo history [A, B], undo moves B to redo and zooms to A. Once the history is empty,
   * getLastEntry yields FULL. NONE mode keeps the step out of the history.
   */
  public void undo() {
    if (canUndo()) {
      HistoryEntry entry = undoHistory.removeLastEntry();
      redoHistory.addEntry(entry);
      
      if (!setZoom(undoHistory.getLastEntry().getZoom(), ZoomMode.NONE, true)) {
        Log.log("Warning: couldn't undo last zoom in history!");
      }
    }
  }
  
  public void redo() {
    if (canRedo()) {
      HistoryEntry entry = redoHistory.removeLastEntry();
      undoHistory.addEntry(entry);
      
      if (!setZoom(entry.getZoom(), ZoomMode.NONE, true)) {
        Log.log("Warning: couldn't redo last zoom in history!");
      }
    }
  }
  
  public void clearHistory() {
    undoHistory.clear();
    redoHistory.clear();
  }
  
  public double getMinZoomWidth() {
    // Three pixels as a fraction of the base width: a width of 600 gives 0.005.
    double width = 3.0 / graph.getBaseBounds().getWidth();
    
    assert width > 0.0;
    return width;
  }
  
  public double getMinZoomHeight() {
    return 1e-5;
  }

  public void setScale(DoubleRange range) {
    this.scale = range == null ? DoubleRange.FULL_RANGE : range;
  }
  
  public void zoomToScale(ZoomMode mode, boolean animate) {
    ViewBox zoom = ViewBox.FULL;
    
    FourierSpectrum spectrum = context.getSettings().getSpectrum();
    if (spectrum != null) {
      double upperPts = spectrum.widthInPoints(scale.getUpper().doubleValue());
      double lowerPts = spectrum.widthInPoints(scale.getLower().doubleValue());
      
      // Spans the full height; the x limits come from the scale converted by widthInPoints.
      zoom = new ViewBox(upperPts, lowerPts, 0.0, 1.0);
    }
    setZoom(zoom, mode, animate);
  }
  
  public void resetZoom(ZoomMode mode, boolean animate) {
    ViewBox zoom = ViewBox.FULL;
    
    setZoom(zoom, mode, animate);
  }
  
  public boolean isFullZoom() {
    return currentZoom.equals(ViewBox.FULL);
  }
  
  public void zoomIn(double width, ZoomMode mode, boolean animate) {
    // Does nothing at full zoom.
    if (!isFullZoom()) {
      ViewBox zoom = new ViewBox(currentZoom, width, 0.0);
      setZoom(zoom, mode, animate);
    }
  }
  
  public boolean canZoomVertically(double fraction) {
    return computeVerticalZoom(fraction) != null;
  }
  
  /**
   * Returns null when there is no spectrum, when the limits cross, or when the box is invalid or
   * unchanged. Callers use null to mean that no vertical zoom is possible.
   */
  private ViewBox computeVerticalZoom(double fraction) {
    FourierSpectrum spectrum = context.getSettings().getSpectrum();
    ViewBox current = currentZoom;
    ViewBox result = null;
    
    if (spectrum == null) {
      Log.log("WARNING: tried vertical zoom when graph has no spectrum!");
    } else {
      // if we're aligned to top or bottom of graph data,
      // we will zoom in the opposite direction
      Rectangle2D bounds = graph.getDataBounds();
      double height = bounds.getHeight();
      double y = bounds.getY();
      double top = y + height;
      
      double low, high;
      // When the visible data spans zero, each side is trimmed in proportion to its share. With
      // y=-20, height=100 and fraction 0.5, this gives low=0.4 and high=0.9.
      if (y < 0 && top > 0) {  //  this is the case where we're showing
                               //  positive and negative values
        assert top > 0;
        assert y < 0;
        
        //  scale proportionately
        low = top * fraction / height;
        high = 1.0 - y * fraction / height * -1.0;
      } else {
        // For data above zero, the view counts as top-aligned when it is already lifted off the
        // bottom; otherwise it counts as top-aligned when it reaches the top. The fraction is
        // trimmed from the opposite edge.
        boolean alignedToTop = y > 0 ? current.getYMin() != 0.0 : 
          current.getYMax() == 1.0;
        if (alignedToTop) {
          low = fraction;
          high = 1.0;
        } else {
          low = 0.0;
          high = 1.0 - fraction;
        }
      }
      
      if (low > high) {
        result = null;
      } else {
        // Built relative to the current zoom, keeping the full x range.
        result = new ViewBox(current, 0, 1.0, low, high);
        if (!isValidZoom(result) || current.equals(result)) {
          result = null;
        }
      }
    }
    
    return result;
  }

  public void zoomVertically(double fraction, ZoomMode mode, boolean animate) {
    if (canZoomVertically(fraction)) {
      setZoom(computeVerticalZoom(fraction), mode, animate);
    }
  }
  
  public boolean canZoomHorizontally(double fraction) {
    return computeHorizontalZoom(fraction) != null;
  }
  
  private ViewBox computeHorizontalZoom(double fraction) {
    FourierSpectrum spectrum = context.getSettings().getSpectrum();
    ViewBox current = currentZoom;
    ViewBox result = null;
    
    if (spectrum == null) {
      Log.log("WARNING: tried horizontal zoom but graph has no spectrum!");
    } else {
      // Trims half the fraction from each side: 0.2 gives [0.1, 0.9], and any fraction above 1
      // crosses the limits and yields null.
      double half = fraction / 2.0;
      double low = half;
      double high = 1.0 - half;
      
      if (low > high) {
        result = null;
      } else {
        result = new ViewBox(current, low, high, 0.0, 1.0);
        
        if (!isValidZoom(result) || current.equals(result)) {
          result = null;
        }
      }
    }
    
    return result;
  }
  
  public void zoomHorizontally(double fraction, ZoomMode mode, boolean animate) {
    if (canZoomHorizontally(fraction)) {
      setZoom(computeHorizontalZoom(fraction), mode, animate);
    }
  }
  
  public boolean isAnimating() {
    return ZoomAnimator.isAnimating(graph);
  }
  
  public int[] getFrameRates() {
    return ZoomAnimator.getLastStats();
  }
  
  /**
   * Stores one recorded zoom step; the creation time feeds the SERIAL collapse in setZoom, and
   * both arguments are required.
   */
  private static class HistoryEntry {
    private final ViewBox zoom;
    private final ZoomMode mode;
    private final long timestamp;
    
    public HistoryEntry(ViewBox zoom_, ZoomMode mode_) {
      if (zoom_ == null || mode_ == null) {
        throw new IllegalArgumentException();
      }
      zoom = zoom_;
      mode = mode_;
      timestamp = System.currentTimeMillis();
    }
    
    public ViewBox getZoom() {
      return zoom;
    }
    
    public ZoomMode getMode() {
      return mode;
    }
    
    public long getTimestamp() {
      return timestamp;
    }
  }
  
  /**
   * A pseudo-stack that automatically limits its size and eliminates
   * consequetive duplicate items. In this case, duplicates are consecutive
   * HistoryEntry items with the same zoom ViewBox object.
   * @see ViewBox
   */
  private static class ZoomHistory extends LinkedList {
    // we limit our stack depth to 20 entries
    private static final double LIMIT = 20;
    
    public void addEntry(HistoryEntry entry) {
      if (size() >= LIMIT) {
        removeFirst();
      }
      // A step equal to the last entry is dropped, so repeated identical zooms take one slot.
      if (size() == 0 || !getLastEntry().getZoom().equals(entry.getZoom())) {
        super.addLast(entry);
      }
    }
    
    public HistoryEntry getLastEntry() {
      // An empty history yields a fresh FULL/SINGLE entry instead of throwing, so undo falls back
      // to the full view.
      if (size() == 0) {
        return new HistoryEntry(ViewBox.FULL, ZoomMode.SINGLE);
      }
      return (HistoryEntry) super.getLast();
    }
    
    public HistoryEntry removeLastEntry() {
      if (size() == 0) {
        return new HistoryEntry(ViewBox.FULL, ZoomMode.SINGLE);
      }
      return (HistoryEntry) super.removeLast();
    }
    
    /**
     * Routes LinkedList's own addLast through addEntry so the size and duplicate rules also apply
     * to untyped callers.
     */
    @Override
    public void addLast(Object o1) {
      this.addEntry((HistoryEntry) o1);
    }

    @Override
    public Object removeLast() {
      return this.removeLastEntry();
    }

    @Override
    public Object getLast() {
      return this.getLastEntry();
    }
  }
}
