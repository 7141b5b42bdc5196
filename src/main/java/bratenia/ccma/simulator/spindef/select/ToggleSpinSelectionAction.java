/*
 * Command that adds one spin definition index to the selection, or removes it if it is already
 * selected, then passes the new set to the model.
 */
package bratenia.ccma.simulator.spindef.select;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.util.Set;
import java.util.TreeSet;

public final class ToggleSpinSelectionAction extends SimpleCommand
{
	private final SimulatorController simulator;
	private final int spinIndex;

	public ToggleSpinSelectionAction(SimulatorController simulator, int spinIndex)
	{
		super(true, false);

		if (simulator == null || spinIndex == -1)
		{
			throw new IllegalArgumentException();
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
		// Works on a new TreeSet so the model's own set is not changed in place; the model only
		// sees the change through setSelectedDefs.
		Set set = new TreeSet<>(model.getSelectedDefs());
		Integer key = new Integer(spinIndex);

		if (set.contains(key))
		{
			set.remove(key);
		}
		else
		{
			set.add(key);
		}

		// Toggling one key always changes the set, so this assert holds.
		assert !set.equals(model.getSelectedDefs());
		model.setSelectedDefs(set);
	}
}
