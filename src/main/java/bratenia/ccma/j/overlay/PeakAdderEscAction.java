/*
 * Swing action bound to Escape while the peak adder is in adding mode; it submits a
 * ToggleAddModeAction through the owner.
 */
package bratenia.ccma.j.overlay;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.simulator.spindef.toggle.ToggleAddModeAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PeakAdderEscAction extends AbstractAction {

  final SimulatorController owner;
  final Simulator simulator;

  PeakAdderEscAction(final SimulatorController owner, final Simulator simulator) {
    super();
    this.owner = owner;
    this.simulator = simulator;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // A press that arrives after adding mode has already ended submits nothing.
    if (simulator.isAddingMode() == true) {
      owner.submit(new ToggleAddModeAction(owner), true);
    }
  }
}
