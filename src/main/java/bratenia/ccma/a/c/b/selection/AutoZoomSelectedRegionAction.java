package bratenia.ccma.a.c.b.selection;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.ccma.zoom.action.AutoZoom;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.range.DoubleRange;

import java.awt.event.ActionListener;

/**
 * Automatically zooms the graph to the currently selected region.
 */
public final class AutoZoomSelectedRegionAction extends SimpleCommand {
  protected final GraphViewBase graphView;

  /**
   * Throws IllegalArgumentException on a null view.
   */
  public AutoZoomSelectedRegionAction(GraphViewBase graphView) {
    super(true, false);

    if (graphView == null) {
      throw new IllegalArgumentException("received null parameter");
    }

    this.graphView = graphView;
  }

  @Override
  public void run() {
    super.run();
    
    GraphicsThreads.checkGraphicsThread(true);

    SpectrumView plot = graphView.getModel();

    // Selected region in points frequency.
    DoubleRange selectedRegion = plot.toPixelRange(FrequencyUnit.PTS);
    
    // Expand to the selected region first.
    ExpandSelectedRegionAction latchAction = new ExpandSelectedRegionAction(graphView.getModel(), false);
    // The expand runs before the screen mapping below, so the mapping sees the zoom left by the
    // expand, while the region bounds were read before it.
    graphView.submit(latchAction, true);

    // Map the points frequency coordinates to the screen.
    double screenMinFreq = plot.dataToScreenValue(selectedRegion.getLower(), true);
    double screenMaxFreq = plot.dataToScreenValue(selectedRegion.getUpper(), true);
    
    // Convert from frequency to fraction coordinates.
    double plotWidth = plot.getPlotBounds().getWidth();
    // Divides screen positions by plot width to get fractions; a 300 px position on a 600 px plot
    // gives 0.5. A zero width yields infinity or NaN.
    double fractionMinFreq = screenMinFreq / plotWidth;
    double fractionMaxFreq = screenMaxFreq / plotWidth;
    
    // Clear the selection now that the fraction coordinates are known.
    plot.setSelection((DoubleRange)null, null);

    // See what the current zoom is, and create a new zoom using the read-out fraction coordinates.
    ZoomController zoomController = plot.getZoomController();
    ViewBox currZoom = zoomController.getCurrentZoom();
    // Only the horizontal extent changes; the vertical fraction stays 0.0 to 1.0 of the current
    // zoom.
    ViewBox newZoom = new ViewBox(currZoom, fractionMinFreq, fractionMaxFreq, 0.0, 1.0);

    // The zoom is applied through the view's command execution rather than set directly on the
    // zoom controller.
    AutoZoom autoZoomAction = new AutoZoom(graphView, newZoom);
    graphView.submit(autoZoomAction, true);

  }

  public static class AutoZoomCommand extends DelegatingAction {

    public AutoZoomCommand(ActionListener target) {
      
      super(target);

      name = CommonMessages.autoZoomSelectedRegionName$;
      iconName = "/graphics/icons/common/graph/24x24/autozoom.selected.region.png";
      actionCommandKey = "autozoom-selected-region-command";

      applyPending();
    }
  }
}
