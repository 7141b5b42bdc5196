/*
 * Builds the customizer's graph view as a stack of interaction and rendering layers on top of
 * SubtractionController. The constructor applies the initial zoom from preferences and installs
 * keyboard nudging. initializeLayers then creates every layer and menu, wires the popup menus,
 * registers the listeners and adds the layers by layer number. dispose tears the same objects down
 * again. A preference listener reapplies the zoom whenever one of the three initial-zoom keys
 * changes. A mouse listener clears the anchor peak, the selected cluster and the selection on a
 * primary-button release, unless the compound navigator is in adding mode.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.a.c.subtraction.SubtractionController;
import bratenia.ccma.graph.view.OverviewPanel;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.ui.handles.KeyNudge;
import bratenia.ccma.render.plot.OutlinePlot;
import bratenia.ccma.a.c.b.selection.RangeSelector;
import bratenia.ccma.a.c.b.selection.RegionContextMenu;
import bratenia.ccma.a.c.b.selection.RegionSelectionTool;
import bratenia.ccma.graph.zoom.ZoomBoxTool;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.edit.undo.KeyNudgeAction;
import bratenia.ccma.b.b.peakselect.ClearSelectionCommand;
import bratenia.util.range.DoubleRange;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.KeyStroke;

/**
 * The graph view of the customizer.
 */
public final class Axis extends SubtractionController {

    /**
     * The controller given to the constructor; the layers, the key-nudge factory and the release
     * listener all reach the selection state through it.
     */
    private CustomizerController document          = null;
    private PrefListener        customizerListener = null;

    /**
     * Kept in a field so unregisterListeners removes the very instance that registerListeners
     * added.
     */
    private final MouseListener mouseReleaseListener = new ReleaseListener();

    //PANELS//

    private RangeSelector  rangeSelector;
    private RegionContextMenu  regionPopupMenu;
    private ZoomBoxTool    zoomBoxTool;
    private OutlinePlot    outlinePlot;
    private RegionSelectionTool    regionSelectionTool;
    private CompoundLinePanel    compoundLinePanel;
    private PeakGraphPanel    peakGraph;

    private SelectionTool      selectionTool;
    private ClusterSelectionLayer clusterSelection;
    private PeakCrosshairTool   crosshairTool;
    private PeakAdderTool        peakAdderTool;

    private SelectionOverlay     selectionOverlay;
    private RangeOverlay   rangeOverlay;

    private PeakSelectionLayer    peakSelectionLayer;

    private RangeSelectionLayer   lineSelection;
    private ClusterNavPanel    clusterNavigator;

    private GraphStatusOverlay statusOverlay;
    private OverviewPanel popupMenu;

    /**
     * The null check can only come after super(document), since Java requires the superclass call
     * first; the zoom is applied here, before any layer exists.
     */
    public Axis(final CustomizerController document) {
        super(document);

        if (document == null) {
            throw new IllegalArgumentException("received null parameter");
        }

        this.document = document;

        // set the initial zoom range
        applyZoomSettings();

        // key strokes nudge the view
        KeyNudge.install(document, this, new KeyNudge.Factory() {
            @Override
            public KeyNudge create(final GraphViewBase canvas, final KeyStroke key) {
                // Each key stroke gets its own KeyNudgeAction bound to the outer controller; the
                // canvas argument is not used.
                return new KeyNudgeAction(document, key);
            }
        });
    }

    // public methods

    public void initializeLayers() {
        // Must run before dispose, which calls methods on every field assigned here, and only
        // once, because registerListeners asserts that no preference listener exists yet.
        rangeSelector = new RangeSelector(document);

        regionPopupMenu = new RegionPopupMenu(document);

        // The region menu is built before this call because the range selector receives it here.
        rangeSelector.setPopupMenu(regionPopupMenu);

        zoomBoxTool = new ZoomBoxTool(document);

        outlinePlot = new OutlinePlot(document);

        regionSelectionTool = new RegionSelectionTool(document);
        // selectionTool must exist before compoundLinePanel, selectionOverlay and lineSelection, which all receive
        // it.
        selectionTool = new SelectionTool(document);

        clusterSelection = new ClusterSelectionLayer(document);

        compoundLinePanel = new CompoundLinePanel(document, selectionTool);

        // The peak graph gets the same clusterSelection instance that the release listener clears,
        // so both work on one remembered cluster.
        peakGraph = new PeakGraphPanel(document, clusterSelection);

        crosshairTool = new PeakCrosshairTool(document);

        peakAdderTool = new PeakAdderTool(document);

        peakSelectionLayer = new PeakSelectionLayer(document);
        selectionOverlay = new SelectionOverlay(document, selectionTool);
        rangeOverlay = new RangeOverlay(document);
        lineSelection = new RangeSelectionLayer(document, selectionTool);
        clusterNavigator = new ClusterNavPanel(document);
        statusOverlay = new GraphStatusOverlay(document);
        popupMenu = new GraphPopupMenu(document);
        // popupMenu is kept in a field so dispose can release it, and it is also installed as this
        // view's own popup.
        setPopupMenu(popupMenu);

        UiHelper.updateToolTip(this, null);

        // The release listener calls selectionTool and clusterSelection, both of which are
        // assigned above this point.
        registerListeners();

        // layers are added in ascending layer order
        rangeSelector.setLayer(20);
        addLayer(rangeSelector);

        statusOverlay.setLayer(21);
        addLayer(statusOverlay);

        compoundLinePanel.setLayer(30);
        // Several layers share a number (30, 40, 93 and 100); within each pair addLayer is called
        // in the order shown.
        addLayer(compoundLinePanel);

        peakGraph.setLayer(30);
        addLayer(peakGraph);

        selectionTool.setLayer(40);
        addLayer(selectionTool);

        clusterSelection.setLayer(40);
        addLayer(clusterSelection);

        lineSelection.setLayer(41);
        addLayer(lineSelection);

        clusterNavigator.setLayer(42);
        addLayer(clusterNavigator);

        outlinePlot.setLayer(50);
        addLayer(outlinePlot);

        regionSelectionTool.setLayer(55);
        addLayer(regionSelectionTool);

        zoomBoxTool.setLayer(80);
        addLayer(zoomBoxTool);

        peakSelectionLayer.setLayer(92);
        addLayer(peakSelectionLayer);

        selectionOverlay.setLayer(93);
        addLayer(selectionOverlay);

        rangeOverlay.setLayer(93);
        addLayer(rangeOverlay);

        crosshairTool.setLayer(100);
        addLayer(crosshairTool);

        peakAdderTool.setLayer(100);
        addLayer(peakAdderTool);

    }

    @Override
    public void dispose() {
        rangeSelector.dispose();
        // The two popup menus are freed through release, the layers through their own methods.
        regionPopupMenu.release();
        zoomBoxTool.dispose();
        outlinePlot.dispose();
        regionSelectionTool.dispose();
        selectionTool.dispose();
        clusterSelection.dispose();
        popupMenu.release();
        compoundLinePanel.dispose();
        peakGraph.dispose();
        crosshairTool.dispose();
        peakAdderTool.dispose();

        selectionOverlay.dispose();
        rangeOverlay.dispose();
        peakSelectionLayer.dispose();
        lineSelection.requestRepaint();
        clusterNavigator.dispose();
        statusOverlay.dispose();

        // Listeners are removed before the superclass is disposed.
        unregisterListeners();

        super.dispose();
    }

    // private methods

    /**
     * Registers the zoom preference listener and the mouse release listener.
     */
    private void registerListeners() {
        // A second call would add a second preference listener and a second mouse listener, so
        // this fails when assertions are enabled.
        assert customizerListener == null;

        customizerListener = new PrefListener() {
            @Override
            public void prefChanged(final String key) {
                // Only the three initial-zoom keys lead to a reapply; any other key passed in is
                // ignored.
                if ("customizer.initial.zoom.left".equals(key) || "customizer.initial.zoom.right".equals(key)
                        || "customizer.initial.zoom.enabled".equals(key)) {
                    applyZoomSettings();
                }
            }
        };

        // The same listener is registered once per key, and unregisterListeners removes it with a
        // single call.
        Prefs.addListener(customizerListener, "customizer.initial.zoom.enabled");
        Prefs.addListener(customizerListener, "customizer.initial.zoom.left");
        Prefs.addListener(customizerListener, "customizer.initial.zoom.right");

        addMouseListener(mouseReleaseListener);

    }

    /**
     * Unregisters internal listeners to free object references on dispose.
     */
    private void unregisterListeners() {
        Prefs.removeListener(customizerListener);
        removeMouseListener(mouseReleaseListener);
    }

    /**
     * Reads the preferences afresh on each call and passes the result to the zoom controller, so
     * one method serves both the constructor and later preference changes.
     */
    private void applyZoomSettings() {

        // assume the full range
        DoubleRange initialZoom = DoubleRange.FULL_RANGE;

        // but check if the initial zoom should be applied
        if (Prefs.getBoolean("customizer.initial.zoom.enabled")) {
            final double lower = Prefs.getDouble("customizer.initial.zoom.left");
            final double upper = Prefs.getDouble("customizer.initial.zoom.right");
            // Example: enabled with left 9.5 and right 0.5 gives new DoubleRange(9.5, 0.5); the
            // values are passed in that order, left as lower and right as upper, without
            // reordering.
            initialZoom = new DoubleRange(lower, upper);
        }

        getZoomController().setScale(initialZoom);
    }

    /**
     * Clears the selection anchors and the selection on a primary button release.
     */
    private final class ReleaseListener extends MouseAdapter {
        @Override
        public void mouseReleased(final MouseEvent e) {
            // Releases in adding mode keep the selection. Otherwise the anchor peak and the
            // cluster are cleared locally, and then the clear command goes to the controller.
            if (e.getButton() == MouseEvent.BUTTON1 && !document.getCompoundNavigator().isAddingMode()) {
                selectionTool.setAnchorPeak(null);
                // The cast gives the null argument a definite Integer type for the call.
                clusterSelection.setSelectedCluster((Integer) null);
                final ClearSelectionCommand command = new ClearSelectionCommand(document);
                document.submit(command, true);
            }
        }
    }
}
