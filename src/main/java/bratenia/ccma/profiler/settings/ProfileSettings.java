/*
 * Holds the view and selection state of one profiler window, on top of the metaprofile host it
 * extends. Each setter first filters or checks its input. Then, inside runOnUiThread, it compares
 * the input with the current value, and only on a real change stores it and notifies listeners
 * under a string key. Selected classes and the hovered class are validated against the single
 * selected compound, and changing the compounds or the spectrum clears both. A nested binder loads
 * initial values from preferences and writes them back whenever their keys fire.
 */
package bratenia.ccma.profiler.settings;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.CompoundCache;
import bratenia.ccma.h.cache.IntSetCache;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.h.commands.ConcUnitsCommand;
import bratenia.ccma.metaprofile.MetaProfileCache;
import bratenia.ccma.metaprofile.MetaProfileHost;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.GuiUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * All configuration and view state for a ProfilerWindow
 */
public final class ProfileSettings extends MetaProfileHost
{
    /**
     * These defaults serve as the initial field values and are reused by reset; the empty sets
     * come from Collections.emptySet and cannot be modified.
     */
    private static final Set defaultCompounds = Collections.emptySet();
    private static final ClusterKey defaultHoveredClass = null;
    private static final Set defaultAcSets = Collections.emptySet();
    private static final Set defaultClasses = Collections.emptySet();
    
    private Set selectedCompounds = defaultCompounds;
    private Set selectedClasses = defaultClasses;
    private ClusterKey hoveredClass = defaultHoveredClass;
    private Set acSets = defaultAcSets;
    /**
     * Initial value only; the PreferenceBinder constructor overwrites it with the stored
     * preference.
     */
    private boolean showNavigator = true;
    
    private boolean enforceTransforms = true;

    private ConcentrationUnit concentrationUnit = ConcentrationUnit.MMOL_PER_LITRE;
    
    /**
     * RangeQuickFilter and TrackFilterHandler use this cache to look up compound data and to
     * receive toggle events; dispose resets it.
     */
    private final CompoundCache  selectionModel;
    private final IntSetCache  trackModel;
    
    /**
     * Initialised with this before the constructor body runs; the same instance is returned as
     * both the profile cache and the listener registry.
     */
    private final ConfigurableFileFilter filterAdapter = new ConfigurableFileFilter(this);
    private final PreferenceBinder       preferenceBinder;
    
    private CacheListener selectionListener;
    
    public ProfileSettings(ProfilerWindow profile)
    {
        super(profile);

        this.selectionModel    = new CompoundCache(this);
        this.trackModel        = new IntSetCache(this);
        // Building the binder pushes the stored preference values through the setters; the binder
        // is registered as a listener only later, in initListeners.
        this.preferenceBinder  = new PreferenceBinder();
        
        initListeners();
    }
    
    @Override
    public void dispose()
    {
        // Selection state is cleared through the normal setters while listeners are still
        // registered; they are removed only afterwards.
        setSpectrum((FourierSpectrum)null);
        setSelectedClasses(null);
        setHoveredClass(null);
        setSelectedCompounds(null);
        removeListeners();
        
        filterAdapter.dispose();
        
        // The caches are reset after the filter adapter is unbound and before the base host
        // disposes.
        selectionModel.reset();
        trackModel.reset();
        
        super.dispose();
    }
    
    @Override
    public void reset()
    {
        // Restores each value to its default; acSets receives an unmodifiable view of the empty
        // default set.
        setHoveredClass(defaultHoveredClass);
        setSelectedClasses(defaultClasses);
        setSelectedCompounds(defaultCompounds);
        setAcSets(Collections.unmodifiableSet(defaultAcSets));
        super.reset();
    }

    private void initListeners()
    {
        preferenceBinder.addListeners();
        // When a toggle leaves the key among the selected compounds, class selection and hover are
        // cleared, because both are tied to the selected compound.
        selectionListener = new NoOpCacheListener()
        {
            @Override
            public void onCompoundToggled(CompoundKey key, boolean selected)
            {
                if (isCompoundSelected(key))
                {
                    setSelectedClasses(null);
                    setHoveredClass(null);
                }
            }
        };
        selectionModel.addListener(selectionListener);
    }

    private void removeListeners()
    {
        preferenceBinder.removeListeners();
        selectionModel.removeListener(selectionListener);
    }

    public CompoundCache getSelectionModel()
    {
        assert selectionModel != null;
        
        return selectionModel;
    }
    
    public IntSetCache getTrackModel()
    {
        assert trackModel != null;
        
        return trackModel;
    }
    
    public ConfigurableFileFilter getFilterAdapter()
    {
        assert filterAdapter != null;
        
        return filterAdapter;
    }
    
    public boolean isShowNavigator()
    {
        return showNavigator;
    }
    
    /**
     * A value equal to the current one sends nothing; a change notifies shw_nvgtr, which
     * PreferenceBinder saves to preferences.
     */
    public void setShowNavigator(final boolean shown)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (shown != showNavigator)
                {
                    showNavigator = shown;
                    notifyListeners("shw_nvgtr");
                }
            }
        });
    }
    
    public Set getSelectedCompounds()
    {
        return selectedCompounds;
    }
    
    /**
     * Null entries are dropped, so {k1, null} becomes {k1}, and a null argument means an empty
     * selection. Sets.filter returns a live view of the argument, which is copied into an
     * immutable set only when the runnable stores it.
     */
    public void setSelectedCompounds (Set heights)
    {
        final Set filtered;
        
        if (heights == null)
        {
            filtered = Collections.emptySet();
        }
        else
        {
            filtered = Sets.filter(heights, new Predicate()
            {
                @Override
                public boolean apply (Object x)
                {
                    return isPresent((CompoundKey)x);
                }

                public boolean isPresent (CompoundKey x)
                {
                    return x != null;
                }
            });
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!GuiUtils.safeEquals(filtered, selectedCompounds))
                {
                    // Classes and hover depend on the old compound selection, so they are cleared
                    // before the new compounds are stored.
                    setSelectedClasses(null);
                    setHoveredClass(null);

                    selectedCompounds = ImmutableSet.copyOf(filtered);
                    
                    notifyListeners("selcmpds");
                }
            }
        });
    }
    
    /**
     * A null key is never reported as selected; the set is not consulted for it.
     */
    public boolean isCompoundSelected (CompoundKey compoundId)
    {
        return compoundId == null
                ? false
                : selectedCompounds.contains(compoundId);
    }

    public CompoundKey getSelectedCompound()
    {
        Set ids = getSelectedCompounds();
        
        // Returns the key only when exactly one compound is selected: {k} gives k, while an empty
        // set or {a, b} gives null.
        return ids.size() == 1 ? (CompoundKey)Iterables.get(ids, 0) : null;
    }

    public Compound getSelectedCompoundData()
    {
        CompoundKey cmpdId = getSelectedCompound();
        
        // Looks the single selected key up in the selection model; the result is null when no
        // single compound is selected.
        return cmpdId == null ? null : getSelectionModel().getIndexSet(cmpdId);
    }
    
    public Set getSelectedClasses()
    {
        return selectedClasses;
    }
    
    /**
     * Handles nulls like setSelectedCompounds. validateClassSelection checks that each key belongs
     * to the single selected compound and throws IllegalArgumentException otherwise. The keys are
     * gathered in a fresh mutable set, which is then frozen with ImmutableSet.copyOf.
     */
    public void setSelectedClasses(Set peaksetKeys)
    {
        final Set filtered;
        if (peaksetKeys == null)
        {
            filtered = Collections.emptySet();
        }
        else
        {
            filtered = Sets.filter(peaksetKeys, new Predicate()
            {
                @Override
                public boolean apply (Object input)
                {
                    return isPresent((ClusterKey)input);
                }

                public boolean isPresent (ClusterKey input)
                {
                    return input != null;
                }
            });
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!selectedClasses.equals(filtered))
                {
                    selectedClasses = Sets.newHashSet();
                    
                    Compound compound = getSelectedCompoundData();
                    assert compound != null;
                    
                    for (ClusterKey key : (Set<ClusterKey>) filtered)
                    {
                        validateClassSelection(key);
                        selectedClasses.add(key);
                    }
                    
                    selectedClasses = ImmutableSet.copyOf(selectedClasses);
                    
                    notifyListeners("selclsts");
                }
            }
        });
    }
    
    /**
     * Returns false for null; otherwise looks the key up in the current immutable class set.
     */
    public boolean isClassSelected(ClusterKey peakSetKey)
    {
        return peakSetKey == null
                ? false
                : selectedClasses.contains(peakSetKey);
    }

    public ClusterKey getHoveredClass()
    {
        return hoveredClass;
    }
    
    /**
     * A null key clears the hover without validation. A non-null key must pass the same checks as
     * a selected class, and an unchanged key sends no hovclst notification.
     */
    public void setHoveredClass(final ClusterKey peakSetKey)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!GuiUtils.safeEquals(peakSetKey, hoveredClass))
                {
                    if (peakSetKey != null)
                    {
                        validateClassSelection(peakSetKey);
                    }
                    hoveredClass = peakSetKey;
                    notifyListeners("hovclst");
                }
            }
        });
    }
    
    /**
     * Throws IllegalArgumentException unless exactly one compound is selected and found, and the
     * key's index is valid for that compound. The index is checked as a peak or a region depending
     * on isPeak, and the key's cluster must equal that compound's key.
     */
    private void validateClassSelection (final ClusterKey clusterId)
    {
        Compound compound = getSelectedCompoundData();
        
        if (compound == null)
        {
            throw new IllegalArgumentException();
        }
        if (compound.isPeak())
        {
            if (!((PeakCompound)compound).isValidIndex(clusterId.getIndex()))
            {
                throw new IllegalArgumentException();
            }
        }
        else
        {
            if (!((RegionCompound)compound).isValidIndex(clusterId.getIndex()))
            {
                throw new IllegalArgumentException();
            }
        }
        if (!compound.getKey().equals(clusterId.getCluster()))
        {
            throw new IllegalArgumentException(
                    "unexpected selected compound: " + compound.getKey() + " vs. " + clusterId.getCluster());
        }
    }
    
    /**
     * Class selection and hover are cleared before the compound selection, and only then does the
     * base class take the new spectrum; dispose passes null through this same path.
     */
    @Override
    public void setSpectrum (FourierSpectrum instance)
    {
        setSelectedClasses(null);
        setHoveredClass(null);
        setSelectedCompounds(null);
        super.setSpectrum(instance);
    }

    public boolean isEnforceTransforms()
    {
        return enforceTransforms;
    }
    
    /**
     * A change notifies enforce_xf, which the binder saves; an equal value sends nothing.
     */
    public void setEnforceTransforms(final boolean enforce)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (enforce != enforceTransforms)
                {
                    enforceTransforms = enforce;
                    notifyListeners("enforce_xf");
                }
            }
        });
    }
    
    public ConcentrationUnit getConcentrationUnit()
    {
        assert concentrationUnit != null;
        
        return concentrationUnit;
    }
    
    /**
     * Null is rejected before anything is queued; an equal unit sends no conc_unit notification.
     */
    public void setConcentrationUnit(final ConcentrationUnit unit)
    {
        if (unit == null)
        {
            throw new IllegalArgumentException();
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!unit.equals(concentrationUnit))
                {
                    concentrationUnit = unit;
                    notifyListeners("conc_unit");
                }
            }
        });
    }
    
    /**
     * Returns a mutable HashSet copy, so callers can change it without touching the stored
     * immutable set.
     */
    public Set getAcSets()
    {
        assert acSets != null;
        
        return new HashSet<>(acSets);
    }
    
    /**
     * Drops null entries like the other setters. Every change notifies acset_contents, but
     * acset_uuids follows only when the set of uuids differs. For example, replacing a set with
     * another that has the same uuid sends only acset_contents, so TrackFilterHandler keeps its
     * filter text.
     */
    public void setAcSets(Set sets)
    {
        final Set filtered;
        
        if (sets == null)
        {
            filtered = Collections.emptySet();
        }
        else
        {
            filtered = Sets.filter(sets, new Predicate()
            {
                @Override
                public boolean apply (Object input)
                {
                    return isPresent((CompoundSet)input);
                }

                public boolean isPresent (CompoundSet input)
                {
                    return input != null;
                }
            });
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!acSets.equals(filtered))
                {
                    // The uuids are read before and after the assignment so the two can be
                    // compared.
                    Set uuids = getAcSetUuids();
                    acSets = ImmutableSet.copyOf(filtered);
                    Set newUuids = getAcSetUuids();
                    notifyListeners("acset_contents");
                    if (!uuids.equals(newUuids))
                    {
                        notifyListeners("acset_uuids");
                    }
                }
            }
        });
    }
    
    /**
     * Builds a new mutable set from the uuids of the current compound sets; two sets with the same
     * uuid give one entry.
     */
    public Set getAcSetUuids()
    {
        Set uuids = Sets.newHashSet();
        
        for (CompoundSet set : (Set<CompoundSet>) acSets)
        {
            uuids.add(set.getUuid());
        }
        return uuids;
    }
    
    public MetaProfile getMetaProfile()
    {
        return getProfile();
    }

    /** Marks the profile as changed, or as saved. */
    public void setDirty(boolean dirty)
    {
        setModified(dirty);
    }

    /**
     * This override and getListenerRegistry return the same ConfigurableFileFilter, so the profile
     * cache and the listener registry are one object.
     */
    @Override
    public MetaProfileCache createProfileCache()
    {
        return getFilterAdapter();
    }
    @Override
    public ListenerRegistry getListenerRegistry()
    {
        return getFilterAdapter();
    }
    
    // =============================== listener implementations ===================================

    private class PreferenceBinder implements StateListener
    {
        /**
         * Loads each setting from preferences through the public setters; a null unit from
         * fromString falls back to PPM for x and SI for y.
         */
        public PreferenceBinder()
        {
            setConcentrationUnit(ConcUnitsCommand.loadUnits());
            
            FrequencyUnit xUnit = FrequencyUnit.fromString(Prefs.getString("profiler.xscale"));
            setXScale(xUnit == null ? FrequencyUnit.PPM : xUnit);
            
            IntensityUnit yUnit = IntensityUnit.fromString(Prefs.getString("profiler.yscale"));
            setYScale(yUnit == null ? IntensityUnit.SI : yUnit);
            
            setShowNavigator(Prefs.getBoolean("profiler.show.navigator"));
            setLeftShown(Prefs.getBoolean("profiler.show.sidebar.left"));
            setRightShown(Prefs.getBoolean("profiler.show.sidebar.right"));
            setOverviewShown(Prefs.getBoolean("profiler.show.overview"));
            setStackSliderOn(Prefs.getBoolean("profiler.show.stackslider"));
            setEnforceTransforms(Prefs.getBoolean("profiler.transforms.enforce"));
        }

        /**
         * Registers the binder once per key, for the nine keys that onStateChanged handles.
         */
        public void addListeners()
        {
            addPropertyListener(this, "conc_unit");
            addPropertyListener(this, "x_scale");
            addPropertyListener(this, "y_scale");
            addPropertyListener(this, "shw_nvgtr");
            addPropertyListener(this, "show_left_sidebar");
            addPropertyListener(this, "show_right_sidebar");
            addPropertyListener(this, "shw_ovrvw");
            addPropertyListener(this, "shw_stck_slidr");
            addPropertyListener(this, "enforce_xf");
        }
        
        public void removeListeners()
        {
            // A single removeListener call removes the binder, which addListeners registered once
            // per key.
            removeListener(this);
        }
        
        /**
         * Writes the value named by key back to preferences. The concentration unit goes through
         * ConcUnitsCommand.mergeWith instead, null scales are skipped, and any other key is
         * ignored.
         */
        @Override
        public void onStateChanged(ObservableState state, String key)
        {
            if ("conc_unit".equals(key))
            {
                ConcUnitsCommand.mergeWith(getConcentrationUnit());
            }
            else if ("x_scale".equals(key))
            {
                FrequencyUnit xUnit = getXScale();
                
                if (xUnit != null)
                {
                    Prefs.setValue("profiler.xscale", xUnit.getKey());
                }
            }
            else if ("y_scale".equals(key))
            {
                IntensityUnit yUnit = getYScale();
                
                if (yUnit != null)
                {
                    Prefs.setValue("profiler.yscale", yUnit.getKey());
                }
            }
            else if ("shw_nvgtr".equals(key))
            {
                Prefs.setBoolean("profiler.show.navigator", isShowNavigator());
            }
            else if ("show_left_sidebar".equals(key))
            {
                Prefs.setBoolean("profiler.show.sidebar.left", isLeftShown());
            }
            else if ("show_right_sidebar".equals(key))
            {
                Prefs.setBoolean("profiler.show.sidebar.right", isRightShown());
            }
            else if ("shw_ovrvw".equals(key))
            {
                Prefs.setBoolean("profiler.show.overview", isOverviewShown());
            }
            else if ("shw_stck_slidr".equals(key))
            {
                Prefs.setBoolean("profiler.show.stackslider", isStackSliderOn());
            }
            else if ("enforce_xf".equals(key))
            {
                Prefs.setBoolean("profiler.transforms.enforce", isEnforceTransforms());
            }
        }
    }    
}
