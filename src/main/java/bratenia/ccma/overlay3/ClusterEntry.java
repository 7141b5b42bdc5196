package bratenia.ccma.overlay3;

import bratenia.ccma.cluster.navigator.SpectrumClusterAdapter;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;

/**
 * The ClusterEntry class is a simple descendant of the base SpectrumClusterAdapter
 * designed to plug in our reference profile as the source of data.
 */
final class ClusterEntry extends SpectrumClusterAdapter {
    
    /** The key of the target cluster. */
    private final ClusterKey index;
    
    /** The active top-level context control window in use. */
    private final ProfilerWindow context;
    
    /**
     * Load a new ClusterEntry attached to the indicated cluster.
     *
     * @param context The current context reference.
     * @param index The index of the target cluster in the compound.
     */
    ClusterEntry(ProfilerWindow context, ClusterKey index) {
        super(context, index);
        this.context = context;
        this.index = index;
    }

    /** 
     * Return the target object. This value may be <code>null</code>.
     * 
     * {@inheritDoc}
     */
    @Override
    protected Compound getSeries() {
        final ProfileSettings settings = context.getSettings();
        // Null when the cache holds no compound for this key; callers must accept a null series.
        Compound rv = settings.getSelectionModel().getCompound(index.getCluster());
        // Checks that the cluster index is still within range of the cached compound.
        assert rv == null || rv.isValidIndex(index.getIndex());
        return rv;
    }
}
