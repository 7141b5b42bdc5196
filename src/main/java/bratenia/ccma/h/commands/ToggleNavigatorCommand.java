/*
 * Shows or hides the navigator by flipping the show-navigator flag in a profile's settings each
 * time it runs, after checking that it is on the graphics thread. The nested menu action supplies
 * the toggle's name and its action command key.
 */
package bratenia.ccma.h.commands;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class ToggleNavigatorCommand extends SimpleCommand
{
    private final ProfileSettings    context;

    /**/

    public ToggleNavigatorCommand(ProfileSettings pContext)
    {
        super(true, false);

        // Rejects a null settings object, because run dereferences it directly.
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

        // Reads the current flag and then writes its inverse, so each run undoes the previous one.
        boolean show = !context.isShowNavigator();
        context.setShowNavigator(show);
    }

    /**/

    //
    // UI classes
    //

    static public class ToggleNavigatorItem extends DelegatingAction
    {
        public ToggleNavigatorItem(ActionListener pListener)
        {
            super(pListener);

            name      = ProfilerMessages.toggleClusterNavigatorActionName$;
            actionCommandKey = "toggle-show-navigator-command";

            applyPending();
        }
    }
}
