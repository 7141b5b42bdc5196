/*
 * Command that flips the model's show-couplings flag, plus a delegating action that gives it a
 * menu name and command key but no shortcut or icon.
 */
package bratenia.ccma.simulator.spindef.toggle;

import static bratenia.ccma.simulator.SimulatorMessages.*;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class ToggleJModifierEditorAction extends SimpleCommand
{
	private final SimulatorController simulator;

	public ToggleJModifierEditorAction(SimulatorController simulator)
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

		// Each run inverts the current flag, so two runs restore the starting state.
		model.setShowCouplings(!model.isShowCouplings());
	}

	public static class ToggleJModifierEditorItem extends DelegatingAction
	{
		public ToggleJModifierEditorItem(ActionListener a)
		{
			super(a);

			name = toggleJValuesDraggerActionName$;
			actionCommandKey = "toggle-jmodifier-editor-command";

			applyPending();
		}
	}
}
