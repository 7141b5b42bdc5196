/*
 * Presents one axis of a plot's current ViewBox as a Swing bounded range. The box's fractions are
 * scaled by Integer.MAX_VALUE - 10, so the value is the min edge and the extent is the width or
 * height. Reads always go to the plot's zoom controller and keep no copy, and a listener on the
 * plot fires change events when the plot's range changes. Only setValue writes, panning the view
 * along the axis while keeping its size; min, max and extent can't be set.
 */
package bratenia.ccma.graph.zoom;

import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A BoundedRangeModel that is used to make a scroll pane track a zoomable plot
 */
public final class ZoomScrollModel implements BoundedRangeModel {
  /**
   * 0 selects the x bounds and 1 the y bounds; the constructor rejects anything else.
   */
  private int axis = 0;
  private final SpectrumView plot;
  /**
   * Only recorded and returned; setValue applies a value the same way whether or not it is set.
   */
  private boolean adjusting;
  private final Set changeListeners = Sets.newHashSet();
  private final GraphViewListener viewListener;

  /** @param axis 0 for the horizontal axis, 1 for the vertical axis */
  public ZoomScrollModel(SpectrumView plot, int axis) {
    super();
    if(plot == null)
      throw new IllegalArgumentException("null param recieved");
    if(axis != 0 && axis != 1)
      throw new IllegalArgumentException();
    this.axis = axis;
    this.plot = plot;
    // Range changes made elsewhere, such as animated zoom steps, reach the scroll bar through this
    // listener.
    viewListener = new EmptyGraphListener() {
      @Override
      public void onRangeChanged(ViewBox viewBox) {
        fireStateChanged();
      }
    };
    this.plot.addListener(viewListener);
  }

  private boolean isHorizontal() {
    assert axis == 0 || axis == 1;
    return axis == 0;
  }

  @Override
  public int getExtent() {
    ViewBox zoom = plot.getZoomController().getCurrentZoom();
    int extent;
    if(isHorizontal()) {
      // Example: a width of 0.25 gives 0.25 * 2147483637, which rounds to 536870909.
      extent = (int) Math.round(zoom.getWidth() * (Integer.MAX_VALUE - 10));
    } else {
      extent = (int) Math.round(zoom.getHeight() * (Integer.MAX_VALUE - 10));
    }
    return extent;
  }

  @Override
  public int getMaximum() {
    return Integer.MAX_VALUE - 10;
  }

  @Override
  public int getMinimum() {
    return 0;
  }

  @Override
  public void setMaximum(int newMaximum) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setMinimum(int newMinimum) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getValue() {
    ViewBox zoom = plot.getZoomController().getCurrentZoom();
    int returns;
    if(isHorizontal()) {
      // Example: an xMin of 0.5 gives 1073741818.5, which Math.round takes up to 1073741819.
      returns = (int) Math.round(zoom.getXMin() * (Integer.MAX_VALUE - 10));
    } else {
      returns = (int) Math.round(zoom.getYMin() * (Integer.MAX_VALUE - 10));
    }
    return returns;
  }

  @Override
  public boolean getValueIsAdjusting() {
    return adjusting;
  }

  @Override
  public void setValueIsAdjusting(boolean valueIsAdjusting) {
    adjusting = valueIsAdjusting;
  }

  @Override
  public void setValue(int newValue) {
    final ZoomController zc = plot.getZoomController();
    ViewBox origZoom = zc.getCurrentZoom();
    ViewBox newZoom = null;

    int extent = getExtent();
    int value = Math.max(getMinimum(), newValue);
    // The value is kept at or below max minus extent so the view can't run past the data: with
    // extent 536870909, a request of 2000000000 becomes 1610612728, a start of about 0.75.
    value = Math.min(getMaximum() - extent, value);

    double start = value / (double) (Integer.MAX_VALUE - 10);

    if(isHorizontal()) {
      // The end is the start plus the current size, so the view keeps its extent; ViewBox still
      // clamps any edge past 1.
      double end = start + origZoom.getWidth();
      newZoom = new ViewBox(start, end, origZoom.getYMin(), origZoom.getYMax());
    } else {
      double end = start + origZoom.getHeight();
      newZoom = new ViewBox(origZoom.getXMin(), origZoom.getXMax(), start, end);
    }

    // A value that maps back to the same box changes nothing and fires nothing, so repeated
    // scrolls at an edge stay quiet.
    if(!origZoom.equals(newZoom)) {
      zc.setZoom(newZoom, ZoomController.ZoomMode.SERIAL, false);
      fireStateChanged();
    }
  }

  @Override
  public void setExtent(int newExtent) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting) {}

  @Override
  public void addChangeListener(ChangeListener l) {
    if(l != null)
      changeListeners.add(l);
  }

  @Override
  public void removeChangeListener(ChangeListener l) {
    if(l != null)
      changeListeners.remove(l);
  }

  private void fireStateChanged() {
    // A new ChangeEvent is made for each listener, and the HashSet calls them in no set order.
    for(Iterator i = changeListeners.iterator(); i.hasNext();) {
      ((ChangeListener) i.next()).stateChanged(new ChangeEvent(this));
    }
  }
}
