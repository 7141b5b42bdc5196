package bratenia.ccma.j.jmodifier.command;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.IndexPair;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.j.modifier.JCoupling;
import bratenia.ccma.j.modifier.JModifierDialog;
import bratenia.ccma.j.modifier.JModifierDialog.JModifier;
import bratenia.ccma.j.modifier.JSplit;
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

/**
 * Function to edit the selected j modifier, a split or a coupling,
 * in the context of a simulation model.
 */

public final class EditJModifierCommand
	extends JModifierCommand {

	/// owner name used when changing the simulation model
	private final String ownerName = getClass().getName();

	/// simulation window the command operates in
	private final SimulatorController target;

	private List inputStates = null;

	/// existing edit action
	private final JModifier originalEdit;

	private List resultStates = null;

	private Set protonSet = null;

	private Set moveSet = null;

	/** Create a command to edit a j modifier in given window.
	 * @param target   simulation window currently open
	 */
	public EditJModifierCommand(SimulatorController target) { this(target,null,null,false); }

	/** Create a command to edit a j modifier in a simulation model.
	 * @param target   simulation window currently open
	 * @param inputStates   optional edit state to start from
	 * @param origEdit   optional choice to use instead of asking
	 * @param longDescription  true to use the long description
	 */
	private EditJModifierCommand(SimulatorController target,List inputStates,JModifier origEdit,boolean longDescription) {
		super(false,true);
		Preconditions.checkNotNull(target);
		setUseLongDescription(longDescription);
		getInt(SimulatorMessages.editJModifierUndoMenuName$);
		getLong(SimulatorMessages.editJModifierRedoMenuName$);
		// define stored state and state delegation
		if (inputStates!=null) {this.inputStates = new LinkedList(inputStates);}
		this.target = target;
		originalEdit = origEdit;
		}

	/** Build edit state based on selection in given window.
	 * <br/>Exactly one split or one coupling must be selected.
	 * @param target  window to be modified
	 * @return edit state
	 */
	private List buildStates(SimulatorController target) {
		final Simulator targetModel = target.getSimulationModel();
		final ValidatedSpinModel targetSystem = targetModel.getSpinSystem();
		Preconditions.checkNotNull(targetSystem);
		final int i = targetModel.getSelectedSpin();
		final SortedSet defs = targetModel.getSelectedDefs();
		// -999 unless exactly one definition is selected
		int m = -999;
		if (defs.size()==1) {m = (int)(Integer)defs.first();}
		Preconditions.checkArgument(targetSystem.isValidSpinDefinitionIndex(i,m));
		final SortedSet splits = targetModel.getSelectedSplits();
		final SortedSet jMoves = targetModel.getSelectedCouplings();
		final Object selection;
		// A single split wins over couplings; the assertions state that both kinds are never
		// selected together.
		if (splits.size()==1) {
			selection = splits.first();
			assert (jMoves.size()==0);
			}
		else if (jMoves.size()==1) {
			selection = jMoves.first();
			assert (splits.size()==0);
			}
		else {throw new IllegalStateException("one jmodifer must be selected");}
		final JModifier editIn;
		if (selection instanceof Integer) {
			final int k = (int)(Integer)selection;
			// Constructor argument order is value then factor, whereas getSplitFactor is called
			// second here.
			editIn = new JSplit(targetSystem.getSplitJValueHz(i,m,k),targetSystem.getSplitFactor(i,m,k));
			}
		else {
			final IndexPair jPair = (IndexPair)selection;
			final int mm = jPair.getOther(m);
			// -2 marks the initial choice as an existing coupling, which statesForMoveSplit
			// accepts when only the value changes.
			editIn = new JCoupling(targetSystem.getCoupling(i,mm,m),mm,-2);
			}
		
		final JModifier useEdit;
		if (originalEdit!=null) {
			useEdit = originalEdit;
			}
		else {
			final JModifierDialog choiceJob = JModifierDialog.edit(target,m,editIn);
			try {
				targetModel.pushInput(ownerName);
				choiceJob.show();
				}
			finally {
				targetModel.popInput(ownerName);
				}
			if (choiceJob.isCancelled()) {useEdit=null;}
			else {useEdit = (JModifier)choiceJob.getValue();}
			}
		final List targetStates;
		// Cancel gives an immutable empty list, which run treats as nothing to do.
		if (useEdit==null) {
			targetStates = Collections.emptyList();
			}
		else if (editIn instanceof JSplit) {
			if (useEdit instanceof JSplit) {
				targetStates = statesForProtonSet(targetSystem,i,m,(int)(Integer)selection,(JSplit)useEdit);
				}
			else {
				targetStates = statesForMoveAdd(targetSystem,i,m,(int)(Integer)selection,(JCoupling)useEdit);
				}
			}
		else if (useEdit instanceof JSplit) {
			targetStates = statesForMoveProton(targetSystem,i,m,(IndexPair)selection,(JSplit)useEdit);
			}
		else {
			targetStates = statesForMoveSplit(targetSystem,i,m,(IndexPair)selection,(JCoupling)useEdit);
			}
		return targetStates;
		}

	private List statesForProtonSet(
			ValidatedSpinModel targetSystem,
			int i,
			int m,
			int k,
			JSplit protonEdit
			) {
		assert targetSystem.isValidSplitIndex(i,m,k);
		final List targetStates = Lists.newLinkedList();
		// the old split is removed before the new one is inserted
		targetStates.add(stateWithPair(i,m,k));
		targetStates.add(stateWithSplit(
				i,
				m,
				k,
				protonEdit.getSplitFactor(),
				protonEdit.getJValue()
				));
		protonSet = Sets.newHashSet();
		protonSet.add(k);
		return targetStates;
		}

	/** Create the edit state that replaces a split with a coupling.
	 */
	private List statesForMoveAdd(
			ValidatedSpinModel targetSystem,
			int i,
			int m,
			int k,
			JCoupling moveEdit
			) {
		final List targetStates = Lists.newLinkedList();
		// The selected split is removed before any merged split, since each state uses the indices
		// as they are when applied.
		targetStates.add(stateWithPair(i,m,k));
		final int mm = moveEdit.getSpinDefinitionIndex();
		final IndexPair jPair = new IndexPair(m,mm);
		assert jPair.isValidAt(targetSystem,i);
		final double factor;
		// split index -1 uses the j value directly, otherwise the split is merged
		if (moveEdit.getSplitIndex()==-2) {
			throw new IllegalStateException();
			}
		else if (moveEdit.getSplitIndex()==-1) {
			factor = moveEdit.getJValue();
			}
		else {
			final int kPrime = moveEdit.getSplitIndex();
			assert targetSystem.getSplitFactor(i,mm,kPrime)==targetSystem.getProtons(i, m):
				"can't merge when splitfactor and #protons differ";
			// Merging a second split of mm is only consistent when its factor equals the proton
			// count of m.
			targetStates.add(stateWithPair(i,mm,kPrime));
			factor = targetSystem.getSplitJValueHz(i,mm,kPrime);
			}
		targetStates.add(stateWithMoveAndFactor(i,jPair,factor));
		moveSet = Sets.newHashSet();
		moveSet.add(jPair);
		return targetStates;
		}

	private List statesForMoveSplit(
			ValidatedSpinModel targetSystem,
			int i,
			int m,
			IndexPair jPair,
			JCoupling moveEdit
			) {
		assert jPair.isValidAt(targetSystem,i);
		final List targetStates = Lists.newLinkedList();
		// The old coupling goes first, so an unchanged pair with -2 is removed then added with the
		// new value.
		targetStates.add(stateWithMove(i,jPair));
		final int mm = moveEdit.getSpinDefinitionIndex();
		final int otherDef = jPair.getOther(m);
		final double factor;
		// split index -2 keeps the coupling's partner, -1 uses the j value directly
		if (moveEdit.getSplitIndex()==-2) {
			factor = moveEdit.getJValue();
			// -2 means the partner definition is kept, so the new pair equals the old one.
			assert mm==otherDef;
			}
		else if (moveEdit.getSplitIndex()==-1) {
			factor = moveEdit.getJValue();
			}
		else {
			final int kPrime = moveEdit.getSplitIndex();
			assert targetSystem.getSplitFactor(i,mm,kPrime)==targetSystem.getProtons(i, m):
				"can't merge when splitfactor and #protons differ";
			targetStates.add(stateWithPair(i,mm,kPrime));
			factor = targetSystem.getSplitJValueHz(i,mm,kPrime);
			}
		final IndexPair jPairPrime = new IndexPair(m,mm);
		assert jPair.isValidAt(targetSystem,i);
		targetStates.add(stateWithMoveAndFactor(i,jPairPrime,factor));
		moveSet = Sets.newHashSet();
		moveSet.add(jPairPrime);
		return targetStates;
		}

	private List statesForMoveProton(
			ValidatedSpinModel targetSystem,
			int i,
			int m,
			IndexPair jPair,
			JSplit moveEdit
			) {
		assert jPair.isValidAt(targetSystem,i);
		final List targetStates = Lists.newLinkedList();
		targetStates.add(stateWithMove(i,jPair));
		// Read before the coupling removal is applied; removing a coupling does not change the
		// split count, so the new split is appended.
		final int kPrime = targetSystem.getSplitCount(i, m);
		targetStates.add(stateWithSplit(
				i,
				m,
				kPrime,
				moveEdit.getSplitFactor(),
				moveEdit.getJValue()
				));
		protonSet = Sets.newHashSet();
		protonSet.add(kPrime);
		return targetStates;
		}

	@Override public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(false);
		final Simulator targetModel = target.getSimulationModel();
		try {
			targetModel.pushInput(ownerName);
			// Inverse commands arrive with states already set and skip the dialogue.
			if (inputStates==null) {inputStates = buildStates(target);}
			if (inputStates==null || inputStates.isEmpty()) {setSilent(true);}
			else {
				GraphicsThreads.runOnGraphicsThread(
					new Runnable() {
						public void run() {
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
		return new EditJModifierCommand(target,resultStates,null,!isUseLongDescription());
		}

	/** Check whether editing the selected j modifier of a given window
	 * keeps the spin system within limits.
	 * The edit is applied to a copy of the spin system, not the original system.
	 * @param target   simulation window to be edited
	 * @param edit  optional input parameters e.g. from a JModifierDialog
	 * @return true iff the resulting system is within limits
	 */
	public static final boolean tryEditJModifier(final SimulatorController target,final JModifier edit) {
		if (target==null) {throw new IllegalArgumentException();}
		final Simulator simulationModel = target.getSimulationModel();
		final ValidatedSpinModel spinSystem = simulationModel.getSpinSystem();
		final int selectedSpin = simulationModel.getSelectedSpin();
		final boolean okay;
		if ((spinSystem!=null) && (selectedSpin>=0)) {
			final EditJModifierCommand editCommand = new EditJModifierCommand(target,null,edit,false);
			final ValidatedSpinModel editable = new ValidatedSpinModel(spinSystem);
			final List states = editCommand.buildStates(target);
			// Asserts a non-empty list because applyStates throws on an empty one; a cancelled
			// dialogue would break this.
			assert states.size()>0;
			GraphicsThreads.runOnGraphicsThread(
				new Runnable() {
					public void run() {editCommand.applyStates(editable,states);}
					}
				);
			okay = editable.isWithinLimits();
			}
		else {okay = true;}
		return okay;
		}

	/**
	 * Action class for the edit j modifier action delegates.
	 */
	public static class EditAction
		extends DelegatingAction {

		/**
		 * Create the action with a target.
		 * @param target  listener the action delegates to
		 */
		public EditAction(ActionListener target) {
			super(target);
			name = SimulatorMessages.editJModifierActionName$;
			actionCommandKey = "edit-jmodifier-command";
			iconName = "/graphics/icons/simulator/24x24/edit.jmodifier.png";
			description = SimulatorMessages.editJModifierActionToolTip$;
			applyPending();
			}

		}

	}
