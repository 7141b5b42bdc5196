package bratenia.ccma.application.debug;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.util.log.Log;

/**
 * Toggles user input enablement on and off for the focused module.
 */
class ToggleUserInputEnablement implements DebugKey
{
    /**
     * Returns the name of this debug key operation.
     *
     * @return the name of this debug key operation.
     */
    @Override
    public String getTitle()
    {
        return "Toggle User Input Enablement";
    }

    /**
     * Returns a human-readable description of this debug key operation.  This should
     * describe purpose and impact.
     *
     * @return the description of this debug key operation.
     */
    @Override
    public String getDescription()
    {
        return "Toggles user input enablement on and off for the currently " +
                "focused module, if it supports standard user enablement.";
    }

    /**
     * Goes ahead and does whatever it is this operation does.
     */
    @Override
    public void execute()
    {
        FrameController focusedEditor = ModuleLauncher.getInstance().getFocusedEditor();
        // Does nothing, and logs nothing, when no editor has focus.
        if (focusedEditor != null)
        {
            InputController inputController = focusedEditor.getInputController();
            // Pending input is taken as enabled; pushing and popping use this class name as the
            // token so they pair up.
            boolean wasEnabled = inputController.hasPendingInput();
            if (wasEnabled)
            {
                inputController.pushInput(getClass().getName());
            }
            else
            {
                inputController.popInput(getClass().getName());
            }

            Log.log((wasEnabled ? "Disabled " : "Enabled ") +
                    "user input for " + focusedEditor.getModuleType().getModuleName());
        }
    }
}
