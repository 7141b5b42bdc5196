package bratenia.ccma.h.cache;

import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.autophase.PeakSelector;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * This cache stores, for each peak compound, the set of indices selected
 * for its peaks in the current spectrum.
 */
public final class IntSetCache {

	/** Settings for the currently loaded profile. */
	final ProfileSettings database;

	/** Listener set for cache entry listeners. */
	private final Set<CacheEntryListener> listeners;

	/** Model used to store the mappings of compounds to their set of peaks. */
	private final Map<CompoundKey, Set<Integer>> cache;

	/** UI listener for state property events. */
	private StateListener settingsListener;

	/** Listener for profile model changes. */
	private ProfileListener modelListener;

	/** Cache listener for tracking changes in the compound cache. */
	private CacheListener compoundListener;
	
	/**
	 * Constructs a new index set cache for the given profile settings.
	 * @param database settings for the current profile
	 */
	public IntSetCache(final ProfileSettings database) {

	    // Argument check
		if(database == null) {
			throw new IllegalArgumentException();
		}

		// Members
		this.database = database;
		this.listeners = Sets.newHashSet();
		this.cache = Maps.newHashMap();

		// Add listeners
		initListeners();
	}

	/**
	 * Resets the cache by removing all entries.
	 */
	public void reset() {

	    // Detach listeners, then clear state
        removeListeners();
        listeners.clear();
        // The entries are cleared without calling onCleared, because listeners were removed just
        // above.
        cache.clear();
	}

	/**
	 * Initializes the listeners that track whether changes have occurred to
     * the cluster model.
	 */
	private void initListeners() {

		// Properties that trigger a complete cache clear
		settingsListener = new StateListener() {
			@Override
			public void onStateChanged(ObservableState source, String property) {
				if("spctrum".equals(property) ||
						"metaprofile".equals(property)) {
					// Peak selection depends on the spectrum and meta-profile, so every entry
					// becomes stale when either changes.
					cache.clear();
					invalidateAll();
				}
			}
		};
		database.addPropertyListener(settingsListener, "spctrum");
		database.addPropertyListener(settingsListener, "metaprofile");

		// Add compound cache listener
		compoundListener = new CacheListener() {
            @Override
            public void onCompoundToggled(CompoundKey queued, boolean added) {
                // Invalidate the entry associated with the added or removed compound
                invalidate(queued);
            }

            @Override
            public void onLoadStarted() {
                // Do nothing
            }

            @Override
            public void onLoadFinished() {
                // Do nothing
            }
		};
		// Entries are invalidated whenever the selection model's compound cache adds or drops a
		// compound, because the selected peaks depend on the loaded model.
		database.getSelectionModel().addListener(compoundListener);
		
		// Add model listener to invalidate entries on concentration changes
		modelListener = new NoOpListener() {

		    @Override
            public void onBatchChanged(boolean batching) {
		        if(!batching) {
	                // When a batch ends, everything is invalidated at once, since the individual
	                // changes made during the batch were skipped below.
	                invalidateAll();
		        }
            }
		    
		    @Override
		    public void onValueChanged(ClusterKey key, ConcValue oldValue, ConcValue newValue, boolean batching) {
		        if(!batching) {
		            invalidate(key.getCluster());
		        }
		    }

		    @Override
		    public void onFlagChanged(CompoundKey key, Concentration o, Concentration n, boolean batching) {
		        if(!batching) {
		            invalidate(key);
		        }
		    }
		};
		// The flag false differs from CompoundCache's true registration on the same adapter.
		database.getFilterAdapter().putProfile(modelListener, false);
	}

	/**
	 * Removes registered listeners.
	 */
	private void removeListeners() {
	    database.removeListener(settingsListener);
        database.getSelectionModel().removeListener(compoundListener);
        database.getFilterAdapter().removeProfile(modelListener);
	}
	
	/**
	 * Returns the set of all coupling cluster indices for the given compound key.
	 * Querying compound keys that are not peaks results in the return of an
	 * empty set. This method must be called on the graphics thread.
	 * @param key compound key to get set of indices for
	 * @return the index set associated with the given compound key
	 */
	public Set<Integer> getMatched(CompoundKey key) {

	    // Argument check
	    GraphicsThreads.checkGraphicsThread(true);
	    // A null key is rejected here, while a key that is not a peak silently gets an empty set.
	    if(key == null) {
	        throw new IllegalArgumentException();
	    }

		// Default value
		Set<Integer> indices = Collections.emptySet();

		// Proceed only if the index is valid
		if(key.isPeak()) {

		    // Add if the key doesn't exist already
		    if(!cache.containsKey(key)) {
		        // Assumes the selection model returns a PeakCompound for a peak key; the sets are
		        // built lazily and are not thread-safe, which is why calls must come from the
		        // graphics thread.
		        PeakCompound peak = (PeakCompound)database.getSelectionModel().getCompound(key);
		        FourierSpectrum spectrum = database.getSpectrum();
		        // The set is copied into an immutable set so callers cannot change cached entries.
		        cache.put(key, ImmutableSet.copyOf(PeakSelector.selectPeaks(peak, spectrum)));
		    }

		    // Access entry for key
		    indices = cache.get(key);
		}
		return indices;
	}

	/**
	 * Adds the given cache listener.
	 * @param listener listener to add
	 */
	public void addListener(final CacheEntryListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
	}

	/**
	 * Removes the given cache listener.
	 * @param listener listener to remove
	 */
	public void removeListener(final CacheEntryListener listener) {
        if(listener != null) {
            listeners.remove(listener);
        }
	}

	/**
	 * Returns true if the index set associated with the given compound key
	 * contains the given index.
	 * @param key compound key to test index set for
	 * @param index index that's being searched for
	 * @return true if the set contains the given index or false otherwise
	 */
	public boolean isMatched(CompoundKey key, int index) {
	    return getMatched(key).contains(index);
	}

    /**
     * Invalidates the entry in the cache associated with the given compound key.
     * This method will force a reload the next time that entry is required.
     * @param key compound key whose entry must be evicted
     */
    private final void invalidate(CompoundKey key) {

        // Verify not null
        if(key == null) {
            // Only internal callbacks call this, and they always pass a key, so a null key means a
            // caller bug.
            throw new IllegalArgumentException();
        }

        // Remove entry from cache
        cache.remove(key);

        // Notify listeners
        for(CacheEntryListener listener : listeners) {
            listener.onEntryInvalidated(key);
        }
    }

    /**
     * Invalidates the entire cache and removes all entries. Entries are
     * rebuilt the next time they are requested.
     */
    private final void invalidateAll() {

        // Clear cache
        cache.clear();

        // Notify listeners
        for(CacheEntryListener listener : listeners) {
            listener.onCleared();
        }
    }
}
