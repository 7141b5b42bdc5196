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
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Undoable command that turns exactly one selected J-coupling into a split on each of its two
 * definitions.
 */
public final class UncoupleJModifierCommand extends JModifierCommand
{
  private List undoCommands;
  private List commands = null;
  private Set affectedSplits = null;
  private Set selectedSplits = null;
  private final SimulatorController model;

  public static class UncoupleJModifierAction extends DelegatingAction
  {
    public UncoupleJModifierAction(ActionListener delegate)
    {
      super(delegate);

      // Set up the Menu Action
      name = SimulatorMessages.uncoupleJModifierActionName$;
      actionCommandKey = "uncouple-jmodifier-command";
      iconName = "/graphics/icons/simulator/24x24/jsplit.png";
      applyPending();
    }
  }

  public UncoupleJModifierCommand(SimulatorController model)
  {
    this(model, null, false);
  }

  /*
   * This is called once to initialize the command based on the simulator. It then recalls the
   * constructor to initialize the inverse command based on the inverse of the commands passed in.
   * Since the number of items added and/or removed by this command is not known till run time we
   * must calculate the inverse at run time.
   */
  private UncoupleJModifierCommand(SimulatorController model, List newCommands, boolean longDescription)
  {
    super(true, true);

    Preconditions.checkNotNull(model);
    setUseLongDescription(longDescription);
    // set the menu names
    getInt(SimulatorMessages.uncoupleJModifierUndoMenuName$);
    getLong(SimulatorMessages.uncoupleJModifierRedoMenuName$);
    if (newCommands != null)
    {
      // A prebuilt list, as passed by getInverse, is applied as is without rereading the
      // selection.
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
      // try to build the command (will throw an exception if that's not possible)
      commands = buildStates(model);
    }

    // At this point, 'commands' will contain the command set
    // so we chack out the spin system and apply them.
    if (commands.isEmpty())
    {
      setSilent(true);
    }
    else
    {
      // Deselect all affected items before the change
      simulationModel.setSelectedCouplings(null);
      simulationModel.setSelectedSplits((Set) null);

      ValidatedSpinModel spinModel = simulationModel.getSpinSystem();
      assert (spinModel != null);

      undoCommands = applyStates(spinModel, commands);

      simulationModel.setInteractive(true);

      // select items affected from the change
      simulationModel.setSelectedCouplings(selectedSplits);
      simulationModel.setSelectedSplits(affectedSplits);
    }
  }

  /**
   * Throws IllegalStateException without a spin model, without a valid single definition, or
   * unless exactly one coupling is selected.
   */
  private List buildStates(SimulatorController model)
  {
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
    SortedSet<IndexPair> selectedCouplings = simulationModel.getSelectedCouplings();
    if (selectedCouplings.size() != 1)
    {
      throw new IllegalStateException("must selected exactly 1 jcoupling");
    }
    IndexPair selectedPair = selectedCouplings.first();
    assert (selectedPair.isValidAt(spinModel, spinIndex)); // if front end is correct
    // The partner definition is the other end of the coupling pair.
    int otherDefinitionIndex = selectedPair.getOther(definitionIndex);
    // The coupling value is read before the move state is queued, and becomes the J value of both
    // new splits.
    double value = spinModel.getCoupling(spinIndex, definitionIndex, otherDefinitionIndex);
    List states = Lists.newLinkedList();
    states.add(stateWithMove(spinIndex, selectedPair));
    // We have to split this spin by the number of protons in the
    // partner spin.
    int keySplitIndex = spinModel.getSplitCount(spinIndex, definitionIndex);
    // The split factor equals the partner's proton count, e.g. coupling to a 3-proton partner
    // gives factor 3.
    int factor = spinModel.getProtons(spinIndex, otherDefinitionIndex);
    Object add = stateWithSplit(spinIndex, definitionIndex, keySplitIndex, factor, value);
    states.add(add);
    // The partner is split by the number of protons in this spin.
    int partnerSplitIndex = spinModel.getSplitCount(spinIndex, otherDefinitionIndex);
    factor = spinModel.getProtons(spinIndex, definitionIndex);
    add = stateWithSplit(spinIndex, otherDefinitionIndex, partnerSplitIndex, factor, value);
    states.add(add);
    // need a set for the required selection in undo
    this.affectedSplits = Sets.newHashSet();
    this.affectedSplits.add(keySplitIndex);
    return states;
  }

  /**
   * The undo list exists only after run has applied the states.
   */
  @Override
  public Command getInverse()
  {
    // Since the number of items added and/or removed by this command is not known till run time we
    // must calculate the inverse at run time.
    return new UncoupleJModifierCommand(model, undoCommands, !isUseLongDescription());
  }
}
