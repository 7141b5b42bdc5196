package bratenia.ccma.j.jmodifier.command;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.IndexPair;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.j.commands.SimulationWarningCommand;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Undoable command that either merges several selected splits into one or expands one split of
 * factor greater than 1 into unit splits; which one is fixed at construction by the selection.
 */
public final class GroupJModifierCommand extends JModifierCommand
{
  /**
   * The inverse carries the commands returned by applyStates in the last run, so it is only
   * meaningful after run; it keeps the same grouping direction and flips the long-description
   * flag.
   */
  @Override
  public Command getInverse()
  {
    // Form a group JModifierCommand
    // To remove use the inverse of the states created to group the splits
    // Since the number of items added and/or removed by this command is not known till run time we
    // must calculate the inverse at run time.
    return new GroupJModifierCommand(model, inverseCommands, group, !isUseLongDescription());
  }

  public static class GroupJModifierAction extends DelegatingAction
  {
    public GroupJModifierAction(ActionListener delegate)
    {
      super(delegate);

      // Set up the Menu Action
      name = SimulatorMessages.ungroupJModifierActionName$;
      // The action stays at the ungroup name until updateFor sees more than one selected split.
      actionCommandKey = "(un)group-jmodifier-command";
      iconName = "/graphics/icons/simulator/24x24/group.jmodifier.png";
      applyPending();
    }

    /**
     * Call whenever the split selection changes so the menu name matches what the command will do.
     */
    public void updateFor(SimulatorController model)
    {
      // change to be the correct name and description
      if (hasMultipleSplits(model))
      {
        name = SimulatorMessages.groupJModifierActionName$;
      }
      else
      {
        name = SimulatorMessages.ungroupJModifierActionName$;
      }
      applyPending();
    }
  }

  public GroupJModifierCommand(SimulatorController model)
  {
    // More than one selected split means group, otherwise ungroup; a forward command starts with
    // null commands so its states are built in run.
    this(model, null, hasMultipleSplits(model), false);
  }

  /*
   * This is called once to initialize the command based on the simulator. It then recalls the
   * constructor to initialize the inverse command based on the inverse of the commands passed in.
   * Since the number of items added and/or removed by this command is not known till run time we
   * must calculate the inverse at run time.
   */
  private GroupJModifierCommand(SimulatorController model,
          List newCommands,
          boolean group, boolean longDescription)
  {
    // The inverse path passes a prebuilt command list, which run applies as is without building or
    // checking the selection.
    super(true, true);

    Preconditions.checkNotNull(model);

    this.model = model;
    this.group = group;
    setUseLongDescription(longDescription);

    if (newCommands != null)
    {
      this.commands = new LinkedList(newCommands);
    }

    // build the menu names
    if (group)
    {
      // roots for the menu name
      getInt(SimulatorMessages.groupJModifierUndoMenuName$);
      getLong(SimulatorMessages.groupJModifierRedoMenuName$);
    }
    else
    {
      // roots for the menu name
      getInt(SimulatorMessages.ungroupJModifierUndoMenuName$);
      getLong(SimulatorMessages.ungroupJModifierRedoMenuName$);
    }

  }

  @Override
  public void run()
  {
    super.run();
    // Spin model and selection changes must happen on the graphics thread.
    GraphicsThreads.checkGraphicsThread(true);
    Simulator simulationModel = model.getSimulationModel();

    // First check to see if we're the "forward" command or the "reverse" command
    if (commands == null)
    {
      // try to build the command (will throw an exception if that's not possible)
      if (isGroupingValid(model))
      {
        // Only a forward command reaches here; the grouping is first checked on a copy of the spin
        // model so an out-of-limits result never touches the real model.
        commands = buildStates(model);
      }
      else
      {
        // An invalid grouping leaves commands null; silencing skips the apply block below, which
        // would otherwise dereference null.
        setSilent(true);
        SimulationWarningCommand warning = new SimulationWarningCommand(model);
        model.getTaskRunner().execute(warning);
      }
    }

    // At this point, 'commands' will contain the command set so we check out the spin system and
    // apply them.
    if (!isSilent())
    {
      // An empty list changes nothing, so the command goes silent.
      if (commands.isEmpty())
      {
        setSilent(true);
      }
      else
      {
        ValidatedSpinModel spinModel = simulationModel.getSpinSystem();
        assert (spinModel != null);

        // deselect affected items before the change
        simulationModel.setSelectedCouplings(null);
        simulationModel.setSelectedSplits((Set) null);
        // The returned commands become the undo list used by getInverse.
        inverseCommands = applyStates(spinModel, commands);
        simulationModel.setInteractive(true);

        // select affected items from the change
        simulationModel.setSelectedCouplings(selectedSplits);
        simulationModel.setSelectedSplits(affectedSplits);
      }

    }
  }

  private final boolean group;
  private List inverseCommands;

  private List commands = null;
  private Set affectedSplits = null;
  private Set selectedSplits = null;
  private final SimulatorController model;
  /**
   * Throws IllegalStateException when there is no spin model, the spin/definition pair is invalid
   * (including -999 when zero or several definitions are selected), or the split count does not
   * fit the direction.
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
    // -999 marks no single definition and is left to isValidSpinDefinitionIndex to reject.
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

    // Create the states that group or ungroup the selected splits
    List states;
    if (group)
    {
      if (selectedSplits.size() <= 1)
      {
        throw new IllegalStateException("need multiple splits to group");
      }
      states = groupStates(spinModel, spinIndex, definitionIndex, selectedSplits);
    }
    else
    {
      if (selectedSplits.size() != 1)
      {
        throw new IllegalStateException("can only ungroup one split");
      }
      int splitIndex = selectedSplits.first();
      // A factor-1 split is already a single split and cannot be expanded.
      if (spinModel.getSplitFactor(spinIndex, definitionIndex, splitIndex) <= 1)
      {
        throw new IllegalStateException("can only ungroup splitfactor>1");
      }
      states = ungroupStates(spinModel, spinIndex, definitionIndex, splitIndex);
    }

    return states;
  }

  private static boolean hasMultipleSplits(SimulatorController model)
  {
    Simulator simulationModel = model.getSimulationModel();
    SortedSet<Integer> selectedSplits = simulationModel.getSelectedSplits();
    return selectedSplits.size() > 1;
  }

  /**
   * Returns true when there is no spin model or no selected spin, so run then goes on to
   * buildStates, which throws in those cases.
   */
  private static final boolean isGroupingValid(SimulatorController model)
  {
    // Now, we test to see if we can build and apply this command on another spin system to see
    // if this operation makes sense

    // Build a test command
    GroupJModifierCommand test = new GroupJModifierCommand(model);
    Simulator simulationModel = model.getSimulationModel();
    ValidatedSpinModel spinModel = simulationModel.getSpinSystem();
    if ((spinModel == null) || (simulationModel.getSelectedSpin() < 0))
    {
      return true; // we don't have a spin model yet, so it is valid
    }

    List states = test.buildStates(model);
    // The states are applied to a copy so isWithinLimits can be tested without changing the live
    // model.
    ValidatedSpinModel copy = new ValidatedSpinModel(spinModel);
    test.applyStates(copy, states);

    // Apply this test command to a copy of our current SpinModel so we can know
    // if applying these serially would create a non-valid state.
    return copy.isWithinLimits();
  }

  /**
   * Deletes each selected split from highest index down, so earlier deletions do not shift the
   * indices still to be removed, then adds one split at the lowest index.
   */
  private List groupStates(ValidatedSpinModel spinModel, int spinIndex, int definitionIndex, SortedSet splits)
  {
    int keySplitIndex;
    int factorSum;
    double jValueSum;
    List states;
    states = Lists.newLinkedList();
    factorSum = 0;
    jValueSum = 0;
    // List all commands to delete the spins defining the J but add one to the command
    // to create a new SPlit.
    // SImply remove them in reverse order.
    SortedSet<Integer> listOfSplitIndexes = new TreeSet(Collections.reverseOrder());
    listOfSplitIndexes.addAll(splits);
    for (int splitIndex : listOfSplitIndexes)
    {
      int factor = spinModel.getSplitFactor(spinIndex, definitionIndex, splitIndex);
      factorSum += factor;
      // The J value is weighted by factor, giving a factor-weighted mean; e.g. factors 2 and 1
      // with 6 Hz and 9 Hz give (12+9)/3 = 7 Hz.
      jValueSum += spinModel.getSplitJValueHz(spinIndex, definitionIndex, splitIndex) * factor;
      states.add(stateWithPair(spinIndex, definitionIndex, splitIndex));
    }
    // The merged factor is capped at 10, the same limit canGroupOrUngroup checks.
    if (factorSum > 10)
    {
      throw new IllegalStateException("tried to merged too many splits");
    }
    // calc the average
    jValueSum /= factorSum;

    // The new split will be the lowest number split of the group
    keySplitIndex = listOfSplitIndexes.last();
    Object add = stateWithSplit(spinIndex, definitionIndex, keySplitIndex, factorSum, jValueSum);
    states.add(add);
    // need a set for the highlight
    this.affectedSplits = Sets.newHashSet();
    this.affectedSplits.add(keySplitIndex);
    return states;
  }

  /**
   * Replaces one split of factor n by n splits of factor 1 with the same J value at indices
   * splitIndex..splitIndex+n-1.
   */
  private List ungroupStates(ValidatedSpinModel spinModel, int spinIndex, int definitionIndex, int splitIndex)
  {
    List states;
    int factor;
    int keySplitIndex;
    double jValue;
    states = Lists.newLinkedList();
    factor = spinModel.getSplitFactor(spinIndex, definitionIndex, splitIndex);
    jValue = spinModel.getSplitJValueHz(spinIndex, definitionIndex, splitIndex);
    states.add(stateWithPair(spinIndex, definitionIndex, splitIndex));
    // Each new unit split takes the next index, e.g. factor 3 at index 2 yields splits 2, 3, 4.
    for (int i = 0; i < factor; i++)
    {
      keySplitIndex = splitIndex + i;
      states.add(stateWithSplit(spinIndex, definitionIndex, keySplitIndex, 1, jValue));
    }
    //needed for required selection in undo
    affectedSplits = Sets.newHashSet();
    for (int i = 0; i < factor; i++)
    {
      affectedSplits.add(splitIndex + i);
    }
    return states;
  }

  // Whether the current selection can be grouped or ungrouped
  public static boolean canGroupOrUngroup(SimulatorController model)
  {
    boolean doable;
    doable = false;
    if (model != null)
    {
      Simulator simulationModel = model.getSimulationModel();
      ValidatedSpinModel spinModel = simulationModel.getSpinSystem();
      Set<Integer> selectedDefs = simulationModel.getSelectedDefs();
      if (spinModel != null && selectedDefs.size() == 1)
      {
        boolean groupOk = hasMultipleSplits(model);
        SortedSet<IndexPair> couplings = simulationModel.getSelectedCouplings();
        if (couplings.size() == 0)
        {
          SortedSet<Integer> splits = simulationModel.getSelectedSplits();
          if (groupOk)
          {
            doable = splits.size() > 1;
            if (doable)
            {
              int spinIndex = simulationModel.getSelectedSpin();
              int definitionIndex = simulationModel.getSelectedDefs().first();
              int sum = 0;
              for (int splitIndex : splits)
              {
                sum += spinModel.getSplitFactor(spinIndex, definitionIndex, splitIndex);
              }
              doable = doable & (sum <= 10);
            }
          }
          else
          {
            doable = splits.size() == 1; // no multi-selects
            if (doable)
            {
              doable = doable & spinModel.getSplitFactor(
                      simulationModel.getSelectedSpin(),
                      simulationModel.getSelectedDefs().first(),
                      splits.first()) > 1;
            }
          }
        }
      }
    }
    return doable;
  }
}
