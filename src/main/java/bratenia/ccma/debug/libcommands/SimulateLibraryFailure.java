/*
 * Looks up a compound set in the shared CompoundLibrary under a UUID with both halves set to
 * Long.MAX_VALUE, then tells the user the library connection is broken. If the lookup returns a
 * set instead of null, the command throws a RuntimeException and shows no message.
 */
package bratenia.ccma.debug.libcommands;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.libman.LibmanModule;
import bratenia.util.Strings;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
 * Simulates a failure of the Library Database, making it impossible
 * to access any library memory structures.
 */
public final class SimulateLibraryFailure extends SimpleCommand
{
    public SimulateLibraryFailure ( LibmanModule context )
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

        // Provoke a failure by looking up a non-existent compoundset:
        UUID uuid = new UUID( Long.MAX_VALUE, Long.MAX_VALUE );
        CompoundSet cset = CompoundLibrary.getInstance().getCompoundSet( uuid );
        if ( cset != null )
            throw new RuntimeException( "that method call should have failed!" );

        // Display a message:
        String message = Strings.wrapText( "The Library database connection is broken.  All attempts " +
                                           "to access the compound library will now fail.", 60, 0 );
        // This message is reached only when the lookup above returned null.
        LoggedOptionPane.message( context.getLibManWindow(), message, "Simulated Library Failure", JOptionPane.INFORMATION_MESSAGE );
    }

    private final LibmanModule context;

// inner classes:

    /** Causes the Library Database to break */
    public static class BreakLibDbCommand extends DelegatingAction
    {
        /**
         * The label, command key and icon are stored first and then applied by applyPending.
         */
        public BreakLibDbCommand( ActionListener listener )
        {
            super( listener );

            this.name = "Break Library Database";
            this.actionCommandKey = "break-libdb-command";
            this.iconName = "/graphics/icons/common/24x24/debug.yellow.png";

            applyPending();
        }
    }
}
