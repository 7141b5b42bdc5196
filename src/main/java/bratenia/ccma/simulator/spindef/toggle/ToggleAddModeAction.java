/*
 * Command that flips the simulator's adding mode, plus the managed component that shows it.
 * Without a spin system, run only goes silent. When run switches the mode on, it moves focus to
 * the view manager and may show a one-time hint. AddModeItem reads the model's adding mode and
 * picks the label and icon of the next toggle.
 */
package bratenia.ccma.simulator.spindef.toggle;

import static bratenia.ccma.simulator.SimulatorMessages.*;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ManagedComponent;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import javax.swing.JOptionPane;

public final class ToggleAddModeAction extends SimpleCommand
{
	private final SimulatorController simulator;

	public ToggleAddModeAction(SimulatorController simulator)
	{
		super(true, false);
		Preconditions.checkNotNull(simulator);

		this.simulator = simulator;
	}

	@Override
	public void run()
	{
		super.run();
		GraphicsThreads.checkGraphicsThread(true);

		Simulator model = simulator.getSimulationModel();

		if (model.getSpinSystem() == null)
		{
			setSilent(true);
		}
		else
		{
			boolean enable = !model.isAddingMode();

			model.setAddingMode(enable);

			if (enable)
			{
				simulator.getViewManager().requestFocusInWindow();
				showAddModeHint(simulator);
			}
		}
	}

	private void showAddModeHint(SimulatorController simulator)
	{
		if (Prefs.getBoolean("simulator.introduce.addmode"))
		{
			// The preference is cleared before the message is shown, so the hint appears only on
			// the first switch-on while the preference is still true.
			Prefs.setBoolean("simulator.introduce.addmode", false);
			LoggedOptionPane.message(simulator.getSimulatorFrame(),
									 printf(toggleAddModeIntroduceText$,
												 toggleAddSpinDefModeOffActionName$),
									 toggleAddModeIntroduceTitle$,
									 JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public static class AddModeItem extends ManagedComponent
	{
		public AddModeItem(SimulatorController simulator)
		{
			super(simulator, "adding_mode", "sim");

			actionCommandKey = "toggle-addmode-command";
			acceleratorKey = GuiUtils.getKeyStroke(toggleAddModeActionHotKey$);

			// Called once in the constructor, so the name and icon match the model's current mode
			// from the start.
			attachTo(simulator.getSimulationModel(), "adding_mode");
		}

		@Override
		protected void attachTo(InputController m, String p)
		{
			// While adding mode is on, the item shows the "off" name and icon, and the reverse
			// when it is off.
			if (((Simulator) m).isAddingMode())
			{
				name = toggleAddSpinDefModeOffActionName$;
				iconName = "/graphics/icons/simulator/24x24/add.spindef.off.png";
			}
			else
			{
				name = toggleAddSpinDefModeOnActionName$;
				iconName = "/graphics/icons/simulator/24x24/add.spindef.on.png";
			}

			// keep the description in sync with the action name:
			description = name;

			applyPending();
		}
	}
}
