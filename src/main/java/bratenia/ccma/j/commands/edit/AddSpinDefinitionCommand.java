package bratenia.ccma.j.commands.edit;

import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

/**
 *  Adds a new SpinDefinition each time it is invoked. 
 */
public final class AddSpinDefinitionCommand extends SimpleCommand {

	//
	//  Private Attributes
	//
	private SimulatorController simulator;
	private final boolean updateViews;
	private SpinDefinitionSnapshot snapshot;
	
	//
	//  Constructors
	//
	/**
	 * Constructor for initial do operation.
	 * @param simulator
	 * @param previousValue
	 */
	public AddSpinDefinitionCommand(SimulatorController simulator, double previousValue) {
		// Captures the new definition before anything changes, so undo and redo replay the same
		// values.
		this(simulator, SpinDefinitionSnapshot.capture(simulator, previousValue), false, true);
	}

	
	/**
	 * Private constructor for re-instantiating the inverse (undo/redo).
	 * @param simulator
	 * @param snapshot
	 * @param useLongDescription
	 * @param updateViews  - false when creating the inverse
	 */
	private AddSpinDefinitionCommand(SimulatorController simulator, SpinDefinitionSnapshot snapshot, 
			boolean useLongDescription, boolean updateViews) {
		super(true, true, useLongDescription);
		
		Preconditions.checkNotNull(simulator);
		Preconditions.checkNotNull(snapshot);

		// Registers the undo and redo menu text for this command.
		getInt(SimulatorMessages.addSpinDefinitionUndoMenuName$);
		getLong(SimulatorMessages.addSpinDefinitionRedoMenuName$);
		
		this.simulator = simulator;
		this.snapshot = snapshot;
		this.updateViews = updateViews;
	}
	
	
	//
	//  Implementations
	//
	@SuppressWarnings("synthetic-access")
	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);

		final Simulator model = simulator.getSimulationModel();
	
		// The long-description flag marks the inverse, so undo removes the definition and redo
		// adds it back.
		if (isUseLongDescription()) {
			decrementSpinDefinition();
		} else {
			addSpinDefinition();
		}

		// Views refresh only when the command is not silent.
		if (!isSilent()) { model.setModified(true); }	
	}
	
	
	/**
	 * increments spin definition
	 */
	private void addSpinDefinition() {
		final Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		assert spinModel != null;

		// Selection is cleared before the model changes so no stale definition index stays
		// selected.
		model.setSelectedDefs(null);
		assert snapshot != null;
		restoreSpinDefinition(spinModel, snapshot);

		// Only the first run selects the new definition; inverses pass false. The selection is
		// deferred so it happens after the model change has settled.
		if (updateViews) {
			GraphicsThreads.invokeLater(
					new Runnable() {
						@Override
						public void run() {
							model.setSelectedSpin(snapshot.spinIndex);
							model.selectSingleDef(snapshot.definitionIndex);
						}
					});
		}
	}


	/**
	 * Removes the last spin definition of the snapshot's spin, keeping its data for the inverse.
	 */
	private void decrementSpinDefinition() {
		final Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		int spinIndex = snapshot.spinIndex;
		assert spinModel != null;
		assert spinIndex != -1;

		// get last definition index 
		int definitionIndex = spinModel.getSpinDefinitionCount(spinIndex) - 1;
		assert definitionIndex >= 0;
		
		// capture current spin def data before removing it.
		int protons = spinModel.getProtons(spinIndex, definitionIndex);
		double centerPpm = spinModel.getCenterPpm(spinIndex, definitionIndex);
		double widthSw = spinModel.getWidthSw(spinIndex, definitionIndex);
		
		// set the inverse definition
		SpinDefinitionSnapshot previous = snapshot;
		// Keeps the removed definition's values so the next inverse can add it back.
		snapshot = new SpinDefinitionSnapshot(spinIndex, definitionIndex, protons, centerPpm, widthSw);
		
		model.setSelectedDefs(null);
		restoreSpinDefinition(spinModel, previous);
	}
	
	
	/**
	 * Restores SpinDefinition based on snapshot data: removes the last definition when undoing,
	 * otherwise adds the snapshot's definition.
	 * 
	 * @param spinModel
	 * @param snap
	 */
	private final void restoreSpinDefinition(ValidatedSpinModel spinModel, SpinDefinitionSnapshot snap) {
		
		if (isUseLongDescription()) {
			
			// Removing always takes the last index, so this matches the append done by capture
			// only while nothing was added after it.
			int definitionIndex = spinModel.getSpinDefinitionCount(snap.spinIndex) -1;
			assert definitionIndex >= 0;
			spinModel.removeSpinDefinition(snap.spinIndex, definitionIndex);

		} else {
		
			// Arguments follow the snapshot field order: spin index, definition index, definition
			// count, previous value, current value.
			spinModel.addSpinDefinition(snap.spinIndex, snap.definitionIndex, snap.definitionCount, snap.previousValue, snap.currentValue);
		}
	}
	
	
	@Override
	public Command getInverse() {
		// Each inverse flips direction, so repeated undo and redo alternate between add and
		// remove.
		return new AddSpinDefinitionCommand(simulator, snapshot, !isUseLongDescription(), false);
	}
	
	
	//
	//  Private types
	//
	/**
	 * Class used to capture state for a SpinSystems Spin Definitions.
	 */
	private static class SpinDefinitionSnapshot {

		//
		//  Attributes
		//
		private final int spinIndex;
		private final int definitionIndex;
		private final int definitionCount;
		private final double previousValue;
		private final double currentValue;
		
		//
		//  Constructor
		//
		private SpinDefinitionSnapshot(int spinIndex, int definitionIndex, int definitionCount, double previousValue, double currentValue) {
			this.spinIndex = spinIndex;
			this.definitionIndex = definitionIndex;
			this.definitionCount = definitionCount;
			this.previousValue = previousValue;
			this.currentValue = currentValue;
		}
		
		
		/**
		 * Factory method for creating snapshot
		 * @param simulator
		 * @param previousValue
		 * @return the snapshot for a new spin definition of the selected spin
		 */
		public static SpinDefinitionSnapshot capture(final SimulatorController simulator, final double previousValue) {
			Simulator model = simulator.getSimulationModel();
			ValidatedSpinModel spinModel = model.getSpinSystem();
			assert spinModel != null;
			
			int spinIndex = model.getSelectedSpin();
			// create a new spin definition so use the definition count as the index for the 'new' spin definition.
			int definitionCount = spinModel.getSpinDefinitionCount(spinIndex);
			double currentValue = 1.0;
			
			// Each new definition has a count of 1 and a current value of 1.0.
			return new SpinDefinitionSnapshot(spinIndex, definitionCount, 1, previousValue, currentValue);
		}
	}

}
