package bratenia.ccma.j.jmodifier.command;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.commands.SimulationWarningCommand;
import bratenia.ccma.j.coupling.IndexPair;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.j.modifier.JCoupling;
import bratenia.ccma.j.modifier.JModifierDialog;
import bratenia.ccma.j.modifier.JModifierDialog.JModifier;
import bratenia.ccma.j.modifier.JSplit;
import bratenia.util.GuiUtils;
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
 * Function to add a j modifier in the context of a simulation model.
 * <p/>The j modifier is chosen with a j modifier choice dialogue unless
 * one is given. This is a composite command in that it may modify several j params.
 */

public final class AddJModifierCommand
	extends JModifierCommand {

	/// owner name used when changing the simulation model
	private final String ownerName = getClass().getName();

	/// simulation window the command operates in
	private final SimulatorController target;

	/**
	 * Null until the first run builds it; set up front for an inverse, whose run then skips the
	 * dialogue.
	 */
	private List inputStates = null;

	/// selected edit action
	private final JModifier existingEdit;

	/**
	 * Inverse states filled in by the graphics-thread task before run returns; getInverse reads
	 * whatever is here at that time.
	 */
	private volatile List resultStates = null;

	/**
	 * Split index to select after applying; stays null when a coupling was added.
	 */
	private Set protonSet = null;

	/**
	 * Coupling pair to select after applying; stays null when a split was added.
	 */
	private Set moveSet = null;

	/** Create a command to add a j modifier in given window.
	 */
	public AddJModifierCommand(SimulatorController target) { this(target,null,null,false); }

	/** Create a command to add a j modifier in a simulation model.
	 * @param target   simulation window currently open
	 * @param inputStates   optional edit state to start from
	 * @param existingEdit   optional choice to use instead of asking
	 * @param longDescription  true to use the long description
	 */
	private AddJModifierCommand(SimulatorController target,List inputStates,JModifier existingEdit,boolean longDescription) {
		// Passes false as the first flag, unlike EditJValueCommand which passes true.
		super(false,true);
		Preconditions.checkNotNull(target);
		setUseLongDescription(longDescription);
		getInt(SimulatorMessages.addJModifierUndoMenuName$);
		getLong(SimulatorMessages.addJModifierRedoMenuName$);
		// define stored state and state delegation
		if (inputStates!=null) {this.inputStates = new LinkedList(inputStates);}
		this.target = target;
		this.existingEdit = existingEdit;
		}

	/** Build edit state based on selection in given window.
	 * @param target  window to be modified
	 * @return edit state
	 */
	private List buildStates(SimulatorController target) {
		final Simulator targetModel = target.getSimulationModel();
		final ValidatedSpinModel targetSystem = targetModel.getSpinSystem();
		if (targetSystem==null) {throw new IllegalStateException();}
		final int i = targetModel.getSelectedSpin();
		final SortedSet defs = targetModel.getSelectedDefs();
		// -999 unless exactly one definition is selected
		int m = -999;
		if (defs.size()==1) {m = (int)(Integer)defs.first();}
		if (!targetSystem.isValidSpinDefinitionIndex(i,m)) {throw new IllegalStateException();}
		final JModifier useEdit;
		if (existingEdit!=null) {
			useEdit = existingEdit;
			}
		else {
			final JModifierDialog choiceJob = JModifierDialog.create(target,m);
			try {
				// The dialogue runs inside its own begin/end pair so it sees the model as being
				// changed by this command.
				targetModel.pushInput(ownerName);
				choiceJob.show();
				}
			finally {
				targetModel.popInput(ownerName);
				}
			if (choiceJob.isCancelled()) {useEdit=null;}
			else {useEdit = (JModifier)choiceJob.getValue();}
			}
		final List targetStates = Lists.newLinkedList();
		if (useEdit!=null) {
			if (useEdit instanceof JCoupling) {
				final JCoupling editCoupling = (JCoupling)useEdit;
				final int mm = editCoupling.getSpinDefinitionIndex();
				final IndexPair jPair = new IndexPair(m,mm);
				assert jPair.isValidAt(targetSystem,i);
				final double factor;
				// split index -1 uses the j value directly, otherwise the split is merged
				if (editCoupling.getSplitIndex()==-2) {
					throw new IllegalStateException();
					}
				else if (editCoupling.getSplitIndex()==-1) {
					factor = editCoupling.getJValue();
					}
				else {
					final int kPrime = editCoupling.getSplitIndex();
					// Merging turns split kPrime of definition mm into the coupling, so the split
					// is removed first and its j value becomes the coupling value.
					assert targetSystem.getSplitFactor(i,mm,kPrime)==targetSystem.getProtons(i, m):
						"can't merge when splitfactor and #protons differ";
					targetStates.add(stateWithPair(i,mm,kPrime));
					factor = targetSystem.getSplitJValueHz(i,mm,kPrime);
					}
				targetStates.add(stateWithMoveAndFactor(i,jPair,factor));
				moveSet = Sets.newHashSet();
				moveSet.add(jPair);
				}
			else if (useEdit instanceof JSplit) {
				final JSplit protonEdit = (JSplit)useEdit;
				// The new split is appended at the next free index: with 3 splits, kPrime is 3.
				final int kPrime = targetSystem.getSplitCount(i, m);
				targetStates.add(stateWithSplit(i,m,kPrime,protonEdit.getSplitFactor(),protonEdit.getJValue()));
				protonSet = Sets.newHashSet();
				protonSet.add(kPrime);
				}
			}
		return targetStates;
		}

	@Override public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(false);
		final Simulator targetModel = target.getSimulationModel();
		try {
			targetModel.pushInput(ownerName);
			if (inputStates==null) {
				// Probe with a value of 10 and a factor of 1; the result only decides whether a
				// warning is shown.
				final JSplit edit = new JSplit(10,1);
				final Boolean okay = addJModifier(target,edit);
				// Null unboxes to a NullPointerException; addJModifier only ever returns true or
				// false.
				if (!okay) {
					final SimulationWarningCommand msgCmd = new SimulationWarningCommand(target);
					// When the probe leaves limits, only a warning is submitted and inputStates
					// stays null, so the command goes silent.
					target.getTaskRunner().execute(msgCmd);
					}
				else {
					inputStates = buildStates(target);
					}
				}
			// A cancelled dialogue yields an empty list; silent keeps a no-op command out of the
			// undo history.
			if (inputStates==null || inputStates.isEmpty()) {setSilent(true);}
			else {
				GraphicsThreads.runOnGraphicsThread(
					new Runnable() {
						public void run() {
							// Selection is cleared before the model change so stale indices never
							// point at changed splits or couplings.
							targetModel.setSelectedCouplings(null);
							targetModel.setSelectedSplits((Set)null);
							final ValidatedSpinModel targetSystem = targetModel.getSpinSystem();
							assert targetSystem!=null;
							resultStates = applyStates(targetSystem, inputStates);
							targetModel.setModified(true);
							targetModel.setSelectedCouplings(moveSet);
							targetModel.setSelectedSplits(protonSet);
							}
						}
					);
				}
			}
		finally {
			targetModel.popInput(ownerName);
			}
		}

	/** Obtain inverse command.
	 * <p/>The inverse command restores the previous j parameters.
	 * @return inverse command
	 */
	@Override public Command getInverse() {
		// The inverse is built from resultStates, which is null until the deferred task has run.
		return new AddJModifierCommand(target,resultStates,null,!isUseLongDescription());
		}

	/** Check whether adding a j modifier to the selection of a given window
	 * keeps the spin system within limits.
	 * The edit is applied to a copy of the spin system, not the original system.
	 * @param target   simulation window to be edited
	 * @param edit  optional input parameters e.g. from a JModifierDialog
	 * @return true iff the resulting system is within limits
	 */
	public static final boolean addJModifier(final SimulatorController target,final JModifier edit) {
		if (target==null) {throw new IllegalArgumentException();}
		final Simulator simulationModel = target.getSimulationModel();
		final ValidatedSpinModel spinSystem = simulationModel.getSpinSystem();
		final int selectedSpin = simulationModel.getSelectedSpin();
		final boolean okay;
		if ((spinSystem!=null) && (selectedSpin>=0)) {
			final AddJModifierCommand addCommand = new AddJModifierCommand(target,null,edit,false);
			// States are applied to a copy, so the probe leaves the live spin system untouched.
			final ValidatedSpinModel editable = new ValidatedSpinModel(spinSystem);
			// With edit null this opens the choice dialogue; a cancel yields an empty list, which
			// applyStates rejects.
			final List states = addCommand.buildStates(target);
			GraphicsThreads.runOnGraphicsThread(
				new Runnable() {
					public void run() {addCommand.applyStates(editable,states);}
					}
				);
			okay = editable.isWithinLimits();
			}
		else {okay = true;}
		return okay;
		}

	/**
	 * Action class for the add j modifier action delegates.
	 */
	public static class AddAction
		extends DelegatingAction {

		/**
		 * Create the action with a target.
		 * @param target  listener the action delegates to
		 */
		public AddAction(ActionListener target) {
			super(target);
			name = SimulatorMessages.addJModifierActionName$;
			actionCommandKey = "add-jmodifier-command";
			iconName = "/graphics/icons/simulator/24x24/add.jmodifier.png";
			acceleratorKey = GuiUtils.getKeyStroke(SimulatorMessages.addJModifierActionHotKey$);
			description = SimulatorMessages.addJModifierActionToolTip$;
			applyPending();
			}

		}

	}
