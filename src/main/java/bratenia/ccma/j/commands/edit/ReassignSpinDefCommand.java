package bratenia.ccma.j.commands.edit;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.simulator.dialog.ReassignSpinDefDialog;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves selected spin definitions from the selected spin system to another one, or to a new one,
 * keeping their couplings.
 */
public final class ReassignSpinDefCommand extends SimpleCommand {

   public ReassignSpinDefCommand(SimulatorController document) {
      this(document, /* spinDef= */null, /* inverse= */false);
   }

   private ReassignSpinDefCommand(SimulatorController document, ValidatedSpinModel spinDef, boolean inverse) {
      super(false, true, inverse);
      Preconditions.checkNotNull(document);
      getInt(SimulatorMessages.reassignSpinDefUndoMenuName$);
      getLong(SimulatorMessages.reassignSpinDefRedoMenuName$);
      this.document = document;
      this.spinDef = spinDef;
   }

   @Override
   public void run() {
      super.run();
      GraphicsThreads.checkGraphicsThread(false);
      final Simulator simulator = document.getSimulationModel();
      if ((spinDef == null) && ((simulator.getSpinSystem() == null) || (simulator.getSelectedSpin() < 0) ||
            (simulator.getSelectedDefs().size() == 0))) {
         // On a first run, a missing spin system or an empty selection makes the command silent.
         setSilent(true);
      }
      if (!isSilent()) {
         // A null saved model means a first run that asks the user; otherwise this is an undo or
         // redo restoring a snapshot.
         if (spinDef == null) {
            pickAndReassign();
         } else {
            scheduleReassign();
         }
      }
      if (!isSilent()) {
         simulator.setModified(true);
      }
   }

   /**
    * Restores the saved spin model, recording the current one for the inverse command.
    */
   private void scheduleReassign() {
      final Simulator simulator = document.getSimulationModel();
      GraphicsThreads.runOnGraphicsThread(new Runnable() {

         @Override
         public void run() {
            // The current model is copied before being replaced, so the inverse can restore it.
            final ValidatedSpinModel spinModel = new ValidatedSpinModel(simulator.getSpinSystem());
            reassignCommand = new ReassignSpinDefCommand(document, spinModel,
                  /* inverse= */! isUseLongDescription());
            simulator.setSpinSystem(new ValidatedSpinModel(spinDef));
            simulator.setSelectedDefs(null);
         }
      });
   }

   private void pickAndReassign() {
      final Simulator simulator = document.getSimulationModel();
      final ReassignSpinDefDialog dialog = new ReassignSpinDefDialog(document);
      dialog.show();
      // A cancelled dialog makes the command silent and skips both the edit and the change notice.
      setSilent(dialog.isCancelled());
      if (!isSilent()) {
         final int[] choices = (int[])dialog.getValue();
         final ValidatedSpinModel spinModel = simulator.getSpinSystem();
         final int selectedSpin = simulator.getSelectedSpin();
         // The first choice is the target system, with -1 meaning a new one; the remaining choices
         // are the definitions to move.
         final int targetIndex = choices[0];
         final List<Integer> coupled = new LinkedList<Integer>();
         for (int i = 1; i < choices.length; ++i) {
            coupled.add(choices[i]);
         }
         GraphicsThreads.runOnGraphicsThread(new Runnable() {

            @Override
            public void run() {
               simulator.setSelectedDefs(null);
               reassignCouplings(spinModel, selectedSpin, targetIndex, coupled);
               // For a new system the selection goes to the last index, where the new system was
               // appended.
               simulator.setSelectedSpin(targetIndex == -1 ? spinModel.getSpinSystemCount() - 1 : targetIndex);
            }
         });
      }
   }

   private void reassignCouplings(ValidatedSpinModel spinModel, int spinIndex, int targetIndex, List<Integer> defs) {
      final int spinSystemCount = spinModel.getSpinSystemCount();
      Preconditions.checkArgument(spinIndex >= 0);
      Preconditions.checkArgument(spinIndex < spinSystemCount);
      Preconditions.checkArgument(targetIndex >= -1);
      Preconditions.checkArgument(targetIndex < spinSystemCount);
      // This check is already covered by the one above it.
      Preconditions.checkArgument(targetIndex != spinSystemCount);
      Preconditions.checkArgument(!defs.isEmpty());
      GraphicsThreads.checkGraphicsThread(true);
      // The snapshot is taken before any change so that undo restores the model exactly.
      reassignCommand = new ReassignSpinDefCommand(document, new ValidatedSpinModel(spinModel), /* inverse= */true);
      /*
       * If a new spin system is called for, then create it here.
       */
      if (targetIndex == -1) {
         targetIndex = spinModel.getSpinSystemCount();
         spinModel.addSpinSystem(targetIndex);
         // The new system takes the intensity of the source system.
         spinModel.restoreSpinSystem(targetIndex, spinModel.getIntensity(spinIndex));
      }
      assert (targetIndex >= 0) && (targetIndex < spinModel.getSpinSystemCount());
      /*
       * Remove spin defs from the specified spin system and hold onto them in a collection. Also record if
       * those defs were coupled to each other or to defs that are staying with the originating spin system.
       */
      final List<Object> saved = new LinkedList<Object>();
      /*
       * double[] = {oldIndex1, oldIndex2, couplingValue}
       */
      final Set<double[]> kept = new HashSet<double[]>();
      final Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
      // Sorting ascending makes the index map assign target positions in the same order the saved
      // definitions are restored below.
      Collections.sort(defs);
      for (int def : defs) {
         final int[] coupled = spinModel.getCoupledSpinIndices(spinIndex, def);
         for (int coupledDef : coupled) {
            double couplingValue = spinModel.getCoupling(spinIndex, def, coupledDef);
            // A coupling to a definition that stays behind cannot survive the move, so it is
            // turned into a split on each side with the same coupling value.
            if (!defs.contains(coupledDef)) {
               spinModel.removeCoupling(spinIndex, def, coupledDef);
               final int defProtons = spinModel.getProtons(spinIndex, coupledDef);
               final int coupledProtons = spinModel.getProtons(spinIndex, def);
               // Each side gets a split sized by the other side's proton count.
               spinModel.addSplit(spinIndex, def, -1, defProtons, couplingValue);
               spinModel.addSplit(spinIndex, coupledDef, -1, coupledProtons, couplingValue);
            } else {
               spinModel.removeCoupling(spinIndex, def, coupledDef);
               // Couplings between two moved definitions are remembered by old index and
               // reinstated in the target system.
               kept.add(new double[] {def, coupledDef, couplingValue});
            }
         }
         // Target index equals the current target count plus the number already saved, which
         // matches the append order below.
         indexMap.put(def, spinModel.getSpinDefinitionCount(targetIndex) + (saved.size()));
         saved.add(spinModel.saveSpinDefinition(spinIndex, def));
      }
      /*
       * Remove the spin definitions from the sending spin system.
       */
      Collections.reverse(defs);
      for (Integer def : defs) {
         spinModel.removeSpinDefinition(spinIndex, def);
      }
      /*
       * Insert the saved spin defs into the receiving spin system.
       */
      for (Object restore : saved) {
         spinModel.restoreSpinDefinition(targetIndex, spinModel.getSpinDefinitionCount(targetIndex), restore);
      }
      /*
       * Reinstate the couplings among the moved spin defs in the receiving spin system. Note: Do this after the
       * spin defs have moved so that the new indices are valid.
       */
      for (double[] couple : kept) {
         spinModel.addCoupling(targetIndex, indexMap.get((int)couple[0]), indexMap.get((int)couple[1]), couple[2]);
      }
      /*
       * Note: The caller is responsible for change notification, so we don't do that here.
       */
   }

   @Override
   public Command getInverse() {
      assert reassignCommand != null;
      return reassignCommand;
   }


   /**
    * Defines the reassign spin definition action which can be associated with menu items and tool buttons
    * which invoke this command.
    */
   public static class ReassignSpinDefAction extends DelegatingAction {

      public ReassignSpinDefAction(ActionListener listener) {
         super(listener);
         name = SimulatorMessages.reassignSpinDefActionName$;
         /*
          * Set parameters important to the super class for this Action object.
          */
         actionCommandKey = "reassign-spindef-command";
         this.iconName = "/graphics/icons/simulator/24x24/reassign.spindef.png";
         applyPending();
      }
   }

   private final SimulatorController document;
   private final ValidatedSpinModel spinDef;
   private Command reassignCommand = null;
}
