package bratenia.ccma.j.coupling;

import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Cache of simulation result records for all spin systems.
 * 
 * A view can retrieve a cached value for a spin system with
 * {@link #getCachedEntry(int)} without having to do the work to simulate it.
 * 
 * The cache also provides an event model that allows classes interested in 
 * the state of the simulation (but not necessarily the changes to it) to get
 * updated about when the cached results become stale.
 */
public class ResultCache
{
    private final Simulator spectrum;
    
    /**
     * Entries are indexed by spin system; a null entry means not yet simulated. The list is either
     * empty or sized to the spin system count.
     */
    private final List cache = Lists.newArrayList();
    
    private final Set listeners = Sets.newHashSet();
    
    private final StateListener spectrumListener = new SettingsListener();
    
    private final SpinModelListener modelListener = new CacheEventListener();
    
    /**
     * Constructs a new cache for the provided simulation.
     * 
     * @param sim a simulation
     * @throws IllegalArgumentException if the simulation is null
     */
    public ResultCache(Simulator sim) {
        if(sim == null) {
            throw new IllegalArgumentException();
        } else {
            this.spectrum = sim;
        }
        
        // Listeners are attached in the constructor, so the cache reacts to changes for as long as
        // it exists, or until clear().
        registerListeners();
    }

    /**
     * Removes all cached results and all listeners.  The cache is completely
     * unregistered for all events and will not respond to any changes in the
     * simulation's state.
     */
    public void clear() {
        // Unregistering first means no event can fill or invalidate the cache while it is being
        // emptied.
        unregisterListeners();
        listeners.clear();
        cache.clear();
    }
    
    /**
     * Setup the various listeners necessary to monitor the simulation's state
     * and simulation model state.
     */
    private void registerListeners() {
        // A change to any of these three properties drops every cached result.
        spectrum.addPropertyListener(spectrumListener, "spctrum");
        spectrum.addPropertyListener(spectrumListener, "sim");
        spectrum.addPropertyListener(spectrumListener, "mag_frq");
        
        spectrum.getListener().addListener(modelListener);
    }
    
    /**
     * Unbinds the various listeners for state and mode model changes.
     */
    private void unregisterListeners() {
        spectrum.removeListener(spectrumListener);
        spectrum.getListener().removeListener(modelListener);
    }
    
    /**
     * Register as a listener to this cache.
     * 
     * Will be informed of invalidation events as they occur by the cache.
     * 
     * @param listener a listener
     */
    public void addListener(CacheListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }
    
    /**
     * Un-register as a listener to this cache.
     * 
     * @param listener a listener
     */
    public void removeListener(CacheListener listener) {
        if(listener != null) {
            listeners.remove(listener);
        }
    }
    
    /**
     * Retrieves the cached record for the provided spin system.
     * 
     * If the cache entry for this spin system is empty, it will simulate the
     * spin system and store the result.  Otherwise, the existing cached entry
     * will be returned immediately and no simulation will be performed.
     * 
     * If there is no spin model or no spectrum, an empty result is returned.
     * 
     * @param spinSystem value in {@code [0, N-1]}
     * @return a result record for the spin system with the given index
     */
    public ExerciseRecord getCachedEntry(int spinSystem) {
        ValidatedSpinModel spins = spectrum.getSpinSystem();
        FourierSpectrum fid = spectrum.getSpectrum();
        
        final ExerciseRecord result;
        if(spins != null && fid != null) {
            final int sCount = spins.getSpinSystemCount();
            
            // Lazy-populate empty cache
            if(cache.size() == 0) {
                // Every slot is sized with null up front so that cache.set(spinSystem, ...) below
                // works for any valid index.
                for(int i = 0; i < sCount; i++) { cache.add(null); }
            }
            assert cache.size() == sCount;
            
            // An index outside [0, sCount-1] throws IndexOutOfBoundsException.
            ExerciseRecord entry = (ExerciseRecord) cache.get(spinSystem);
            if(entry == null) {
                // The result is simulated only once per spin system until that system is
                // invalidated.
                entry = spins.simulateSpinSystem(spinSystem, fid);
                cache.set(spinSystem, entry);
            }
            
            result = entry;
        } else {
            result = ExerciseRecord.empty();
        }
        
        // Non-null primary contract.
        assert result != null;
        return result;
    }
    
    /**
     * Returns the number of spin systems in the simulation.
     * 
     * @return spectrum count
     */
    public int getSpectrumCount() {
        // Throws NullPointerException if the simulator has no spin model, unlike getCachedEntry.
        return spectrum.getSpinSystem().getSpinSystemCount();
    }
    
    /**
     * Sums the counts of the results of all spin systems.  Every spin system
     * whose result is not cached yet is simulated and cached by this call.
     * 
     * @return sum of the counts of all spin systems.
     */
    public int countAll() {
        final int sCount = spectrum.getSpinSystem().getSpinSystemCount();
        int count = 0;
        
        for(int i = 0; i < sCount; i++) {
            // Passes -1 to getCount for every spin system.
            count += getCachedEntry(i).getSignalCount(-1);
        }
        
        return count;
    }
    
    /* 
     * Invalidation functions for different levels of granularity.  
     */
    
    /**
     * Marks the specified spin system's cache as invalid for re-populating
     * and informs the listeners.
     * 
     * If the cache is empty, no entry is cleared but the listeners are still
     * informed.
     * 
     * If the cache is not empty and the provided spin system is beyond the
     * populated range of cache values, this method will throw an exception.
     * 
     * @param i spin system index in {@code [0, N-1 ]}
     */
    private void invalidate(int i) {
        // Must run on the graphics thread; the cache list is not synchronized.
        GraphicsThreads.checkGraphicsThread(true);
        
        // An empty cache means nothing has been populated yet, so there is nothing to clear; a set
        // on an empty list would throw.
        if(!cache.isEmpty()) {
            cache.set(i, null);
        } 
        
        for(Object o : listeners) {
            ((CacheListener) o).onInvalidated(i);
        }
    }
    
    /**
     * Discards all results in the cache and informs the listeners.  
     * 
     * The state of the cache will be that of a cache instantiated using the 
     * constructor, with no cached values.
     */
    private void invalidateAll() {
        // Clearing returns the cache to its lazy, unsized state, so the next lookup re-sizes it to
        // the current spin system count.
        GraphicsThreads.checkGraphicsThread(true);
        cache.clear();
        
        for(Object o : listeners) {
            ((CacheListener) o).onInvalidatedAll();
        }
    }
    
    /**
     * Called on state changes within the {@code Simulator} that should cause
     * the cache to be wiped out entirely.  
     */
    private class SettingsListener implements StateListener 
    { 
        @Override
        public void onStateChanged(final ObservableState oState, String field) {
            invalidateAll();
        }
    }
    
    /**
     * Event listener handling cache invalidation whenever the spin model
     * changes.
     */
    private class CacheEventListener implements SpinModelListener
    {
        @Override
        public void onCenterChanged(int spinIndex, int index) {
            invalidate(spinIndex);
        }
        
        @Override
        public void onCouplingAdded(int spinIndex, int aIndex, int bIndex) {
            invalidate(spinIndex);
        }

        @Override
        public void onCouplingChanged(int spinIndex, int aIndex, int bIndex) {
            invalidate(spinIndex);
        }

        @Override
        public void onCouplingRemoved(int spinIndex, int aIndex, int bIndex) {
            invalidate(spinIndex);
        }

        @Override
        public void onProtonsChanged(int spinIndex, int index) {
            invalidate(spinIndex);
        }
        
        // For removes, add, and changes within the spin system index bound,
        // the cache needs to invalidate the spin system since it is no longer
        // the state it was when its results were first rendered.
        
        @Override
        public void onIntensityChanged(int spinIndex) {
            invalidate(spinIndex);
        }
        
        @Override
        public void onSpinDefinitionInserted(int spinIndex, int index) {
            invalidate(spinIndex);
        }

        @Override
        public void onSpinDefinitionRemoved(int spinIndex, int index) {
            invalidate(spinIndex);
        }     

        @Override
        public void onWidthChanged(int spinIndex, int index) {
            invalidate(spinIndex);
        }
        
        @Override
        public void onSplitAdded(int spinIndex, int dIndex, int i) {
            invalidate(spinIndex);
        }
        
        @Override
        public void onSplitRemoved(int spinIndex, int dIndex, int i) {
            invalidate(spinIndex);
        }        
               
        @Override
        public void onSplitJValueChanged(int spinIndex, int dIndex, int i) {
            invalidate(spinIndex);
        }        
        
        // When a spin system is removed or added, the indices of the cached
        // entries no longer match the model, so everything is discarded.
        
        @Override
        public void onSpinSystemInserted(int spinIndex) {
            // An insert shifts the later indices, so clearing a single slot would leave entries
            // misaligned.
            invalidateAll();
        }

        @Override
        public void onSpinSystemRemoved(int spinIndex) {
            invalidateAll();
        }
    }
}
