/*
 * Command that selects every spin definition of the selected spin system, plus a delegating action
 * that carries its name, command key, shortcut and icon. run replaces the model's definition
 * selection with the indexes 0 to n-1.
 */
package bratenia.ccma.simulator.spindef.select;

import static bratenia.ccma.simulator.SimulatorMessages.*;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.Set;

public final class SelectAllSpinsAction extends SimpleCommand
{
	private final SimulatorController simulator;

	public SelectAllSpinsAction(SimulatorController simulator)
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
		ValidatedSpinModel spinModel = model.getSpinSystem();
		int spinIndex = model.getSelectedSpin();
		// Nothing changes without a spin model, or when the selected system index is negative or
		// past the last system.
		boolean valid = spinModel != null && spinIndex >= 0 && spinIndex < spinModel.getSpinSystemCount();

		if (valid)
		{
			Set set = Sets.newTreeSet();

			// Example: a system with four definitions yields the set {0, 1, 2, 3}; a system with
			// none yields an empty set.
			for (int i = 0, stop = spinModel.getSpinDefinitionCount(spinIndex); i < stop; i++)
			{
				set.add(i);
			}

			model.setSelectedDefs(set);
		}
	}

	public static class SelectAllSpinsItem extends DelegatingAction
	{
		public SelectAllSpinsItem(ActionListener action)
		{
			super(action);

			name = selectAllActionName$;
			actionCommandKey = "select-all-command";
			acceleratorKey = GuiUtils.getKeyStroke(selectAllActionHotKey$);
			iconName = "/graphics/icons/common/24x24/select.all.png";

			applyPending();
		}
	}
}
