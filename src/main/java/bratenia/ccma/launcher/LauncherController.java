package bratenia.ccma.launcher;

import bratenia.ccma.a.c.window.ModelObserver;
import bratenia.ccma.launcher.command.LauncherCommands;

/**
 * Controller for the LauncherApp.
 *
 * Client code can obtain the exitCommand that is used for manually exiting the
 * launcher, for example in response to user input.
 */
public final class LauncherController extends ModelObserver {

    /**
     * For exiting the launcher programatically.
     */
    public final LauncherCommands.ExitLauncherCommand exitCommand;

    /**
     * Instantiate a LauncherController.
     */
    public LauncherController(LauncherApp app) {
        super(app);
        // Created before the window, which adds this command as the exit button.
        exitCommand = new LauncherCommands.ExitLauncherCommand(app);
        // Registration and unregistration are currently empty, so onChange has no listeners
        // feeding it.
        registerListeners();
    }

    /**
     * Free up the resources held by this object.
     */
    @Override
    public void dispose() {
        unregisterListeners();
        super.dispose();
    }

    /**
     * Register to listen for application-required changes.
     */
    private void registerListeners() {

    }

    /**
     * Unregister the listeners this has registered.
     */
    private void unregisterListeners() {

    }

    /**
     * Update the launcher if any of its listeners have changed.
     */
    @Override
    protected void onChange() {
    }
}
