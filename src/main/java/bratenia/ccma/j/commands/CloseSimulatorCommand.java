package bratenia.ccma.j.commands;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.a.c.window.ClosingTask;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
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
	public CloseSimulatorCommand(SimulatorController window) {
		super(window);
	}
	
	
	//
	//  Overridden
	//
	@Override
	protected Command createPreTask(FrameController frame) {
		// The pre-task closes the simulation before the frame itself closes; the cast assumes this
		// task is only ever built for a SimulatorController.
		return new CloseSimulationAction((SimulatorController) frame, true);
	}


	public static class CloseSimulatorItem extends DelegatingAction {

		public CloseSimulatorItem(ActionListener listener) {
			super(listener);
			// Properties are assigned after the super call and only take effect once applyPending
			// runs below.
			name = SimulatorMessages.exitSimulatorActionName$;
			actionCommandKey = "close-simulator-command";
			iconName = "/graphics/icons/common/24x24/exit.png";
			applyPending();
		}
	}
}
