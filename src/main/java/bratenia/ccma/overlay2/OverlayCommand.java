/*
 * Base for overlay commands that run off the graphics thread and reach the overlay view through
 * OverlayContext. Subclasses bracket their work as RemoveOverlaysCommand does: saveSelection and
 * setEntriesEnabled(true) before the change, restoreSelection and setEntriesEnabled(false) after
 * it. The zoom bounds are captured on the graphics thread, and the restore resets the zoom and
 * zooms back to those bounds. A volatile flag records cancellation.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.ccma.graph.zoom.ZoomController.ZoomMode;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

abstract class OverlayCommand extends SimpleCommand
{
    private final OverlayContext context;
    private Object savedSelection = null;
    /**
     * Volatile so a cancellation set on one thread is seen by a command running on another.
     */
    private volatile boolean cancelled = false;

    public OverlayCommand(OverlayContext context)
    {
        super(false, false);
        if (context == null) throw new IllegalArgumentException();
        this.context = context;
    }

    /**
     * @return true once the command was cancelled, by the user or because there was nothing to do.
     */
    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    protected boolean isSliderVisible()
    {
        return context.getStackSlider().isSliderVisible();
    }

    /**
     * true blocks input to the overlay graph and false unblocks it; the two calls must be paired,
     * since OverlayEntries pushes and pops one input key.
     */
    protected void setEntriesEnabled(final boolean enabled)
    {
        GraphicsThreads.runOnGraphicsThread(new Runnable()
        {
            @Override public void run()
            {
                context.getOverlayEntries().setEnabledState(enabled);
            }
        });
    }

    protected OverlayEntries getOverlayEntries()
    {
        return context.getOverlayEntries();
    }

    protected OverlayContext getContext()
    {
        return context;
    }

    protected void saveSelection()
    {
        GraphicsThreads.runOnGraphicsThread(new Runnable()
        {
            @Override public void run()
            {
                savedSelection = getOverlayEntries().getZoomController().getZoomBounds();
            }
        });
    }

    protected void restoreSelection()
    {
        // Does nothing if no bounds were saved.
        if (savedSelection != null)
        {
            GraphicsThreads.invokeLater(new Runnable()
            {
                @Override public void run()
                {
                    final ZoomController zoom = getOverlayEntries().getZoomController();
                    // History is cleared and the view reset to full before zooming to the saved
                    // data bounds, so the result is the saved region and the removal leaves no
                    // undo steps in the zoom history.
                    zoom.clearHistory();
                    zoom.setZoom(ViewBox.FULL, ZoomMode.NONE, false);
                    zoom.zoomToData(savedSelection, ZoomMode.SINGLE, false);
                    // Cleared after use so stale bounds are not reapplied by a later restore.
                    savedSelection = null;
                    getOverlayEntries().repaint();
                    getContext().getSettings().setInteractive(true);
                }
            });
        }
    }
}
