/*
 * Builds the launcher module by creating its command view, controller and window, and connecting
 * them to the frame framework. Closing is routed through a queued close task. The base class gets
 * the window through createFrame and the input handler through getInputController, and both return
 * the instances made in the constructor. setParams ignores its argument and only shows and raises
 * that window.
 */
package bratenia.ccma.launcher;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.launcher.command.LauncherCommands;
import bratenia.ccma.launcher.view.ModuleView;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;

/**
 * This class is the application controller for the launcher.
 */
public class LauncherApp extends FrameController {

    private final ModuleView commands;
    private final LauncherController controller;
    private final LauncherWindow window;

    /**
     * Instantiate the launcher.
     */
    public LauncherApp() {

        super(ModuleId.LAUNCHER);

        GraphicsThreads.checkGraphicsThread(false);

        // Created first because building the window adds a listener to this view and uses the
        // controller's exit command, so both must exist before the window.
        commands = new ModuleView(this);
        controller = new LauncherController(this);
        window = new LauncherWindow(this);

        installHierarchyListener();

        controller.start();
    }

    @Override
    public void dispose() {
        // The window's teardown removes its panel's listener from the command view, so the view is
        // disposed only after the window.
        controller.dispose();
        window.dispose();
        commands.dispose();
        super.dispose();
    }

    @Override
    public void stop() {
        getTaskRunner().execute(new LauncherCommands(this));

    }

    @Override
    public final void setParams(LaunchParams params) {
        GraphicsThreads.checkGraphicsThread(true);
        window.setVisible(true);
        window.toFront();
    }

    public LauncherController getController() {
        return controller;
    }

    public LauncherWindow getWindow() {
        return window;
    }

    public ModuleView getCommands() {
        return commands;
    }

    @Override
    protected Command findMenuAction(String actionCommand) {

        final Command action;

        // This key matches the actionCommandKey of the exit command, so that menu item runs the
        // same close task as stop().
        if (actionCommand.equals("close-launcher-command")) {
            action = new LauncherCommands(this);
        } else {
            action = super.findMenuAction(actionCommand);
        }

        return action;
    }

    @Override
    public InputController getInputController() {
        return getCommands();
    }

    @Override
    public ModuleFrame createFrame() {
        return getWindow();
    }
}
