package bratenia.ccma.simulator;

import bratenia.ccma.zoom.action.ZoomToCluster;
import bratenia.ccma.overlay2.OverlayActions;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.j.commands.CloseSimulatorCommand;
import bratenia.ccma.j.commands.edit.AddSpinSystemCommand;
import bratenia.ccma.j.commands.edit.ReassignSpinDefCommand;
import bratenia.ccma.j.commands.edit.RemoveSpinDefCommand;
import bratenia.ccma.j.commands.edit.RemoveSpinSystemCommand;
import bratenia.ccma.j.jmodifier.command.AddJModifierCommand;
import bratenia.ccma.j.jmodifier.command.EditJModifierCommand;
import bratenia.ccma.j.jmodifier.command.GroupJModifierCommand;
import bratenia.ccma.j.jmodifier.command.RemoveJModifierCommand;
import bratenia.ccma.j.jmodifier.command.UncoupleJModifierCommand;
import bratenia.ccma.simulator.spindef.select.SelectAllSpinsAction;
import bratenia.ccma.j.a.a.simulation.CloseSimulationAction;
import bratenia.ccma.j.a.a.simulation.OpenSimulationFileAction;
import bratenia.ccma.j.a.a.simulation.SaveSimulationFileAction;
import bratenia.ccma.j.a.a.subtraction.ExportSubtractionAction;
import bratenia.ccma.simulator.spindef.toggle.ToggleAddModeAction;
import bratenia.ccma.simulator.spindef.toggle.ToggleJModifierEditorAction;
import bratenia.ccma.simulator.spindef.toggle.ToggleNavigatorAction;
import bratenia.util.command.GraphicsThreads;

import java.util.Set;

/**
 * An object which collects the actions available to the simulator.
 * Note that some of these actions are inherited general purpose
 * features from OverlayActions.  Other actions are specific to the
 * simulator.
 */
public final class SimulatorActions extends OverlayActions
{
  public final OpenSimulationFileAction.NewSimulationItem         newSimulationAction;
  public final OpenSimulationFileAction.OpenSimulationFileItem    openFileAction;
  public final OpenSimulationFileAction.OpenRecentItem            openRecentAction;
  public final CloseSimulationAction.CloseSimulationItem          closeSimulationAction;
  public final SaveSimulationFileAction.SaveItem                  saveAction;
  public final SaveSimulationFileAction.SaveAsItem                saveAsAction;
  public final CloseSimulatorCommand.CloseSimulatorItem           closeSimulatorAction;

  public final SelectAllSpinsAction.SelectAllSpinsItem            selectAllSpinsAction;
  public final ToggleNavigatorAction.ToggleNavigatorItem          toggleNavigatorAction;
  public final ToggleJModifierEditorAction.ToggleJModifierEditorItem toggleJModifierEditorAction;
  public final ZoomToCluster.ZoomToNextClusterAction              zoomToNextClusterAction;
  public final ZoomToCluster.ZoomToPrevClusterAction              zoomToPrevClusterAction;

  public final AddSpinSystemCommand.AddSpinSystemItem             addSpinSystemAction;
  public final RemoveSpinSystemCommand.RemoveSpinSystemAction     removeSpinSystemAction;
  public final ToggleAddModeAction.AddModeItem                    addModeAction;
  public final ReassignSpinDefCommand.ReassignSpinDefAction       reassignSpinDefAction;
  public final RemoveSpinDefCommand.RemoveSpinDefAction           removeSpinDefAction;

  public final AddJModifierCommand.AddAction                      addJModifierAction;
  public final EditJModifierCommand.EditAction                    editJModifierAction;
  public final RemoveJModifierCommand.RemoveJModifierAction       removeJModifierAction;
  public final UncoupleJModifierCommand.UncoupleJModifierAction   uncoupleJModifierAction;
  public final GroupJModifierCommand.GroupJModifierAction         groupJModifierAction;
  public final ExportSubtractionAction.ExportSubtractionItem      exportSubtractionAction;

  /**
   * Stores a reference to the SimulatorController object
   */

  private final SimulatorController context;

  /**
   * Class constructor.  Creates an object which collects the actions
   * available to the simulator.
   *
   * @param sim The SimulatorController object being used for this specific 1D Simulation
   */

  public SimulatorActions(SimulatorController sim)
  {
    // The parent OverlayActions is built first, so its inherited actions exist before any of the
    // simulator-specific actions below.
    super(sim);
    newSimulationAction =                new OpenSimulationFileAction.NewSimulationItem(sim);
    openFileAction =            new OpenSimulationFileAction.OpenSimulationFileItem(sim);
    openRecentAction =              new OpenSimulationFileAction.OpenRecentItem(sim);
    closeSimulationAction =     new CloseSimulationAction.CloseSimulationItem(sim);
    saveAction =                new SaveSimulationFileAction.SaveItem(sim);
    saveAsAction =           new SaveSimulationFileAction.SaveAsItem(sim);
    closeSimulatorAction =      new CloseSimulatorCommand.CloseSimulatorItem(sim);
    selectAllSpinsAction = new SelectAllSpinsAction.SelectAllSpinsItem(sim);
    toggleNavigatorAction = new ToggleNavigatorAction.ToggleNavigatorItem(sim);
    toggleJModifierEditorAction = new ToggleJModifierEditorAction.ToggleJModifierEditorItem(sim);
    // zoomToPrevClusterAction holds the previous-cluster zoom and zoomToNextClusterAction holds the next-cluster
    // zoom; updateFrequencyActions gives both the same enable rule.
    zoomToPrevClusterAction = new ZoomToCluster.ZoomToPrevClusterAction(sim);
    zoomToNextClusterAction = new ZoomToCluster.ZoomToNextClusterAction(sim);
    addSpinSystemAction = new AddSpinSystemCommand.AddSpinSystemItem(sim);
    removeSpinSystemAction = new RemoveSpinSystemCommand.RemoveSpinSystemAction(sim);
    addModeAction = new ToggleAddModeAction.AddModeItem(sim);
    reassignSpinDefAction = new ReassignSpinDefCommand.ReassignSpinDefAction(sim);
    removeSpinDefAction = new RemoveSpinDefCommand.RemoveSpinDefAction(sim);
    addJModifierAction = new AddJModifierCommand.AddAction(sim);
    editJModifierAction = new EditJModifierCommand.EditAction(sim);
    removeJModifierAction = new RemoveJModifierCommand.RemoveJModifierAction(sim);
    uncoupleJModifierAction = new UncoupleJModifierCommand.UncoupleJModifierAction(sim);
    groupJModifierAction = new GroupJModifierCommand.GroupJModifierAction(sim);
    exportSubtractionAction = new ExportSubtractionAction.ExportSubtractionItem(sim);
    // The context is stored last, but the update methods read it, so they must not run before the
    // constructor finishes.
    context = sim;
  }

  /**
   * Calls the release method on addModeAction, and then calls the release method on its parent OverlayActions class. 
   */
  
  @Override
  public void dispose()
  {
    // Only addModeAction is released here; it is the only action in this class that this method
    // releases before the parent's release.
    addModeAction.detach();
    super.dispose();
  }

  /**
   * Updates the actions of its parent OverlayActions class, then updates the enabled state of the
   * document, selection, navigation, spin and subtraction actions.
   */
  
  @Override
  protected void onChange()
  {
    // Enablement changes touch Swing state, so this must run on the graphics thread.
    GraphicsThreads.checkGraphicsThread(true);
    super.onChange();

    // Despite their names, these two methods only recompute enablement; they neither add nor
    // remove listeners, so their order does not matter.
    updateFileActions();
    updateSelectAllAction();

    updateFrequencyActions();
    updateSpinActions();
    updateCouplingActions();
  }

  /**
   * This method captures the simulator and its SpinModel. From these it pulls its input status and if the simulator is currently simulating.
   * These booleans combined with other SpinModel checks determine whether actions are enabled for
   * newSimulationAction, openFileAction, openRecentAction, closeSimulationAction, saveAction and saveAsAction.
   */
  
  private void updateFileActions()
  {
    Simulator simulator = context.getSimulationModel();
    ValidatedSpinModel spin = simulator.getSpinSystem();
    boolean inputEnabled = simulator.isUserInputEnabled();
    boolean simRunning = simulator.isModified();
    // spinSystemsExist is false whenever input is disabled, so every action gated on it is also
    // disabled while input is off.
    boolean spinSystemsExist = inputEnabled && (spin != null);
    boolean procThreadBusy = simulator.isSaveProhibited();
    
    newSimulationAction.setEnabled(inputEnabled);
    openFileAction.setEnabled(inputEnabled);
    openRecentAction.setEnabled(inputEnabled);
    closeSimulationAction.setEnabled(spinSystemsExist);
    // saveAction, which holds the Save item, is enabled only while the simulation is modified and
    // saving is not prohibited.
    saveAction.setEnabled(spinSystemsExist && simRunning && !procThreadBusy);
    saveAsAction.setEnabled(spinSystemsExist && !procThreadBusy);
  }

  /**
   * Captures the simulator, its SpinModel and the selected definitions. Then finds out the number of spin systems,
   * as well as the currently selected spin. These are used in determining if selectAllSpinsAction should be enabled,
   * as when the SpinModel is null, the number of spin systems and the currently selected spin may not be valid.
   * It also captures the input enabled flag, and the number of spin definitions associated with the currently selected
   * spin (when the SpinModel isn't null)
   */
  
  private void updateSelectAllAction()
  {
    Simulator simulator = context.getSimulationModel();
    ValidatedSpinModel spin = simulator.getSpinSystem();
    // The selected spin may be -1 or out of range; the count is read only for an index inside [0,
    // spinSystems).
    int selectedSpin = simulator.getSelectedSpin();
    boolean inputEnabled = simulator.isUserInputEnabled();
    Set<Integer> selectedDefinitions = simulator.getSelectedDefs();
    int spinSystems = 0;
    int spinDefs = 0;
    
    if (spin != null)
    {
      spinSystems = spin.getSpinSystemCount();
      // Guards getSpinDefinitionCount against a stale selection left over after spin systems were
      // removed.
      if ((selectedSpin >= 0) && (selectedSpin < spinSystems))
      {
        spinDefs = spin.getSpinDefinitionCount(selectedSpin);
      }
    }

    // Short-circuit order matters: the count call at the end is reached only once spin is non-null
    // and selectedSpin is below spinSystems. selectedSpin is compared only against -1 here, so the
    // lower bound rests on -1 being the only negative value used.
    boolean selectedSpinIsValid = inputEnabled && (spin != null) && (selectedSpin != -1) &&
      (selectedSpin < spinSystems) && (spin.getSpinDefinitionCount(selectedSpin) > 0);

    // Select All stays disabled once every definition is selected; for example, 3 definitions with
    // 3 selected leaves it disabled, while 3 with 2 selected enables it.
    selectAllSpinsAction.setEnabled(selectedSpinIsValid && (spinDefs > selectedDefinitions.size()));
  }

  /**
   * The simulator is captured, as well as its SpinModel, and whether user input is enabled. From these,
   * if a spin model exists and user input is enabled, toggleNavigatorAction and toggleJModifierEditorAction are enabled.
   * Meanwhile the current selected spin is captured. If a SpinModel exists, the spinSystems value is set to its
   * spin system count. Otherwise it is set to 0. Contextual enablement (whether zoomToNextClusterAction and zoomToPrevClusterAction are enabled)
   * is based on the selectedSpinIsValid boolean. Lastly, showNav captures whether simulator is set to show navigator.
   */
  
  private void updateFrequencyActions()
  {
    Simulator simulator = context.getSimulationModel();
    boolean inputEnabled = simulator.isUserInputEnabled();
    ValidatedSpinModel spin = simulator.getSpinSystem();
    boolean enabledFlag = inputEnabled && (spin != null);
    
    toggleNavigatorAction.setEnabled(enabledFlag);
    toggleJModifierEditorAction.setEnabled(enabledFlag);
    
    int selectedSpin = simulator.getSelectedSpin();
    // A missing spin model counts as zero systems, so the later selectedSpin < spinSystems test
    // fails.
    int spinSystems = (spin != null) ? spin.getSpinSystemCount() : 0;
    int spinDefinitions = 0;

    // Unlike updateSelectAllAction, this sums the definitions over all spin systems rather than only
    // the selected one. Any definition anywhere is enough to enable cluster navigation.
    if (spin != null)
    {
      for (int i = 0; i < spin.getSpinSystemCount(); i++)
      {
        spinDefinitions += spin.getSpinDefinitionCount(i);
      }
    }
    
    boolean selectedSpinIsValid = inputEnabled && (spin != null) && (selectedSpin != -1) &&
      (selectedSpin < spinSystems) && (spinDefinitions > 0);

    boolean showNav = simulator.isShowNav();
    // Cluster navigation also requires the navigator to be shown.
    zoomToNextClusterAction.setEnabled(selectedSpinIsValid && showNav);
    zoomToPrevClusterAction.setEnabled(selectedSpinIsValid && showNav);
  }

  /**
   * The simulator is captured, as well as its SpinModel, and whether user input is enabled. The selected
   * definition IDs are also captured, as well as the number of selected splits and couplings.
   * Contextual enablement is performed for addSpinSystemAction, removeSpinSystemAction and addModeAction. The selected definition IDs and the
   * add mode flag are used to set the enabled flag of reassignSpinDefAction, removeSpinDefAction and addJModifierAction.
   * The number of selected couplings and splits controls editJModifierAction, removeJModifierAction and uncoupleJModifierAction,
   * while groupJModifierAction depends on whether grouping is possible.
   */
  
  private void updateSpinActions()
  {
    Simulator simulator = context.getSimulationModel();
    ValidatedSpinModel spin = simulator.getSpinSystem();
    boolean inputEnabled = simulator.isUserInputEnabled();
    Set<Integer> selectedDefinitions = simulator.getSelectedDefs();
    boolean refreshMode = simulator.isAddingMode();
    int splitsSelected = simulator.getSelectedSplits().size();
    int couplingsSelected = simulator.getSelectedCouplings().size();
    // Couplings and splits are counted together for edit and delete. For example, 1 coupling and 1
    // split gives 2, which disables edit but keeps delete enabled.
    int selectedCouplings = couplingsSelected+splitsSelected;

    addSpinSystemAction.setEnabled(inputEnabled && (spin != null));
    removeSpinSystemAction.setEnabled(inputEnabled && (spin != null) && 
      (spin.getSpinSystemCount() > 1));
    addModeAction.setEnabled(inputEnabled && (spin != null));

    // While in add mode, every definition and coupling edit below is disabled.
    reassignSpinDefAction.setEnabled(inputEnabled && (spin != null) &&
      !refreshMode && (selectedDefinitions.size() > 0));
    removeSpinDefAction.setEnabled(inputEnabled && (spin != null) &&
     !refreshMode && (selectedDefinitions.size() > 0));
    // The J modifier add action needs exactly one selected definition.
    addJModifierAction.setEnabled(inputEnabled && (spin != null) && 
      !refreshMode && (selectedDefinitions.size() == 1));

    editJModifierAction.setEnabled(inputEnabled && (spin != null) &&
      !refreshMode && (selectedCouplings == 1));
    removeJModifierAction.setEnabled(inputEnabled && (spin != null) && 
      !refreshMode && (selectedCouplings > 0));
    // Uncoupling needs exactly one coupling and no split selected, unlike edit, which accepts a
    // split.
    uncoupleJModifierAction.setEnabled(inputEnabled && (spin != null) && 
      !refreshMode && (couplingsSelected == 1) && (splitsSelected == 0));
    groupJModifierAction.setEnabled(inputEnabled && (spin != null) &&
      !refreshMode && GroupJModifierCommand.canGroupOrUngroup(context));
    // The refresh is called even when the action is disabled.
    groupJModifierAction.updateFor(context);
  }

  /**
   * The current simulator, as well as its user input flag, SpinModel and OverlayManager are captured.
   * Contextual enablement is performed for exportSubtractionAction.
   */
  
  private void updateCouplingActions()
  {
    Simulator simulator = context.getSimulationModel();
    boolean inputEnabled = simulator.isUserInputEnabled(); 
    boolean spinSystemsExist = (simulator.getSpinSystem() != null);
    // Export is enabled only if at least one overlay file is loaded.
    boolean filesExist = (simulator.getStack().size() > 0);
    
    exportSubtractionAction.setEnabled(inputEnabled && spinSystemsExist && filesExist);
  }
}
