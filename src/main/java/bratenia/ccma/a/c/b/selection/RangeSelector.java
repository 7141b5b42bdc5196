/*
 * Lets the user drag out one frequency range on the spectrum plot and turns clicks on that range
 * into zoom commands. A primary press in selection mode records startValue, the data x of the
 * press point clamped to the plot bounds. Mouse motion then previews the range from the current x
 * to startValue, and the release stores the final range and leaves selection mode. A drag is in
 * progress exactly while startValue is non-null, and isDragging reads only that. applyRanges
 * writes the first range to the plot selection in points, and onSelectionChanged copies plot
 * selections back into the values. The constructor attaches all listeners, and dispose detaches
 * them.
 */
package bratenia.ccma.a.c.b.selection;

import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.canvas.interaction.GraphPanelListener;
import bratenia.ccma.canvas.interaction.NullInteractionListener;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.MouseHandler;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.plot.range.RangeDragger;
import bratenia.ccma.plot.range.RangeRenderer;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.GuiUtils;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.ImmutableList;

import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.SortedSet;

public class RangeSelector extends RangeDragger {

  /**
   * Data-space x where the current drag began; the assert in isDragging expects selection mode to
   * be on whenever this is set.
   */
  private Double startValue = null;
  private GraphViewListener rangeListener = null;
  private MouseHandler mouseMotionHandler = null;
  private MouseListener clickHandler = null;
  private StateListener modelListener = null;
  private GraphPanelListener hoverHandler = null;

  public RangeSelector(GraphViewBase controller) {
    super(controller);
    setAlphaLevel(RangeRenderer.AlphaLevel.MED_ALPHA);
    setStyles(new RangeRenderer.LineStyle[]{RangeRenderer.LineStyle.THICK});
    setPopupMenu(new RegionContextMenu(controller));
    // Installs all the listeners; detachListeners removes them again.
    attachListeners();
  }

  @Override
  public void dispose() {
    detachListeners();
    setPopupMenu((PopupMenuBase) null);
  }

  private void attachListeners() {
    final GraphSettings chart = getChart();
    final SpectrumView dataSet = getDataSet();

    rangeListener = new EmptyGraphListener() {

      // A zoom or pan during a drag cancels it: selection mode is turned off and the previewed
      // range is dropped.
      @Override
      public void onRangeChanged(ViewBox arg0) {
        if (isDragging()) {
          chart.setSelectionMode(false);
          setValues(null);
        }
      }

      @Override
      public void onSelectionChanged(DoubleRange arg0) {
        // Keeps the dragger's values in step with the plot selection; a cleared selection empties
        // them.
        setValues(arg0 == null ? null : ImmutableList.of(arg0));
      }
    };
    dataSet.addListener(rangeListener);

    clickHandler = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (UiHelper.isPrimaryButtonClick(e)) {
          // Shift with the primary button turns selection mode on before the check below, so the
          // same press can already start a drag.
          if (UiHelper.isShiftOnly(e)) {
            chart.setSelectionMode(true);
            dataSet.repaint();
          }
          if (chart.isSelectionMode() && !isDragging()) {
            // Clamping maps a press outside the plot area to the nearest plot edge before
            // converting it to a data value.
            Point2D downPt = GuiUtils.clampPoint(e.getPoint(), dataSet.getPlotBounds());
            startValue = dataSet.screenToDataValue(downPt.getX(), true);
          }
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (UiHelper.isPrimaryButtonClick(e)) {
          if (chart.isSelectionMode() && isDragging()) {
            Point2D pt = GuiUtils.clampPoint(e.getPoint(), dataSet.getPlotBounds());
            Double endValue = dataSet.screenToDataValue(pt.getX(), true);
            DoubleRange sel = new DoubleRange(startValue, endValue);
            // Cleared before setValues so listeners see the drag as finished.
            startValue = null;

            double xScale = dataSet.getXScale();
            // A press and release at the same data x, such as start 120.0 and end 120.0, gives
            // length 0, so sel becomes null and no selection is kept.
            if (sel.length() / xScale == 0d) {
              sel = null;
            }
            setValues(sel == null ? null : ImmutableList.of(sel));
            chart.setSelectionMode(false);
          } else {
            chart.setSelectionMode(false);
            setValues(null);
          }
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        // A double primary click outside selection mode turns the mode on, but only if the chart
        // allows selection.
        if (UiHelper.isPrimaryButtonClick(e) && !chart.isSelectionMode()) {
          if (e.getClickCount() == 2 && chart.isSelectionEnabled()) {
            chart.setSelectionMode(true);
          }
        }
      }
    };
    dataSet.addMouseListener(clickHandler);

    // A release over a canvas item is passed on to the click handler.
    hoverHandler = new NullInteractionListener() {
      @Override
      public void onRelease(CanvasItem item, MouseEvent e) {
        if (UiHelper.isPrimaryButtonClick(e) && chart.isSelectionMode() && isDragging()) {
          clickHandler.mouseReleased(e);
        }
      }
    };
    dataSet.addListener(hoverHandler);

    mouseMotionHandler = new MouseHandler() {
      @Override
      public void onMouseEvent(MouseEvent e) {
        // Each motion event during a drag replaces the preview with the range from the pointer's
        // current data x to startValue.
        if (isDragging()) {
          Double value = dataSet.screenToDataValue(e.getPoint().getX(), true);
          DoubleRange sel = new DoubleRange(value, startValue);
          setValues(ImmutableList.of(sel));
        }
      }

      @Override
      public void onClose() {
      }
    };
    dataSet.addMouseHandler(mouseMotionHandler);

    modelListener = new StateListener() {
      @Override
      public void onStateChanged(ObservableState controller, String property) {
        // On a mode change, the values are cleared if the mode was switched on, or if it was
        // switched off during a drag; startValue is dropped in every case, so no drag outlives the
        // switch.
        if ("selreg_mode".equals(property)) {
          if (chart.isSelectionMode()) {
            setValues(null);
          } else {
            if (isDragging()) {
              setValues(null);
            }
          }
          startValue = null;
          dataSet.repaint();
        } 
        else if ("spctrum".equals(property)) {
          // A new spectrum drops any drag and selection and leaves selection mode.
          startValue = null;
          setValues(null);
          chart.setSelectionMode(false);
          dataSet.repaint();
        }
      }
    };
    chart.addPropertyListener(modelListener, "spctrum");
    chart.addPropertyListener(modelListener, "selreg_mode");
  }

  private void detachListeners() {
    SpectrumView dataSet = getDataSet();
    dataSet.removeListener(rangeListener);
    dataSet.removeMouseListener(clickHandler);
    dataSet.removeListener(hoverHandler);
    dataSet.removeMouseHandler(mouseMotionHandler);
    getChart().removeListener(modelListener);
  }

  private boolean isDragging() {
    // A non-null startValue is the only sign of an active drag.
    boolean visible = startValue != null;
    assert !visible || getChart().isSelectionMode();
    return visible;
  }

  @Override
  public void setPopupMenu(PopupMenuBase menu) {
    // The old menu gets release() before replacement so its cleanup runs.
    PopupMenuBase currMenu = getPopupMenu();
    if (currMenu != null) {
      currMenu.release();
    }
    super.setPopupMenu(menu);
  }

  @Override
  public Shape getShape() {
    // While dragging, the selector reports EMPTY_BOUNDS instead of the range shape from the base
    // class.
    return isDragging() ? EMPTY_BOUNDS : super.getShape();
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    super.mouseClicked(e);

    // Both gestures need an existing range: a primary double-click expands to it in single zoom
    // mode, and a single middle click submits the auto-zoom command, which expands first and then
    // auto-zooms.
    final boolean doubleClickOnSelectedRegion = (!getValues().isEmpty() && e.getClickCount() == 2 && UiHelper
            .isPrimaryButtonClick(e));

    final boolean singleMiddleClickOnSelectedRegion = (!getValues().isEmpty() && e.getClickCount() == 1 && UiHelper
            .isMiddleButtonClick(e));

    GraphViewBase controller = getModel();

    if (doubleClickOnSelectedRegion) {

      assert !isDragging(); // can't already be selecting
      assert getDataSet().toPixelRange(FrequencyUnit.PTS) != null;

      ExpandSelectedRegionAction zoomCommand = new ExpandSelectedRegionAction(getDataSet(), true);
      controller.submit(zoomCommand, true);
    } else if (singleMiddleClickOnSelectedRegion) {

      assert !isDragging(); // can't already be selecting
      assert getDataSet().toPixelRange(FrequencyUnit.PTS) != null;

      AutoZoomSelectedRegionAction autoZoomCommand = new AutoZoomSelectedRegionAction(controller);
      controller.submit(autoZoomCommand, true);
    }
  }

  @Override
  protected void applyRanges(List<DoubleRange> ranges, boolean preview, RangeDragger.DragMode dragMode) {
    // Only the first range is used, always in points; an empty list clears the plot selection.
    DoubleRange sel = ranges.isEmpty() ? null : ranges.get(0);
    getDataSet().setSelection(sel, FrequencyUnit.PTS);
  }
  
  /**
   * Returns whether a range selector of the given plot is currently selecting.
   */
  public static final boolean hasActiveRange(SpectrumView plot) {
     // Scans every item on the plot and returns true as soon as one RangeSelector has a drag in
     // progress.
     for (CanvasItem ci : (SortedSet<CanvasItem>) plot.getItems()) {
        if (ci instanceof RangeSelector && ((RangeSelector)ci).isDragging()) {
           return true;
        }
     }
     return false;
  }
}
