/*
 * Binds the add, remove and stack overlay actions to an overlay view and recomputes their enabled
 * state on each change notification from the base binder. Every action needs the slider to have a
 * spectrum that isSpectrumReady accepts; add also needs OverlayAction.canAddMore, while remove and
 * stack also need a non-empty stack.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.graph.view.GraphActionBinder;
import bratenia.ccma.overlay.command.StackOverlaysTask;

public class OverlayActions extends GraphActionBinder
{
    public final OverlayAction.OverlayCommand addAction;
    public final RemoveOverlaysCommand.RemoveOverlaysAction removeAction;
    public final StackOverlaysTask.StackOverlaysCommand stackAction;

    private final OverlayContext context;

    public OverlayActions(OverlayContext context)
    {
        super(context);
        addAction = new OverlayAction.OverlayCommand(context);
        removeAction = new RemoveOverlaysCommand.RemoveOverlaysAction(context);
        stackAction = new StackOverlaysTask.StackOverlaysCommand(context);
        this.context = context;
        registerListeners();
    }

    /**
     * Listeners are unregistered before the base binder is disposed.
     */
    @Override public void dispose()
    {
        unregisterListeners();
        super.dispose();
    }

    private void registerListeners()
    {
    }

    private void unregisterListeners()
    {
    }

    @Override protected void onChange()
    {
        super.onChange();
        final StackSlider slider = context.getStackSlider();
        // This shared condition gates all three actions, so with no ready spectrum every one is
        // disabled whatever the stack holds.
        boolean enabled = slider.getSpectrum() != null && slider.isSpectrumReady();
        addAction.setEnabled(enabled && OverlayAction.canAddMore(context));
        removeAction.setEnabled(enabled && slider.getStack().size() > 0);
        stackAction.setEnabled(enabled && slider.getStack().size() > 0);
    }
}
