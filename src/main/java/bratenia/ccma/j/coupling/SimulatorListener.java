/*
 * Keeps a set of SpinModelListeners attached to whichever spin model the Simulator currently
 * holds. Watching the "sim" property, it detaches every listener from the old model and attaches
 * it to the new one on each change. Listeners added while no model is loaded are attached at the
 * next rebind.
 */
package bratenia.ccma.j.coupling;

import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.collect.Sets;

import java.util.Set;

public final class SimulatorListener extends ListenerRegistry {

	
	private final Simulator simulator;
	private ValidatedSpinModel spinSystem;
	private final Set<SpinModelListener> listeners;
	
	
	public SimulatorListener(Simulator simulator) {
		super(simulator);
	
		this.simulator = simulator;
		this.listeners = Sets.newHashSet();
		
		watchProperty("sim");
	}


	
	/**
	 * Any listener still registered is logged, then all are dropped before the base unbind.
	 */
	@Override
	public void unbind() {
		
		spinSystem = null;
		
		if (listeners.size() > 0) {
			for (SpinModelListener l : listeners)
				Log.log("Still listening with " + l.getClass().getName());
		}
		
		listeners.clear();
		
		super.unbind();
	}
	
	
	@Override
	protected boolean handleProperty(String name) {
		boolean handled = super.handleProperty(name);
		
		if ("sim".equals(name)) {
			rebind();
			handled = true;
		}
		
		return handled;
	}
	
	public void addListener(SpinModelListener l) {
		
		if (l == null)
			return;

		// The set prevents duplicate entries here, but the call to the model below still runs.
		if (!listeners.contains(l))
			listeners.add(l);
		
		if (spinSystem != null)
			spinSystem.addListener(l);
	}
	
	public void removeListener(SpinModelListener l) {
		
		if (l == null)
			return;

		if (listeners.contains(l))
			listeners.remove(l);
		
		if (spinSystem != null)
			spinSystem.removeListener(l);
	}
	
	
	/**
	 * Must run on the graphics thread; the old model's listeners are removed before the field is
	 * replaced.
	 */
	private void rebind() {
		
		GraphicsThreads.checkGraphicsThread(true);
		
		if (spinSystem != null) {
			for (SpinModelListener l : listeners)
				spinSystem.removeListener(l);
		}
		
		ValidatedSpinModel newSpinSystem = simulator.getSpinSystem();
		if (newSpinSystem != null)
		{
			for (SpinModelListener l : listeners)
				newSpinSystem.addListener(l);
		}
		
		spinSystem = newSpinSystem;
	}
}
