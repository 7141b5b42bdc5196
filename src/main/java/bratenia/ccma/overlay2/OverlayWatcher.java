/*
 * Mirror panel that requests an update whenever an overlay is added to or removed from the stack,
 * or the stack handler reports a total or value change. Listeners are attached in the constructor
 * and detached in dispose through the stored instances.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.graph.mirror.MirrorPanel;
import bratenia.ccma.overlay.command.StackListener;

import java.nio.file.Path;

public class OverlayWatcher extends MirrorPanel
{
    private final OverlayContext context;
    private OverlayListener overlayListener;
    private StackListener valueListener;

    public OverlayWatcher(OverlayContext context)
    {
        super(context);
        if (context == null) throw new IllegalArgumentException();

        this.context = context;

        attachListeners();
    }

    @Override
    public void dispose()
    {
        detachListeners();
        super.dispose();
    }

    private void attachListeners()
    {
        overlayListener = new NoOpOverlayListener()
        {
            @Override public void onAdded(int id, String name, FourierSpectrum data, Path filepath) { requestUpdate(false); }
            @Override public void onRemoved(int id) { requestUpdate(false); }
        };
        // The stack and handler come from final getters over fields set once in StackSlider, so
        // detach reaches the same objects registered here.
        context.getStackSlider().getStack().addListener(overlayListener);

        valueListener = new StackListener()
        {
            @Override public void onTotalChanged(double value) { requestUpdate(false); }
            @Override public void onValueChanged(int position, double value) { requestUpdate(false); }
        };
        context.getStackSlider().getStackHandler().addListener(valueListener);
    }

    private void detachListeners()
    {
        context.getStackSlider().getStack().removeListener(overlayListener);
        context.getStackSlider().getStackHandler().removeListener(valueListener);
    }
}
