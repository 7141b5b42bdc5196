/*
 * Command that reduces the spin definition selection to one index, checked on the graphics thread.
 */
package bratenia.ccma.simulator.spindef.select;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.util.Set;

public final class SelectSingleSpinAction extends SimpleCommand
{
	private final SimulatorController simulator;
	private final int spinIndex;

	public SelectSingleSpinAction(SimulatorController simulator, int spinIndex)
	{
		super(true, false, false);

		// Negative indexes are rejected when the command is built.
		if (simulator == null || spinIndex < 0)
		{
			throw new IllegalArgumentException("spin def: " + spinIndex);
		}

		this.simulator = simulator;
		this.spinIndex = spinIndex;
	}

	@Override
	public void run()
	{
		super.run();
		GraphicsThreads.checkGraphicsThread(true);

		Simulator model = simulator.getSimulationModel();
		Set defs = model.getSelectedDefs();

		// If that index is already the only selection, the command is marked silent and the model
		// is left untouched.
		if (defs.size() == 1 && defs.contains(new Integer(spinIndex)))
		{
			setSilent(true);
		}
		else
		{
			model.selectSingleDef(spinIndex);
		}
	}
}
