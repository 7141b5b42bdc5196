/*
 * Computes the reference fingerprint of a pack or zip file the user picks and copies it to the
 * system clipboard. run asks chooseCompoundPack for a path, and that method sets the command
 * silent when nothing is picked. run then reads the UUID behind a progress dialog. It either warns
 * that no fingerprint can be calculated, or copies the UUID's text and confirms with a message
 * showing it.
 */
package bratenia.ccma.debug.libcommands;

import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
 * Lets the user choose a compound pack or zipfile and calculates its
 * reference fingerprint, copying it to the system clipboard.
 */
public final class FingerprintPack extends SimpleCommand
{
    public FingerprintPack( LibmanModule context )
    {
        super( false, false );

        // A null module is rejected with NullPointerException before it is stored.
        Preconditions.checkNotNull( context );

        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();

        Path path = chooseCompoundPack();
        // Nothing is read when the chooser returned no path or the command is already silent.
        if ( path != null && !isSilent() )
        {
            DelayDialog delayDialog = DelayDialog.show( "Reading compound pack...", context.getLibManWindow() );
            try
            {
                UUID uuid = ReferenceUuids.uuidOfPackfile( path );
                // The dialog is closed before either message is shown. The finally block closes it
                // again in case uuidOfPackfile throws.
                delayDialog.close();
                // A null UUID is the only failure checked here, and in that case the clipboard is
                // left untouched.
                if ( uuid == null )
                {
                    LoggedOptionPane.message( context.getLibManWindow(),
                                              "The fingerprint for this compound pack can't be calculated.",
                                              "Can't Calculate Fingerprint", JOptionPane.WARNING_MESSAGE );
                }
                else
                {
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    String text = uuid.toString();
                    StringSelection selection = new StringSelection( text );
                    // A null owner means no lostOwnership callback when another program later
                    // replaces the clipboard contents.
                    clipboard.setContents( selection, null );

                    String message = "The fingerprint \"" + uuid + "\"\n" +
                                     "has been copied to the system clipboard.";

                    LoggedOptionPane.message( context.getLibManWindow(),
                                              message,
                                              "Calculated Fingerprint", JOptionPane.INFORMATION_MESSAGE );
                }
            }
            finally
            {
                delayDialog.close();
            }
        }
    }

    /**
     * Returns the first chosen file, or null with the command set silent when the dialog returned
     * nothing. The assert requires the caller to be on the command thread.
     */
    private Path chooseCompoundPack()
    {
        Path retval;

        CommandInvoker invoker = context.getTaskRunner();
        LibManWindow parent = context.getLibManWindow();

        assert invoker.isOnCommandThread();
        GraphicsThreads.checkGraphicsThread( false );

        PackFileChooser chooser = new PackFileChooser();
        Path [] results = chooser.choose( parent );
        // Only the first selection is used, since this chooser is never switched to
        // multi-selection.
        if ( results.length > 0 )
            retval = results[ 0 ];
        else
        {
            retval = null;
            setSilent( true );
        }

        return retval;
    }

    private final LibmanModule context;

// inner classes:

    /**
     * The modal dialog used to choose the compound pack.
     */
    private final class PackFileChooser extends FileChooserBase
    {
// FileChooserBase methods:

        @Override
        protected ConfirmingFileChooser createChooser()
        {
            // The chooser lists both pack and zip files and labels its approve button for
            // fingerprinting.
            ConfirmingFileChooser chooser = FileChooser.openFileChooser( context.getSavePersister() );

            chooser.setApproveButtonText( "Fingerprint" );
            chooser.setDialogTitle( "Fingerpint Compound Pack" );
            PathFileChooser pathChooser = (PathFileChooser) chooser;
            PatternFileFilter pkFilter = new PatternFileFilter( "Pack/Zip Files",
                                                                FileType.PACK.getExtension(),
                                                                FileType.ZIP.getExtension() );
            pathChooser.setFilter( pkFilter );

            return chooser;
        }
    }

    public static class FingerprintCommand extends DelegatingAction
    {
        /**
         * The label, command key and icon are set before applyPending applies them.
         */
        public FingerprintCommand( ActionListener listener )
        {
            super( listener );

            name = "Fingerprint Compound Pack";
            actionCommandKey = "fngrprint-pack-command";
            iconName = "/graphics/icons/libman/24x24/fingerprint.png";

            applyPending();
        }
    }
}
