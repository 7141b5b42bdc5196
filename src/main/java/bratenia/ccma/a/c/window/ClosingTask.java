package bratenia.ccma.a.c.window;

import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.SimpleCommand;

/**
 * A command to handle closing a module.
 *
 */
public abstract class ClosingTask extends SimpleCommand
{
    private final FrameController controller;


    /**
     * Constructor.
     *
     * @param controller The controller.
     */
    protected ClosingTask(FrameController controller)
    {
        // The flags passed here are defined by SimpleCommand and are left as they stand.
        super(false, false);
        if (controller == null)
            throw new IllegalArgumentException("received null parameter");
        this.controller = controller;
    }

    @Override
    public final void run()
    {
        super.run();

        // Block further user input while the module closes.
        final InputController inputController = controller.getInputController();
        final ModuleFrame frame = controller.createFrame();
        final CommandInvoker invoker = controller.getTaskRunner();
        final String className = getClass().getName();
        // The class name is the input flag key; it is popped only in the silent branch below, so a
        // non-silent close keeps input blocked while the frame is torn down.
        inputController.pushInput(className);

        // Run the optional pre-close command immediately.
        Command preTask = createPreTask(controller);
        boolean tempSilent = false;
        if (preTask != null)
        {
            // executeNow runs the pre-task before removeFrame is queued, so its silent flag is
            // known when removeFrame is built.
            invoker.executeNow(preTask);
            tempSilent = preTask.isSilent();
        }
        // A final copy is needed because the anonymous command below captures it.
        final boolean silent = tempSilent;
        Command removeFrame = new SimpleCommand(true, false)
        {
            @Override
            public void run()
            {
                // Unless the pre-close command was silent, hide and release the
                // frame; otherwise give input back to the user.
                if (!silent)
                {
                    frame.setVisible(false);
                    // Stops the task runner, decrements the open count and notifies close
                    // listeners.
                    controller.dispose();
                    GuiUtils.cleanupHeap(1000L);
                }
                else
                {
                    inputController.popInput(className);
                }
            }
        };
        invoker.execute(removeFrame);

        // The closing task reports silent if either the pre-task or the remove command did.
        if (silent || removeFrame.isSilent())
        {
            setSilent(true);
        }
    }

    /**
     * Returns a command to execute before the frame is removed, or
     * <code>null</code> if none.
     *
     * @param controller The controller.
     */
    protected Command createPreTask(FrameController controller)
    {
        // Default has no pre-task; subclasses override to return one.
        assert controller != null;
        return null;
    }
}
