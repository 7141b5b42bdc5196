/*
 * Context menu for a selected region. It shows only when the chart allows selection, has a
 * spectrum loaded, and the plot has a selection in points. Once population is done, the
 * controller's action binder adds the marker and peak actions. release runs the local cleanup
 * before the base class release.
 */
package bratenia.ccma.a.c.b.selection;

import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.graph.view.GraphActionBinder;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;

import java.awt.Component;
import java.awt.Point;

public class RegionContextMenu extends PopupMenuBase {

  private final GraphViewBase controller;

  public RegionContextMenu(GraphViewBase controller) {
    super();
    
    if (controller == null) {
      throw new IllegalArgumentException();
    }
    
    this.controller = controller;
    initialize();
  }

  @Override
  public void release() {
    cleanup();
    super.release();
  }
  
  @Override
  protected boolean canShow(Component target, Point point) {
    
    GraphSettings chart = controller.getSettings();
    SpectrumView plot = controller.getModel();

    // All three conditions must hold; with no selected region the menu stays hidden even if
    // selection is enabled.
    return chart.isSelectionEnabled() && chart.getSpectrum() != null
      && plot.toPixelRange(FrequencyUnit.PTS) != null;
  }

  @Override
  protected void onBeforePopulate(Component component, Point point) {
  }

  @Override
  protected void onAfterPopulate(Component component, Point point) {
    
    GraphActionBinder actionBinder = controller.getActionBinder();

    add(actionBinder.markerAction);
    add(actionBinder.peakAction);
  }

  @Override
  protected void onPopulate(Component target, Point point) {
  }
  
  private void initialize() {
  }

  private void cleanup() {
  }
}
