/*
 * Recomputes the vertical zoom so the visible spectrum plots fill the view over a horizontal range
 * given as fractions from 0 to 1, then applies it through the view's zoom controller. run() takes
 * its horizontal extent either from the box given to the constructor or from the current zoom, and
 * passes it to the static computeAutoZoom. computeAutoZoom maps the fractions to pixel columns and
 * asks each visible plot for its sample range there. It turns the combined range into vertical
 * fractions of the data bounds, pads them, and retries a limited number of times if the controller
 * rejects the box. The nested action only describes the menu and toolbar entry.
 */
package bratenia.ccma.zoom.action;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.plot.AbstractSpectrumPlot;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.SortedSet;

public final class AutoZoom extends SimpleCommand
{
    // FIELD
    
    protected final GraphViewBase session;
    /**
     * Optional box whose X extent is fitted; when null, run() reads the controller's current zoom
     * at the time it runs instead.
     */
    private ViewBox range = null;
    
    
    // GRAPHICS THREAD
    
    public AutoZoom(final GraphViewBase session, final ViewBox range)
    {
        super(true, false);

        if (session == null) throw new IllegalArgumentException();
        this.session = session;
        this.range = range;
    }
    
    @Override
    public void run()
    {
        super.run();

        GraphicsThreads.checkGraphicsThread(true);
        
        // Without a spectrum nothing is computed and the zoom stays as it is; only a warning is
        // logged.
        if (session.getGraphSettings().getSpectrum() == null) {
            // can't autozoom without a spectrum
            Log.log("WARNING: can't autozoom with no spectrum loaded!");
        }
        else {
            final ZoomController controller = session.getModel().getZoomController();
            // Only the X limits of this box are used; its Y limits are replaced by the computed
            // fit.
            final ViewBox box = range == null ? controller.getCurrentZoom() : range; 
            final ViewBox target = computeAutoZoom(session, box.getXMin(), box.getXMax());
            // The whole fit goes to the controller as one SINGLE-mode change.
            controller.setZoom(target, ZoomController.ZoomMode.SINGLE, true);
        }
    }
    
    
    // ZOOM CALCULATION FUNCTIONALITY
    
    public static ViewBox computeAutoZoom(final GraphViewBase view, final double start, final double end)
    {
        // Only the outer limits are checked, so a start greater than end is not rejected here.
        if (view == null || start < 0.0 || end > 1.0) throw new IllegalArgumentException();
        
        final SpectrumView spectrumView = view.getModel();
        final FourierSpectrum spectrum = view.getGraphSettings().getSpectrum();
        final ViewBox current = spectrumView.getZoomController().getCurrentZoom();
        // Default answer: the requested X range with the current Y range, returned unchanged
        // whenever no usable vertical fit is found below.
        ViewBox result = new ViewBox(start, end, current.getYMin(), current.getYMax());

        if (spectrum == null)
        {
            Log.log("Can't do autozoom with no spectrum loaded!");
            // This returns the current zoom as it is, including its own X range rather than the
            // requested start and end.
            return current;
        }

        // use data range as a prejudice to give us somewhere to start:
        final int startPoint = spectrumView.fractionToPixel(start);
        final int endPoint = spectrumView.fractionToPixel(end);
        double dataHigh = Double.NEGATIVE_INFINITY;
        double dataLow = Double.POSITIVE_INFINITY;
        
        // Only visible AbstractSpectrumPlot items contribute; any other canvas item is skipped,
        // and an empty item set leaves both limits infinite.
        for (final CanvasItem item : (SortedSet<CanvasItem>) spectrumView.getItems()) { 
            if (item instanceof AbstractSpectrumPlot) {
                final AbstractSpectrumPlot plot = (AbstractSpectrumPlot) item;
                if (! plot.isVisible()) continue;
                
                final DoubleRange found = plot.sampleRange(startPoint, endPoint);
                if (found.getUpper() > dataHigh) dataHigh = found.getUpper();
                if (found.getLower() < dataLow) dataLow = found.getLower();
            }
        }
        
        // Infinite limits mean no visible plot supplied a range, so result keeps the current Y
        // range.
        boolean okay = ! Double.isInfinite(dataHigh) && ! Double.isInfinite(dataLow);
        if (okay) {
            final Rectangle2D bounds = spectrumView.getDataBounds();
            final double top = bounds.getY();
            final double heightPixels = bounds.getHeight();
            // The sampled values are compared against the Y extent of the data bounds, where
            // bottom is the larger coordinate.
            final double bottom = top + heightPixels;
            
            // clip the data range to the view bounds:
            final double clippedDataHigh = Math.min(bottom, dataHigh);
            final double clippedDataLow = Math.max(top, dataLow);
            // Example: top 0, height 100, data low 20 and high 70 give topPercent 1 - 0.2 = 0.8
            // and bottomPercent (100 - 70) / 100 = 0.3.
            final double topPercent = 1 - (clippedDataLow - top) / heightPixels;
            final double bottomPercent = (bottom - clippedDataHigh) / heightPixels;
            
            // don't allow zooming to a horizontal line:
            okay = Math.abs(bottomPercent - topPercent) < 1E-13;
            // The padded box is built only when the two fractions differ by at least 1E-13;
            // otherwise result keeps the current Y range.
            if (! okay) {
                assert bottomPercent <= topPercent;
                
                final double window = topPercent - bottomPercent;
                // 30% more on bottom & 10% more on top:
                final double botPercent = bottomPercent - 0.30 * window;
                final double topP = topPercent + 0.10 * window;
                final double clampedBot = Math.max(0, botPercent);
                final double clampedTop = Math.min(1, topP);
                
                // fall back to the full vertical range if the bounds coincide;
                // this prevents zero zoom bounds
                final boolean bothZeroBounds = clampedBot == clampedTop;
                final double botVal = bothZeroBounds ? 0 : clampedBot;
                final double topVal = bothZeroBounds ? 1 : clampedTop;
                
                result = new ViewBox(start, end, botVal, topVal);
                
                // if the result is not a valid zoom, adjust it a limited number of times:
                int giveUp = 10;
                // The check runs while giveUp is 10 down to 0, so at most eleven rebuilds; if the
                // box is still invalid after that, it is returned anyway.
                while (giveUp >= 0 && ! spectrumView.getZoomController().isValidZoom(result)) {
                    result = new ViewBox(result, 0, 1, -0.5, +1.5);
                    --giveUp;
                }
            }
        }

        return result;
    }
    
    
    // ACTION
    
    public static class AutoZoomAction extends DelegatingAction
    {   
        // CONSTRUCTORS
        
        public AutoZoomAction(final ActionListener listener)
        {
            super(listener);
            
            // The name and accelerator come from CommonMessages; applyPending is called after all
            // four fields are assigned.
            name = CommonMessages.autoVerticalZoomActionName$;
            iconName = "/graphics/icons/common/graph/24x24/auto.vertical.zoom.png";
            actionCommandKey = "auto-zoom-command";
            acceleratorKey = GuiUtils.getKeyStroke(CommonMessages.autoVerticalZoomActionHotKey$);
    
            applyPending();
        }
    }
}
