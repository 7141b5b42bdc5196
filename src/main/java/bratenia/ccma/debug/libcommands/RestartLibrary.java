/*
 * Reinitializes the shared CompoundLibrary instance behind a progress dialog and reports the
 * returned status in a message box. Only Status.OK counts as success, and any other status
 * produces the warning.
 */
package bratenia.ccma.debug.libcommands;

import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.libman.LibmanModule;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Restarts the Library Database and reports whether it succeeded.
 */
public final class RestartLibrary extends SimpleCommand
{
    public RestartLibrary( LibmanModule context )
    {
        super( false, false );

        // A null module is rejected with IllegalArgumentException before it is stored.
        if ( context == null )
            throw new IllegalArgumentException();

        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();

        DelayDialog delayDialog = DelayDialog.show( "Restarting...", context.getLibManWindow() );

        try
        {
            // The restart result comes back as a status value, and that value alone decides which
            // message is shown.
            CompoundLibrary.Status status = CompoundLibrary.getInstance().initialize();

            // Close and dispose the dialog before putting up the message:
            delayDialog.close();
            if ( status == CompoundLibrary.Status.OK )
            {
                String message = "Library Database restarted successfully.";
                String title = "Restarted Library";
                LoggedOptionPane.message( context.getLibManWindow(), message, title, JOptionPane.INFORMATION_MESSAGE );
            }
            else
            {
                String message = "Library Database could not be restarted.";
                String title = "Can't Initialize Library";
                LoggedOptionPane.message( context.getLibManWindow(), message, title, JOptionPane.WARNING_MESSAGE );
            }
        }
        finally
        {
            // The second close covers an exception from initialize. On the normal path the dialog
            // is already closed before the message.
            delayDialog.close();
        }
    }

    private final LibmanModule context;

// inner classes:

    /** Causes the Library Database to be restarted */
    public static class RestartLibDbCommand extends DelegatingAction
    {
        /**
         * The label, command key and icon are stored first and then applied by applyPending.
         */
        public RestartLibDbCommand( ActionListener listener )
        {
            super( listener );

            this.name = "Restart Library Database";
            this.actionCommandKey = "restart-libdb-command";
            this.iconName = "/graphics/icons/common/24x24/debug.green.png";

            applyPending();
        }
    }
}
