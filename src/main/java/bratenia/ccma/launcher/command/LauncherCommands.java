package bratenia.ccma.launcher.command;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.a.c.window.ClosingTask;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.launcher.LauncherApp;

import java.awt.event.ActionListener;

/**
 * Commands for the launcher.
 */
public final class LauncherCommands extends ClosingTask {

    /**
     * Creates the close command for the given launcher.
     */
    public LauncherCommands(LauncherApp app) {
        super(app);
    }

    /**
     * Exits the launcher.
     */
    public static class ExitLauncherCommand extends DelegatingAction {

        /**
         * Sets the command's resource values.
         *
         * @param listener the receiver of the command's actions.
         */
        public ExitLauncherCommand(ActionListener listener) {
            super(listener);
            // applyPending must come after these fields are set, so that it picks up the name,
            // description, key and icon.
            name = ActivationText.exitLauncherActionName$;
            description = ActivationText.printf(ActivationText.exitLauncherActionToolTip$, ModuleId.LAUNCHER.getModuleName());
            // This must match the key tested in LauncherApp.findMenuAction.
            actionCommandKey = "close-launcher-command";
            iconName = "/graphics/icons/common/24x24/exit.png";
            applyPending();
        }
    }
}
