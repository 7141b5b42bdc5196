package bratenia.ccma.compound2;

import bratenia.ccma.customizer.compound.CompoundObserverAdapter;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.a.c.subtraction.SubtractionState;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsResultTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A SelectionController manages the state of what is selected and the selection mode, viewability, and so on.
 */
public final class SelectionController extends SubtractionState {
    /**
     * The modes of peak selection.
     */
    public static enum SelectMode {
        PEAK, CLUSTER;
    }

    // -- Fields

    // NO_COMPOUND is null, indicating that no compound is defined.
    private static final AbstractCompound NO_COMPOUND = (AbstractCompound)null;
    // Empty defaults for the selected clusters and selected peaks.
    private static final SortedSet EMPTY_CLUSTERS = ImmutableSortedSet.of();
    private static final SortedSet EMPTY_PEAKS = ImmutableSortedSet.of();
    private final ListenerHub listenerHub;
    // The current compound, or null if no compound is defined.
    private AbstractCompound compound = NO_COMPOUND;
    // The selected clusters and peaks; these sets are never null.
    private SortedSet selectedClusters = EMPTY_CLUSTERS;
    /**
     * The shared empty defaults are immutable; setSelection always replaces them with fresh
     * TreeSets instead of changing them in place.
     */
    private SortedSet selectedPeaks = EMPTY_PEAKS;
    private boolean addingMode = false;
    private SelectMode selectMode = SelectMode.PEAK;
    private boolean showNavigator = true;
    private boolean showToolbar = true;
    private boolean forceDetails = false;
    // The settings binder initializes certain Customizer settings from the application preferences and stores their changes back to
    // the preferences.
    private final SettingsBinder settingsBinder;
    // The reapply listener reapplies the peak compound's subtractions when notified of a compound change.
    private final ReapplyListener reapplyListener;

    // --- Public ---

    /**
     * Creates and returns a new SelectionController that is bound to the given customizer.
     * 
     * @param customizer the customizer controller for which this controller will manage the selection state.
     */
    public SelectionController(CustomizerController customizer) {
        super(customizer, false);

        // Create private objects.
        this.reapplyListener = new ReapplyListener();
        // The hub is built before register runs, because registering adds the reapply listener
        // through the hub.
        this.listenerHub = new ListenerHub(this);
        // The binder is built after the hub because its constructor calls setters that fire
        // property changes, and the hub listens for those.
        this.settingsBinder = new SettingsBinder();

        // Register the settings binder and the reapply listener; see the register/unregister methods.
        register();
    }

    /**
     * Unbinds this state from the model controller and framework.
     */
    @Override
    public void dispose() {
        // Clearing the compound first fires the compound change, which lets the hub detach
        // listeners from the old compound before it is unbound.
        setCompound((AbstractCompound)null);
        setAddingMode(false);
        // The reapply listener must be removed before the hub is unbound, since unbinding expects
        // all listener maps to be empty.
        unregister();
        listenerHub.unbind();
        super.dispose();
    }

    /**
     * Resets this state to the original conditions.
     */
    @Override
    public void reset() {
        // Selections are cleared before the compound so validation runs against the compound they
        // belong to.
        setSelectedPeaks(EMPTY_PEAKS);
        setSelectedClusters(EMPTY_CLUSTERS);
        setAddingMode(false);
        setCompound(NO_COMPOUND);
        setForceDetails(false);
        super.reset();
    }

    /**
     * Registers the settings binder's listeners and adds the reapply listener to the listener hub.
     */
    private void register() {
        settingsBinder.registerListeners();
        getListenerHub().addListener(reapplyListener, false);
    }

    /**
     * Unregisters the settings binder's listeners and removes the reapply listener from the listener hub.
     */
    private void unregister() {
        settingsBinder.unregisterListeners();
        getListenerHub().removeListener(reapplyListener);
    }

    /**
     * Returns the listener hub owned by this controller. Listeners added through the hub are added to the current (and future) compounds.
     * 
     * @return the listener hub owned by this controller.
     */
    public ListenerHub getListenerHub() {
        return listenerHub;
    }

    /**
     * Returns a flag indicating if the current compound is a peak compound. Note that this method also returns true when there is no
     * current compound.
     * 
     * @return <code>true</code> if the current compound is a peak compound (or there is none); <code>false</code> otherwise.
     */
    public boolean isPeakCompound() {
        // The check is run through computeOnGraphicsThread so the compound field is read on the
        // graphics thread.
        return (Boolean)new GraphicsResultTask() {

            public Boolean isNoCompoundOrPeak() {
                return compound == null || compound.isPeak();
            }

            @Override
            public Object compute() {
                return isNoCompoundOrPeak();
            }
        }.computeOnGraphicsThread();
    }

    /**
     * Returns the current compound.
     * 
     * @return the current compound, or null if no compound is defined.
     */
    public AbstractCompound getCompound() {
        return compound;
    }

    /**
     * Returns the current peak compound.
     * 
     * @return the current peak compound, or null.
     */
    public PeakCompound getPeakCompound() {
        AbstractCompound compound = getCompound();
        // Anything that is not a region compound is treated as a peak compound here.
        return (PeakCompound)(compound == null || compound.isRegion() ? null : compound);
    }

    /**
     * Returns the current cluster compound.
     * 
     * @return the current cluster compound, or null.
     */
    public RegionCompound getClusterCompound() {
        AbstractCompound compound = getCompound();
        return (RegionCompound)(compound == null || compound.isPeak() ? null : compound);
    }

    /**
     * Sets the compound to the given value. If the value is null, then the compound is undefined.
     * 
     * @param compound new compound, or null.
     */
    public void setCompound(final AbstractCompound compound) {
        runOnUiThread(new Runnable() {

            public void run() {

                // Preprocess the compound.
                if (compound != null && compound.isPeak()) {
                    PeakCompound peakCompound = ((PeakCompound)compound);
                    // The unit is set to the compound's own total scale, so its peaks show at the
                    // amplitudes they are given with, before it becomes current.
                    peakCompound.setUnit(peakCompound.getTotalScale());
                }

                // When the compound changes, clear the selection and announce the new compound.
                if (!GuiUtils.safeEquals(compound, SelectionController.this.compound)) {
                    // The selection is cleared while the old compound is still current, so
                    // validation of the empty selection does not depend on the new compound.
                    setSelection((Set)null, (Set)null);
                    SelectionController.this.compound = compound;
                    notifyListeners("compound");
                }
            }
        });
    }

    /**
     * Returns an immutable view of the selected clusters.
     * 
     * @return selected clusters.
     */
    @SuppressWarnings("unchecked")
    public SortedSet<Integer> getSelectedClusters() {
        return (SortedSet<Integer>)Collections.unmodifiableSortedSet((SortedSet<Integer>)selectedClusters);
    }

    /**
     * Sets the selected clusters to the given value, keeping the selected peaks. A null value clears the selected clusters.
     * 
     * @param clusters selected clusters.
     */
    public void setSelectedClusters(Set<Integer> clusters) {
        setSelection(clusters, selectedPeaks);
    }

    /**
     * Returns an immutable view of the selected peaks.
     * 
     * @return selected peaks.
     */
    @SuppressWarnings("unchecked")
    public SortedSet<PeakIndex> getSelectedPeaks() {
        return (SortedSet<PeakIndex>)Collections.unmodifiableSortedSet((SortedSet<PeakIndex>)selectedPeaks);
    }

    /**
     * Sets the selected peaks to the given value, keeping the selected clusters. A null value clears the selected peaks.
     * 
     * @param peaks selected peaks.
     */
    public void setSelectedPeaks(Set<PeakIndex> peaks) {
        setSelection(selectedClusters, peaks);
    }

    /**
     * Sets the selection; a null value clears the corresponding selection.
     * 
     * @param clusters selected clusters, or null.
     * @param peaks selected peaks, or null.
     */
    public void setSelection(final Set<Integer> clusters, final Set<PeakIndex> peaks) {
        runOnUiThread(new Runnable() {

            public void run() {
                // Validate the data: all clusters and peaks must exist in the current compound and the type must be consistent.
                validateSelection(clusters, peaks);

                // Handle the selected peaks.
                boolean gotPeaks = !selectedPeaks.equals(peaks);
                if (gotPeaks) {
                    if (peaks == null) {
                        selectedPeaks = Sets.newTreeSet();
                    } else {
                        // The argument is copied so later changes by the caller do not alter the
                        // selection.
                        selectedPeaks = new TreeSet<PeakIndex>(peaks);
                    }
                }

                // Handle the selected clusters.
                boolean gotClusters = !selectedClusters.equals(clusters);
                if (gotClusters) {
                    if (clusters == null) {
                        selectedClusters = Sets.newTreeSet();
                    } else {
                        selectedClusters = new TreeSet<Integer>(clusters);
                    }
                }

                // Forward the property changes, clusters first.
                if (gotClusters) {
                    notifyListeners("sel_clusters");
                }
                if (gotPeaks) {
                    notifyListeners("sel_peaks");
                }
            }
        });
    }

    /**
     * Validates the selection given the current compound.
     */
    private void validateSelection(Set<Integer> clusters, Set<PeakIndex> peaks) {
        // Null is treated as the empty set in validation.
        clusters = (clusters == null ? ImmutableSet.<Integer>of() : clusters);
        peaks = (peaks == null ? ImmutableSet.<PeakIndex>of() : peaks);

        // Validate the selection. If the program functions as intended, this should always hold.
        AbstractCompound compound = getCompound();
        if (compound == null) {
            if (!peaks.isEmpty() || !clusters.isEmpty()) {
                throw new IllegalStateException();
            }
        }
        if (compound != null && compound.isPeak()) {
            PeakCompound peakCompound = (PeakCompound)compound;
            for (int cluster : clusters) {
                if (!peakCompound.isValidIndex(cluster)) {
                    throw new IllegalStateException();
                }
            }
            for (PeakIndex peak : peaks) {
                if (!peakCompound.hasPeak(peak)) {
                    throw new IllegalStateException();
                }
            }
        }
        if (compound != null && compound.isRegion()) {
            RegionCompound regionCompound = (RegionCompound)compound;
            for (int cluster : clusters) {
                if (!regionCompound.isValidIndex(cluster)) {
                    throw new IllegalStateException();
                }
            }
            if (!peaks.isEmpty()) {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Returns the adding mode flag. In adding mode, selections are added rather than replacing current values.
     * 
     * @return <code>true</code> if in adding mode; <code>false</code> otherwise.
     */
    public boolean isAddingMode() {
        return addingMode;
    }

    /**
     * Sets the adding mode flag. In adding mode, selections are added rather than replacing current values.
     * 
     * @param value controls whether adding mode is on.
     */
    public void setAddingMode(final boolean value) {
        runOnUiThread(new Runnable() {

            public void run() {
                if (addingMode != value) {
                    addingMode = value;
                    // While adding mode is on, the state is locked; turning it off unlocks it
                    // again.
                    setReadOnly(addingMode);
                    notifyListeners("adding_mode");
                }
            }
        });
    }

    /**
     * Returns the selection mode.
     * 
     * @return selection mode.
     */
    public SelectMode getSelectMode() {
        return selectMode;
    }

    /**
     * Sets the selection mode. Note that any value other than SelectMode.CLUSTER may only be set when the compound is a peak compound.
     * 
     * @param value new selection mode.
     */
    public void setSelectMode(final SelectMode value) {
        Preconditions.checkNotNull(value);
        // Only CLUSTER is allowed while a region compound is current; with no compound any mode is
        // accepted because isPeakCompound returns true then.
        Preconditions.checkArgument(value == SelectMode.CLUSTER || isPeakCompound());
        runOnUiThread(new Runnable() {

            public void run() {
                if (selectMode != value) {
                    selectMode = value;
                    notifyListeners("sel_mode");
                }
            }
        });
    }

    /**
     * Returns a flag indicating if the navigator should be visible.
     * 
     * @return <code>true</code> if the navigator shows; <code>false</code>.
     */
    public boolean isShowNavigator() {
        return showNavigator;
    }

    /**
     * Sets a flag indicating if the navigator should be visible.
     * 
     * @param value controls whether the navigator is shown.
     */
    public void setShowNavigator(final boolean value) {
        runOnUiThread(new Runnable() {

            public void run() {
                if (value != showNavigator) {
                    showNavigator = value;
                    notifyListeners("show_cnav");
                }
            }
        });
    }

    /**
     * Sets a flag indicating if the toolbar should be visible.
     * 
     * @param value controls whether the toolbar is shown.
     */
    public void setShowToolbar(final boolean value) {
        runOnUiThread(new Runnable() {

            public void run() {
                if (value != showToolbar) {
                    showToolbar = value;
                    notifyListeners("show_toolbar");
                }
            }
        });
    }

    /**
     * Returns the index of the single cluster described by the selection, or -1 if the selection does not describe exactly one cluster.
     * 
     * @return the sole cluster index or -1.
     */
    public int getSoleClusterIndex() {
        int index = -1;
        AbstractCompound compound = getCompound();
        if (compound == null) {
            index = -1;
        } else if (compound.isPeak()) {
            // Initialize the pass data.
            PeakCompound peakCompound = (PeakCompound)compound;
            SortedSet<PeakIndex> selectedPeaks = getSelectedPeaks();
            int count = 0;
            index = -1;
            int selcount = 0;

            // Iterate through peaks looking for a consistent cluster value.
            for (Iterator<PeakIndex> iterator = selectedPeaks.iterator(); iterator.hasNext() && selcount <= 1;) {
                // We need to break the iteration if we gather more than 1 cluster.
                PeakIndex selectedPeak = iterator.next();
                count++;
                // Comparing with the last seen cluster only works because the sorted peak set
                // groups peaks of one cluster together.
                if (index != selectedPeak.getClusterIndex()) {
                    index = selectedPeak.getClusterIndex();
                    selcount++;
                }
            }

            // Only 1 cluster may be selected and all of its peaks must be selected.
            if (selcount == 1 && getSelectedClusters().size() == 1 && count == peakCompound.getPeakCount(index)) {
                assert index != -1;
            } else {
                index = -1;
            }
        } else {
            // Unwrap the simple case so we don't have to iterate.
            SortedSet<Integer> clusters = getSelectedClusters();
            if (clusters.size() == 1) {
                // For a region compound the answer depends only on the selected clusters, since it
                // never has selected peaks.
                index = Iterables.get(clusters, 0);
            } else {
                index = -1;
            }
        }

        return index;
    }

    /**
     * Sets the flag that forces details views to be open.
     * 
     * @param value the forceDetails flag.
     */
    public void setForceDetails(final boolean value) {
        runOnUiThread(new Runnable() {

            public void run() {
                if (forceDetails != value) {
                    forceDetails = value;
                    notifyListeners("force_details");
                }
            }
        });
    }

    /**
     * Returns the flag that forces details views to be open.
     * 
     * @return the forceDetails flag.
     */
    public boolean isForceDetails() {
        return forceDetails;
    }

    @Override
    public ListenerRegistry getListenerRegistry() {
        return getListenerHub();
    }

    // --- SettingsBinder ---

    /**
     * SettingsBinder binds and initializes certain selection controller properties with user application preference settings.
     */
    private class SettingsBinder implements StateListener {
        public SettingsBinder() {
            // Initialize frequency and scale
            FrequencyUnit xscale = FrequencyUnit.fromKey(Prefs.getString("customizer.xscale"));
            if (xscale == null) {
                xscale = FrequencyUnit.PPM;
            }
            setXScale(xscale);
            IntensityUnit yscale = IntensityUnit.fromName(Prefs.getString("customizer.yscale"));
            if (yscale == null) {
                yscale = IntensityUnit.SI;
            }
            setYScale(yscale);

            // Initialize sidebar and overview visibility
            setLeftShown(Prefs.getBoolean("customizer.show.sidebar.left"));
            setRightShown(Prefs.getBoolean("customizer.show.sidebar.right"));
            setOverviewShown(Prefs.getBoolean("customizer.show.overview"));

            // Initialize toolbar visibility - *not bound*
            setShowToolbar(false);

            // Initialize navigator visibility
            setShowNavigator(Prefs.getBoolean("customizer.show.navigator"));

            // Initialize selection mode
            if (Prefs.getBoolean("customizer.select.by.cluster")) {
                // This runs in the constructor before any compound is set, so isPeakCompound is
                // true and either mode passes the precondition.
                setSelectMode(SelectMode.CLUSTER);
            } else {
                setSelectMode(SelectMode.PEAK);
            }
        }

        public void registerListeners() {
            addPropertyListener(this, "x_scale");
            addPropertyListener(this, "y_scale");
            addPropertyListener(this, "show_cnav");
            addPropertyListener(this, "sel_mode");
            addPropertyListener(this, "show_left_sidebar");
            addPropertyListener(this, "show_right_sidebar");
            addPropertyListener(this, "shw_ovrvw");
        }

        public void unregisterListeners() {
            removeListener(this);
        }

        // -- StateListener -----------------------------------------------------------

        @Override
        public void onStateChanged(ObservableState state, String propertyID) {
            // Store the changed setting in the preferences.
            if ("x_scale".equals(propertyID)) {
                FrequencyUnit scale = getXScale();
                if (scale != null) {
                    Prefs.setValue("customizer.xscale", scale.getKey());
                }
            } else if ("y_scale".equals(propertyID)) {
                IntensityUnit scale = getYScale();
                if (scale != null) {
                    Prefs.setValue("customizer.yscale", scale.getName());
                }
            } else if ("show_cnav".equals(propertyID)) {
                Prefs.setBoolean("customizer.show.navigator", isShowNavigator());
            } else if ("sel_mode".equals(propertyID)) {
                // The select mode is only saved while a peak compound or no compound is current,
                // so the forced cluster mode of a region compound never overwrites the user's
                // preference.
                if (isPeakCompound()) {
                    Prefs.setBoolean("customizer.select.by.cluster", getSelectMode() == SelectMode.CLUSTER);
                }
            } else if ("show_left_sidebar".equals(propertyID)) {
                Prefs.setBoolean("customizer.show.sidebar.left", isLeftShown());
            } else if ("show_right_sidebar".equals(propertyID)) {
                Prefs.setBoolean("customizer.show.sidebar.right", isRightShown());
            } else if ("shw_ovrvw".equals(propertyID)) {
                Prefs.setBoolean("customizer.show.overview", isOverviewShown());
            }
        }
    }

    // --- ReapplyListener ---

    /**
     * ReapplyListener reapplies the peak compound's total scale as its unit whenever it is notified of a compound change.
     */
    private final class ReapplyListener extends CompoundObserverAdapter {

        @Override
        public void compoundChanged() {
            AbstractCompound compound = getCompound();
            // Only peak compounds carry a total scale; a region compound change is ignored here.
            if (compound != null && compound.isPeak()) {
                if (compound != null) {
                    PeakCompound peakCompound = (PeakCompound)compound;
                    peakCompound.setUnit(peakCompound.getTotalScale());
                }
            }
        }
    }
}
