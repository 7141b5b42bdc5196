package bratenia.ccma.document.command;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.util.Strings;
import bratenia.util.command.Command;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

/**
 * A command that opens the document backing a window and allows the user to do work on the document.
 */
public abstract class OpenCommand extends SimpleCommand {

    /** unique path to a nonexistent file */
    public static final Path VIRTUAL_FILE_PATH = Paths
            .get( "asdfialkfjasdlkkdfjaslk/VIRTUAL_FILE" )
            .toAbsolutePath().normalize();

    private final AutosaveController controller;
    private final LaunchParams fileSource;

    private DelayDialog openedFile = null;

    /**
     * Creates a new object that opens the document backing a window.
     *
     * @param controller a module
     * @param fileSource file description
     *
     * @throws NullPointerException if controller or fileSource is null
     */
    public OpenCommand( AutosaveController controller, LaunchParams fileSource ) {
        super( false, false );

        Preconditions.checkNotNull( controller );
        Preconditions.checkNotNull( fileSource );

        this.controller = controller;
        this.fileSource = fileSource;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread( false );

        DocumentState state = controller.isVisible();
        String commandName = getClass().getName();
        boolean result = true;
        // Set only after closeExisting() runs, so an error before that point leaves the old
        // document open instead of closing it in the catch block.
        boolean needsCleanup = false;
        try {
            state.beginOperation( commandName );

            if ( !isSilent() ) {
                // Every step below rechecks isSilent(): prompts, the chooser, the close or the
                // open can cancel, and later steps must then be skipped.
                promptSaveBeforeOpen();
            }

            Path storageFile = null;
            if ( !isSilent() ) {
                storageFile = chooseFile();
            }

            if ( !isSilent() ) {
                validatePath( storageFile );
            }

            if ( !isSilent() ) {
                assert storageFile != null;
                String key = getFileName();
                // A null key shows no progress dialog.
                if ( key != null ) {
                    openedFile = openFile( key );
                }
            }

            if ( !isSilent() ) {
                controller.getTaskRunner().getUndoHistory().snapshot();
            }

            if ( !isSilent() ) {
                // The old document is closed only after a file has been chosen, so cancelling the
                // chooser keeps the current document.
                closeExisting();
                needsCleanup = true;
            }

            if ( !isSilent() ) {
                result = openDocument( storageFile );
                if ( !result ) {
                    // A failed open ends up silent with result false, so reportResult shows the
                    // cannot-open warning.
                    setSilent( true );
                }
            }

            if ( !isSilent() ) {
                updateDocumentState( storageFile );
                // Document state is set before the temporary source file is deleted, so its path
                // is recorded while the file still exists.
                validateOpened( storageFile );
            }

            if ( !isSilent() ) {
                if ( fileSource.isTemporary() && storageFile != null ) {
                    // Temporary sources are deleted once loaded; the document keeps the path in
                    // state.
                    PathUtil.deleteFile( storageFile );
                }
            }

            if ( !isSilent() ) {
                DocumentState.DocumentFile df = state.getFile();
                if ( df != null ) {
                    logOpening( df.getPath() );
                }
            }
        }

        // don't bubble up the exception
        catch ( Throwable t ) {
            Log.logWithCause( "Unexpected error while opening file: ", t );
            result = false;
            // cancel operation
            setSilent( true );

            // clean up
            if ( needsCleanup ) {
                // If the old document was already closed, the half-loaded one is closed too so the
                // module does not keep a partial document.
                Command cmd = createCloseCommand();
                controller.getTaskRunner().executeNow( cmd );
            }
        }
        finally {
            if ( openedFile != null ) {
                // The progress dialog is closed on every path, including failures.
                openedFile.close();
            }

            state.endOperation( commandName );
        }

        // common code to handle result
        reportResult( result );
    }

    /**
     * Returns the module.
     *
     * @return the module
     */
    protected AutosaveController getController() {
        assert controller != null;
        return controller;
    }

    /**
     * Retrieves file specified by source.
     *
     * @return file source
     */
    protected LaunchParams getFileSource() {
        return fileSource;
    }

    /**
     * Displays the appropriate prompt to whether to save before opening document.
     */
    protected void promptSaveBeforeOpen() {
        DocumentState state = controller.isVisible();
        DocumentFrame frame = controller.getPopupMenu();
        CommandInvoker invoker = controller.getTaskRunner();

        if ( state.isSaveProhibited() ) {
            int choice = LoggedOptionPane.confirmWithOptions( frame,
                    CommonMessages.openDocumentCantSaveCancelText$,
                    CommonMessages.openDocumentCantSaveCancelTitle$,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
            );

            // Only YES continues when saving is prohibited; NO or closing the dialog cancels the
            // open.
            if ( ( choice == JOptionPane.NO_OPTION ) || choice == JOptionPane.CLOSED_OPTION ) {
                setSilent( true );
            }
        }
        else if ( state.isModified() ) {
            int choice = LoggedOptionPane.confirm(
                    frame,
                    CommonMessages.openDocumentCheckForSaveText$,
                    CommonMessages.openDocumentCheckForSaveTitle$,
                    JOptionPane.YES_NO_CANCEL_OPTION
            );

            // closing the dialog counts as 'cancel'
            switch ( choice ) {
                // NO has no case, so opening continues and unsaved changes are discarded.
                case JOptionPane.CLOSED_OPTION:
                case JOptionPane.CANCEL_OPTION: {
                    setSilent( true );
                    break;
                }

                case JOptionPane.YES_OPTION: {
                    Command cmd = createSaveCommand();
                    if ( cmd == null ) {
                        throw new RuntimeException( "can't return null save command!" );
                    }
                    invoker.executeNow( cmd );
                    // A cancelled or failed save cancels the open.
                    if ( cmd.isSilent() ) {
                        setSilent( true );
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns a command that saves the subclass's current document.  It is run before opening the file if the user
     * chooses to save unsaved work on the document.
     *
     * @return a command that saves the subclass's document
     */
    protected abstract Command createSaveCommand();

    /**
     * Allows the user to choose a file, if requested.  Otherwise, uses the path of the file source.
     *
     * @return null when the user cancels this option
     */
    @SuppressWarnings({"ConstantConditions"})
    protected Path chooseFile() {
        Path choice = null;
        if ( !fileSource.shouldChooseFile() ) {
            // get path from params (if possible)
            choice = fileSource.getPath();
        }
        else {
            Path[] response = new ChooserAdapter().choose( controller.getPopupMenu() );
            // An empty chooser result means the user cancelled.
            if ( response.length > 0 ) {
                choice = response[ 0 ];
            }
            else {
                setSilent( true );
            }
        }
        if ( !isSilent() ) {
            assert choice != null;
        }

        return choice;
    }

    /**
     * The key used to notify the user that a specific file is being opened.
     *
     * @return a key to display to the user in a popup window while this file opens
     */
    @SuppressWarnings({"SameReturnValue"})
    protected abstract String getFileName();

    /**
     * Displays a dialog while the file opens, or updates its message.
     *
     * @param key file basename
     *
     * @return the dialog shown while the file opens
     */
    protected DelayDialog openFile( String key ) {
        if ( openedFile == null ) {
            // "*error" is shown as the dialog text if no key is given and no dialog exists yet;
            // later calls only update the message.
            openedFile = DelayDialog.show( key == null ? "*error" : key, controller.getPopupMenu() );
        }
        else if ( key != null ) {
            openedFile.setMessage( key );
        }

        return openedFile;
    }

    /**
     * Checks the chosen path.
     *
     * @param file file to verify
     */
    protected void validatePath( Path file ) {
        assert file != null;
    }

    /**
     * Closes an opened file (if available).
     */
    protected void closeExisting() {
        Command closeOld = createCloseCommand();
        if ( closeOld == null ) {
            throw new RuntimeException( "can't return null close command!" );
        }
        controller.getTaskRunner().executeNow( closeOld );
        // If the close was cancelled, for example by the save prompt, the open is cancelled too.
        if ( closeOld.isSilent() ) {
            setSilent( true );
        }
    }

    /**
     * Returns a command that closes the subclass' document.  This command will be run before loading the file
     * to open.
     *
     * @return a command that closes the subclass' document
     */
    protected abstract Command createCloseCommand();

    /**
     * Logs that this document has been opened.
     *
     * @param file path of the opened file
     */
    protected void logOpening( Path file ) {
        if ( file == null ) {
            file = Paths.get( "unknown" );
        }
        Log.log(
                Strings.centerWithFill( " " + controller.getModuleType().getModuleName().toUpperCase() + " OPENING: " + PathUtil.getBaseName( file ) + " ",
                        '=' )
        );
    }

    /**
     * Opens file at this path.
     *
     * @param path file to to open
     *
     * @return whether file was opened (false if invalid or cancelled)
     */
    protected abstract boolean openDocument( Path path );

    /**
     * Called after the file has been opened.
     *
     * @param file file that was opened
     */
    protected void validateOpened( Path file ) {
        assert file != null;
    }

    /**
     * Sets the initial loaded state for the module.
     *
     * @param path file that was opened
     */
    protected void updateDocumentState( Path path ) {
        Preconditions.checkNotNull( path );

        DocumentState state = controller.isVisible();
        // Without a supplied DocumentFile the path is recorded as read-only, so in DocumentFrame
        // its title and proxy icon treat it as read-only.
        DocumentState.DocumentFile df = ( fileSource.getDocumentFile() == null ) ?
                new DocumentState.DocumentFile( path, true ) : fileSource.getDocumentFile();
        state.setModified( fileSource.isModified() );
        state.setFile( df );

        // read only if the file exists but we don't have write access
        state.setReadOnly( Files.exists( df.getPath() ) && !Files.isWritable( df.getPath() ) );
    }

    /**
     * Updates the status bar with the command status.
     *
     * @param result whether file was successfully opened
     */
    protected void reportResult( boolean result ) {
        MessagePanel panel = controller.getSidePanel();
        if ( result ) {
            // result true while silent means the user cancelled: status bar only, no warning
            // dialog.
            if ( isSilent() ) {
                panel.setTextDelayed( CommonMessages.openDocumentCancelledStatusBarText$ );
            }
            else {
                panel.setTextDelayed( CommonMessages.openDocumentOKStatusBarText$ );
            }
        }
        else {
            LoggedOptionPane.message( controller.getPopupMenu(),
                    CommonMessages.openDocumentCannotOpenText$,
                    CommonMessages.openDocumentCannotOpenTitle$,
                    JOptionPane.WARNING_MESSAGE
            );
            panel.setTextDelayed( CommonMessages.openDocumentCancelledStatusBarText$ );
        }
    }

    /*===================================== HELPER CLASSES ========================================================*/

    /**
     * Directs files to open in a file dialog and returns the chosen filenames.
     */
    private final class ChooserAdapter extends FileChooserBase {

        public ChooserAdapter() {}

        /** {@inheritDoc} Extends the FileChooserBase class. */
        @Override
        protected ConfirmingFileChooser createChooser() {
            return createFileChooser();
        }
    }

    //===================================== FACTORY METHODS ======================================================//

    /**
     * Prompt for the file to open.
     *
     * @return file dialog for opening given file type
     */
    protected abstract ConfirmingFileChooser createFileChooser();
}
