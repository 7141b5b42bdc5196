/*
 * Simulator version of the welcome dialog. It gives the generic dialog a formatted main text, a
 * shared opener for the sample files and a key string, and widens the rule for when a document may
 * be opened from it. isOpenable also accepts a simulator whose spin model is still empty, and the
 * sample opener turns the chosen files into an OpenSimulationFileAction.
 */
package bratenia.ccma.simulator.dialog;

import static bratenia.ccma.simulator.SimulatorMessages.*;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.OpenCommand;
import bratenia.ccma.j.a.a.simulation.OpenSimulationFileAction;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.util.Strings;

import java.util.Map;

public final class WelcomeDialog extends bratenia.ccma.dialog2.WelcomeDialog
{
	public static final bratenia.ccma.dialog2.WelcomeDialog.FileOpener sampleAction =
			new WelcomeSampleAction();

	public WelcomeDialog(SimulatorController simulator)
	{
		super(simulator,
				 Strings.format(welcomeDialogMainText$,
									"http://www.vendor.example/support/nmrsuite/7.7/spinsimulator",
									"%s"),
				 sampleAction,
				 "simulator.welcome.dialog");
	}

	@Override
	protected boolean isOpenable(AutosaveController controller)
	{
		SimulatorController simulator = (SimulatorController) controller;
		Simulator model = simulator.getSimulationModel();
		ValidatedSpinModel spinModel = model.getSpinSystem();
		// Empty means a model exists with zero spins and zero cardinality for argument -1 and
		// exactly one spin system; if any of these fails, the base class decides alone.
		boolean ret = spinModel != null &&
				spinModel.getSpinCount(-1) == 0 &&
				spinModel.getSpinSystemCount() == 1 &&
				spinModel.getCardinality(-1) == 0;
		return super.isOpenable(controller) || ret;
	}

	/*
	 * Local implementation of actions to open files.
	 */
	private static final class WelcomeSampleAction extends bratenia.ccma.dialog2.WelcomeDialog.FileOpener
	{
		public WelcomeSampleAction()
		{
			super(welcomeDialogSampleText$,
				  "simulation.xss", "overlay.cnx");
		}

		@Override
		protected OpenCommand createTask(FrameController controller, Map files)
		{
			// The controller must be a SimulatorController, or the cast throws ClassCastException.
			LaunchParams source = new LaunchParams(files);
			return new OpenSimulationFileAction((SimulatorController) controller, source);
		}
	}
}
