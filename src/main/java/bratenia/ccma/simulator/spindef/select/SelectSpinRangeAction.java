/*
 * Command that selects every spin definition of the selected system whose center ppm lies in the
 * range spanned by the centers of definitions rangeStart and rangeEnd.
 */
package bratenia.ccma.simulator.spindef.select;

import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.util.command.SimpleCommand;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Sets;

import java.util.Set;

public final class SelectSpinRangeAction extends SimpleCommand
{
	private final SimulatorController simulator;
	private final int rangeStart, rangeEnd;

	public SelectSpinRangeAction(SimulatorController simulator, int rangeStart, int rangeEnd)
	{
		super(true, false);

		// rangeStart is not checked here, because -1 is accepted and makes the range start at
		// rangeEnd.
		if (simulator == null || rangeEnd < 0)
		{
			throw new IllegalArgumentException();
		}

		this.simulator = simulator;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	@Override
	public void run()
	{
		super.run();

		Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		assert spinModel != null;

		int spin = model.getSelectedSpin();
		assert spin >= 0;

		// With rangeStart -1, low equals high, so the range collapses to rangeEnd's center.
		double low = spinModel.getCenterPpm(spin, (rangeStart == -1) ? rangeEnd : rangeStart);
		double high = spinModel.getCenterPpm(spin, rangeEnd);

		DoubleRange range = new DoubleRange(low, high);
		int spinDefCount = spinModel.getSpinDefinitionCount(spin);
		Set set = Sets.newTreeSet();

		for (int i = 0; i < spinDefCount; i++)
		{
			if (range.contains(spinModel.getCenterPpm(spin, i)))
			{
				set.add(new Integer(i));
			}
		}

		// An unchanged selection marks the command silent instead of setting the same set again.
		if (model.getSelectedDefs().equals(set))
		{
			setSilent(true);
		}
		else
		{
			model.setSelectedDefs(set);
		}
	}
}
