/*
 * Draws one shaded range for each cluster of the selected region compound and handles clicks on
 * them. The ranges are rebuilt lazily in paint, from the compound's ppm ranges converted to data
 * points, whenever needsUpdate has been set by a selection, cluster or view listener. A plain
 * primary press selects the cluster under the mouse, or all peaks on a double press. A shift click
 * selects a range from the remembered cluster, and a click with only the primary modifier toggles
 * that cluster's peak selection. The shared ClusterSelectionLayer holds the remembered cluster,
 * and a popup menu offers selecting the cluster under the pointer.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.plot.range.RangeRenderer;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.model.compound.ClusterListener;
import bratenia.ccma.model.compound.CompoundListener;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.a.b.panel.RegistryBoundRow;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.LegendPanel;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.b.peakselect.SelectAllPeaksCommand;
import bratenia.ccma.b.b.peakselect.SelectIndicesCommand;
import bratenia.ccma.b.b.peakselect.SelectRangeCommand;
import bratenia.ccma.b.toggle.PeakSelectionToggle;
import bratenia.ccma.compound2.ListenerHub;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Renders the cluster marks inside the graph view.
 */
final class PeakGraphPanel extends RegistryBoundRow {

    /**
     * The popup and its single item are created once and reused on every popup.
     */
    private final ClusterPopupMenu        popupMenu       = new ClusterPopupMenu();
    private final AcceleratorMenuItem     selectClusterItem = new AcceleratorMenuItem();
    /**
     * Holds the last selected cluster index, which serves as the anchor for shift-click ranges;
     * the graph view's release listener clears it too.
     */
    private final ClusterSelectionLayer   clusterSelection;

    /**
     * Starts true so that the first paint builds the ranges.
     */
    private boolean needsUpdate = true;

    private StateListener    selectionListener;
    private CompoundListener peakListener;
    private GraphViewListener viewListener;
    private ActionListener   selectClusterListener;

    PeakGraphPanel(final CustomizerController customizer, final ClusterSelectionLayer clusterSelection) {
        super(customizer);
        // A null selection layer is rejected only after the superclass call.
        Preconditions.checkNotNull(clusterSelection);

        this.clusterSelection = clusterSelection;

        setShowShape(true);
        setAlphaLevel(RangeRenderer.AlphaLevel.LIGHT_ALPHA);

        final LegendPanel legend = customizer.getNavigatorPanel();
        // Bound to the legend's compound line id; dispose unbinds before it removes the listeners.
        bind(legend, legend.getCompoundLineId());
        setPopupMenu(popupMenu);

        installListeners();
    }

    @Override
    public void dispose() {
        unbind();

        uninstallListeners();
        super.dispose();
    }

    private void installListeners() {
        // Removes any earlier listeners before new ones are created, the same way ClusterNavPanel
        // does.
        uninstallListeners();

        selectionListener = new StateListener() {
            @Override
            public void onStateChanged(final ObservableState state, final String key) {
                if ("spctrum".equals(key) || "compound".equals(key)) {
                    // Every handler here only calls updateStroke, which marks the ranges stale and
                    // repaints; the rebuild itself happens in paint.
                    updateStroke();
                }
            }
        };
        final SelectionController controller = getSelectionController();
        controller.addPropertyListener(selectionListener, "spctrum");
        controller.addPropertyListener(selectionListener, "compound");

        peakListener = new ClusterListener() {
            @Override
            public void onClusterToggled(final int pos, final boolean selected) {
                updateStroke();
            }

            @Override
            public void onFunctionsChange(int clusterIndex, Expression oldFunction, Expression newFunction) {
                updateStroke();
            }
        };
        controller.getListenerHub().addClusterListener(peakListener, false);

        viewListener = new EmptyGraphListener() {
            @Override
            public void onClose() {
                updateStroke();
            }

            @Override
            public void onRangeChanged(final ViewBox range) {
                updateStroke();
            }
        };
        getView().addListener(viewListener);

        selectClusterListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                final CustomizerController customizer = (CustomizerController) getModel();
                // Treats both null and -1 as "no cluster"; in that case no command is submitted,
                // and the remembered cluster is set to null.
                final Integer selected = popupMenu.selectedCluster != null
                        && popupMenu.selectedCluster.intValue() != -1 ? popupMenu.selectedCluster : null;
                if (selected != null) {
                    customizer.submit(new SelectIndicesCommand(customizer, selected.intValue()), true);
                }
                clusterSelection.setSelectedCluster(selected);
            }
        };
        selectClusterItem.addActionListener(selectClusterListener);
    }

    private void uninstallListeners() {
        final SelectionController controller = getSelectionController();
        final ListenerHub hub = controller.getListenerHub();
        controller.removeListener(selectionListener);
        hub.removeClusterListener(peakListener);
        getView().removeListener(viewListener);
        selectClusterItem.removeActionListener(selectClusterListener);
    }

    /**
     * Ignored on purpose. Ranges come only from rebuildClusters through setValues.
     */
    @Override
    protected void onValuesChanged(final List<DoubleRange> values) {
        // Ranges are supplied by rebuildClusters instead.
    }

    @Override
    public Object applyDrag(final Point2D start, final Point2D end, final Object value) {
        // Don't generated dragged events.
        return null;
    }

    public SelectionController getSelectionController() {
        // Uses super.getSettings rather than the override below, which itself delegates here.
        return (SelectionController) super.getSettings();
    }

    @Override
    public boolean isVisible() {
        final SelectionController controller = getSelectionController();
        // Hidden unless both a region compound and a spectrum are selected.
        return super.isVisible() && controller.getClusterCompound() != null && controller.getSpectrum() != null;
    }

    @Override
    public void paint(final Graphics2D g) {
        // Rebuilds before the superclass paints, so the drawn ranges match the current compound
        // and spectrum.
        if (needsUpdate) {
            rebuildClusters();
            assert !needsUpdate;
        }
        super.paint(g);
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        super.mousePressed(e);
        final RegionCompound series = getSelectionController().getClusterCompound();
        final boolean noModifiers = UiHelper.hasNoModifiers(e);

        // Only unmodified primary presses act, and the deferred press handling follows only when a
        // cluster was hit.
        if (noModifiers && UiHelper.isPrimaryButtonClick(e) && series != null) {
            // on mouse down, select peaks
            final int searchPos = indexAt(e.getPoint());
            if (searchPos != -1) {
                selectPeakAt(e, searchPos);
                getCanvas().handlePressDeferred(e, this);
            }
        }
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        super.mouseClicked(e);
        final boolean primary = UiHelper.isPrimaryButtonClick(e);
        if (primary && getSelectionController().getClusterCompound() != null) {
            final int cluster = indexAt(e.getPoint());
            if (cluster != -1) {
                // On mouse up, go toggle cluster states.
                final boolean shiftOnlyMask = UiHelper.isShiftOnly((InputEvent) e);
                final boolean primaryModifierOnly = UiHelper.isPrimaryModifierOnly((InputEvent) e);
                final boolean shiftPrimaryMask = UiHelper.isShiftPrimary((InputEvent) e);
                if (shiftOnlyMask || shiftPrimaryMask) {
                    toggleClusterAt(e, cluster);
                } else if (primaryModifierOnly) {
                    addPeakAt(e, cluster);
                }
            }
        }
    }

    private void selectPeakAt(final MouseEvent e, final int searchPos) {
        Preconditions.checkNotNull(e);
        final CustomizerController customizer = (CustomizerController) getModel();

        // A single click selects the cluster and records it as the anchor; two or more clicks
        // select all peaks and leave the anchor unchanged.
        if (e.getClickCount() == 1) {
            customizer.submit(new SelectIndicesCommand(customizer, searchPos), true);
            // Keep a reference to the last selected cluster to aid in keyboard navigation.
            clusterSelection.setSelectedCluster(Integer.valueOf(searchPos));
        } else if (e.getClickCount() >= 2) {
            // On double-click, select all peaks.
            customizer.submit(new SelectAllPeaksCommand(customizer), true);
        }
    }

    private void addPeakAt(final MouseEvent e, final int searchPos) {
        Preconditions.checkNotNull(e);
        final CustomizerController customizer = (CustomizerController) getModel();

        customizer.submit(new PeakSelectionToggle(customizer, searchPos), true);
        // Keep a reference to the last selected cluster to aid in keyboard navigation.
        clusterSelection.setSelectedCluster(Integer.valueOf(searchPos));
    }

    private void toggleClusterAt(final MouseEvent e, final int searchPos) {
        Preconditions.checkNotNull(e);
        final CustomizerController document = (CustomizerController) getModel();

        // Example: with anchor 2, a shift click on 5 submits SelectRangeCommand(2, 5) and the
        // anchor stays 2. With no anchor it acts like a plain click and records the cluster.
        final Integer from = clusterSelection.getSelectedCluster();
        if (from != null) {
            // Select the range between the last selected cluster and this one.
            document.submit(new SelectRangeCommand(document, from.intValue(), searchPos), true);
        } else {
            document.submit(new SelectIndicesCommand(document, searchPos), true);
            clusterSelection.setSelectedCluster(Integer.valueOf(searchPos));
        }
    }

    private void updateStroke() {
        // Only marks the ranges stale and repaints, so several events before a paint lead to one
        // rebuild.
        needsUpdate = true;
        getCanvas().repaint();
    }

    private void rebuildClusters() {
        List<DoubleRange> clusters = Lists.newArrayList();
        final SelectionController controller = ((CustomizerController) getModel()).getCompoundNavigator();
        final FourierSpectrum spectrum = controller.getSpectrum();
        final RegionCompound clusterSeries = controller.getClusterCompound();
        if (clusterSeries != null && spectrum != null) {
            final int size = clusterSeries.size();
            for (int i = 0; i < size; i++) {
                // Both ends of the ppm range are converted separately; for example, a cluster at
                // 1.0 to 1.5 ppm becomes the pair of data-point positions for those two values.
                DoubleRange ppm = clusterSeries.rangeAt(i);
                DoubleRange pts = new DoubleRange(spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS,
                        ppm.getLower().doubleValue()), spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS,
                        ppm.getUpper().doubleValue()));
                clusters.add(pts);
            }
        }

        // An empty list is passed when the compound or the spectrum is missing, which clears the
        // marks.
        setValues(clusters);

        // Cleared only after setValues succeeds; paint asserts this.
        needsUpdate = false;
    }

    @Override
    public GraphSettings getSettings() {
        return getSelectionController();
    }

    /**
     * Popup that offers selecting the cluster under the pointer.
     */
    private final class ClusterPopupMenu extends PopupMenuBase {
        /**
         * Set on each popup and read by selectClusterListener when the item is chosen; -1 means no
         * cluster.
         */
        private Integer selectedCluster;

        @Override
        protected void onBeforePopulate(final Component component, final Point point) {
            // set anchor point
            getView().screenToData(new Point(point));

            final RegionCompound series = getSelectionController().getClusterCompound();
            // indexAt returns -1 when no cluster is under the point.
            selectedCluster = indexAt(point);

            final DecimalFormat formatter = new UnitDecimalFormat(FrequencyUnit.PPM);
            if (series != null && selectedCluster.intValue() != -1) {
                // set text
                final DoubleRange ppm = series.rangeAt(selectedCluster.intValue());
                // The midpoint of the ppm range, for example lower 1.0 with length 0.5 gives 1.25
                // ppm.
                final double mid = ppm.length() / 2.0 + ppm.getLower().doubleValue();
                final String text = formatter.format(mid);
                final String message = Messages.printf(Messages.compoundLinePopupSelectClusterMenuName$, text);
                selectClusterItem.setText(message);
            } else {
                // No cluster under the point, or no compound, leaves the item with empty text.
                selectClusterItem.setText("");
            }
        }

        @Override
        protected void onPopulate(final Component component, final Point point) {
            // do nothing
        }

        @Override
        protected void onAfterPopulate(final Component component, final Point point) {
            // The one item is added on every population of the menu.
            add(selectClusterItem);
        }
    }
}
