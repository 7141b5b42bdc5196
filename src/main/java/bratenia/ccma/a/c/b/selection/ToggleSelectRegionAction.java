/*
 * Command that switches the chart's region-selection mode on or off. Before the mode is switched
 * on, it clears any existing selection. The mode can be turned on only when the chart allows
 * selection. The nested component uses the current mode to pick the name, icon and description of
 * the toggle, so the control offers the opposite of the current state.
 */
package bratenia.ccma.a.c.b.selection;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ManagedComponent;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.range.DoubleRange;

public final class ToggleSelectRegionAction extends SimpleCommand {

  private final SpectrumView plot;
  private final GraphSettings viewModel;

  public ToggleSelectRegionAction(SpectrumView plot, GraphSettings viewModel) {
    super(true, false);

    if (plot == null || viewModel == null) {
      throw new IllegalArgumentException("received null parameter");
    }

    this.viewModel = viewModel;
    this.plot = plot;
  }

  @Override
  public void run() {
    super.run();
    
    GraphicsThreads.checkGraphicsThread(true);

    // Clear the selection when selection mode is being turned on.
    boolean currentState = viewModel.isSelectionMode();
    // The selection is cleared only on the off-to-on transition; turning the mode off keeps the
    // existing region.
    if (!currentState) {
      plot.setSelection((DoubleRange)null, null);
    }
    // Toggle the state, ensuring that the graph is allowed to support selection
    viewModel.setSelectionMode(!currentState && viewModel.isSelectionEnabled());
  }

  public static class ToggleSelectRegionCommand extends ManagedComponent {

    public ToggleSelectRegionCommand(GraphViewBase controller) {

      // The component is tied to the "selreg_mode" property and gets its labels from attachTo,
      // called here for the current settings.
      super(controller, "selreg_mode");

      // Set properties
      actionCommandKey = "toggle-select-region-command";
      acceleratorKey = GuiUtils.getKeyStroke(CommonMessages.selectRegionActionHotKey$);

      attachTo(controller.getSettings(), "selreg_mode");
    }

    @Override
    protected void attachTo(InputController controller, String property) {
      // With the mode on, the labels offer to disable it using the stop icon; with it off, they
      // offer to enable it using the start icon.
      boolean active = ((GraphSettings) controller).isSelectionMode();
      if (active) {
        name = CommonMessages.selectRegionDisableActionName$;
        iconName = "/graphics/icons/common/graph/24x24/stop.select.region.mode.png";
      } else {
        name = CommonMessages.selectRegionEnableActionName$;
        iconName = "/graphics/icons/common/graph/24x24/start.select.region.mode.png";
      }
      // The description repeats the chosen name, so the tooltip and the label agree.
      description = name;
      applyPending();
    }
  }
}
