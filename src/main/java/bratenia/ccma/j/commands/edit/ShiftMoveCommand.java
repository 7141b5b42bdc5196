/*
 * Turns keyboard nudges into edits of the selected spin definitions: a vertical nudge submits a
 * scaling-factor change and a horizontal one a center shift, each by the nudge amount. Both do
 * nothing unless a spectrum, a spin system, a selected spin system and at least one selected
 * definition exist.
 */
package bratenia.ccma.j.commands.edit;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.ui.handles.KeyNudge;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

public class ShiftMoveCommand extends KeyNudge {

   public ShiftMoveCommand(final SimulatorController document, KeyStroke keyStroke) {
      super(document, keyStroke);
      this.document = document;
   }

   @Override
   protected void nudgeVertical(double amount) {
      final Simulator simulator = document.getSimulationModel();
      FourierSpectrum spectrum = simulator.getSpectrum();
      ValidatedSpinModel spinSystem = simulator.getSpinSystem();
      int selectedSpin = simulator.getSelectedSpin();
      // The selection is copied here, but only its size is checked.
      List<Integer> selectedDefs = new ArrayList<Integer>(simulator.getSelectedDefs());
      if (spectrum == null || spinSystem == null || selectedSpin < 0 || (selectedDefs.size() <= 0)) { return; }
      AdjustScalingFactorCommand command = AdjustScalingFactorCommand
            .createFromScaling(document, amount, !wasRecentlyNudged());
      document.submit(command, true);
   }

   @Override
   protected void nudgeHorizontal(double amount) {
      final Simulator simulator = document.getSimulationModel();
      FourierSpectrum spectrum = simulator.getSpectrum();
      ValidatedSpinModel spinSystem = simulator.getSpinSystem();
      int selectedSpin = simulator.getSelectedSpin();
      List<Integer> selectedDefs = new ArrayList<Integer>(simulator.getSelectedDefs());
      if (spectrum == null || spinSystem == null || selectedSpin < 0 || (selectedDefs.size() <= 0)) { return; }
      // Only the x coordinate carries the move, from 0 to amount, with y left as NaN in both
      // points.
      Point2D.Double origin = new Point2D.Double(0, Double.NaN);
      Point2D.Double move = new Point2D.Double(amount, Double.NaN);
      AdjustCentersCommand command = AdjustCentersCommand.createFromPoints(document, origin, move,
            !wasRecentlyNudged());
      document.submit(command, true);
   }


   /**
    * Kept alongside the KeyNudge constructor argument so the nudge methods can reach the simulator
    * and submit commands.
    */
   final SimulatorController document;
}
