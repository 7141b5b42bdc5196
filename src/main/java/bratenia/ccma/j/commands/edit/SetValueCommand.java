package bratenia.ccma.j.commands.edit;

import bratenia.ccma.j.commands.SimulationWarningCommand;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

/**
 * Undoable edit that sets the proton count of one spin definition, given by spin system row and
 * definition column.
 */
public final class SetValueCommand extends SimpleCommand {

   public SetValueCommand(SimulatorController document, final int row, final int col, int value) {
      this(document, row, col, value, false);
   }

   private SetValueCommand(SimulatorController document, final int row, final int col, int value, boolean inverse) {
      super(true, true, inverse);
      Preconditions.checkNotNull(document);
      // Only a row of -1 is rejected here; any other negative row or column reaches the model
      // unchecked until validation in run().
      Preconditions.checkArgument(row != -1);
      getInt(SimulatorMessages.editProtonsUndoMenuName$);
      getLong(SimulatorMessages.editProtonsRedoMenuName$);
      this.document = document;
      this.row = row;
      this.col = col;
      this.newValue = value;
   }

   @Override
   public void run() {
      super.run();
      GraphicsThreads.checkGraphicsThread(true);
      final Simulator simulator = document.getSimulationModel();
      final ValidatedSpinModel spinSystem = simulator.getSpinSystem();
      assert spinSystem != null;
      assert row != -1;
      // The old value is read at run time, so the inverse restores whatever was there when the
      // edit ran, not when the command was built.
      oldValue = spinSystem.getProtons(row, col);
      // An unchanged value or an invalid one leaves the model untouched and marks the command
      // silent.
      if (oldValue == newValue) {
         setSilent(true);
      } else if (!isValidProtons(document, row, col, newValue)) {
         SimulationWarningCommand w = new SimulationWarningCommand(document);
         document.getTaskRunner().execute(w);
         setSilent(true);
      } else {
         spinSystem.setProtons(row, col, newValue);
         simulator.setModified(true);
      }
   }

   /**
    * Provide a command object which will undo the change resulting from this command.
    */
   @Override
   public Command getInverse() {
      // The inverse carries the recorded old value and the flipped direction flag, so undo and
      // redo alternate between the two values.
      return new SetValueCommand(document, row, col, oldValue, /* inverse= */! isUseLongDescription());
   }

   /**
    * Validates row, col, and value values with respect to their use in editing the simulation model. If the
    * provided values would cause the overall model to not be valid then the method returns false otherwise
    * it returns true. Useful for preflight feedback for the user before an edit is performed.
    *
    * @param document The edit target
    * @param row The row for editing
    * @param col The column for editing
    * @param value The value for validation
    *
    * @return boolean denoting if the provided value for the row,col combination would result in a valid
    *         simulation model
    */
   public static final boolean isValidProtons(SimulatorController document, final int row, final int col, int value) {
      // Negative indices are rejected outright; zero or negative proton counts are reported as
      // invalid.
      if (document == null || row < 0 || col < 0) { throw new IllegalArgumentException(); }
      if (value <= 0) { return false; }
      boolean result = true;
      final Simulator simulator = document.getSimulationModel();
      final ValidatedSpinModel spinSystem = simulator.getSpinSystem();
      // With no spin model there is nothing to check against, so any value is accepted.
      if (spinSystem == null) { return result; }
      // Validation runs on a copy so a value outside the limits never touches the live model.
      ValidatedSpinModel temp = new ValidatedSpinModel(spinSystem);
      temp.setProtons(row, col, value);
      result = temp.isWithinLimits();
      return result;
   }


   private SimulatorController document;
   private final int row;
   private int col;
   private int newValue;
   private int oldValue;
}
