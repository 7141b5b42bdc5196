package bratenia.ccma.e.license.action;

import bratenia.ccma.a.c.window.ClosingTask;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.e.license.action.command.ApplyLicenseTask;
import bratenia.util.command.Command;

import java.awt.event.ActionListener;

/**
 * Closing task for the license manager, with its Exit action.
 */
public final class LicenseActions extends ClosingTask 
{
    // Constructors

    public LicenseActions(final LicManApplication doc)
    {
        // The document passed here is the controller later handed to createPreTask.
        super(doc);
    }

    // Instance methods: ClosingTask abstract methods

    @Override
    protected Command createPreTask(final FrameController doc)
    {
        // Passing true marks this close as part of quitting, not of opening another license.
        return new ApplyLicenseTask((LicManApplication) doc, true);
    }

    // Nested types

    /**
     * The Exit action.
     */
    public static class ExitLicManAction extends DelegatingAction
    {
        public ExitLicManAction(final ActionListener listener)
        {
            super(listener);

            // initialize the action properties
            super.name = LicManMessages.exitLicManActionName$;
            // This key must match the command the listener handles to close the license manager.
            super.actionCommandKey = "close-licman-command";
            super.iconName = "/graphics/icons/common/24x24/exit.png";

            // Must run after the fields above are set, or the action is built with default values.
            applyPending();
        }
    }
}
