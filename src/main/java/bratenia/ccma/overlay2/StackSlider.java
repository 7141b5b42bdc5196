/*
 * Graph settings that own the overlay stack and the StackModel built over it, both created once in
 * the constructor. Slider visibility is fixed at construction, while the stack-slider-on flag
 * changes on the UI thread and notifies listeners only when the value changes. reset and dispose
 * both empty the stack, reset doing so on the graphics thread.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.overlay.command.StackModel;
import bratenia.util.command.GraphicsThreads;

public abstract class StackSlider extends GraphSettings
{
    private final OverlayManager stack;
    private final StackModel stackHandler;

    private final boolean sliderVisible;
    private boolean stackSliderOn = false;

    public StackSlider(OverlayContext context, boolean sliderVisible)
    {
        super(context);
        this.sliderVisible = sliderVisible;
        stack = new OverlayManager();
        stackHandler = new StackModel(stack);
    }

    @Override public void dispose()
    {
        stack.clear();
        super.dispose();
    }

    @Override public void reset()
    {
        super.reset();
        // Overlays are removed on the graphics thread, after the base settings reset.
        GraphicsThreads.runOnGraphicsThread(new Runnable() { @Override public void run() { getStack().removeAll(); } });
    }

    public final boolean isSliderVisible()
    {
        return sliderVisible;
    }

    public boolean isStackSliderOn()
    {
        return stackSliderOn;
    }

    public void setStackSliderOn(final boolean stackSliderOn)
    {
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                // The comparison runs inside the task, so it checks the value current when the
                // task runs; setting the same value twice notifies once.
                if (StackSlider.this.stackSliderOn != stackSliderOn)
                {
                    StackSlider.this.stackSliderOn = stackSliderOn;
                    notifyListeners("shw_stck_slidr");
                }
            }
        });
    }

    /**
     * Whether the shown spectrum can take overlays: with the slider, a real spectrum and not the
     * empty placeholder (the only ready one); without it, the single overlay takes the place of
     * whichever spectrum is shown.
     */
    public boolean isSpectrumReady()
    {
        return getSpectrum() != null && (!isSliderVisible() || !getSpectrum().isReady());
    }

    public final OverlayManager getStack()
    {
        assert stack != null;
        return stack;
    }

    public final StackModel getStackHandler()
    {
        assert stackHandler != null;
        return stackHandler;
    }
}
