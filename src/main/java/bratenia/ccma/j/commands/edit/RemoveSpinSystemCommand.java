/*
 * Removes one spin system from the simulator's spin model and restores it on undo, carrying the
 * removed data between commands in a SavedState. run picks its direction from
 * isUseLongDescription(). One path saves the system at the selected index, or at the index a
 * previous command handed over, and deletes it. The other path puts the saved data back at its
 * index. Each direction leaves a SavedState behind, and getInverse builds a fresh command from it
 * with the flag flipped, so the index and data pass along the undo and redo chain.
 */
package bratenia.ccma.j.commands.edit;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final class RemoveSpinSystemCommand extends SimpleCommand {

   public RemoveSpinSystemCommand(final SimulatorController document) {
      this(document, null, false);
   }

   private RemoveSpinSystemCommand(final SimulatorController document, SavedState saved, boolean inverse) {
      super(true, true, inverse);
      Preconditions.checkNotNull(document);
      getInt(SimulatorMessages.removeSpinSystemUndoMenuName$);
      getLong(SimulatorMessages.removeSpinSystemRedoMenuName$);
      this.document = document;
      this.savedState = saved;
   }

   @Override
   public void run() {
      super.run();
      GraphicsThreads.checkGraphicsThread(true);
      final Simulator simulator = document.getSimulationModel();
      if (isUseLongDescription()) {
         restoreSpinSystem();
      } else {
         removeSpinSystem();
      }
      simulator.setModified(true);
   }

   private void removeSpinSystem() {
      Simulator simulator = document.getSimulationModel();
      ValidatedSpinModel spinSystem = simulator.getSpinSystem();
      // On a redo the index comes from the state handed over by the undo, not from the current
      // selection.
      int index = savedState != null ? savedState.index : simulator.getSelectedSpin();
      assert (spinSystem != null) && (index != -1);
      // At least one spin system must remain after the removal.
      assert (spinSystem.getSpinSystemCount() > 1);
      /*
       * Deselect the current spin definition.
       */
      simulator.selectSingleDef(-1);
      // Selection is reset to the first system before the selected one is removed; that system
      // still exists, since at least two were present.
      simulator.setSelectedSpin(0);
      // The system is saved before removeSpinSystem, which would otherwise lose its data.
      savedState = new SavedState(spinSystem, index);
      spinSystem.removeSpinSystem(index);
   }

   private void restoreSpinSystem() {
      assert savedState != null;
      Simulator simulator = document.getSimulationModel();
      final ValidatedSpinModel spinSystem = simulator.getSpinSystem();
      assert spinSystem != null;
      /*
       * Deselect the current spin definition.
       */
      simulator.selectSingleDef(-1);
      simulator.setSelectedSpin(0);
      int index = savedState.index;
      spinSystem.restoreSpinSystem(index, savedState.savedValue);
      // Only the index is kept after restoring; the next removal saves the data afresh.
      savedState = new SavedState(index);
   }


   /**
    * Provide a command object which will undo the change resulting from this command.
    */
   @Override
   public Command getInverse() {
      // A new command is built on every call from whatever SavedState the last run left.
      return new RemoveSpinSystemCommand(document, savedState, /* inverse= */! isUseLongDescription());
   }


   private class SavedState {

      protected SavedState(final ValidatedSpinModel spinSystem, final int index) {
         // Rejects a missing model or the no-selection index -1 before saving.
         if (spinSystem == null || index == -1) { throw new IllegalArgumentException(); }
         this.index = index;
         savedValue = spinSystem.saveSpinSystem(index);
      }

      protected SavedState(final int index) {
         this.index = index;
         savedValue = null;
      }

      private final int index;
      private final Object savedValue;
   }


   /**
    * Defines the remove spin system action which can be associated with menu items and tool buttons which
    * invoke this command.
    */
   public static class RemoveSpinSystemAction extends DelegatingAction {

      public RemoveSpinSystemAction(ActionListener listener) {
         super(listener);
         name = SimulatorMessages.removeSpinSystemActionName$;
         /*
          * Set parameters important to the super class for this Action object.
          */
         actionCommandKey = "remove-spinsys-command";
         iconName = "/graphics/icons/simulator/24x24/remove.spinsys.png";
         applyPending();
      }
   }

   private final SimulatorController document;
   private SavedState savedState;
}
