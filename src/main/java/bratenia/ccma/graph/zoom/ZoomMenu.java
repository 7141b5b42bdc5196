/*
 * Builds a graph view's zoom submenu from the view's GraphActionBinder. Each action gets an
 * AcceleratorMenuItem in a fixed order, with separators between groups. The menu is filled once,
 * in the constructor, and a null view is rejected.
 */
package bratenia.ccma.graph.zoom;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.graph.view.GraphActionBinder;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;

public final class ZoomMenu extends ColumnMenu {
  private final GraphViewBase view;

  public ZoomMenu(GraphViewBase context) {
    if (context == null) {
      throw new IllegalArgumentException(
          "Received null/bad params");
    }
    this.view = context;
    relayout();
  }
  
  /**
   * Fills the zoom submenu with the view's zoom actions.
   */
  private void relayout() {
    setText(CommonMessages.menuBarViewMenuZoomSubmenuText$);
    GraphActionBinder actions = view.getActions();
    // The order of the add calls is the on-screen order, so moving one reorders the menu.
    add(new AcceleratorMenuItem(actions.selectAction));
    add(new AcceleratorMenuItem(actions.exportAction));
    add(new AcceleratorMenuItem(actions.resetAction));
    add(new AcceleratorMenuItem(actions.zoomInAction));
    addSeparator();
    add(new AcceleratorMenuItem(actions.clearAction));
    addSeparator();
    add(new AcceleratorMenuItem(actions.zoomInXAction));
    add(new AcceleratorMenuItem(actions.zoomOutXAction));
    add(new AcceleratorMenuItem(actions.zoomInYAction));
    add(new AcceleratorMenuItem(actions.zoomOutYAction));
    addSeparator();
    add(new AcceleratorMenuItem(actions.zoomAction));
  }
}
