/*
 * Caches one molarity result per compound key, computed lazily from the loaded spectrum and
 * metaprofile, and tells MetaCompoundListener subscribers which keys lost their result. Nothing is
 * observed until start is called on the graphics thread; start hooks the profile settings, the
 * filter adapter, the selection model, the compound library index and the SpectrumModel, and stop
 * detaches them. Most changes funnel into invalidate, which drops the cached value and records the
 * key, and notifyInvalidated then reports each recorded key. Changes of "cnx_ver" or "metaprofile"
 * clear everything and send onReset instead.
 */
package bratenia.ccma.h.cache;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.MolarityValue;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ConfigurableFileFilter;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class ResultCache {

    /** Context. */
    private final ProfilerWindow context;

    /** The cache of results. */
    private final Map cache = new HashMap<CompoundKey, MolarityValue>();

    /** Invalidated elements awaiting flush. */
    private final Set invalidated = new HashSet<CompoundKey>();

    // --------------------------------------------------------------------------
    // [List] Listeners
    private Set listeners = new HashSet<ResultCache.MetaCompoundListener>();

    // ----------------------------------------------------------
    // [Adapter] Interface Listeners
    private StateListener metaListener;
    private ProfileListener profileListener;
    private CacheListener selectionListener;
    private IndexListener cmpdListener;
    private SpectrumModel.ChangeListener updateListener;

    public ResultCache(ProfilerWindow context) {
        this.context = context;
    }

    /**
     * The constructor registers nothing, so the cache receives no invalidations before this call.
     */
    public void start() {
        GraphicsThreads.checkGraphicsThread(true);

        registerListeners();
    }

    public void stop() {
        unregisterListeners();
    }

    /**
     * Set up listeners on the settings, filter, selection, compound library and spectrum model to
     * invalidate cached results.
     */
    private void registerListeners() {
        final ProfileSettings model = context.getProfileSettings();
        final ConfigurableFileFilter filter = model.getFilterAdapter();
        final CompoundCache selection = model.getSelectionModel();
        final CompoundIndex cmpdIndex = CompoundLibrary.getIndex();
        final SpectrumModel profile = context.getSpectrumModel();

        metaListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState state, String eventId) {
                clearAll();
            }
        };
        model.addPropertyListener(metaListener, "cnx_ver");
        model.addPropertyListener(metaListener, "metaprofile");

        // These callbacks invert their flush flag: a change marked flush only records the key, and
        // the recorded batch is sent when onBatchChanged reports false; an unmarked change is
        // reported at once.
        profileListener = new NoOpListener() {
            @Override
            public void onActiveChanged(CompoundKey key, boolean active, boolean flush) {
                invalidate(key, !flush);
            }

            @Override
            public void onXformChanged(CompoundKey key, boolean active, boolean flush) {
                invalidate(key, !flush);
            }

            @Override
            public void onFlagChanged(CompoundKey id, Concentration prevFlag, Concentration flag, boolean flush) {
                invalidate(id, !flush);
            }

            @Override
            public void onBatchChanged(boolean active) {
                if (!active) {
                    notifyInvalidated();
                }
            }
        };
        filter.putProfile(profileListener, false);

        selectionListener = new NoOpCacheListener() {
            @Override
            public void onCompoundToggled(CompoundKey id, boolean active) {
                // Reports at once while the selection holds compounds; when it is empty the key is
                // only recorded and goes out with onLoadFinished.
                invalidate(id, !selection.isEmpty());
            }

            @Override
            public void onLoadFinished() {
                notifyInvalidated();
            }
        };
        selection.addListener(selectionListener);

        // Same deferral as the filter: while the index reports active, keys are held until
        // onActiveChanged(false) sends the batch.
        cmpdListener = new NoOpIndexListener() {
            @Override
            public void onCompoundRemoved(Compoundlet cmpd, String prevName, boolean active) {
                invalidate(cmpd.getKey(), !active);
            }

            @Override
            public void onCompoundAdded(Compoundlet cmpd, String prevName, boolean active) {
                invalidate(cmpd.getKey(), !active);
            }

            @Override
            public void onActiveChanged(boolean active) {
                if (!active) {
                    notifyInvalidated();
                }
            }
        };
        cmpdIndex.addListener(cmpdListener);

        // Region results are computed from the summed buffer, so any buffer change invalidates
        // every active key of the metaprofile with immediate notification; without a metaprofile
        // nothing is invalidated.
        updateListener = new SpectrumModel.ChangeListener() {
            @Override
            public void onChange() {
                MetaProfile meta = model.getMetaProfile();
                if (meta != null) {
                    for (CompoundKey iter : (SortedSet<CompoundKey>) meta.getActiveSet()) {
                        invalidate(iter, true);
                    }
                }
            }
        };
        profile.addListener(updateListener);
    }

    private void unregisterListeners() {
        // The collaborators are looked up again through the context, so they are expected to be
        // the same instances start registered on.
        final ProfileSettings model = context.getProfileSettings();
        final ConfigurableFileFilter filter = model.getFilterAdapter();
        final CompoundCache selection = model.getSelectionModel();
        final CompoundIndex cmpdIndex = CompoundLibrary.getIndex();
        final SpectrumModel profile = context.getSpectrumModel();

        model.removeListener(metaListener);
        filter.removeProfile(profileListener);
        selection.removeListener(selectionListener);
        cmpdIndex.removeListener(cmpdListener);

        profile.removeListener(updateListener);
    }

    /** Invalidate all cached metabolite results. */
    private void clearAll() {
        GraphicsThreads.checkGraphicsThread(true);

        // Emptying the pending set as well keeps a reset from being followed by onInvalidated
        // calls for keys collected before it.
        cache.clear();
        invalidated.clear();
        notifyReset();
    }

    public void addListener(MetaCompoundListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(MetaCompoundListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * A hit returns the stored value with no thread check; only a miss computes and stores.
     * Example: the first call for key K with no spectrum loaded stores UNKNOWN, and later calls
     * return it until K is invalidated.
     */
    public MolarityValue getResult(CompoundKey id) {
        Preconditions.checkNotNull(id);

        MolarityValue result = (MolarityValue) cache.get(id);
        if (result == null) {
            result = computeResult(id);
            cache.put(id, result);
        }

        assert result != null;
        return result;
    }

    /**
     * Returns UNKNOWN unless there is a metaprofile in which the key is active, a spectrum, and a
     * compound for the key in the selection model. Region compounds are integrated against the
     * SpectrumModel's current summed samples; any other compound is cast to PeakCompound and
     * aggregated over the full range.
     */
    private MolarityValue computeResult(CompoundKey id) {
        GraphicsThreads.checkGraphicsThread(true);

        final ProfileSettings model = context.getProfileSettings();
        final CompoundCache selectionModel = model.getSelectionModel();
        final FourierSpectrum spect = model.getSpectrum();
        final MetaProfile meta = model.getMetaProfile();
        Compound compound;
        MolarityValue result;

        compound = selectionModel.getIndexSet(id);
        result = MolarityValue.UNKNOWN;

        if (meta != null && meta.isActive(id) && spect != null && compound != null) {
            if (compound.isRegion()) {
                final SpectrumModel buffer = context.getSpectrumModel();
                result = ((RegionCompound) compound).computeArea(spect, buffer.getBuffer().getSamples());

            } else {
                result = ((PeakCompound) compound).aggregate(DoubleRange.FULL_RANGE, spect);
            }
        }

        return result;
    }

    /**
     * Remove an element from the cache to force recomputation when next requested. The notifyFull
     * flag indicates that listeners can be notified instantly of the change, as opposed to
     * occasions when a batch of modifications is to follow.
     */
    private void invalidate(CompoundKey id, boolean notifyFull) {
        GraphicsThreads.checkGraphicsThread(true);
        Preconditions.checkNotNull(id);

        // Dropping the value and recording the key go together, so the next getResult recomputes,
        // and a key invalidated several times before a flush is reported once because the set
        // ignores duplicates.
        cache.remove(id);
        invalidated.add(id);

        if (notifyFull) {
            notifyInvalidated();
        }
    }

    /** Send flush notifications for all invalidated compounds. */
    private void notifyInvalidated() {
        GraphicsThreads.checkGraphicsThread(true);

        // Snapshot and clear before dispatching, so a listener that causes new invalidations adds
        // to the emptied set rather than the one being iterated; those keys go out with the next
        // flush. Example: pending {A, B} with two listeners gives four onInvalidated calls, each
        // key to both listeners.
        Set clone = ImmutableSet.copyOf(invalidated);
        invalidated.clear();

        for (CompoundKey iter : (Set<CompoundKey>) clone) {
            for (MetaCompoundListener listen : (Set<MetaCompoundListener>) listeners) {
                listen.onInvalidated(iter);
            }
        }
    }

    /** Send reset notification for the entire cache. */
    private void notifyReset() {
        GraphicsThreads.checkGraphicsThread(true);

        invalidated.clear();

        for (MetaCompoundListener listen : (Set<MetaCompoundListener>) listeners) {
            listen.onReset();
        }
    }

    // --------------------------------------------------------------------------
    // [Listener] Callback Interface

    public static interface MetaCompoundListener {

        /** Called when a compound result has been invalidated in the cache. */
        public void onInvalidated(CompoundKey id);

        /** Called when the entire cache has been invalidated or reset. */
        public void onReset();
    }
}
