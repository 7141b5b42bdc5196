/*
 * Removes the selected spin definitions from the selected spin system, and undoes or redoes that
 * by swapping in whole snapshots of the spin model. A forward command, built through the public
 * constructor with no snapshot, strips each selected definition and its couplings after saving a
 * copy of the model into a new inverse command. An inverse command replaces the current model with
 * its stored copy and saves the replaced model the same way, so undo and redo keep trading
 * snapshots. run must be called before getInverse, since the inverse exists only after a run.
 * While a forward command is pending, its hot key is suppressed, and each run releases it.
 */
package bratenia.ccma.j.commands.edit;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.ui.KeyStrokeSuppressor;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;

public final class RemoveSpinDefCommand extends SimpleCommand {

   static {
      removeHotKey = GuiUtils.getKeyStroke(SimulatorMessages.removeSpinDefinitionActionHotKey$);
   }

   public RemoveSpinDefCommand(SimulatorController document) {
      this(document, null, false);
   }

   /**
    * A null spinDef marks the forward command; only then is the removal hot key suppressed, to be
    * released when run finishes.
    */
   private RemoveSpinDefCommand(SimulatorController document, Object spinDef, boolean inverse) {
      super(true, true, inverse);
      Preconditions.checkNotNull(document);
      getInt(SimulatorMessages.removeSpinDefinitionUndoMenuName$);
      getLong(SimulatorMessages.removeSpinDefinitionRedoMenuName$);
      this.document = document;
      this.spinDef = spinDef;
      if (this.spinDef == null) {
         KeyStrokeSuppressor.suppressKeyStroke(removeHotKey);
      }
   }

   @Override
   public void run() {
      super.run();
      // The finally block releases the hot key even when the removal throws, so the key is not
      // left suppressed.
      try {
         GraphicsThreads.checkGraphicsThread(true);
         final Simulator simulator = document.getSimulationModel();
         if (spinDef == null) {
            removeSelectedSpinDefs();
         } else {
            replaceSpinDef();
         }
         simulator.setModified(true);
      } finally {
         KeyStrokeSuppressor.unsuppressKeyStroke(removeHotKey);
      }
   }

   private void removeSelectedSpinDefs() {
      final Simulator simulator = document.getSimulationModel();
      final ValidatedSpinModel spinSystem = simulator.getSpinSystem();
      final int spin = simulator.getSelectedSpin();
      // The selection is copied before setSelectedDefs(null) clears it below.
      List<Integer> spinDefs = Lists.newArrayList(simulator.getSelectedDefs());
      assert (spinSystem != null) && (spin >= 0) && !spinDefs.isEmpty();
      simulator.setSelectedDefs(null);
      ValidatedSpinModel oldSpinSys = new ValidatedSpinModel(spinSystem);
      removeCommand = new RemoveSpinDefCommand(document, oldSpinSys, /* inverse= */! isUseLongDescription());
      // Descending order keeps the remaining indices valid: with defs {1, 3}, removing 3 first
      // leaves 1 in place, whereas removing 1 first would shift 3 down to 2.
      Collections.sort(spinDefs);
      Collections.reverse(spinDefs);
      for (int def : spinDefs) {
         /*
          * Remove all associated couplings.
          */
         int[] coupled = spinSystem.getCoupledSpinIndices(spin, def);
         // Couplings are dropped before the definition itself is removed.
         for (int coupledDef : coupled) {
            spinSystem.removeCoupling(spin, def, coupledDef);
         }
         spinSystem.removeSpinDefinition(spin, def);
      }
   }

   private void replaceSpinDef() {
      final Simulator simulator = document.getSimulationModel();
      final ValidatedSpinModel spinSystem = simulator.getSpinSystem();
      assert (spinSystem != null) && (spinDef != null);
      simulator.setSelectedDefs(null);
      removeCommand = new RemoveSpinDefCommand(document, new ValidatedSpinModel(spinSystem),
            /* inverse= */! isUseLongDescription());
      // spinDef holds the snapshot made by the command that produced this inverse, which is always
      // a ValidatedSpinModel, so the cast holds.
      simulator.setSpinSystem((ValidatedSpinModel)spinDef);
   }

   @Override
   public Command getInverse() {
      assert removeCommand != null;
      return removeCommand;
   }


   public static class RemoveSpinDefAction extends DelegatingAction {

      public RemoveSpinDefAction(ActionListener listener) {
         super(listener);
         name = SimulatorMessages.removeSpinDefinitionActionName$;
         /*
          * Set parameters important to the super class for this Action object.
          */
         actionCommandKey = "remove-spindef-command";
         acceleratorKey = removeHotKey;
         this.iconName = "/graphics/icons/simulator/24x24/remove.spindef.png";
         applyPending();
      }
   }

   private static final KeyStroke removeHotKey;
   private SimulatorController document;
   private Object spinDef;
   private Command removeCommand;
}
