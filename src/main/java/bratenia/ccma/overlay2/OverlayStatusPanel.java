/*
 * Status overlay that, in overlay mode, reports on the single stacked overlay rather than the base
 * data and formats the area line with overlay wording. Changing the mode invalidates the layout
 * and repaints the canvas, and only when the value actually changes.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.a.c.b.selection.RegionStatusOverlay;

public abstract class OverlayStatusPanel extends RegionStatusOverlay
{
    private boolean overlayMode = false;

    protected OverlayStatusPanel(OverlayContext context)
    {
        super(context);
    }

    public void setOverlayMode(boolean overlayMode)
    {
        if (overlayMode != this.overlayMode)
        {
            this.overlayMode = overlayMode;

            invalidate();
            getCanvas().repaint();
        }
    }

    /**
     * The cast holds because the constructor takes an OverlayContext as the model.
     */
    public OverlayContext getContext() { return (OverlayContext)super.getModel(); }

    // In overlay mode the data model is the single overlay on the stack, if there is exactly one.
    @Override protected FourierSpectrum getDataModel()
    {
        FourierSpectrum result = null;
        if (overlayMode)
        {
            OverlayManager stack = getContext().getStackSlider().getStack();
            // With zero or several overlays the result stays null; with one, sortedIds().first()
            // is that only id.
            if (stack.size() == 1)
            {
                int id = stack.sortedIds().first().intValue();
                result = stack.specOf(id);
            }
        }
        else result = super.getDataModel();
        return result;
    }

    @Override protected String formatSpectrumArea(String referenceName)
    {
        if (overlayMode) return CommonMessages.printf(CommonMessages.overlayStatusLinesSpectrumArea$, referenceName);
        else return super.formatSpectrumArea(referenceName);
    }

    /**
     * No recursion here: getContext calls super.getModel, not this override.
     */
    @Override public GraphViewBase getModel()
    {
        return getContext();
    }
}
