package bratenia.ccma.overlay3;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.cluster.navigator.ClusterAdapter;
import bratenia.ccma.cluster.navigator.ClusterNavigator;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cache.CacheEntryListener;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;

import com.google.common.collect.Sets;

import java.awt.Graphics2D;
import java.util.SortedSet;

/**
 * The ClusterNavOverlay class is a descendant of the base ClusterNavigator
 * class that remains attached to a particular reference display window. It
 * replaces the navigator's model with one built from the clusters of the
 * compound selected in that window.
 */
final class ClusterNavOverlay extends ClusterNavigator {
    
    /** The parent window to which this object is attached. */
    private final ProfilerWindow host;
    
    private boolean spectrumDirty = false;
    private boolean layoutDirty = false;
    
    /**
     * Created at field initialization, so they exist before installListener runs in the
     * constructor.
     */
    private StateListener profileListener = new ProfileEventListener();
    private CacheListener selectionCallback = new CompoundSelectionListener();
    private ProfileListener dataListener = new ModelChangeListener();
    private CacheEntryListener repaintListener = new RepaintSelectionCallback();
    
    /**
     * Load a ClusterNavOverlay to the indicated top-level window.
     *
     * @param host The current context reference for the parent window.
     */
    public ClusterNavOverlay(ProfilerWindow host) {
        super(host);
        this.host = host;
        installListener();
    }
    
    /**
     * Install the listener object to hook up for event processing.
     */
    private void installListener() {
        // Removing first keeps each listener registered once.
        uninstallListener();
        final ProfileSettings settings = host.getSettings();
        settings.addPropertyListener(profileListener, "metaprofile");
        settings.addPropertyListener(profileListener, "spctrum");
        settings.addPropertyListener(profileListener, "selcmpds");
        settings.addPropertyListener(profileListener, "shw_nvgtr");
        settings.getSelectionModel().addListener(selectionCallback);
        settings.getFilterAdapter().putProfile(dataListener, false);
        settings.getTrackModel().addListener(repaintListener);
    }
    
    /**
     * Undo the actions of <code>installListener</code>.
     */
    private void uninstallListener() {
        final ProfileSettings settings = host.getSettings();
        settings.removeListener(profileListener);
        settings.getSelectionModel().removeListener(selectionCallback);
        settings.getFilterAdapter().removeProfile(dataListener);
        settings.getTrackModel().removeListener(repaintListener);
    }

    /**
     * Dispose the navigator and remove our listeners.
     */
    @Override
    public void dispose() {
        // The navigator is disposed before the listeners are removed, so an event arriving in
        // between can still reach a disposed navigator.
        super.dispose();
        uninstallListener();
    }

    /**
     * We refresh our clusters before painting when they are dirty.
     * {@inheritDoc}
     */
    @Override
    public void paint(Graphics2D g) {
        if (spectrumDirty || layoutDirty) {
            // One rebuild covers both dirty flags; updateHover clears them.
            updateHover();
        }
        super.paint(g);
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * We are visible when the navigator is shown and there is a meta profile
     * and selected compound data.
     */
    @Override
    public boolean isVisible() {
        ProfileSettings settings = this.host.getSettings();
        Compound cpd = settings.getSelectedCompoundData();
        return super.isVisible() && settings.isShowNavigator()
            && settings.getMetaProfile() != null
            && cpd != null;
    }
    
    /**
     * We are highlighted if and only if the track model indicates that
     * this cluster of the selected compound is matched.
     * 
     * {@inheritDoc}
     */
    @Override
    protected boolean isHighlighted(ClusterAdapter object) {
        ProfileSettings settings = host.getSettings();
        CompoundKey selected = settings.getSelectedCompound();
        assert selected != null && object != null;
        
        // Track-model sensitive stuff.
        return settings.getTrackModel().isMatched( 
            selected, ((Integer)object.getKey()).intValue()
        );
    }
    
    /**
     * Builds the label text for a cluster, or the compound name when no
     * cluster is given.
     * 
     * {@inheritDoc}
     */
    @Override
    protected String clusterLabel(ClusterAdapter object, String base) {
        String rv;
        if (object == null) {
            Compound cpd = host.getSettings().getSelectedCompoundData();
            rv = cpd == null ? null : cpd.getName();
        }
        else {
            // Assess our current preference regarding how cluster labels
            // should be displayed.
            boolean show = Prefs.getBoolean("platform.clusterids.show");
            int index = (Integer)object.getKey();
            
            // Pick the message by match state and preference.
            if (isHighlighted(object)) {
                if (show) {
                    rv = ProfilerMessages.printf(
                        ProfilerMessages.singular(ProfilerMessages.clusterNavMatchedText$),
                        index);
                } else {
                    rv = ProfilerMessages.printf(
                        ProfilerMessages.plural(ProfilerMessages.clusterNavMatchedText$),
                        base);
                }
            } else {
                if (show) {
                    rv = ProfilerMessages.printf(
                        ProfilerMessages.singular(ProfilerMessages.clusterNavNotMatchedText$),
                        index);
                } else {
                    rv = ProfilerMessages.printf(
                        ProfilerMessages.plural(ProfilerMessages.clusterNavNotMatchedText$),
                        base);
                }
            }
        }
        return rv;
    }

    /**
     * Build up cluster objects for each of the clusters in the given compound.
     *
     * @param key The Compound under which valid clusters are to be sought
     *
     * @return The set of cluster entry objects
     */
    private SortedSet buildClusterEntries(Compound key) {
        // A sorted set, so ClusterEntry objects must be mutually comparable.
        SortedSet rv = Sets.newTreeSet();

        if (key != null) {
            CompoundKey parent = key.getKey();
            int items = key.size();
            for(int i = 0; i < items; i++) {
                final ClusterKey index = new ClusterKey(parent, i);
                rv.add(new ClusterEntry(host, index));
            }
        }

        return rv;
    }

    /**
     * Rebuilds our set of cluster entries, or clears it when there is no
     * compound data, spectrum or meta profile.
     */
    private void updateHover() {
        final ProfileSettings settings = host.getSettings();
        final Compound cpd = settings.getSelectedCompoundData();
        final FourierSpectrum primary = settings.getSpectrum();
        final MetaProfile model = settings.getMetaProfile();
        
        if (cpd == null || primary == null || model == null) {
            this.setClusters(null, false);
        }
        else {
            SortedSet buckets = buildClusterEntries( cpd );
            // Passes false when the layout changed, and true only after a value-only change.
            this.setClusters(buckets, ! this.layoutDirty);
        }
        
        // Reset our dirty flags.
        spectrumDirty = false;
        // Cleared even when clusters were removed, so an empty state is not rebuilt on every
        // paint.
        layoutDirty = false;
    }
    
    /**
     * Listens for state updates and marks itself dirty if necessary.
     */
    private class ProfileEventListener implements StateListener {
        /**
         * Listen for changes in our meta-profile, displayed spectrum,
         * selected compounds and navigator flag.
         * {@inheritDoc}
         */
        @Override
        public void onStateChanged(ObservableState state, String eventId) {
            if ("metaprofile".equals(eventId)) {
                spectrumDirty = true;
                layoutDirty = true;
                markDirty();
            }
            else if ("spctrum".equals(eventId)) {
                spectrumDirty = true;
                layoutDirty = true;
                markDirty();
            }
            else if ("selcmpds".equals(eventId)) {
                spectrumDirty = true;
                layoutDirty = true;
                markDirty();
            }
            else if ("shw_nvgtr".equals(eventId)) {
                host.getProfilerPanel().repaint();
            }
        }
    }
    
    /**
     * Listens for compound toggles
     */
    private class CompoundSelectionListener extends NoOpCacheListener {
        /**
         * Mark ourselves dirty if the toggled compound is the selected one.
         * {@inheritDoc}
         */
        @Override
        public void onCompoundToggled(CompoundKey compound, boolean now) {
            // compound is not null-checked, unlike the other listeners.
            if (compound.equals(host.getSettings().getSelectedCompound())) {
                spectrumDirty = true;
                layoutDirty = true;
                markDirty();
            }
        }
    }
    
    /**
     * Listens for data model changes
     */
    private class ModelChangeListener extends NoOpListener {
        /**
         * Mark ourselves dirty when a batch of changes ends.
         * {@inheritDoc}
         */
        @Override
        public void onBatchChanged(boolean started) {
            if (!started) {
                spectrumDirty = true;
                layoutDirty = true;
                markDirty();
            }
        }

        /**
         * Mark ourselves dirty in response to value updates.
         * {@inheritDoc}
         */
        @Override
        public void onValueChanged(ClusterKey key, ConcValue oldValue,
            ConcValue newValue, boolean batch) 
        {
            if (!batch) {
                // Value changes keep the layout, so setClusters is told it may keep it.
                spectrumDirty = true;
                markDirty();
            }
        }
    }
    
    /**
     * Repaints when track model entries change.
     */
    private class RepaintSelectionCallback implements CacheEntryListener {
        /**
         * Repaints when the entry of the selected compound is invalidated.
         */
        @Override
        public void onEntryInvalidated(CompoundKey key) {
            CompoundKey sel = host.getSettings().getSelectedCompound();
            if (sel != null && GuiUtils.safeEquals(key, sel)) {
                // Reuses the clear handler, which simply repaints the host view.
                onCleared();
            }
        }
        
        /**
         * Repaints when all entries are cleared.
         */
        @Override
        public void onCleared() {
            getView().repaint();
        }
        
    }
}
