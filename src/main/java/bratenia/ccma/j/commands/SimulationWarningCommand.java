/*
 * Shows the simulation warning as a warning-style message dialog over the simulator's frame, with
 * title and text taken from SimulatorMessages; the static getters give the full and short warning
 * texts without needing an instance.
 */
package bratenia.ccma.j.commands;

import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.util.command.SimpleCommand;

import javax.swing.JOptionPane;

/**
 * The purpose of this command is to present the general simulation warning message.
 */
public final class SimulationWarningCommand extends SimpleCommand {

	private final SimulatorController simulator;
	
	//
	//  Constructors
	//
	public SimulationWarningCommand(SimulatorController simulator) {
		super(true, false);
		
		// A null simulator is rejected at construction so that run can always reach its frame.
		if (simulator == null) { throw new IllegalArgumentException(); }
		this.simulator = simulator;
	}
	
	
	//
	//  Implementations
	//
	@Override
	public void run() {
		super.run();
		LoggedOptionPane.message(simulator.getSimulatorFrame(), getWarningText(), SimulatorMessages.simulationWarningTitle$, 
				JOptionPane.WARNING_MESSAGE);
	}
	
	
	
	//
	//  Getters
	//
	public static final String getWarningText() {
		return SimulatorMessages.simulationWarningText$;
	}
	
	
	public static final String getWarningShortText() {
		return SimulatorMessages.simulationWarningShortText$;
	}

}
