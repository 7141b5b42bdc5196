package bratenia.ccma.processor3;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.overlay.command.StackSliderTool;
import bratenia.ccma.a.c.subtraction.SubtractionController;
import bratenia.ccma.graph.view.OverviewPanel;
import bratenia.ccma.render.plot.OutlinePlot;
import bratenia.ccma.a.c.b.selection.RangeSelector;
import bratenia.ccma.a.c.b.selection.RegionSelectionTool;
import bratenia.ccma.graph.zoom.ZoomBoxTool;
import bratenia.ccma.processor.Processor;
import bratenia.util.range.DoubleRange;

/**
 * Container for all the stages in the Processor plot object overlay.
 * 
 */
public final class ProcessorPipeline extends SubtractionController
{
    private final Processor context;

    private CalibrationView calibrationStage;
    private RangeSelector scaleStage;
    private RegionSelectionTool cropStage;
    private OutlinePlot levelsStage;
    private ProcessorStage zoomStage;
    private ZoomBoxTool outputStage;
    private StackSliderTool previewStage;
    private OverviewPanel saveStage;

    private PrefListener zoomListener;

    private boolean previewLocked;

    /**
     * Create a new processor pipeline.
     * 
     * @param context the processor instance that owns this pipeline
     * 
     * @throws IllegalArgumentException if {@code context == null}
     */
    public ProcessorPipeline(Processor context)
    {
        super(context);
        if (context == null)
        {
            throw new IllegalArgumentException();
        }

        this.context = context;
        // Runs in the constructor so the zoom range is set before any stage exists; prefListener
        // reapplies it later.
        applyInitialZoom();
    }

    /**
     * Generate the stages.
     */
    public void createStages()
    {
        // Calibration view
        calibrationStage = new CalibrationView(context);

        // Cropping tool
        cropStage = new RegionSelectionTool(context);

        // Input Scaling
        scaleStage = new RangeSelector(context);

        outputStage = new ZoomBoxTool(context);

        // Preview zoom
        previewStage = new StackSliderTool(context);

        // Levels view
        levelsStage = new OutlinePlot(context);

        // Main view
        zoomStage = new ProcessorStage(context);

        // Overview plot
        saveStage = new OverviewPanel(context);

        // The overview panel serves as the popup menu; the other stages are added as layers below.
        setPopupMenu(saveStage);
        // Clears this controller's tooltip before the layers are added.
        UiHelper.updateToolTip(this, null);

        // Registered inside createStages, so dispose before createStages would remove a null
        // listener and dispose null stages.
        registerPrefListeners();

        // Layer numbers order the stages; scale at 20 sits below calibration at 21, and the
        // preview at 92 is topmost.
        scaleStage.setLayer(20);
        addItem(scaleStage);

        calibrationStage.setLayer(21);
        addItem(calibrationStage);

        zoomStage.setLayer(30);
        addItem(zoomStage);

        levelsStage.setLayer(50);
        addItem(levelsStage);

        cropStage.setLayer(55);
        addItem(cropStage);

        outputStage.setLayer(80);
        addItem(outputStage);

        previewStage.setLayer(92);
        addItem(previewStage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        unregisterPrefListeners();
        calibrationStage.dispose();
        cropStage.dispose();
        scaleStage.dispose();
        outputStage.dispose();
        levelsStage.dispose();
        previewStage.dispose();
        zoomStage.dispose();
        saveStage.release();

        super.dispose();
    }

    /**
     * Holds the view while a modulet swaps the spectrum data back and forth: while locked, data
     * changes do not move the view bounds. Unlocking recomputes them from the data then current.
     */
    public void setPreviewLocked(boolean locked)
    {
        previewLocked = locked;
        if (!locked)
        {
            recomputeBounds();
            repaint();
        }
    }

    @Override
    protected void recomputeBounds()
    {
        if (!previewLocked)
        {
            super.recomputeBounds();
        }
    }

    private void registerPrefListeners()
    {
        //  Create and register listeners for preferences
        zoomListener = new PrefListener()
        {
            @Override
            public void prefChanged(String prefName)
            {
                // Any one of the three zoom preferences reapplies the whole range from current
                // values.
                if ("processor.initial.zoom.left".equals(prefName) ||
                    "processor.initial.zoom.right".equals(prefName) ||
                    "processor.initial.zoom.enabled".equals(prefName)
                    )
                {
                    applyInitialZoom();
                }
            }
        };
        Prefs.addListener(zoomListener, "processor.initial.zoom.enabled");
        Prefs.addListener(zoomListener, "processor.initial.zoom.left");
        Prefs.addListener(zoomListener, "processor.initial.zoom.right");
    }

    private void unregisterPrefListeners()
    {
        Prefs.removeListener(zoomListener);
    }

    private void applyInitialZoom()
    {
        // Falls back to the full range when initial zoom is disabled.
        DoubleRange range = DoubleRange.FULL_RANGE;

        if (Prefs.getBoolean("processor.initial.zoom.enabled"))
        {
            double left = Prefs.getDouble("processor.initial.zoom.left");
            double right = Prefs.getDouble("processor.initial.zoom.right");
            // For example left 10.0 and right 0.0 give a DoubleRange built from those two values
            // in that order.
            range = new DoubleRange(left, right);
        }

        getZoomController().setScale(range);
    }
}
