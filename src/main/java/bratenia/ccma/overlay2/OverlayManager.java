package bratenia.ccma.overlay2;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Manages overlaid spectra by id
 */
public class OverlayManager implements Iterable<Integer> {

	// --------------------------------------------------------------
	// fields
	// --------------------------------------------------------------
	
	/** overlay names by ID */
	private final Map<Integer, String> namesById = Maps.newHashMap();
	
	/** overlaid spectra by ID */
	private final Map<Integer, FourierSpectrum> specsById = Maps.newHashMap();
		
	/** paths */
	private final Map<Integer, Path> pathsById = Maps.newHashMap();
		
	/** listeners for overlay events */
	private final Set<OverlayListener> listeners = Sets.newHashSet();
	
	/** next ID to assign to a spectrum */
	private int nextId = 0;
	
	// --------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------
	
	/**
	 * Constructor
	 */
	public OverlayManager() {
		// Ids start at 0 and only grow, so an id is never reused after removal, even after
		// removeAll.
		assert this.specsById != null;
	}
	
	/**
	 * Removes all overlays (notifying the listeners), then all listeners
	 */
	public void clear() {
		// remove all overlays which will fire the notification
		this.removeAll();
		assert this.specsById.isEmpty() && this.namesById.isEmpty();
		
		// drop the listeners
		this.listeners.clear();
	}
	
	
	// --------------------------------------------------------------
	// item handling methods
	// --------------------------------------------------------------

	/**
	 * Adds an overlay value to the manager
	 * @param name - not {@link Strings#isBlank(String)}
	 * @param spec - not null
	 * @param path -- not null
	 * @return {@link Integer} representing this overlay's id; any further actions on the overlay will be
	 *   referred to by this integer
	 */
	public final int add(String name, FourierSpectrum spec, Path path) {
		// Listeners are notified inline, so adds and removes must happen on the EDT.
		GraphicsThreads.checkGraphicsThread(true);
		Preconditions.checkArgument(Strings.isBlank(name) == false);
		Preconditions.checkNotNull(path);
		Preconditions.checkNotNull(spec);
		
		// update next id -- ++ evaluates old value BEFORE assignment
		final int id = this.nextId++;
		
		// just to make _sure_... this should never happen
		if ((id >= this.nextId) || this.contains(id)) {
			// something is horribly wrong!
			throw new IllegalStateException("something is horribly wrong");
		}
		
		// store in the maps
		this.specsById.put(id, spec);
		this.namesById.put(id, name);
		this.pathsById.put(id, path);
	
		// All three maps are kept with the same key set; contains and size rely on this.
		assert (this.namesById.size() == this.specsById.size()) && (this.namesById.size() == this.pathsById.size());
		
		// spec added; notify listeners
		this.notifyAdded(id, name, spec, path);
		
		// The ids are assigned before listeners run, so a listener may store the id and look it up
		// at once.
		return id;
	}
	
	/**
	 * Removes the identifable spectrum from the mapping
	 * @param id -- id of spectrum to remove
	 */
	public final void remove(int id) {
		// only dispatch if contained
		if (this.contains(id)) {
			// force reference to integer
			Integer INTEGER = id;
			
			this.specsById.remove(INTEGER);
			this.namesById.remove(INTEGER);
			this.pathsById.remove(INTEGER);
			
			// spec removed; notify listeners
			this.notifyRemoved(id);
		}
	}

	
	/**
	 * Clears all overlaid spectra
	 */
	public final void removeAll() {
		// The ids are copied first because remove changes the maps while this loop runs; removal
		// goes in ascending order.
		for (Integer id : this.sortedIds()) {
			this.remove(id.intValue());
		}
	}
	
	
	/**
	 * Whether {@code id} corresponds to an overlay
	 * @param id - generated from {@link #add(String, FourierSpectrum, Path)}
	 */
	public final boolean contains(int id) {
		assert this.specsById.containsKey(id) == this.namesById.containsKey(id);
		assert this.specsById.containsKey(id) == this.pathsById.containsKey(id);
		return this.specsById.containsKey(id);
	}
	
	
	/**
	 * Returns the number of overlaid spectra
	 * @return number of overlaid spectra
	 */
	public final int size() {
		assert this.specsById.size() == this.namesById.size();
		assert this.namesById.size() == this.pathsById.size();
		return this.specsById.size();
	}

	/**
	 * Returns a new sorted set of the spectra ids
	 * @return set of sorted ids for the overlaid spectra
	 */
	public final SortedSet<Integer> sortedIds() {
		assert this.specsById.size() == this.namesById.size();
		return new TreeSet<Integer>(this.specsById.keySet());
	}
	
	/**
	 * Gets the name, AKA the local path name, of the overlay
	 * @param id - id returned by a call to {@link #add(String, FourierSpectrum, Path)}
	 * @return name of the overlay
	 */
	public final String nameOf(int id) {
		Preconditions.checkArgument(this.namesById.containsKey(id));
		return this.namesById.get(id);
	}
	
	/**
	 * Returns the spectrum of the overlay
	 * @param id
	 * @return spectrum of the overlay
	 */
	public final FourierSpectrum specOf(int id) {
		Preconditions.checkArgument(this.specsById.containsKey(id));
		return this.specsById.get(id);
	}
	
	/**
	 * Returns the path of the spectrum tracked by {@code id}
	 * @param id - id returned by a call to {@link #add(String, FourierSpectrum, Path)}
	 * @return {@link Path} corresponding to {@code id}
	 */
	public final Path pathOf(int id) {
		Preconditions.checkArgument(this.pathsById.containsKey(id));
		return this.pathsById.get(id);
	}
	
	/**
	 * Adds a listener; null is ignored
	 */
	public final void addListener(OverlayListener listener) {
		if (listener != null) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Removes a listener; null is ignored
	 */
	public final void removeListener(OverlayListener listener) {
		if (listener != null) {
			this.listeners.remove(listener);
		}
	}
	
	/**
	 * Invoked after a spec was added; this notifies all listeners that a spec has been added
	 * @param id
	 * @param name
	 * @param spec
	 */
	private void notifyAdded(final int id, String name, FourierSpectrum spec, Path path) {
		GraphicsThreads.checkGraphicsThread(true);
		assert !Strings.isBlank(name) && (spec != null) && contains(id);
		for (OverlayListener listener : this.listeners) {
			listener.onAdded(id, name, spec, path);
		}
	}

	/**
	 * Invoked after a spec was removed
	 * @param id
	 */
	private void notifyRemoved(final int id) {
		GraphicsThreads.checkGraphicsThread(true);
		assert !this.contains(id);
		for (OverlayListener listener : this.listeners) {
			listener.onRemoved(id);
		}
	}

	/**
	 * Returns an {@link Iterator} over the ids of these overlays.
	 */
	public Iterator<Integer> iterator() {
		// The iteration order comes from the hash map and is not sorted; use sortedIds for
		// ascending order.
		return this.namesById.keySet().iterator();
	}
}
