package bratenia.ccma.g.f.drag;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.ui.handles.ArrowHandle;
import bratenia.ccma.graph.zoom.ViewBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A handle that highlights the spectrum region covered by the processing tools
 */
final class ProcessingToolsHighlight extends ArrowHandle
{
    //--------------------------------------------------------------
    // Instance Variables
    //--------------------------------------------------------------

    /** Whether the highlight geometry needs to be recomputed */
    private boolean dirty = true;

    /** The processor that owns this handle */
    private final ProcessingModule owner;

    /** The spectrum view used for coordinate conversions */
    private final SpectrumView dataModel;

    /** Highlight geometry */
    private Rectangle2D highlightRect;

    /** Spectrum view listener */
    private GraphViewListener dataListener;

    /** Settings listener */
    private PrefListener settingsListener;

    //--------------------------------------------------------------
    // Public-scope Constructors
    //--------------------------------------------------------------

    /**
     * Construct a processing region highlight
     * 
     * @param owner the processing module that owns this highlight
     */
    ProcessingToolsHighlight(ProcessingModule owner)
    {
        // Positioned against the host; the same host supplies the view and, on each use, the
        // target being drawn.
        super(owner.getHost());
        this.owner = owner;
        // Kept for adding and removing the listener; moveHandle and recomputeHighlight fetch the
        // pipeline again on each call.
        dataModel = owner.getHost().getProcessorPipeline();

        // Get the highlight color from preferences
        updateColor();
        // Make the highlight semi-transparent
        setLayer(37);
        // Registered last, after the color is set; dispose() must be called to detach them from
        // the view and Prefs.
        registerListeners();
    }

    //--------------------------------------------------------------
    // Public-scope Methods
    //--------------------------------------------------------------

    /**
     * Unregister the listeners of this highlight
     */
    public void dispose()
    {
        unregisterListeners();
    }

    //--------------------------------------------------------------
    // Private-scope Methods
    //--------------------------------------------------------------

    private void registerListeners()
    {
        // Register spectrum listener
        dataListener = new EmptyGraphListener()
        {
            /**
             * Force recomputing the highlight's bounds and repaint
             */
            @Override public void onClose()
            {
                rebuildShapes();
            }

            /**
             * Force recomputing the highlight's bounds and repaint
             * 
             * @param viewBox the new view range
             */
            @Override public void onRangeChanged(ViewBox viewBox)
            {
                // A range change moves the 24-pixel padding in data units, so the bounds are stale
                // even if the correction did not change.
                rebuildShapes();
            }
        };
        dataModel.addListener(dataListener);

        // Register settings listener
        settingsListener = new PrefListener()
        {
            @Override public void prefChanged(String name)
            {
                // Only this key is registered, but the name is still checked before reloading the
                // color.
                if ("processor.color.processingtools".equals(name))
                {
                    updateColor();
                }
            }
        };
        Prefs.addListener(settingsListener, "processor.color.processingtools");
    }

    private void unregisterListeners()
    {
        dataModel.removeListener(dataListener);
        Prefs.removeListener(settingsListener);
    }

    /**
     * Paint the highlight
     * 
     * @param g
     *            a Graphics2D object
     */
    @Override public void paint(Graphics2D g)
    {
        // Geometry is computed lazily on paint and only after rebuildShapes() marked it dirty;
        // recomputeHighlight clears the flag.
        if (dirty)
        {
            recomputeHighlight();
        }

        super.paint(g);
    }

    /**
     * Mark the highlight geometry for recomputation and repaint
     */
    void rebuildShapes()
    {
        invalidate();
        // Set before the repaint request so the following paint recomputes the bounds.
        dirty = true;
        getCanvas().repaint();
    }

    /**
     * Handle drag of the handle itself
     * 
     * @param oldX
     *            old mouse x coord in pixels
     * @param curX
     *            new mouse x coord in pixels
     * @param constrain
     *            true if the constrain key pressed, false otherwise
     * @param undoId
     *            an undo ID, or null
     * @return Boolean.TRUE
     */
    @Override protected Object moveHandle(double oldX, double curX, boolean constrain, Object undoId)
    {
        SpectrumView dataModel = owner.getHost().getProcessorPipeline();
        // Create movement points in data coords
        Point2D.Double oldPt = new Point2D.Double(oldX, 0);
        // Only x matters for the drag; y is a fixed 0 placeholder.
        dataModel.screenToData(oldPt);
        Point2D.Double curPt = new Point2D.Double(curX, 0);
        dataModel.screenToData(curPt);

        SatelliteCorrectionTerm newEffect = DragMath.dragPitch(owner, oldPt, curPt, constrain);

        // The change is applied as undoable only when no undo ID was given
        owner.applyChange(newEffect, undoId == null);

        // Always TRUE, whatever the drag changed.
        return Boolean.TRUE;
    }

    /**
     * Recompute the highlight geometry
     */
    private final void recomputeHighlight()
    {
        FourierSpectrum spectrum = owner.getHost().getProcessorState().getSpectrum();
        SpectrumView dataModel = owner.getHost().getProcessorPipeline();
        // The owner's target must be a SatelliteCorrectionTerm, or this cast throws
        // ClassCastException.
        SatelliteCorrectionTerm satelliteCorrection = (SatelliteCorrectionTerm) owner.getTarget();

        if (spectrum == null)
        {
            // Without a spectrum the bounds become null.
            highlightRect = null;
        }
        else
        {
            // Get the center, width and height of the correction
            double originPpm = satelliteCorrection.getPosition();
            double widthPpm = satelliteCorrection.getWidth();
            double heightRange = satelliteCorrection.getHeight();

            // Get the start and end of the region in data coordinates
            double startPpm = originPpm - 1.0d * widthPpm;
            // The region is position ± width, so width acts as a half-width; position 5.0 and
            // width 0.5 give 4.5 to 5.5.
            double endPpm = originPpm + 1.0d * widthPpm;

            // Convert to pixels, widen by 24 pixels on each side and convert back
            double startPixel = dataModel.toScreenX(startPpm, true);
            double endPixel = dataModel.toScreenX(endPpm, true);
            // The padding is fixed in pixels, so its data size depends on zoom: at 100 pixels per
            // unit, 24 pixels add 0.24 units per side.
            double startPitch = dataModel.toDataX(startPixel - 24.0d, true);
            double endPitch = dataModel.toDataX(endPixel + 24.0d, true);

            // Create the rectangle with the region's x-values and the correction's height
            highlightRect = new Rectangle2D.Double(startPitch, 0, endPitch - startPitch, heightRange);
        }

        // The bounds are set even when null, which leaves no geometry for the no-spectrum case.
        setBounds(highlightRect);
        dirty = false;
    }

    /**
     * Update the drawing color of the highlight
     */
    private void updateColor()
    {
        int prefsColor = Prefs.getInt("processor.color.processingtools");
        // new Color(int) keeps only the RGB bits, so the color is opaque whatever the stored alpha
        // is.
        setColor(new Color(prefsColor));
    }
}
