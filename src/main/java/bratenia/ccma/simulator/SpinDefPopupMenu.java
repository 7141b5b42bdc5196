package bratenia.ccma.simulator;

import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.j.coupling.Simulator;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JMenuItem;

/**
 * Encapsulates a popup menu with spin definition associated actions.
 */

public final class SpinDefPopupMenu extends PopupMenuBase
{
  /**
   * Stores a reference to the Simulator module. 
   */
  
  private final SimulatorController context;

  /**
   * Class constructor. Creates a new spin definition popup window associated with a particular Simulator module.
   * 
   * @param simulator - The Simulator module window being used.
   * @throws NullPointerException if simulator is null.
   */
  
  public SpinDefPopupMenu(SimulatorController simulator)
  {
    // This fails at construction, so a null simulator is caught here rather than when the menu is
    // later populated.
    Preconditions.checkNotNull(simulator);
    
    context = simulator;
  }

  @Override
  protected void onAfterPopulate(Component topLevel, Point point) {}

  /**
   * @inheritDoc
   */
  
  @Override
  protected void onPopulate(Component topLevel, Point point)
  {
    SimulatorActions actions = context.getSimulatorActions();
    Simulator simulator = context.getSimulationModel();
    // True when the selection is not exactly one definition; it is
    // passed to pluralize as the plural flag.
    boolean plural = (simulator.getSelectedDefs().size() != 1);
    // The add item has no pluralized text; its action is enabled only for a single selection.
    add(new AcceleratorMenuItem(actions.addJModifierAction));

    JMenuItem item = new AcceleratorMenuItem(actions.reassignSpinDefAction);
    item.setText(SimulatorMessages.pluralize(SimulatorMessages.reassignSpinDefPopupName$, plural));
    add(item);

    item = new AcceleratorMenuItem(actions.removeSpinDefAction);
    item.setText(SimulatorMessages.pluralize(SimulatorMessages.removeSpinDefinitionPopupName$, plural));
    add(item);
  }

  @Override
  protected void onBeforePopulate(Component topLevel, Point point) {}
}
