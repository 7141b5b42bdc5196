package bratenia.ccma.application.debug;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.f.processor.OverrideDialog;
import bratenia.util.command.NamedThread;
import bratenia.util.log.Log;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

final class EditPreferenceOverrides implements DebugKey
{
    /**
     * Returns the name of this debug key operation.
     *
     * @return the name of this debug key operation.
     */
    @Override
    public String getTitle()
    {
        return "Edit Preference Overrides";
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
        return "Launches a dialog that allows you to edit the contents of your " +
                "preferences.override file.";
    }

    /**
     * Goes ahead and does whatever it is this operation does.
     */
    @Override
    public void execute()
    {
        Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();

        // Kept to compare against the edited text so an unchanged file is not rewritten.
        final String originalContents = Prefs.getFileContents();
        final OverrideDialog dialog = new OverrideDialog(activeWindow, Prefs.getFileContents());
        // Opening another dialog while a modal dialog is up is skipped and only logged.
        boolean modalDialogShowing = activeWindow instanceof Dialog && ((Dialog)activeWindow).isModal();
        if (!modalDialogShowing)
        {
            // The dialog is shown on a new thread, so the key handler returns before the user
            // finishes editing.
            Thread thread = new NamedThread("PreferencesOverrideStarter", new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.show();
                    String newContents = (String)dialog.getValue();

                    // Saved only when not cancelled, non-null, and different once surrounding
                    // whitespace is trimmed.
                    if (!dialog.isCancelled() &&
                        newContents != null && !originalContents.trim().equals(newContents.trim()))
                    {
                        Prefs.setFileOverride(newContents);
                        Prefs.save();
                    }
                }
            });
            thread.start();
        }
        else
        {
            Log.log("Skipping Preferences Override dialog because a modal dialog is showing.");
        }
    }
}
