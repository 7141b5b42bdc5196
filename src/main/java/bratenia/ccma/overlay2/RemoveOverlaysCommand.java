/*
 * Removes one overlay by index or, with index -1, all of them, on the graphics thread, with entry
 * input blocked and the zoom selection saved and restored around the change. A static running flag
 * is set while a removal runs and is sampled when each command is constructed, so a command built
 * during another removal only logs and goes silent. An index no longer on the stack also makes the
 * command silent. The nested action supplies the menu name, key and icon.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

public final class RemoveOverlaysCommand extends OverlayCommand
{
    /**
     * Shared by all instances of this command.
     */
    private static boolean running = false;

    private final int overlayIndex;
    // whether another removal was already running when this command was created
    final boolean alreadyRunning = running;

    public RemoveOverlaysCommand(OverlayContext context)
    {
        this(context, -1);
    }

    public RemoveOverlaysCommand(OverlayContext context, int overlayIndex)
    {
        super(context);
        this.overlayIndex = overlayIndex;
    }

    @Override public void run()
    {
        super.run();

        if (alreadyRunning)
        {
            Log.log("-- Skipping remove overlay (command already running)");
            setSilent(true);
        }
        else try
        {
            running = true;
            removeOverlays();
        }
        finally
        {
            // Reset in finally so an exception during removal does not cause commands built later
            // to be skipped.
            running = false;
        }
    }

    private void removeOverlays()
    {
        // The false check matches the work below being handed to the graphics thread.
        GraphicsThreads.checkGraphicsThread(false);

        // -1 is the value the one-argument constructor passes.
        final boolean removeAll = overlayIndex == -1;
        saveSelection();
        setEntriesEnabled(true);
        try
        {
            GraphicsThreads.runOnGraphicsThread(new Runnable()
            {
                @Override public void run()
                {
                    final OverlayManager stack = getContext().getStackSlider().getStack();
                    if (removeAll)
                    {
                        // The count is read before removeAll empties the stack.
                        Log.log("-- Removed " + stack.size() + " overlays");
                        stack.removeAll();
                    }
                    else
                    {
                        if (stack.contains(overlayIndex))
                        {
                            final String name = stack.nameOf(overlayIndex);
                            Log.log("-- Removed overlay: " + name);
                            stack.remove(overlayIndex);
                        }
                        else
                        {
                            Log.log("-- Skipping remove overlay (already removed)");
                            setSilent(true);
                        }
                    }
                }
            });
        }
        finally
        {
            // Selection restore and input unblocking run even if removal throws, so the graph does
            // not stay blocked.
            restoreSelection();
            setEntriesEnabled(false);
        }
    }

	public static class RemoveOverlaysAction extends DelegatingAction
	{
        public RemoveOverlaysAction(OverlayContext context)
        {
            super(context);

            final boolean multiple = context.getStackSlider().isSliderVisible();
            // The plural name is used when the slider is visible.
            name = CommonMessages.pluralize(CommonMessages.removeOverlaysActionName$, multiple);
            // Matches the key OverlayContext.findMenuAction maps to RemoveOverlaysCommand.
            actionCommandKey = "remove-overlays-command";
            iconName = "/graphics/icons/common/24x24/remove.overlays.png";
            applyPending();
        }
	}
}
