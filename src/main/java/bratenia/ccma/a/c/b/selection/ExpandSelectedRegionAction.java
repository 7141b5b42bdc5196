package bratenia.ccma.a.c.b.selection;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.range.DoubleRange;

import java.awt.event.ActionListener;

/**
 * Zooms the graph in to the currently selected region and clears the selection.
 */
public final class ExpandSelectedRegionAction extends SimpleCommand {

  protected final SpectrumView plot;
  private final boolean singleSelection;

  /**
   * Throws IllegalArgumentException on a null plot.
   */
  public ExpandSelectedRegionAction(SpectrumView plot, boolean singleSelection) {
    super(true, false);
    if (plot == null) {
      throw new IllegalArgumentException("received null parameter");
    }
    this.plot = plot;
    this.singleSelection = singleSelection;
  }

  @Override
  public void run() {
    super.run();
    GraphicsThreads.checkGraphicsThread(true);

    // Selected region in points frequency.
    DoubleRange selectedRegion = plot.toPixelRange(FrequencyUnit.PTS);

    // Map the points frequency coordinates to the screen.
    double screenMinFreq = plot.dataToScreenValue(selectedRegion.getLower(), true);
    double screenMaxFreq = plot.dataToScreenValue(selectedRegion.getUpper(), true);

    // Convert from frequency to fraction coordinates.
    double plotWidth = plot.getPlotBounds().getWidth();
    // Fraction of the plot width; with a 400 px plot, screen positions 100 and 300 give 0.25 and
    // 0.75.
    double fractionMinFreq = screenMinFreq / plotWidth;
    double fractionMaxFreq = screenMaxFreq / plotWidth;

    // Clear the selection now that the fraction coordinates are known.
    plot.setSelection((DoubleRange)null, null);

    // See what the current zoom is, and create a new zoom using the read-out fraction coordinates.
    ZoomController zoomController = plot.getZoomController();
    ViewBox currZoom = zoomController.getCurrentZoom();
    ViewBox newZoom = new ViewBox(currZoom, fractionMinFreq, fractionMaxFreq, 0.0, 1.0);

    // singleSelection picks SINGLE zoom mode; otherwise NONE.
    zoomController.setZoom(newZoom, singleSelection ? ZoomController.ZoomMode.SINGLE : ZoomController.ZoomMode.NONE, true);
  }

  public static class ExpandSelectedRegionCommand extends DelegatingAction {

    public ExpandSelectedRegionCommand(ActionListener target) {

      super(target);

      name = CommonMessages.expandSelectedRegionActionName$;
      iconName = "/graphics/icons/common/graph/24x24/expand.selected.region.png";
      actionCommandKey = "expand-selected-region-command";

      applyPending();
    }
  }
}
