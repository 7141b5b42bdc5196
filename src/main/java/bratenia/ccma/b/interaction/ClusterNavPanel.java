/*
 * Shows a cluster navigator for the compound selected in the controller's compound navigator.
 * Listeners on the navigator's properties and on compound events set two flags and call markDirty.
 * The entry list is refreshed lazily in paint: spctrum, compound and cluster-toggle events request
 * a rebuild, while baseline, peak and function events request only a redraw. A double click on a
 * cluster selects that cluster and, for peak compounds, all of its peaks. Labels come from
 * Messages, with the singular or plural form chosen by a preference and the message chosen by the
 * cluster's phase status.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.cluster.navigator.ClusterAdapter;
import bratenia.ccma.cluster.navigator.ClusterNavigator;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.CompoundObserver;
import bratenia.ccma.customizer.compound.CompoundObserverAdapter;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.expression.Expression;

import com.google.common.collect.Sets;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.Set;
import java.util.SortedSet;

/**
 * Renders a cluster navigator for the selected compound.
 */
class ClusterNavPanel extends ClusterNavigator {

    private final CustomizerController document;

    /**
     * needsRedraw asks for a refresh of the entries; needsRebuild also makes updateEntries pass
     * false as setClusters' second argument. Both start false and are cleared together.
     */
    private boolean needsRedraw  = false;
    private boolean needsRebuild = false;

    /**
     * Kept in fields so uninstallListener can remove the same instances.
     */
    private StateListener    selectionListener;
    private CompoundObserver clusterListener;

    public ClusterNavPanel(final CustomizerController document) {
        super(document);
        this.document = document;
        installListener();
    }

    /**
     * Removes any earlier listeners before new ones are created; on the first call, from the
     * constructor, both fields are still null.
     */
    private void installListener() {
        uninstallListener();

        selectionListener = new StateListener() {
            @Override
            public void onStateChanged(final ObservableState state, final String key) {
                // The spctrum and compound keys set both flags, so the entries are rebuilt on the
                // next paint.
                if ("spctrum".equals(key)) {
                    needsRedraw = true;
                    needsRebuild = true;
                    markDirty();
                } else if ("compound".equals(key)) {
                    needsRedraw = true;
                    needsRebuild = true;
                    markDirty();
                } else if ("show_cnav".equals(key)) {
                    // Explicitly force re-rendering all data.
                    document.getDataView().repaint();
                }
            }
        };
        // All three keys go to one listener, which branches on the key string.
        SelectionController controller = document.getCompoundNavigator();
        controller.addPropertyListener(selectionListener, "compound");
        controller.addPropertyListener(selectionListener, "spctrum");
        controller.addPropertyListener(selectionListener, "show_cnav");

        clusterListener = new CompoundObserverAdapter() {
            @Override
            public void onClusterToggled(final int clusterIndex, final boolean selected) {
                // Cluster toggles request a rebuild like a compound change; the four handlers
                // below request only a redraw.
                needsRedraw = true;
                needsRebuild = true;
                markDirty();
            }

            @Override
            public void onBaselineChanged() {
                needsRedraw = true;
                markDirty();
            }

            @Override
            public void onPeakPositionChanged(final int start, final int end) {
                needsRedraw = true;
                markDirty();
            }

            @Override
            public void onPeakToggled(final int start, final int end, final boolean selected) {
                needsRedraw = true;
                markDirty();
            }

            @Override
            public void onFunctionsChange(int clusterIndex, Expression oldFunction, Expression newFunction) {
                needsRedraw = true;
                markDirty();
            }
        };
        controller.getListenerHub().addListener(clusterListener, false);
    }

    private void uninstallListener() {
        SelectionController controller = document.getCompoundNavigator();
        controller.removeListener(selectionListener);
        controller.getListenerHub().removeListener(clusterListener);
    }

    @Override
    public void dispose() {
        // The superclass is disposed first, then the listeners are detached.
        super.dispose();
        uninstallListener();
    }

    @Override
    public boolean isVisible() {
        SelectionController controller = document.getCompoundNavigator();
        AbstractCompound compound = controller.getCompound();
        // Hidden when the navigator display is switched off or no compound is selected, in
        // addition to the superclass condition.
        return super.isVisible() && controller.isShowNavigator() && compound != null;
    }

    @Override
    public void paint(final Graphics2D g) {
        // Entries are refreshed here rather than in the listeners, so a burst of events leads to
        // one update at the next paint.
        if (needsRedraw || needsRebuild) {
            updateEntries();
        }
        super.paint(g);
    }

    @Override
    protected boolean isHighlighted(final ClusterAdapter adapter) {
        final AbstractCompound extension = document.getCompoundNavigator().getCompound();
        assert extension != null && adapter != null;
        // The adapter's key is used as an Integer cluster index, and SpectrumHelper decides from
        // that compound and index whether the cluster counts as phased.
        final Integer index = (Integer) adapter.getKey();
        return SpectrumHelper.isPhased(extension, index.intValue());
    }

    private SortedSet buildClusterEntries(final Compound compound) {
        // A TreeSet with no comparator orders the entries by their natural ordering; a null
        // compound yields an empty set.
        final SortedSet entries = Sets.newTreeSet();
        if (compound != null) {
            final CompoundKey key = compound.getKey();
            final int size = compound.size();
            // Example: a compound of size 3 gives entries keyed ClusterKey(key, 0), (key, 1) and
            // (key, 2).
            for (int i = 0; i < size; i++) {
                final ClusterKey entry = new ClusterKey(key, i);
                entries.add(new ClusterEntry(document, entry));
            }
        }

        return entries;
    }

    private void updateEntries() {
        final SelectionController controller = document.getCompoundNavigator();
        final AbstractCompound series = controller.getCompound();
        final FourierSpectrum spectrum = controller.getSpectrum();
        // Entries need both a compound and a spectrum; otherwise the navigator is emptied with
        // setClusters(null, false).
        if (series != null && spectrum != null) {
            // The second argument is true only when a redraw, but no rebuild, was requested.
            setClusters(buildClusterEntries(series), !needsRebuild);
        } else {
            setClusters(null, false);
        }

        // Both flags are cleared after every update, whichever branch ran.
        needsRebuild = false;
        needsRedraw = false;
    }

    @Override
    protected void clusterClicked(final ClusterAdapter cluster, final MouseEvent e) {
        // Only exactly two clicks act; single and triple clicks do nothing here.
        if (e.getClickCount() == 2) {
            final SelectionController selection = document.getCompoundNavigator();
            final Compound compound = selection.getCompound();
            assert compound != null;
            final Integer clusterIndex = (Integer) cluster.getKey();
            final Set focusSet = Sets.newHashSet();
            focusSet.add(clusterIndex);

            // The cluster selection is replaced by this one cluster.
            selection.setSelectedClusters(focusSet);

            // If dealing with peak compounds, select all peaks in the cluster.
            if (compound.isPeak()) {
                // Example: cluster 5 with a peak count of 3 builds PeakIndex(5, 0), (5, 1) and (5,
                // 2), which replace the peak selection.
                final int count = ((AbstractPeakCompound) (PeakCompound) compound).getPeakCount(clusterIndex.intValue());
                final Set entriesToSelect = Sets.newHashSet();
                for (int i = 0; i < count; i++) {
                    entriesToSelect.add(new PeakIndex(clusterIndex, i));
                }
                selection.setSelectedPeaks(entriesToSelect);
            }
        }
    }

    @Override
    protected String clusterLabel(final ClusterAdapter cluster, final String clusterLabel) {
        String result;
        // A null cluster stands for the navigator's own title: the compound name, or null without
        // a compound.
        if (cluster == null) {
            final Compound compound = document.getCompoundNavigator().getCompound();
            result = (compound == null) ? null : compound.getName();
        } else {
            final boolean showIds = Prefs.getBoolean("platform.clusterids.show");
            final int index = (Integer) cluster.getKey();
            // Four cases: the phase status picks the message key, and showIds picks the singular
            // form filled with the numeric index or the plural form filled with the incoming
            // label. For example, a highlighted cluster 4 with ids shown gives the singular
            // phase-sensitive text filled with 4.
            final boolean highlighted = isHighlighted(cluster);
            if (highlighted) {
                if (showIds) {
                    result = Messages.printf(Messages.singular(Messages.clusterNavPhSensitiveText$), index);
                } else {
                    result = Messages.printf(Messages.plural(Messages.clusterNavPhSensitiveText$), clusterLabel);
                }
            } else if (showIds) {
                result = Messages.printf(Messages.singular(Messages.clusterNavNotPhSensitiveText$), index);
            } else {
                result = Messages.printf(Messages.plural(Messages.clusterNavNotPhSensitiveText$), clusterLabel);
            }
        }
        return result;
    }
}
