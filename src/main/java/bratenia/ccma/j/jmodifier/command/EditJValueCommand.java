package bratenia.ccma.j.jmodifier.command;

import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.IndexPair;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

/**
 * Function to edit a j value of a split or a coupling.
 * <ul><li>for a split, the value object is the split index</li>
 * <li>for a coupling, the value object is a pair of indices and the definition index is not used.</li></ul>
 */

public final class EditJValueCommand
	extends SimpleCommand {

	/// simulation window the command operates in
	private SimulatorController target;

	/// spin index
	private final int spinIndex;

	/// definition index
	private final int definitionIndex;

	/// pair of indexes or split index
	private final Object valueObject;

	/**
	 * Boxed, so the check that it is non-negative throws NullPointerException on null.
	 */
	private Double newValue;

	/**
	 * Captured on each run so the inverse restores the value that was actually replaced.
	 */
	private double oldValue;

	private boolean mergeable;

	/** Create a command to edit a j value in given window.
	 * @param target   simulation window currently open
	 * @param spinIndex   spin index
	 * @param definitionIndex    definition index
	 * @param valueObject   pair of indexes or split index
	 * @param jValue   new j value
	 * @param mergeable   true for a mergeable edit operation
	 */
	public EditJValueCommand(
			SimulatorController target,
			int spinIndex,
			int definitionIndex,
			Object valueObject,
			Double jValue,
			boolean mergeable
			) {
		this(target,spinIndex,definitionIndex,valueObject,jValue,mergeable,false);
		}

	/** Create a command to edit a j value in given window.
	 * @param target   simulation window currently open
	 * @param spinIndex   spin index
	 * @param definitionIndex    definition index
	 * @param valueObject   pair of indexes or split index
	 * @param jValue   new j value
	 * @param mergeable   true for a mergeable edit operation
	 * @param invisible   invisibility control
	 */
	public EditJValueCommand(
			SimulatorController target,
			int spinIndex,
			int definitionIndex,
			Object valueObject,
			Double jValue,
			boolean mergeable,
			boolean invisible
			) {
		super(true,true,invisible);
		Preconditions.checkNotNull(target);
		Preconditions.checkNotNull(valueObject);
		Preconditions.checkArgument(spinIndex>=0);
		Preconditions.checkArgument(definitionIndex>=0);
		// This is the new j value in Hz and must not be negative.
		Preconditions.checkArgument(jValue>=0);
		// define stored state and state delegation
		this.target = target;
		this.spinIndex = spinIndex;
		this.definitionIndex = definitionIndex;
		this.valueObject = valueObject;
		this.newValue = jValue;
		this.mergeable = mergeable;
		getInt(SimulatorMessages.editJValueUndoMenuName$);
		getLong(SimulatorMessages.editJValueRedoMenuName$);
		}

	@Override public void run() {
		super.run();
		// Unlike the j modifier commands, this one runs directly on the graphics thread.
		GraphicsThreads.checkGraphicsThread(true);
		final Simulator targetModel = target.getSimulationModel();
		final ValidatedSpinModel spinSystem = targetModel.getSpinSystem();
		assert spinSystem!=null;
		if (valueObject instanceof Integer) {
			// An Integer value object selects a split of definitionIndex; otherwise it must be
			// an IndexPair and definitionIndex is ignored.
			int splitIndex = (int)(Integer)valueObject;
			oldValue = spinSystem.getSplitJValueHz(spinIndex,definitionIndex, splitIndex);
			spinSystem.setSplitJValueHz(spinIndex,definitionIndex, splitIndex,newValue);
			}
		else {
			IndexPair jMove = (IndexPair)valueObject;
			int m = jMove.getLow();
			int mm = jMove.getHigh();
			oldValue = spinSystem.getCoupling(spinIndex,m,mm);
			spinSystem.setCoupling(spinIndex,m,mm,newValue);
			}
		
		targetModel.setModified(true);
		}

	/** Obtain inverse command.
	 * <p/>The inverse command restores the previous value.
	 * @return inverse command
	 */
	@Override public Command getInverse() {
		// oldValue boxes to a Double; the last argument feeds the invisible flag.
		return new EditJValueCommand(
				target,
				spinIndex,definitionIndex,
				valueObject,oldValue,
				mergeable,
				!isUseLongDescription()
				);
		}

	@Override public boolean mergeWith(Command command) {
		boolean merged = false;
		if (command instanceof EditJValueCommand) {
			EditJValueCommand jValueCommand = (EditJValueCommand)command;
			// Takes over oldValue only from a mergeable command editing the same value, so undoing
			// the merged step restores that command's starting value.
			if (mergeable && jValueCommand.mergeable && target==jValueCommand.target
					&& spinIndex==jValueCommand.spinIndex && definitionIndex==jValueCommand.definitionIndex
					&& valueObject.equals(jValueCommand.valueObject)) {
				oldValue = jValueCommand.oldValue;
				merged = true;
				}
			}
		return merged;
		}

	}
