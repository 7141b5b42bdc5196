/*
 * Command that asks the cluster navigator to select a cluster built from the selected spin system
 * and the given index, using the simulator's view manager.
 */
package bratenia.ccma.simulator.spindef.select;

import bratenia.ccma.cluster.navigator.ClusterNavigator;
import bratenia.ccma.j.overlay.ClusterRange;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

public final class SelectSpinAction extends SimpleCommand
{
	private final SimulatorController simulator;
	private final int spinIndex;

	public SelectSpinAction(SimulatorController simulator, int spinIndex)
	{
		super(true, false);

		if (simulator == null || spinIndex < 0)
		{
			throw new IllegalArgumentException();
		}

		this.simulator = simulator;
		this.spinIndex = spinIndex;
	}

	@Override
	public void run()
	{
		GraphicsThreads.checkGraphicsThread(true);
		super.run();

		int selectedSpin = simulator.getSimulationModel().getSelectedSpin();

		// -1 means no spin system is selected; the command then goes silent and selects nothing.
		if (selectedSpin == -1)
		{
			setSilent(true);
		}
		else
		{
			ClusterNavigator.selectCluster(new ClusterRange(simulator, selectedSpin, spinIndex),
										 simulator.getViewManager());
		}
	}
}
