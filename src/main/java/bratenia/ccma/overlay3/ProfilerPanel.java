/*
 * Builds the Profiler's graph view as a stack of layers over the window's spectrum and keeps its
 * starting zoom in step with three preferences. The constructor only applies that zoom;
 * buildLayers must then be called once to create every layer, add the layers in rising layer order
 * and register the preference listener. dispose tears down the layers only when that listener
 * exists, so it works whether or not buildLayers ran. Any change to an initial-zoom preference
 * re-applies the zoom from the current values.
 */
package bratenia.ccma.overlay3;

import bratenia.ccma.a.c.b.selection.RangeSelector;
import bratenia.ccma.a.c.b.selection.RegionSelectionTool;
import bratenia.ccma.a.c.subtraction.SubtractionController;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.view.OverviewPanel;
import bratenia.ccma.graph.zoom.ZoomBoxTool;
import bratenia.ccma.h.legend.ProfilerLegend;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.render.plot.FrequencyPlot;
import bratenia.ccma.render.plot.OutlinePlot;
import bratenia.util.range.DoubleRange;

/**
 * The Profiler's graph view: holds the spectrum, the compound overlays and the
 * tools that show and edit the profile of the window's spectrum.
 */
public final class ProfilerPanel extends SubtractionController
{
    private final ProfilerWindow window;

    private OverviewPanel popupMenu;
    private RangeSelector rangeLayer;
    private SpectrumPeakLayer regionLayer;
    private HighlightLayer highlightLayer;
    private FrequencyPlot spectrumPlot;
    private SpectrumOverlay spectrumLayer;
    private SelectionOverlay classLayer;
    private ZoomOverlay ghostLayer;
    private RegionGhostOverlay regionGhostLayer;
    private SpectrumSelectionOverlay clusterLayer;
    private OutlinePlot outlineLayer;
    private RegionSelectionTool regionTool;
    private ClusterNavOverlay navigatorLayer;
    private ZoomBoxTool zoomTool;

    /**
     * Only buildLayers sets this, so dispose uses it to tell whether the layers exist.
     */
    private PrefListener zoomListener;

    /**
     * Creates the view of the given profiler window; the layers are made by
     * {@link #buildLayers()} once the window's other parts exist.
     *
     * @throws IllegalArgumentException if {@code window == null}
     */
    public ProfilerPanel(ProfilerWindow window)
    {
        // Java requires the superclass call first, so the null check can only follow it.
        super(window);
        if (window == null)
        {
            throw new IllegalArgumentException();
        }
        this.window = window;
        // This runs before any layer exists, so it touches only the zoom controller.
        applyInitialZoom();
    }

    /**
     * Creates the layers, adds them in their order and listens for the
     * initial zoom preferences.
     */
    public void buildLayers()
    {
        popupMenu = new OverviewPanel(window);
        rangeLayer = new RangeSelector(window);
        regionLayer = new SpectrumPeakLayer(window);
        highlightLayer = new HighlightLayer(window);
        spectrumPlot = new FrequencyPlot(window);
        spectrumLayer = new SpectrumOverlay(window);
        classLayer = new SelectionOverlay(window);
        ghostLayer = new ZoomOverlay(window);
        regionGhostLayer = new RegionGhostOverlay(window);
        // The cluster layer is given the ghost layer, so ghostLayer must be created before this
        // line.
        clusterLayer = new SpectrumSelectionOverlay(window, ghostLayer);
        outlineLayer = new OutlinePlot(window);
        regionTool = new RegionSelectionTool(window);
        navigatorLayer = new ClusterNavOverlay(window);
        zoomTool = new ZoomBoxTool(window);

        setPopupMenu(popupMenu);
        UiHelper.updateToolTip(this, null);

        // Registering here rather than in the constructor ties the listener's existence to the
        // layers' existence, which dispose relies on.
        registerPrefListeners();

        // Layer numbers rise from 20 to 80 in the order the items are added, with gaps left
        // between them.
        rangeLayer.setLayer(20);
        addItem(rangeLayer);

        regionLayer.setLayer(25);
        addItem(regionLayer);

        highlightLayer.setLayer(28);
        addItem(highlightLayer);

        // The spectrum's own line, under the legend's spectrum entry; the sum line lies above it.
        ProfilerLegend legend = window.getProfilerLegend();
        spectrumPlot.bind(legend, legend.getSpectrumLine());
        spectrumPlot.setLayer(29);
        addItem(spectrumPlot);

        spectrumLayer.setLayer(30);
        addItem(spectrumLayer);

        classLayer.setLayer(35);
        addItem(classLayer);

        ghostLayer.setLayer(40);
        addItem(ghostLayer);

        regionGhostLayer.setLayer(41);
        addItem(regionGhostLayer);

        clusterLayer.setLayer(45);
        addItem(clusterLayer);

        outlineLayer.setLayer(50);
        addItem(outlineLayer);

        regionTool.setLayer(55);
        addItem(regionTool);

        navigatorLayer.setLayer(60);
        addItem(navigatorLayer);

        zoomTool.setLayer(80);
        addItem(zoomTool);
    }

    @Override
    public void dispose()
    {
        // Without buildLayers these fields are null; checking the listener skips them and still
        // reaches super.dispose.
        if (zoomListener != null)
        {
            Prefs.removeListener(zoomListener);
            rangeLayer.dispose();
            regionLayer.dispose();
            // The ranges are cleared before this layer is disposed, and the plot below is stopped
            // before its own dispose.
            highlightLayer.clearRanges();
            highlightLayer.dispose();
            spectrumPlot.stop();
            spectrumPlot.dispose();
            spectrumLayer.dispose();
            classLayer.dispose();
            ghostLayer.dispose();
            regionGhostLayer.dispose();
            clusterLayer.dispose();
            outlineLayer.dispose();
            regionTool.deactivate();
            navigatorLayer.dispose();
            zoomTool.dispose();
        }
        super.dispose();
    }

    private void registerPrefListeners()
    {
        zoomListener = new PrefListener()
        {
            @Override
            public void prefChanged(String prefName)
            {
                // One listener is registered under three names, so it filters by name before
                // re-applying the zoom.
                if ("profiler.initial.zoom.left".equals(prefName) ||
                    "profiler.initial.zoom.right".equals(prefName) ||
                    "profiler.initial.zoom.enabled".equals(prefName))
                {
                    applyInitialZoom();
                }
            }
        };
        Prefs.addListener(zoomListener, "profiler.initial.zoom.enabled");
        Prefs.addListener(zoomListener, "profiler.initial.zoom.left");
        Prefs.addListener(zoomListener, "profiler.initial.zoom.right");
    }

    private void applyInitialZoom()
    {
        // Full range is the fallback when the preference is off, so turning the preference off
        // resets the view.
        DoubleRange range = DoubleRange.FULL_RANGE;

        if (Prefs.getBoolean("profiler.initial.zoom.enabled"))
        {
            // The left value and then the right value go straight into the range, and both
            // preferences are read afresh on each call.
            range = new DoubleRange(Prefs.getDouble("profiler.initial.zoom.left"),
                    Prefs.getDouble("profiler.initial.zoom.right"));
        }

        // Each call sets the controller's scale anew from the preferences alone.
        getZoomController().setScale(range);
    }
}
