/*
 * Shows one navigator cluster for every peak of every spin system in the simulator and highlights
 * the clusters tied to the current selection. The constructor subscribes two listeners to the
 * simulation model, and dispose removes them. The listeners only set the needsRebuild and
 * sortNeeded flags and request a repaint. Painting then rebuilds the whole cluster set as
 * ClusterRange objects keyed by ClusterKey. Double-clicking a cluster makes its spin and peak the
 * model's selection.
 */
package bratenia.ccma.j.overlay;

import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.cluster.navigator.ClusterAdapter;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.Simulator;

import com.google.common.collect.Sets;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.Set;
import java.util.SortedSet;

/**
 * Cluster navigator for the simulator's spin systems; highlights peaks coupled to the selection.
 */
class SpinClusterNavigator extends bratenia.ccma.cluster.navigator.ClusterNavigator
{
    /**
     * Constructor
     *
     * @param model data model
     */
    public SpinClusterNavigator(final SimulatorController model)
    {
        super(model);
        controller = model;
        // Must run after controller is assigned, because installListener reads the simulation
        // model through it.
        installListener();
    }


    /**
     * Subscribe to model changes.
     */
    private void installListener()
    {
        // Removing first keeps a repeated call from registering the same two listener instances a
        // second time.
        uninstallListener();

        final Simulator model = controller.getSimulationModel();
        model.addPropertyListener(settingsListener, "sim");
        model.addPropertyListener(settingsListener, "spinsys");
        model.addPropertyListener(settingsListener, "show_nav");
        // The spin-model listener goes into the model's own listener registry, separate from the
        // named property listeners above.
        model.getListener().addListener(selectionListener);
    }


    /**
     * Unsubscribe from model changes.
     */
    private void uninstallListener()
    {
        final Simulator model = controller.getSimulationModel();
        model.removeListener(settingsListener);
        model.getListener().removeListener(selectionListener);
    }


    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        uninstallListener();
        // Listeners are detached before the base class is disposed, so model events no longer
        // reach this navigator.
        super.dispose();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible()
    {
        // The navigator shows only when the base class allows it, a spin system exists, show_nav
        // is on and there is at least one spin system.
        boolean _visible = super.isVisible();
        if (_visible)
        {
            final Simulator model = controller.getSimulationModel();
            final ValidatedSpinModel spinSystem = model.getSpinSystem();
            if (spinSystem == null)
            {
                _visible = false;
            }
            else if (!model.isShowNav())
            {
                _visible = false;
            }
            else if (spinSystem.getSpinSystemCount() == 0)
            {
                _visible = false;
            }
        }
        return _visible;
    }


    /**
     * Rebuild the clusters if needed, then paint
     *
     * @param graphics graphics context
     */
    @Override
    public void paint(final Graphics2D graphics)
    {
        // Rebuilding waits until paint, so several model events arriving before one repaint cause
        // a single rebuild.
        if (needsRebuild || sortNeeded)
        {
            rebuildClusters();
        }

        super.paint(graphics);
    }


    /**
     * Check if the cluster is affected.
     *
     * @param cluster cluster to test
     *
     * @return true if the cluster is affected by the modifier
     */
    @Override
    protected boolean isHighlighted(final ClusterAdapter cluster)
    {
        final Simulator model = controller.getSimulationModel();
        final ValidatedSpinModel spinSystem = model.getSpinSystem();
        assert spinSystem != null && cluster != null;

        boolean affected = false;

        // The cast holds for clusters built by rebuildClusters, which gives each ClusterRange a
        // ClusterKey.
        final int spinIndex = ((ClusterKey) cluster.getKey()).getSpinIndex();
        if (spinIndex == model.getSelectedSpin())
        {
            final int peak1 = ((ClusterKey) cluster.getKey()).getPeakIndex();
            for (final int peak2 : model.getSelectedDefs())
            {
                // A cluster is highlighted when its peak is selected or has a nonzero coupling to
                // a selected peak. For example, with selected peaks {2}, peak 5 with a coupling of
                // 7.1 Hz to peak 2 is highlighted; at 0 Hz it is not.
                if (peak1 == peak2 || spinSystem.getCoupling(spinIndex, peak1, peak2) != 0)
                {
                    affected = true;
                    break;
                }
            }
        }

        return affected;
    }


    /**
     * Create ranges for the current spin system
     */
    private void rebuildClusters()
    {
        final ValidatedSpinModel spinSys = controller.getSimulationModel().getSpinSystem();
        if (spinSys == null || spinSys.getSpinSystemCount() == 0)
        {
            // The flags stay set in this branch, so the rebuild is tried again at every paint
            // until spin systems exist.
            setClusters(null, false);
        }
        else
        {
            // Rebuild peak ranges
            final int count = spinSys.getSpinSystemCount();
            // A tree set keeps the ranges in their natural order, not in the order they are
            // created.
            final SortedSet<ClusterAdapter> ranges = Sets.newTreeSet();
            for (int spinIndex = 0; spinIndex < count; ++spinIndex)
            {
                final int peakCount = spinSys.getSpinDefinitionCount(spinIndex);
                for (int peakIndex = 0; peakIndex < peakCount; ++peakIndex)
                {
                    // One range is made per spin and peak pair; two spin systems with 3 and 2
                    // definitions give 5 ranges.
                    final ClusterAdapter range = new ClusterRange(controller, spinIndex, peakIndex);
                    ranges.add(range);
                }
            }

            // The second argument is true only when the rebuild came from a center change alone,
            // because structural changes also set sortNeeded.
            setClusters(ranges, !sortNeeded);

            // Both flags are cleared only after a real rebuild, never in the empty branch.
            sortNeeded = false;
            needsRebuild = false;
        }
    }


    /** {@inheritDoc} */
    @Override
    protected void clusterClicked(final ClusterAdapter cluster, final MouseEvent event)
    {
        // Select the spin
        if (event.getClickCount() == 2)
        {
            final Simulator model = controller.getSimulationModel();
            // The peak selection is emptied before the spin changes, so the new spin is never
            // paired with the old spin's peak indices. The same set then gets the clicked peak and
            // is passed in again.
            final Set<Integer> defs = Sets.newTreeSet();
            model.setSelectedDefs(defs);
            final ClusterKey pKey = (ClusterKey) cluster.getKey();
            model.setSelectedSpin(pKey.getSpinIndex());
            defs.add(pKey.getPeakIndex());
            model.setSelectedDefs(defs);
        }
    }


    /** {@inheritDoc} */
    @Override
    protected String clusterLabel(final ClusterAdapter cluster, final String defaultText)
    {
        final String text;
        if (cluster == null)
        {
            // A null cluster asks for the navigator's title, not a peak label.
            text = SimulatorMessages.clusterNavigatorTitle$;
        }
        else
        {
            final ClusterKey pKey = (ClusterKey) cluster.getKey();
            final int peak = pKey.getPeakIndex();
            final int spin = pKey.getSpinIndex();
            final Simulator simulator = controller.getSimulationModel();
            // The spin index is shown only when there is more than one spin system; otherwise the
            // peak index alone identifies the cluster.
            if (simulator.getSpinSystem().getSpinSystemCount() > 1)
            {
                text = SimulatorMessages.printf(
                    SimulatorMessages.clusterNavSpinSysHoverTitle$, spin, peak);
            }
            else
            {
                text = SimulatorMessages.printf(
                    SimulatorMessages.clusterNavHoverTitle$, peak);
            }
        }
        return text;
    }


    /** Connection to the outside world */
    private final SimulatorController controller;

    /** True after model changes */
    private boolean needsRebuild = false;

    /** True if the peaks need to be re-sorted */
    private boolean sortNeeded = false;

    /** Model state listener */
    private final StateListener settingsListener = new NavigatorSettingsListener();

    /** Listens for spin selection changes */
    private final SpinModelListener selectionListener = new SimulationChangeListener();

    /**
     * Listens to spin cluster/spectrum changes
     */
    private class SimulationChangeListener extends SpinModelAdapter
    {
        /** {@inheritDoc} */
        @Override
        public void onSpinDefinitionInserted(final int spin, final int peak)
        {
            // Inserting or removing definitions or systems changes the set of clusters, so these
            // handlers request both a rebuild and a re-sort.
            needsRebuild = true;
            sortNeeded = true;
            markDirty();
        }


        /** {@inheritDoc} */
        @Override
        public void onSpinSystemInserted(final int spin)
        {
            needsRebuild = true;
            sortNeeded = true;
            markDirty();
        }


        /** {@inheritDoc} */
        @Override
        public void onSpinDefinitionRemoved(final int spin, final int peak)
        {
            needsRebuild = true;
            sortNeeded = true;
            markDirty();
        }


        /** {@inheritDoc} */
        @Override
        public void onSpinSystemRemoved(final int spin)
        {
            needsRebuild = true;
            sortNeeded = true;
            markDirty();
        }


        /** {@inheritDoc} */
        @Override
        public void onCenterChanged(final int spin, final int peak)
        {
            // Moving a center changes only where a cluster lies, so the sort flag is left as it
            // was.
            needsRebuild = true;
            markDirty();
        }
    }

    /**
     * Listens for spectrum setting properties
     */
    private class NavigatorSettingsListener implements StateListener
    {
        /** {@inheritDoc} */
        @Override
        public void onStateChanged(final ObservableState ob, final String fld)
        {
            // A new simulation or spin system replaces all clusters, so both flags are set, as for
            // a structural change.
            if (fld.equals("sim"))
            {
                needsRebuild = true;
                sortNeeded = true;
                markDirty();
            }
            else if (fld.equals("spinsys"))
            {
                needsRebuild = true;
                sortNeeded = true;
                markDirty();
            }
            else if (fld.equals("show_nav"))
            {
                // Changing show_nav only needs a repaint, because isVisible reads the setting at
                // paint time.
                controller.getViewManager().repaint();
            }
        }
    }
}
