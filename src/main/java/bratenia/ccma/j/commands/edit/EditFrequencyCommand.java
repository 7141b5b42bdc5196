/*
 * Sets the model's frequency through setMagFrequency, wrapping the change in a pushInput and
 * popInput pair keyed by this class's name.
 */
package bratenia.ccma.j.commands.edit;

import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

/**
 * Simple command for changing the spectral frequency.
 */
public final class EditFrequencyCommand extends SimpleCommand {

	//
	//  Private Attributes
	//
	private SimulatorController simulator;
	private final double frequency;
	
	
	//
	//  Constructor
	//
	public EditFrequencyCommand(SimulatorController simulator, double frequency) {
		super(true, false);
		
		Preconditions.checkNotNull(simulator);
		
		getInt(SimulatorMessages.editFrequencyUndoMenuName$);
		getLong(SimulatorMessages.editFrequencyRedoMenuName$);
		
		this.simulator = simulator;
		this.frequency = frequency;
	}
	
	
	//
	//  Implementation
	//
	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		
		String key = this.getClass().getName();
		Simulator model = simulator.getSimulationModel();
		
		// Without a spectrum the call fails before any input is pushed, so no pop is needed.
		if (model.getSpectrum() == null) {
			throw new IllegalStateException("can't do this when spectrum is null");
		}

		try {
			model.pushInput(key);
			model.setMagFrequency(frequency);
		} finally {
			// The pop sits in finally so the key pushed above is removed even if setMagFrequency
			// throws.
			model.popInput(key);
		}
	}


}
