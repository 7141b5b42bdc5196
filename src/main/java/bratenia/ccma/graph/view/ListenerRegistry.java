package bratenia.ccma.graph.view;

import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Map;

/**
 * Keeps listeners registered on the acquisition settings of the spectrum that its graph settings
 * currently show. When the spectrum changes, every listener moves from the old spectrum to the new
 * one, so callers register once for the life of the graph.
 * <p>
 * Subclasses watch further properties of the graph settings with {@link #watchProperty(String)}
 * and handle them in {@link #handleProperty(String)}.
 */
public class ListenerRegistry
{
	private final GraphSettings host;
	
	private final StateListener hostListener;
	
	/**
	 * Listener to the names of the settings it hears about.
	 */
	private final SetMultimap<AcquisitionSettings.Listener, String> entries = HashMultimap.create();
	
	/**
	 * The spectrum the listeners are now registered on, or null.
	 */
	private FourierSpectrum spectrum = null;
	
	/**
	 * Listeners follow the host's spectrum from the start, and the host must not be null.
	 */
	public ListenerRegistry(GraphSettings host)
	{
		if (host == null) throw new IllegalArgumentException();
		this.host = host;
		
		hostListener = new StateListener() {
			@Override
			public void onStateChanged(ObservableState source, String property)
			{
				handleProperty(property);
			}
		};
		
		// entries is still empty here, so rebind only records the current spectrum.
		watchProperty("spctrum");
		rebind();
	}
	
	/**
	 * Calls {@link #handleProperty(String)} whenever the host's property changes.
	 */
	protected final void watchProperty(String property)
	{
		host.addPropertyListener(hostListener, property);
	}
	
	/**
	 * Called for each change of a watched property.
	 * 
	 * @return true if the property was handled.
	 */
	protected boolean handleProperty(String property)
	{
		if ("spctrum".equals(property))
		{
			rebind();
			return true;
		}
		return false;
	}
	
	/**
	 * Registers l for changes of the named setting of the current and every later spectrum.
	 */
	public synchronized void addListener(AcquisitionSettings.Listener l, String property)
	{
		// A null listener or property is ignored.
		if (l == null || property == null) return;
		
		// put returns false for a pair already held, so a listener is never added twice to the
		// spectrum for one setting.
		if (entries.put(l, property) && spectrum != null) spectrum.addListener(l, property);
	}
	
	/**
	 * Removes l for the named setting, or for all settings when property is null.
	 */
	public synchronized void removeListener(AcquisitionSettings.Listener l, String property)
	{
		if (l == null) return;
		
		if (property == null) entries.removeAll(l);
		else entries.remove(l, property);
		
		// A null property is passed on as well, which removes l from every setting of the current
		// spectrum.
		if (spectrum != null) spectrum.removeListener(l, property);
	}
	
	/**
	 * Stops following the host and drops all listeners.
	 */
	public synchronized void unbind()
	{
		// After this, spectrum changes are no longer followed. Listeners added later are recorded
		// in entries but never reach any spectrum.
		host.removeListener(hostListener);
		
		detach();
		entries.clear();
		spectrum = null;
	}
	
	private synchronized void rebind()
	{
		FourierSpectrum next = host.getSpectrum();
		// The same spectrum object keeps its listeners; going past this check would add every pair
		// a second time.
		if (next == spectrum) return;
		
		detach();
		spectrum = next;
		
		if (spectrum != null)
		{
			for (Map.Entry<AcquisitionSettings.Listener, String> e : entries.entries())
				spectrum.addListener(e.getKey(), e.getValue());
		}
	}
	
	private void detach()
	{
		if (spectrum == null) return;
		
		// Each listener is removed from all settings of the old spectrum at once, by passing a
		// null property.
		for (AcquisitionSettings.Listener l : entries.keySet())
			spectrum.removeListener(l, null);
	}
}
