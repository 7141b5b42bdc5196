/*
 * Command that flips the model's show-navigator flag, plus a delegating action that gives it a
 * menu name and command key.
 */
package bratenia.ccma.simulator.spindef.toggle;

import static bratenia.ccma.simulator.SimulatorMessages.*;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class ToggleNavigatorAction extends SimpleCommand
{
	private final SimulatorController simulator;

	public ToggleNavigatorAction(SimulatorController simulator)
	{
		super(true, false);

		if (simulator == null)
		{
			throw new IllegalArgumentException();
		}

		this.simulator = simulator;
	}

	@Override
	public void run()
	{
		super.run();
		GraphicsThreads.checkGraphicsThread(true);

		Simulator model = simulator.getSimulationModel();

		// Inverts the current flag on the graphics thread; running it twice restores the starting
		// state.
		model.setShowNav(!model.isShowNav());
	}

	public static class ToggleNavigatorItem extends DelegatingAction
	{
		public ToggleNavigatorItem(ActionListener a)
		{
			super(a);

			name = toggleSpinNavigatorActionName$;
			actionCommandKey = "toggle-show-navigator-command";

			applyPending();
		}
	}
}
