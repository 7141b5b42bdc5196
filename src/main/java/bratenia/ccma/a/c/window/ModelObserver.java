package bratenia.ccma.a.c.window;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.command.Command;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.CommandListener;

/**
 * Generic listener to updating data bound components.
 *
 */
public abstract class ModelObserver
{
    private final FrameController controller;
    private StateListener modelListener = null;
    private CommandListener taskListener = null;
    private boolean disposed = false;


    /**
     * Constructor.
     *
     * @param controller The corresponding controller.
     */
    public ModelObserver(FrameController controller)
    {
        // Validate
        if (controller == null)
            throw new IllegalArgumentException();

        this.controller = controller;
        // Listeners are registered in the constructor, so events can reach onChange before start()
        // is called.
        registerListeners();
    }

    /**
     * Cleans up this instance, removing listeners.
     */
    public void dispose()
    {
        // The disposed flag is never set here, so start() does not reject a disposed instance.
        unregisterListeners();
    }

    /**
     * Method to start this instance.
     */
    public void start()
    {
        // Validate
        if (disposed)
            throw new IllegalStateException("You can't call this twice");
    }

    /**
     * Registers listeners on the model and task runner.
     */
    private void registerListeners()
    {
        final InputController model = controller.getInputController();
        final CommandInvoker taskRunner = controller.getTaskRunner();

        modelListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState state, String key)
            {
                // Both input-flag changes and executed commands route to the same onChange hook.
                onChange();
            }
        };
        model.addListener(modelListener);

        taskListener = new CommandListener()
        {
            @Override
            public void onCommand(Command command)
            {
                onChange();
            }
        };
        taskRunner.addListener(taskListener);
    }

    /**
     * Unregisters listeners.
     */
    private void unregisterListeners()
    {
        final InputController model = controller.getInputController();
        final CommandInvoker taskRunner = controller.getTaskRunner();

        model.removeListener(modelListener);
        taskRunner.removeListener(taskListener);
    }

    /**
     * Called whenever a change occurs. Subclasses should override.
     */
    protected void onChange()
    {
        // noop
    }
}
