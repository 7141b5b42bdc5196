/*
 * Flips the enforce-transforms flag in a profile's settings each time it runs, after checking that
 * it is on the graphics thread. The nested menu action carries the toggle's name and a keyboard
 * accelerator, both read from the profiler message resources.
 */
package bratenia.ccma.h.commands;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class EnforceXformCommand extends SimpleCommand
{
    private final ProfileSettings context;

    /**/

    public EnforceXformCommand(ProfileSettings pContext)
    {
        super(true, false);

        // The settings object is required because run reads and writes it without checking.
        if (pContext == null)
            throw new IllegalArgumentException("received null parameter");

        context = pContext;
    }

    /**/

    @Override
    public void run()
    {
        super.run();

        GraphicsThreads.checkGraphicsThread(true);

        // Reads the flag and then writes its inverse, so running the command twice restores the
        // original value.
        boolean enforce = !context.isEnforceTransforms();
        context.setEnforceTransforms(enforce);
    }

    /**/

    //
    // UI classes
    //

    static public class EnforceXformItem extends DelegatingAction
    {
        public EnforceXformItem(ActionListener pListener)
        {
            super(pListener);

            name        = ProfilerMessages.toggleEnforceXformWindowsActionName$;
            actionCommandKey   = "toggle-enforce-xformw-command";

            // The accelerator comes from a message resource, so the hot key is set there rather
            // than in this code.
            acceleratorKey = GuiUtils.getKeyStroke(ProfilerMessages.toggleEnforceXformWindowsActionHotKey$);

            applyPending();
        }
    }
}
