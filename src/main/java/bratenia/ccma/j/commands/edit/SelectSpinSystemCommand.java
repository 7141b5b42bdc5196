/*
 * Changes the selected spin system on the simulation model, first clearing the spin definition
 * selection.
 */
package bratenia.ccma.j.commands.edit;

import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

/**
 * Selects a spin system and clears the spin definition selection.
 */
public final class SelectSpinSystemCommand extends SimpleCommand {

	//
	//  Private Attributes
	//
	private final SimulatorController simulator;
	private final int spinSystemIndex;
	
	//
	//  Constructors
	//
	public SelectSpinSystemCommand(SimulatorController simulator, int spinSystemIndex) {
		super(true, false);
		
		if (simulator == null) {
			throw new IllegalArgumentException();
		}
		
		this.simulator = simulator;
		this.spinSystemIndex = spinSystemIndex;
	}
	
	
	//
	//  Implementations
	//
	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);

		final Simulator model = simulator.getSimulationModel();
		// Passing -1 clears the selected definitions before the spin changes, so no definition
		// index of the old spin stays selected under the new one.
		model.selectSingleDef(-1);
		model.setSelectedSpin(spinSystemIndex);
	}
	
}
