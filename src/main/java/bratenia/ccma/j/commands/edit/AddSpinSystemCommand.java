package bratenia.ccma.j.commands.edit;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

/**
 *  Adds a new spinsystem - every time it is invoked.
 */
public final class AddSpinSystemCommand extends SimpleCommand {

	//
	//  Private Attributes
	//
	private final SimulatorController simulator;
	private final boolean addedOnUndo;
	private int spinSystemIndex;

	//
	//  Constructors
	//
	/**
	 * Run version constructor set spinSystemIndex = -1 & addedOnUndo = true
	 * @param simulator
	 */
	public AddSpinSystemCommand(SimulatorController simulator) {
		// -1 means no spin system has been added yet; addSpinSystem sets the real index.
		this(simulator, -1, false, true);
	}

	
	/**
	 * Private version of Constructor used with getInverse().
	 * @param simulator
	 * @param spinSystemIndex
	 * @param useLongDescription
	 * @param addedOnUndo - indicates if the added spinsystem becomes the selected spinsystem.
	 */
	private AddSpinSystemCommand(SimulatorController simulator, int spinSystemIndex, boolean useLongDescription, boolean addedOnUndo) {
		super(true, true, useLongDescription);
		
		if (simulator == null) {
			throw new IllegalArgumentException();
		}
		getInt(SimulatorMessages.addSpinSystemUndoMenuName$);
		getLong(SimulatorMessages.addSpinSystemRedoMenuName$);

		this.simulator = simulator;
		this.spinSystemIndex = spinSystemIndex;
		this.addedOnUndo = addedOnUndo;
	}
	
	
	//
	//  Implementations
	//	
	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		Simulator model = simulator.getSimulationModel();
		if (isUseLongDescription()) {
			removeSpinSystem();
		} else {
			addSpinSystem();
		}
		model.setModified(true);	
	}
	
	
	/**
	 * Adds a new spinsystem to the numbered spin system list and, if addedOnUndo is set, makes it the current
	 * selected spin system
	 */
	private void addSpinSystem() {
		final Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		assert spinModel != null;
		
		int count = spinModel.getSpinSystemCount();
		
		// Selection is reset before the change so no selection points past the end of the list.
		model.selectSingleDef(-1);
		model.setSelectedSpin(0);
		spinModel.addSpinSystem(-1);
		
		if (addedOnUndo) { 
			// The new system is appended, so the old count is its index. For example, 2 systems
			// give index 2.
			model.setSelectedSpin(count);
		}
		
		// The index must be recorded before getInverse is called, or its assert fails.
		spinSystemIndex = count;
	}
	
	
	/**
	 * Removes the spin system at spinSystemIndex from the numbered spinSystem list and selects the first
	 * spinsystem.
	 */
	private void removeSpinSystem() {
		final Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		assert spinModel != null;

		int count = spinModel.getSpinSystemCount();

		assert spinSystemIndex != -1;
		// The last remaining spin system is never removed.
		assert count > 1;
		assert spinSystemIndex < count : "no spinsystem to remove";
		
		model.selectSingleDef(-1);
		model.setSelectedSpin(0);
		spinModel.removeSpinSystem(spinSystemIndex);
	}


	@Override
	public Command getInverse() {
		// getInverse is valid only after run has added a system.
		assert spinSystemIndex != -1;
		return new AddSpinSystemCommand(simulator, spinSystemIndex, !isUseLongDescription(), false);
	}
	
	
	//
	//  Inner Classes
	//
	/**
	 * Action for AddSpinSystem
	 */
	public static class AddSpinSystemItem extends DelegatingAction {

		public AddSpinSystemItem(ActionListener listener) {
			super(listener);
			name = SimulatorMessages.addSpinSystemActionName$;
			actionCommandKey = "add-spinsys-command";
			iconName = "/graphics/icons/simulator/24x24/add.spinsys.png";
			applyPending();
		}
	}
	
}
