package bratenia.ccma.h.cache;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.library.task.LibraryDbErrorTask;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.autophase.DetectionLimit;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.lrtable.LrTableModel;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps compounds loaded from the CompoundLibrary in memory for the current
 * profile.
 * <p>
 * The method enqueue() accepts a list of CompoundKeys, adds them to an
 * internal queue and schedules them to be loaded on a background thread
 * (if they are not already in the cache). Listeners are notified when a
 * compound is added to or removed from the cache and when loading starts
 * and finishes.
 */
public final class CompoundCache {

    /** Settings for the current profile. */
    private final ProfileSettings database;

    /** In-memory cache of compounds that have already been loaded. */
    final Map<CompoundKey, Compound> compoundCache;

    /** Concentrations of the compounds currently in the cache. */
    private final Map<CompoundKey, Concentration> cacheStates;

    /** Keys waiting to be loaded, in load order. */
	private final Deque<CompoundKey> pendingQueue;

	/** Listeners notified of cache changes. */
	final Set<CacheListener> listeners;

	/** State change listener for tracking changes in profile settings. */
	private StateListener settingsListener;

	/** Listener for model changes. */
	private ProfileListener modelListener;

	/** Listener for data changes. */
	private IndexListener dataListener;

	/** Number of compounds loaded by the running loader; zero when no loader is loading. */
	private int pendingLoads = 0;

	/** True while a loader thread is running; guarded by the pendingQueue monitor. */
	private boolean loaderRunning = false;

	/** Table whose row order drives the load order. */
	private ProfileTable table = null;

	/**
	 * Constructs a new compound cache that manages synchronizing the
     * contents of compound models with the compound library.
	 * @param database settings for the current profile
	 */
	public CompoundCache(final ProfileSettings database) {

	    // Argument check
		if(database == null) {
			throw new IllegalArgumentException();
		}

		// Members
		this.database = database;
		// Initial capacity of 250 avoids rehashing while a typical load fills the map; the
		// eviction limit comes from preferences.
		this.compoundCache = new HashMap<CompoundKey, Compound>(250);
		// Every access to cacheStates is guarded by the compoundCache monitor, so both maps always
		// hold the same key set.
		this.cacheStates = Maps.newHashMap();
		this.pendingQueue = Lists.newLinkedList();
		this.listeners = Sets.newHashSet();

		// Initialize listeners
		initListeners();
	}

	/**
	 * Resets this cache and removes all elements. Can be used to free up
	 * memory if necessary.
	 */
	public void reset() {

	    // Remove listeners
	    removeListeners();

	    // Clear cache listeners and pending keys
	    listeners.clear();
	    // The queue has its own lock, separate from the cache lock; the loader takes them one at a
	    // time so it can load without blocking readers.
	    synchronized(pendingQueue) {
	        pendingQueue.clear();
	    }

	    // Synchronize against the compound cache to clear local references
	    // This will allow the GC to clean up extant Compounds
	    synchronized(compoundCache) {
	        // The concentration map is cleared under the same lock so that no reader sees a key
	        // present in one map but not the other.
	        compoundCache.clear();
            cacheStates.clear();
	    }
	}

	/**
	 * Constructs all of the private members that respond to UI events.
	 */
	private void initListeners() {

	    // Listens for changes profile settings
        settingsListener = new StateListener() {
            @Override
            public void onStateChanged(final ObservableState source, String property) {

                // Spectrum change
                if("spctrum".equals(property)) {
                    // A new spectrum invalidates every cached compound, so the queue and cache are
                    // emptied before the refresh reloads the current rows.
                    clearCache();
                    scheduleRefresh();
                }

                // Meta-profile change
                else if("metaprofile".equals(property)) {
                    // A meta-profile change keeps existing compounds and only reapplies the
                    // spectrum and meta-profile to them, then refreshes the load order.
                    updateAllCompounds();
                    scheduleRefresh();
                }

                // Selections changes
                else if("selcmpds".equals(property)) {
                    Set<CompoundKey> selected = database.getSelectedCompounds();
                    // Taken under the queue lock, the same lock enqueue takes; any cache lock is
                    // nested inside it, the same order that scheduleRefresh uses.
                    synchronized(pendingQueue) {
                        if(!selected.isEmpty()) {
                            enqueue(Lists.newArrayList(selected));
                        }
                    }
                }

                // Reference set contents changes
                else if("acset_contents".equals(property)) {
                    scheduleRefresh();
                }
            }
        };

        // Attach settings listeners
        database.addPropertyListener(settingsListener, "spctrum");
        database.addPropertyListener(settingsListener, "metaprofile");
        database.addPropertyListener(settingsListener, "selcmpds");
        database.addPropertyListener(settingsListener, "acset_contents");

	    // Listen for UI model changes
        modelListener = new CompoundListener(this);
	    // Registered on the filter adapter with the flag true, while IntSetCache registers its own
	    // model listener with false.
	    database.getFilterAdapter().putProfile(modelListener, true);

	    // Listen for data model changes (using NoOp because we're only interested in some events)
	    dataListener = new NoOpIndexListener() {

	        @Override
	        public void onCompoundRemoved(final Compoundlet removed, final String sourcePath,
                final boolean batching) {

	            // A compound deleted from the library is dropped at once, and listeners get a
	            // removal notice if it was cached.
	            removeCompound(removed.getKey());
	        }

	        @Override
	        public void onCompoundAdded(Compoundlet added, String sourcePath,
	                boolean batching) {

	            // Do not refresh during a bulk add operation
	            if(!batching) {
	                // During batching no refresh runs per compound; the onActiveChanged(false) at
	                // the end of the batch schedules a single refresh.
	                scheduleRefresh();
	            }
	        }

	        @Override
	        public void onActiveChanged(boolean active) {

	            // Refresh once no longer active
	            if(!active) {
	                scheduleRefresh();
	            }
	        }
	    };

	    // Register with the compound index on the UI thread
	    GraphicsThreads.runOnGraphicsThread(new Runnable() {
	        @Override
            public void run() {

	            // Add model listeners
	            CompoundLibrary.getIndex().addListener(dataListener);
	        }
        });
	}

	/**
	 * Removes all of the private listener members that are currently attached.
	 */
	private void removeListeners() {

	    // Remove listeners
	    database.removeListener(settingsListener);
	    database.getFilterAdapter().removeProfile(modelListener);
	    // Removing dataListener here relies on initListeners having already run its UI-thread
	    // registration.
	    CompoundLibrary.getIndex().removeListener(dataListener);
	}

	/**
	 * Initializes this cache to sync against the given profile table's model.
	 * This method must be called before this object is used.
	 * @param table table to bind to
	 */
	public void setProfileTable(final ProfileTable table) {

	    // Precondition
	    if(table == null) {
	        throw new IllegalArgumentException();
	    }
	    if(this.table != null) {
	        // A second binding would leave the first table's row order driving the queue, so
	        // rebinding is rejected.
	        throw new IllegalStateException("This method can only be called once");
	    }

	    // Members
	    this.table = table;

	    // Schedule a refresh on the graphics thread
	    scheduleRefresh();
	}

	/**
	 * Checks whether or not the cache is currently loading models in the background.
	 * @return true if the cache is loading
	 */
	public boolean isLoading() {
	    // Read without a lock; the field is only written by the loader thread, so the value may
	    // lag slightly.
	    return pendingLoads > 0;
	}

	/**
	 * Checks whether or not the given compound is currently loaded and
	 * return it if it's available. If the given compound is not in the
	 * cache, this method will return null. In general, if you've just
	 * called enqueue(), the target compound is likely not in the cache 
	 * yet, but will appear shortly.
	 * @param key key of the compound to look up
	 * @return the compound being checked for if it's in the cache or null if it isn't
	 */
	public Compound getCompound(final CompoundKey key) {

	    // Check input
	    if(key == null) {
	        return null;
	    }

	    // Return the compound if it's loaded or null if it isn't
	    synchronized(compoundCache) {
	        return compoundCache.get(key);
	    }
	}

	/** Same as {@link #getCompound(CompoundKey)}. */
	public Compound getIndexSet(final CompoundKey key) {
	    return getCompound(key);
	}

	/** True while no compound is loaded in the cache. */
	public boolean isEmpty() {
	    synchronized(compoundCache) {
	        return compoundCache.isEmpty();
	    }
	}

	/**
	 * Returns the concentration associated with the given key. If there's
	 * no entry present for the given key in the cache, this method will
	 * return 'unknown'. Otherwise it will return the actual concentration.
	 * @param key key to get concentration of
	 * @return the concentration associated with the given key
	 */
	public Concentration getConcentration(CompoundKey key) {

	    // Check input
	    if(key == null) {
	        return Concentration.UNKNOWN;
	    }

	    // Return mapping
	    synchronized(compoundCache) {
	        Concentration conc = cacheStates.get(key);
	        if(conc == null) {
	            return Concentration.UNKNOWN;
	        }
	        return conc;
	    }
	}

	/**
	 * Rebuilds the pending queue from the order of the profile table: visible
	 * rows in view order, then hidden rows, then the compounds of the
	 * meta-profile. When the cache exceeds its configured size, compounds
	 * outside this list that the meta-profile does not retain are evicted.
	 * The work runs on the graphics thread.
	 */
	private void scheduleRefresh() {

	    // Read the table model on the graphics thread
	    GraphicsThreads.invokeLater(new Runnable() {

            @Override
            public void run() {

                // Collect compounds in order from table model
                final MetaProfile mprof = database.getMetaProfile();
                // The table is null until setProfileTable runs; a refresh before that orders only
                // the meta-profile compounds.
                LrTableModel model = (table == null) ? null : (LrTableModel)table.getModel();
                int numCompounds = (model == null) ? 0 : model.getRowCount();

                // Nothing to load, so just clear the queue
                if(numCompounds <= 0 && ((mprof == null) || (mprof.getActiveCount() == 0))) {

                    // Clear queue
                    synchronized(pendingQueue) {
                        pendingQueue.clear();
                    }
                }

                // Populate cache based on order
                else {

                    // Collect all of the compound keys from the table that are 
                    // both visible and hidden and maintain their order.
                    int[] visibleIndices = new int[numCompounds];
                    // Model rows with no view row (view index -1) are filtered out of the view,
                    // yet they are still loaded after the visible rows.
                    List<CompoundKey> hidden = new ArrayList<CompoundKey>(numCompounds);
                    List<CompoundKey> visible = new ArrayList<CompoundKey>(numCompounds);
                    for(int i=0; i<numCompounds; ++i) {
                        visibleIndices[i] = table.convertRowIndexToView(i);
                        if(visibleIndices[i] == -1) {
                            hidden.add(model.compoundAt(i));
                        }
                    }
                    // After the sort, the -1 entries for hidden rows come first and the view rows
                    // follow in ascending order. For example, model rows mapping to {2, -1, 0}
                    // sort to {-1, 0, 2}, giving view rows 0 then 2.
                    Arrays.sort(visibleIndices);
                    for(int viewRow : visibleIndices) {
                        if(viewRow != -1) {
                            visible.add(model.compoundAt(table.convertRowIndexToModel(viewRow)));
                        }
                    }

                    // Join list of visible compounds with hidden compounds
                    List<CompoundKey> ordered = visible;
                    // ordered is the same list object as visible, so visible is extended in place.
                    ordered.addAll(hidden);

                    // Add compounds in the meta-profile
                    if(mprof != null) {
                        // Meta-profile keys may repeat table keys; the duplicates are harmless
                        // because loading skips keys already cached.
                        ordered.addAll(mprof.getActiveSet());
                    }

                    // Replace the queue with the ordered compounds
                    synchronized(pendingQueue) {

                        // Clear the queue and evict compounds that are not in
                        // the ordered list and not retained by the meta-profile
                        pendingQueue.clear();
                        // Eviction runs before enqueue so the size check measures only the
                        // compounds already loaded, not the new order.
                        evictExcept(ordered);

                        // Enqueue the newly ordered compounds
                        enqueue(ordered);
                    }
                }
            }
        });
	}

	/**
	 * Evicts compounds currently in the cache once it exceeds its configured
	 * size, with the exception of the retained compounds and the compounds
	 * retained by the meta-profile.
	 * @param retain CompoundKeys to not evict
	 */
	private void evictExcept(final List<CompoundKey> retain) {

	    synchronized(compoundCache) {

	        // Retrieve meta-profile
            MetaProfile mprof = database.getMetaProfile();

            // Eviction happens only while the cache is over the configured size. Once triggered,
            // it removes every unretained key, not just enough keys to reach the limit.
            if(compoundCache.size() > Prefs.getInt("profiler.compoundcache.size")) {
                // Evict the cached compounds minus the retained and meta-profiled ones
                Set<CompoundKey> evict = new HashSet<CompoundKey>(compoundCache.keySet());
                evict.removeAll(retain);
                for(CompoundKey key : evict) {
                    if((mprof == null) || !mprof.isActive(key)) {
                        // removeCompound takes the compoundCache monitor again; this is allowed
                        // because Java monitors are reentrant.
                        removeCompound(key);
                    }
                }
            }
        }
	}

	/**
     * Updates the given compound with the given spectrum. Peak compounds
     * also receive the given meta-profile.
	 * @param compound compound to update
	 * @param spectrum spectrum chosen for calibration and analysis purposes
	 * @param metaProfile meta-profile applied on top of the current calibrant
	 */
	private void updateCompound(Compound compound, FourierSpectrum spectrum, MetaProfile metaProfile) {

	    // Check input
	    Preconditions.checkNotNull(compound);
        Preconditions.checkNotNull(spectrum);

        // Any compound that is not a peak is assumed to be a RegionCompound; any other subtype
        // would throw ClassCastException here.
        if(compound.isPeak()) {
            ((PeakCompound)compound).setSpectrum(spectrum);
            ((PeakCompound)compound).loadFrom(metaProfile);
        }
        else {
            ((RegionCompound)compound).setSpectrum(spectrum);
        }
	}
	
	/**
	 * Enqueues the given list of CompoundKeys to be cached. When enqueuing
     * new compounds, they are added to the front of the queue in the same
     * order in which they appear in the list, even if they are already in
     * the cache or the queue. Keys that are already cached are skipped
     * when they are loaded.
	 * @param keys keys to add to pending queue
	 */
	void enqueue(final List<CompoundKey> keys) {

	    // Verify not null
        if(keys == null || keys.isEmpty()) {
            return;
        }

        // Keys are pushed onto the front, so the newest request is loaded before older pending
        // keys. Duplicates are allowed and are resolved at load time.
        synchronized(pendingQueue) {

            // Loop through in reverse order to maintain order
            // after adding elements to the front of the queue
            for(int i=keys.size()-1; i>=0; --i) {
                // Going backwards keeps the list order at the head. For example, [A, B, C] is
                // pushed C, B, A, leaving the queue as A, B, C, followed by whatever was queued
                // before.
                pendingQueue.addFirst(keys.get(i));
            }

            // Start a new loader thread if there isn't one currently loading
            if(!loaderRunning) {
                // The check runs under the queue lock, which the loader also holds when it resets
                // loaderRunning and exits. This way a key is never left queued with no loader
                // running.
                loaderRunning = true;
                new Loader().start();
            }
        }
	}

	/**
	 * Puts the given compound and its concentration into the cache and
	 * notifies listeners on the graphics thread.
	 * @param compound compound to put in compound cache
	 * @param conc concentration to store for the compound
	 */
	private void putCompound(Compound compound, final Concentration conc) {

	    // Check inputs
	    Preconditions.checkNotNull(compound);
	    Preconditions.checkNotNull(conc);
	    // Only fully loaded compounds are cached, never lightweight index entries.
	    Preconditions.checkArgument(!(compound instanceof Compoundlet));

	    // Set member variables
	    final CompoundKey key = compound.getKey();
	    synchronized(compoundCache) {
	        // Both maps must agree before the put; the two puts below keep them in step.
	        assert Boolean.valueOf(compoundCache.containsKey(key)) ==
	                Boolean.valueOf(cacheStates.containsKey(key));

	        compoundCache.put(key, compound);
	        cacheStates.put(key, conc);
	    }

	    // Notify listeners
	    GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
                for(CacheListener listener : listeners) {
                    listener.onCompoundToggled(key, true);
                }
            }
	    });
	}

	/**
	 * Removes the mapping for the given compound in a safe manner that
	 * is synchronized and notifies listeners.
	 * @param key key of the compound model for which to remove the mapping
	 */
	private void removeCompound(final CompoundKey key) {

	    Compound removed = null;

	    // Remove from collections
	    synchronized(compoundCache) {
	        assert Boolean.valueOf(compoundCache.containsKey(key)) ==
	                Boolean.valueOf(cacheStates.containsKey(key));

	        // A missing key is a no-op and sends no notification.
	        removed = compoundCache.remove(key);
	        cacheStates.remove(key);
	    }

	    // Notify listeners
	    if(removed != null) {
	        GraphicsThreads.runOnGraphicsThread(new Runnable() {
	            @Override
	            public void run() {
	                for(CacheListener listener : listeners) {
	                    listener.onCompoundToggled(key, false);
	                }
	            }
	        });
	    }
	}

	/**
	 * Removes all elements in the compound cache in a thread-safe way.
	 */
	private void clearCache() {

	    // Thread-safe access to pendingQueue
	    synchronized(pendingQueue) {
	        pendingQueue.clear();
	    }

	    // Thread-safe access to compoundCache
        synchronized(compoundCache) {
            // The keys are copied first because removeCompound modifies compoundCache while this
            // loop is iterating.
            CompoundKey[] removed = Sets.newHashSet(compoundCache.keySet()).toArray(new CompoundKey[]{});
            for(CompoundKey key : removed) {
                removeCompound(key);
            }

            assert (compoundCache.size() == 0) && (cacheStates.size() == 0);
        }
	}

	/**
	 * Updates the contents of all compounds in the cache with the current
	 * spectrum and meta-profile. The cache stays locked for the duration,
	 * so this should be executed sparingly.
	 */
	private void updateAllCompounds() {

	    // Current spectrum and meta-profile
	    final FourierSpectrum spectrum = database.getSpectrum();
	    final MetaProfile mprof = database.getMetaProfile();

	    // Just update compounds if the spectrum is non-null
	    if(spectrum != null) {

            // Loop through extant compounds and update them
            synchronized(compoundCache) {
                Set<CompoundKey> keys = Sets.newHashSet(compoundCache.keySet());
                for(CompoundKey key : keys) {
                    // The meta-profile may be null; only peak compounds receive it.
                    updateCompound(compoundCache.get(key), spectrum, mprof);
                }
            }
	    }
	}

	/**
     * Adds the given CacheListener to this cache. Listeners
     * are called when a compound has finished being loaded and placed
     * in the cache or when it has been evicted from it. Calling this
     * method with a null entry results in no change of state.
     * @param listener listener to add
     */
    public void addListener(final CacheListener listener) {

        // Check input
        if(listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the given CacheListener from this cache if it's
     * currently registered as a listener. Calling this method with a
     * null entry results in no change of state.
     * @param listener listener to remove
     */
    public void removeListener(final CacheListener listener) {

        // Check input
        if(listener != null) {
            listeners.remove(listener);
        }
    }

	class Loader extends NamedThread {

	    /** Cache this loader works for. */
	    final CompoundCache cache = CompoundCache.this;

	    public Loader() {
	        super("CompoundCacheLoader");

	        // Members
	        setDaemon(false);
	        setPriority(Thread.MIN_PRIORITY);
	    }

	    @Override
	    public void run() {

	        // Loop through all entries in the pending queue and build models
	        int notifyDone = 0;
	        while(true) {
	            CompoundKey loadKey = null;

	            // Catch exceptions in loop so thread continues to work
                try {

                    // Get the head of the list, or clear loaderRunning to
                    // signal to the enqueuer that no thread is running
                    synchronized(pendingQueue) {
                        // loaderRunning is reset under the queue lock, so a concurrent enqueue
                        // either sees it false and starts a new loader or adds its key before this
                        // empty check.
                        if(pendingQueue.isEmpty()) {

                            if(pendingLoads > 0) {
                                notifyDone = pendingLoads;
                                pendingLoads = 0;
                            }
                            loaderRunning = false;
                            break;
                        }
                        // The key is only peeked here, not removed, so a duplicate enqueue during
                        // the load stays in the queue.
                        loadKey = pendingQueue.getFirst();
                    }

                    // Load compound WITHOUT holding a lock
                    boolean success = loadCompound(loadKey);

                    // Remove the compound from the pending list, or clear the list on failure
                    synchronized(pendingQueue) {
                        if(!success) {
                            // A library failure drops all pending work and shows the error task
                            // once, instead of retrying each key.
                            pendingQueue.clear();

                            Log.log("ERROR: LibraryDatabase error encountered while loading compounds.");
                            GraphicsThreads.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    (new LibraryDbErrorTask()).run();
                                }
                            });
                        }
                        else {
                            // remove deletes only the first occurrence of the key, which may not
                            // be the head if keys were pushed in front during the load.
                            pendingQueue.remove(loadKey);
                        }
                    }

                } catch(Throwable ex) {
                    // The key is dropped from the queue after an exception, so a persistent cause
                    // does not make the loop retry it.
                    Log.logWithCause("Exception loading compound: " + loadKey, ex);
                    synchronized(pendingQueue) {
                        pendingQueue.remove(loadKey);
                    }
                }
	        }

	        // After done loading all compounds, notify listeners
	        // that a load operation has just finished
	        if(notifyDone > 0) {
                // Called once per loader run, with the number of compounds that were found
                // loadable.
                notifyLoadDone(notifyDone);
	        }
	    }

	    /**
	     * Returns true if the compound could be loaded successfully or false if
	     * the library could not load it and this process needs to be aborted.
	     * @param key compound key to load compound for
	     * @return true if the load was successful and false otherwise
	     */
	    private boolean loadCompound(final CompoundKey key) {

	        // Retrieve library controller
            final CompoundLibrary library = CompoundLibrary.getInstance();

            // Load compound and place in cache
            return library.runPerformable(new CompoundLibrary.Performable() {

                @Override
                public boolean perform() {

                    // Preconditions
                    boolean loadable = false;
                    synchronized(compoundCache) {
                        // Keys that are null, already cached, or unknown to the library are
                        // skipped but still count as success.
                        loadable = (key != null)
                                && !compoundCache.containsKey(key)
                                && library.containsCompound(key);
                    }

                    // Just bail if it's not a valid compound KEY
                    if(loadable) {

                        // Notify listeners of load start if necessary
                        if(pendingLoads == 0) {
                            // The counter goes from 0 to 1 exactly once per load session, so
                            // onLoadStarted fires only once.
                            pendingLoads = 1;
                            notifyLoadStarted();
                        }
                        else {
                            ++pendingLoads;
                        }

                        // Load compound from the library
                        AbstractCompound toplvl = (AbstractCompound)library.loadCompound(key);

                        // Return false if the library could not load it
                        if(toplvl == null) {
                            // A null result aborts the whole queue, as handled in run().
                            return false;
                        }

                        // Current spectrum and meta-profile
                        FourierSpectrum spectrum = database.getSpectrum();
                        MetaProfile mprof = database.getMetaProfile();

                        // Only cache the compound when a spectrum is set
                        if(spectrum != null) {

                            // Double-check entry
                            assert toplvl.getKey().equals(key);

                            // Make read-only
                            toplvl.makeReadOnly();

                            // Update compound data
                            updateCompound(toplvl, spectrum, mprof);

                            // Compute detection limit for entry
                            Concentration conc = DetectionLimit.getDetectionLimit(spectrum, toplvl);

                            // Put compound in the cache
                            putCompound(toplvl, conc);
                        }
                    }
                    return true;
                }

            }, false);
	    }

        /**
         * Notifies all listeners that pending load operations have started.
         */
        private void notifyLoadStarted() {

            // Must not hold the cache or queue locks
            assert !Thread.holdsLock(compoundCache) && !Thread.holdsLock(pendingQueue);

            // Notify listeners of start of load operation
            GraphicsThreads.runOnGraphicsThread(new Runnable() {

                @Override
                public void run() {

                    // Notify
                    Log.log("-- CompoundCache: began loading compounds...");

                    // Notify listeners
                    for(CacheListener listener : listeners) {
                        listener.onLoadStarted();
                    }
                }
            });
        }

	    /**
	     * Notifies all listeners that all pending models have been loaded.
         * @param numLoaded number of compounds loaded
	     */
	    private void notifyLoadDone(final int numLoaded) {

	        // Must not hold the cache or queue locks
	        assert !Thread.holdsLock(compoundCache) && !Thread.holdsLock(pendingQueue);

	        // Notify listeners of end of load operation
	        GraphicsThreads.runOnGraphicsThread(new LoadFinished(this, numLoaded));
	    }
	}
}
