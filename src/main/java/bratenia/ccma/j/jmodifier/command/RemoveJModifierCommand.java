package bratenia.ccma.j.jmodifier.command;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.IndexPair;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Undoable command that deletes the selected couplings and then the selected splits of the current
 * spin definition.
 */
public final class RemoveJModifierCommand extends JModifierCommand
{

  /**
   * Uses the undo commands captured by the last run, so it is only valid after run.
   */
  @Override
  public Command getInverse()
  {
    // Since the number of items added and/or removed by this command is not known till run time we
    // must calculate the inverse at run time.
    return new RemoveJModifierCommand(model, undoCommands, !isUseLongDescription());
  }

  public static class RemoveJModifierAction extends DelegatingAction
  {

    public RemoveJModifierAction(ActionListener delegate)
    {
      super(delegate);

      // Set up the Menu Action
      name = SimulatorMessages.removeJModifierActionName$;
      actionCommandKey = "remove-jmodifiers-command";
      iconName = "/graphics/icons/simulator/24x24/remove.jmodifier.png";
      description = SimulatorMessages.removeJModifierActionToolTip$;
      applyPending();
    }
  }

  public RemoveJModifierCommand(SimulatorController model)
  {
    // A null command list makes run build the states from the current selection.
    this(model, null, false);
  }

  /*
   * This is called once to initialize the command based on the simulator. It then recalls the
   * constructor to initialize the inverse command based on the inverse of the commands passed in.
   * Since the number of items added and/or removed by this command is not known till run time we
   * must calculate the inverse at run time.
   */
  private RemoveJModifierCommand(SimulatorController model, List newCommands, boolean longDescription)
  {
    super(true, true);

    Preconditions.checkNotNull(model);
    setUseLongDescription(longDescription);

    // set the menu names
    getInt(SimulatorMessages.removeJModifierUndoMenuName$);
    getLong(SimulatorMessages.removeJModifierRedoMenuName$);

    if (newCommands != null)
    {
      this.commands = new LinkedList(newCommands);
    }
    this.model = model;
  }

  @Override
  public void run()
  {
    super.run();
    GraphicsThreads.checkGraphicsThread(true);
    Simulator simulationModel = model.getSimulationModel();

    // First check to see if we're the "forward" command or the "reverse" command
    if (commands == null)
    {
      // Throws IllegalStateException without a spin model or a valid single spin definition.
      commands = buildStates(model);
    }
    // At this point, 'commands' will contain the command set
    // so we chack out the spin system and apply them.
    if (commands.isEmpty())
    {
      // Nothing selected gives an empty list, so the command goes silent and leaves the model
      // unchanged.
      setSilent(true);
    }
    else
    {
      // Deselect all affected items before the change
      simulationModel.setSelectedCouplings(null);
      simulationModel.setSelectedSplits((Set) null);

      ValidatedSpinModel spinModel = simulationModel.getSpinSystem();
      assert (spinModel != null);

      // The returned commands are the undo list that getInverse passes on.
      undoCommands = applyStates(spinModel, commands);

      simulationModel.setInteractive(true);

    }
  }

  private List undoCommands;
  private List commands = null;
  private final SimulatorController model;

  private static List buildStates(SimulatorController model)
  {
    List states;
    if (model == null)
    {
      throw new IllegalArgumentException();
    }
    Simulator simulationModel = model.getSimulationModel();
    ValidatedSpinModel spinModel = simulationModel.getSpinSystem();
    if (spinModel == null)
    {
      throw new IllegalStateException();
    }
    int spinIndex = simulationModel.getSelectedSpin();
    SortedSet<Integer> selectedDefs = simulationModel.getSelectedDefs();
    int definitionIndex = -999; // no single definition selected
    if (selectedDefs.size() == 1)
    {
      definitionIndex = selectedDefs.first().intValue();
    }
    if (!spinModel.isValidSpinDefinitionIndex(spinIndex, definitionIndex))
    {
      throw new IllegalStateException();
    }
    SortedSet<Integer> selectedSplits = simulationModel.getSelectedSplits();
    SortedSet<IndexPair> selectedCouplings = simulationModel.getSelectedCouplings();
    states = Lists.newLinkedList();
    // With no splits and no couplings selected the list stays empty.
    if (!selectedSplits.isEmpty() || !selectedCouplings.isEmpty())
    {
      // Remove the selected couplings, then the selected splits in reverse order
      Set<Integer> listOfSplitIndexes = new TreeSet(Collections.reverseOrder());
      for (IndexPair pair : selectedCouplings)
      {
        assert (pair.isValidAt(spinModel, spinIndex)); // if front end is correct
        // Couplings are handled before splits, in the set's sorted order.
        states.add(stateWithMove(spinIndex, pair));
      }
      listOfSplitIndexes.addAll(selectedSplits);
      for (int splitIndex : listOfSplitIndexes)
      {
        assert (spinModel.isValidSplitIndex(spinIndex, definitionIndex, splitIndex)); // if front end is correct
        Object delete = stateWithPair(spinIndex, definitionIndex, splitIndex);
        states.add(delete);
      }
    }
    return states;
  }
}
