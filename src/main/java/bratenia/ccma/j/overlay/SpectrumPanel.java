/*
 * Builds and owns the simulator's spectrum view and its layers. The constructor applies the
 * initial zoom from preferences and installs keyboard nudging that creates a ShiftMoveCommand for
 * each key stroke. createLayers builds thirteen components: twelve are added at fixed layer
 * numbers, and the overview panel becomes the popup menu. One PeakPicker is shared with the peak
 * marker, triangle and single-spin layers. dispose reads the layer fields, so createLayers must
 * have run before it, and it tears down the listeners and every layer before the superclass. A
 * preference listener reapplies the zoom, and a mouse listener clears the selection when the
 * primary button is released outside adding mode.
 */
package bratenia.ccma.j.overlay;

import bratenia.ccma.a.c.b.selection.RangeSelector;
import bratenia.ccma.a.c.b.selection.RegionSelectionTool;
import bratenia.ccma.a.c.subtraction.SubtractionController;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.OverviewPanel;
import bratenia.ccma.graph.zoom.ZoomBoxTool;
import bratenia.ccma.j.commands.edit.ShiftMoveCommand;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.simulator.overlay.SpectrumView;
import bratenia.ccma.render.plot.OutlinePlot;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.ui.handles.KeyNudge;
import bratenia.util.range.DoubleRange;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;

import javax.swing.KeyStroke;

/**
 * A controller for the simulator view. It holds the layers that show and edit
 * the simulated spectrum.
 */
public final class SpectrumPanel extends SubtractionController {
    private RangeSelector scaleLayer;
    private RegionSelectionTool sumLayer;
    private ZoomBoxTool zoomLayer;
    private GraphStatusLines statusLines;
    private PeakAdder overlayLayer;
    private TriangleOverlay selectionLayer = null;
    private SpinClusterNavigator boundsLayer = null;
    private CouplingDraggerOverlay rulerLayer = null;
    private SingleSpinOverlay dragLayer = null;
    private SpectrumView peakMarkerLayer = null;
    private PeakPicker peakPicker = null;
    private OutlinePlot outlineLayer = null;
    private OverviewPanel repaintLayer;
    private final SimulatorController host;

    private PrefListener settingsListener;
    /**
     * Created together with the panel, but added only by registerListeners and removed by
     * unregisterListeners.
     */
    private MouseListener clickListener = new ClickResetListener();

    /**
     * Creates an instance.
     * 
     * @param host
     *            the simulator window
     * 
     * @throws IllegalArgumentException
     *             if {@code host} is null
     */
    public SpectrumPanel(final SimulatorController host) {
        // The superclass receives host before the null check below runs.
        super(host);

        if (host == null) {
            throw new IllegalArgumentException();
        }

        this.host = host;

        // Runs in the constructor, before any layer exists, and again from the preference listener
        // whenever one of the three zoom keys changes.
        applyInitialZoom();

        KeyNudge.install(host, this, new KeyNudge.Factory() {
            @Override
            public KeyNudge create(final GraphViewBase view, final KeyStroke keyStroke) {
                return new ShiftMoveCommand(host, keyStroke);
            }
        });
    }

    /**
     * Creates the layers and adds them in their order.
     */
    public void createLayers() {
        sumLayer = new RegionSelectionTool(host);
        scaleLayer = new RangeSelector(host);
        zoomLayer = new ZoomBoxTool(host);
        peakPicker = new PeakPicker(host);
        // peakPicker is created before the three layers that receive it, so they all share that
        // one instance.
        peakMarkerLayer = new SpectrumView(host, peakPicker);
        statusLines = new GraphStatusLines(host);
        overlayLayer = new PeakAdder(host);
        selectionLayer = new TriangleOverlay(host, peakPicker);
        boundsLayer = new SpinClusterNavigator(host);
        rulerLayer = new CouplingDraggerOverlay(host);
        dragLayer = new SingleSpinOverlay(host, peakPicker);
        outlineLayer = new OutlinePlot(host);
        repaintLayer = new OverviewPanel(host);

        // The overview panel serves as the popup menu, set ahead of all the ordered layers.
        setPopupMenu(repaintLayer);
        UiHelper.updateToolTip(this, null);
        // Registers the preference and click listeners. unregisterListeners in dispose removes them
        // again, so these two calls must stay paired.
        registerListeners();

        // The layers are added in ascending layer number, from 20 up to 100, with gaps between the
        // values.
        scaleLayer.setLayer(20);
        addLayer(scaleLayer);

        statusLines.setLayer(21);
        addLayer(statusLines);

        rulerLayer.setLayer(31);
        addLayer(rulerLayer);

        peakMarkerLayer.setLayer(34);
        addLayer(peakMarkerLayer);

        peakPicker.setLayer(40);
        addLayer(peakPicker);

        dragLayer.setLayer(41);
        addLayer(dragLayer);

        boundsLayer.setLayer(42);
        addLayer(boundsLayer);

        outlineLayer.setLayer(50);
        addLayer(outlineLayer);

        sumLayer.setLayer(55);
        addLayer(sumLayer);

        zoomLayer.setLayer(80);
        addLayer(zoomLayer);

        selectionLayer.setLayer(92);
        addLayer(selectionLayer);

        overlayLayer.setLayer(100);
        addLayer(overlayLayer);
    }

    @Override
    public void dispose() {
        unregisterListeners();
        // Each layer is torn down with its own method: sumLayer is deactivated, overlayLayer
        // reset, the ruler, drag and overview layers released, and the rest disposed.
        sumLayer.deactivate();
        scaleLayer.dispose();
        zoomLayer.dispose();
        peakMarkerLayer.dispose();
        statusLines.dispose();
        overlayLayer.reset();
        selectionLayer.dispose();
        boundsLayer.dispose();
        rulerLayer.release();
        dragLayer.release();
        peakPicker.dispose();
        outlineLayer.dispose();
        repaintLayer.release();

        super.dispose();
    }

    /**
     * Checks whether a spin definition is selected while one of the peak tools
     * is the current item.
     * 
     * @param mode
     *            a spin definition index
     * 
     * @return true if selected and a peak tool is current
     */
    public boolean isModeActive(final int mode) {
        boolean result = false;

        // Returns false whenever the definition index is not selected, regardless of which item is
        // hovered.
        if (host.getSimulationModel().getSelectedDefs().contains(mode)) {
            final CanvasItem tool = getHoveredItem();

            // The hovered item is compared by identity with four of this panel's layers.
            result =
                     tool == selectionLayer || tool == dragLayer || tool == peakPicker
                             || tool == rulerLayer;
        }

        return result;
    }

    /**
     * Checks whether the cluster navigator is the current tool.
     * 
     * @return true if it is the current tool
     */
    public boolean isNavigatorActive() {
        return (getHoveredItem() == boundsLayer);
    }

    private void registerListeners() {
        // build a listener for preference changes
        settingsListener = new PrefListener() {
            @Override
            public void prefChanged(final String path) {
                // One listener is registered for all three keys, so the key is checked again here
                // before the zoom is reapplied.
                if ("simulator.initial.zoom.left".equals(path)
                        || "simulator.initial.zoom.right".equals(path)
                        || "simulator.initial.zoom.enabled".equals(path)) {
                    applyInitialZoom();
                }
            }
        };
        Prefs.addListener(settingsListener, "simulator.initial.zoom.enabled");
        Prefs.addListener(settingsListener, "simulator.initial.zoom.left");
        Prefs.addListener(settingsListener, "simulator.initial.zoom.right");

        addMouseListener(clickListener);
    }

    private void unregisterListeners() {
        Prefs.removeListener(settingsListener);
        removeMouseListener(clickListener);
    }

    private void applyInitialZoom() {
        DoubleRange range = DoubleRange.FULL_RANGE;
        // When the feature is off the full range is used; otherwise the two preference values form
        // the range, e.g. left 10.0 and right 0.0 give DoubleRange(10.0, 0.0).
        if (Prefs.getBoolean("simulator.initial.zoom.enabled")) {
            final double left = Prefs.getDouble("simulator.initial.zoom.left");
            final double right = Prefs.getDouble("simulator.initial.zoom.right");
            range = new DoubleRange(left, right);
        }
        getZoomController().setScale(range);
    }

    Rectangle2D getNavigatorBounds() {
        // The shape is cast to Rectangle2D, and boundsLayer is set only by createLayers, which
        // must therefore have run first.
        return (Rectangle2D) boundsLayer.getShape();
    }

    private final class ClickResetListener extends MouseAdapter {
        @Override
        public void mouseReleased(final MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                final Simulator model = host.getSimulationModel();
                // In adding mode a primary release keeps the selection; otherwise it clears the
                // picker's anchor and passes -1 to selectSingleDef.
                if (!model.isAddingMode()) {
                    peakPicker.setSelectedPeak(-1);
                    model.selectSingleDef(-1);
                }
            }
        }
    }
}
