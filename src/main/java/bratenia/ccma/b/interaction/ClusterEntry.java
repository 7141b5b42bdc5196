package bratenia.ccma.b.interaction;

import bratenia.ccma.cluster.navigator.SpectrumClusterAdapter;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.customizer.CustomizerController;

/**
 * An entry for rendering a cluster in a cluster navigator.
 */
final class ClusterEntry extends SpectrumClusterAdapter {
    private final ClusterKey key;
    private final CustomizerController document;

    /**
     * Constructs an instance.
     */
    ClusterEntry(final CustomizerController document, final ClusterKey key) {
        super(document, key);
        this.key = key;
        this.document = document;
    }

    /**
     * Looked up on each call, so the entry always follows the compound currently selected in the
     * navigator. When none is selected it returns null and the index check is skipped.
     */
    @Override
    protected Compound getSeries() {
        // Uses the compound currently selected in the compound navigator.
        final Compound comRegionSeries = document.getCompoundNavigator().getCompound();
        assert comRegionSeries == null || comRegionSeries.isValidIndex(key.getIndex());
        return comRegionSeries;
    }
}
