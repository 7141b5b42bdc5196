package bratenia.ccma.j.commands;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.a.c.window.ClosingTask;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorWindow2;
import bratenia.ccma.j.a.a.simulation.CloseSimulationAction;
import bratenia.util.command.Command;

import java.awt.event.ActionListener;

/**
 * Closes the Simulator - fronts for CloseSimulationAction.
 */
public class CloseSimulatorCommand extends ClosingTask {

	//
	//  Constructor
	//
	public CloseSimulatorCommand(SimulatorWindow2 window) {
		super(window);
	}
	
	
	//
	//  Overridden
	//
	@Override
	protected Command createPreTask(FrameController frame) {
		// The pre-task closes the simulation before the frame itself closes; the cast assumes this
		// task is only ever built for a SimulatorWindow2.
		return new CloseSimulationAction((SimulatorWindow2) frame, true);
	}


	public static class CloseSimulatorItem extends DelegatingAction {

		public CloseSimulatorItem(ActionListener listener) {
			super(listener);
			// Properties are assigned after the super call and only take effect once applyPending
			// runs below.
			name = SimulatorMessages.exitSimulatorActionName;
			actionCommandKey = "close-simulator-command";
			iconName = "/graphics/icons/common/24x24/exit.png";
			applyPending();
		}
	}
}
