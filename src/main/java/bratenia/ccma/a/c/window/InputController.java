package bratenia.ccma.a.c.window;

import bratenia.ccma.state.FlagSet;
import bratenia.ccma.state.ObservableState;
import bratenia.util.command.GraphicsThreads;

/**
 * Controller for intercepting and processing user input events. This
 * controller incorporates a <code>FlagSet</code> to track user input.
 *
 */
public class InputController extends ObservableState
{
    private final FrameController frameController;
    private final FlagSet inputListener = new FlagSet()
    {
        @Override
        public void onFlagsChanged(boolean hasFlags)
        {
            // Ensure that we're on the graphics thread and notify listeners.
            GraphicsThreads.checkGraphicsThread(true);
            // The key "user_input" is what listeners see on every flag change.
            InputController.this.notifyListeners("user_input");
        }
    };


    /**
     * Constructor.
     *
     * @param frameController The controller of this model.
     */
    public InputController(FrameController frameController)
    {
        if (frameController == null)
        {
            throw new IllegalArgumentException();
        }
        this.frameController = frameController;
    }

    /**
     * A reference to the FrameController controlling this model
     * {@code
     * FrameController}
     */
    public FrameController getController()
    {
        assert frameController != null;
        return frameController;
    }

    /**
     * Returns true if no input requirements are set; otherwise false. If no
     * listeners have called <code>pushInput()</code> then this method will
     * return true.
     *
     * @return True if no input requirements are set.
     */
    public boolean hasPendingInput()
    {
        // Despite its name, this returns true when no flags are set, that is, when input is free.
        return !inputListener.hasFlags();
    }

    /**
     * Adds an input requirement. Listeners are notified on the graphics
     * thread when the set of requirements changes. Every call should
     * eventually be matched by a call to {@link #popInput(String)}.
     *
     * @param name The identifier of the user input requirement to add.
     */
    public void pushInput(final String name)
    {
        // Flag changes are made on the UI thread so onFlagsChanged passes its graphics-thread
        // check.
        runOnUiThread(() -> inputListener.addFlag(name));
    }

    /**
     * Removes an input requirement.
     *
     * @param name The identifier of the user input requirement to remove.
     * @see #pushInput(String)
     */
    public void popInput(final String name)
    {
        // Pops the flag by name; it must match the name given to pushInput.
        runOnUiThread(() -> inputListener.removeFlag(name));
    }
}
