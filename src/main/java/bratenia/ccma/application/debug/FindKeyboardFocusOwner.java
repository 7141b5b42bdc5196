package bratenia.ccma.application.debug;

import bratenia.util.log.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JComponent;

/** Logs the component that currently owns the keyboard focus and its window. */
class FindKeyboardFocusOwner implements DebugKey
{
    @Override
    public String getTitle()
    {
        return "Find Keyboard Focus Owner";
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
        return "Prints out the name of the component (and owning window) that " +
                "currently has keyboard focus, if there is one.";
    }

    /**
     * Goes ahead and does whatever it is this operation does.
     */
    @Override
    public void execute()
    {
        final KeyboardFocusManager keyboardFocusManager =
                KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component focusOwner = keyboardFocusManager.getFocusOwner();
        Window focusWindow = null;
        if (focusOwner instanceof JComponent)
        {
            // Only Swing components are traced to their top-level window; a plain AWT focus owner
            // logs its window as null.
            Container topContainer = ((JComponent)focusOwner).getTopLevelAncestor();
            if (topContainer instanceof Window)
            {
                focusWindow = (Window)topContainer;
            }
        }

        // Both names stay null when there is no focus owner or window, and print as "null".
        String focusOwnerName =
                focusOwner == null ? null : focusOwner.getClass().getSimpleName();
        String focusWindowName =
                focusWindow == null ? null : focusWindow.getClass().getSimpleName();

        // A window that owns focus itself is logged without an enclosing window.
        if (focusOwner instanceof Window)
        {
            Log.log("Current focus owner: " + focusOwnerName);
        }
        else
        {
            Log.log("Current focus owner: " + focusOwnerName + " (in " + focusWindowName + ")");
        }
    }
}
