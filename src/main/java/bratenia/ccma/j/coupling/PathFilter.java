/*
 * Writes the simulator's spin system to a caller-given path through SpectrumExporter. The
 * constructor rejects a null controller, and throws IllegalStateException when the simulation
 * model lacks a file or a spectrum. The spin system current at construction is wrapped once in a
 * new ValidatedSpinModel, and every store call exports that wrapper.
 */
package bratenia.ccma.j.coupling;

import bratenia.ccma.common.io.xss.SpectrumExporter;
import bratenia.ccma.application.cache.PathStorer;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public final class PathFilter implements PathStorer {
	
	
	private final ValidatedSpinModel spinSystem;

	public PathFilter(SimulatorController app) {
		
		Preconditions.checkNotNull(app);
		
		Simulator simulator = app.getSimulationModel();
		if (simulator.getFile() == null || simulator.getSpectrum() == null)
			throw new IllegalStateException();
		
		this.spinSystem = new ValidatedSpinModel(simulator.getSpinSystem());
	}
	
	@Override
	public boolean store(Path path) {		
		return new SpectrumExporter().export(spinSystem, path);
	}
}
