package bratenia.ccma.document.command;

import bratenia.ccma.application.cache.AutoSaveCache;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.Strings;
import bratenia.util.command.Command;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import javax.swing.JOptionPane;

/**
 * A command that closes a document.  Subclasses must at least implement createSaveCommand() and needsSave() in
 * order to provide proper functionality.
 */
public abstract class CloseCommand extends SimpleCommand {

    private final AutosaveController controller;
    private final boolean promptToSave;

    /**
     * Creates a new object that closes the subclass' document when run.
     *
     * @param controller a module
     * @param prompt whether to prompt to save (true if unsure)
     *
     * @throws IllegalArgumentException if controller is null
     */
    public CloseCommand( AutosaveController controller, boolean prompt ) {
        super( false, false );

        // Unlike the sibling commands this rejects null with IllegalArgumentException rather than
        // NullPointerException.
        if ( controller == null ) {
            throw new IllegalArgumentException();
        }

        this.controller = controller;
        this.promptToSave = prompt;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread( false );

        DocumentState state = controller.isVisible();
        String commandName = getClass().getName();
        // The busy mark is keyed by the command's class name and always released in the finally
        // block, even if a step throws.
        state.beginOperation( commandName );
        try {
            // Each later step rechecks isSilent() because the save prompt or the save command can
            // cancel the close; once silent, the document and its history are left untouched.
            if ( !isSilent() && needsSave() ) {
                promptForSave();
            }

            // Dropping the cache entry keeps a closed document from being offered for autosave
            // recovery.
            if ( !isSilent() ) {
                // discard the autosave entry of this module
                AutoSaveCache.remove(
                        new AutoSaveCache.CacheKey( controller.getModuleType(), controller.hashCode() ) );
            }

            if ( !isSilent() ) {
                controller.getTaskRunner().getUndoHistory().snapshot();
            }

            if ( !isSilent() ) {
                // Logging runs before reset() so the file name is still available.
                logClosing();
            }

            if ( !isSilent() ) {
                // reset() runs on the graphics thread, while resetState() below uses the state
                // setters directly; both leave the document unmodified, unbacked and writable.
                controller.isVisible().reset();
                doClose();
            }

            if ( !isSilent() ) {
                resetState();
            }
        }
        finally {
            state.endOperation( commandName );
        }
    }

    /**
     * Gets the module.
     *
     * @return the module
     */
    protected AutosaveController getController() {
        assert controller != null;
        return controller;
    }

    /**
     * Displays the appropriate prompt to whether to save if document is improperly saved or needs saving.
     */
    protected void promptForSave() {
        CommandInvoker invoker = controller.getTaskRunner();
        DocumentFrame frame = controller.getPopupMenu();
        DocumentState state = controller.isVisible();

        // With prompting off, a dirty document is closed without asking and unsaved changes are
        // lost.
        if ( promptToSave ) {

            if ( state.isSaveProhibited() ) {
                int choice = LoggedOptionPane.confirmWithOptions( frame,
                        CommonMessages.closeDocumentCantSaveCancelText$,
                        CommonMessages.closeDocumentCantSaveCancelTitle$,
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE
                );

                // Only an explicit YES continues when saving is prohibited; NO or dismissing the
                // dialog cancels the close.
                if ( ( choice == JOptionPane.NO_OPTION ) || choice == JOptionPane.CLOSED_OPTION ) {
                    setSilent( true );
                }
            }
            else if ( state.isModified() ) {
                int choice = LoggedOptionPane.confirm(
                        frame,
                        CommonMessages.closeDocumentOfferSaveText$,
                        CommonMessages.closeDocumentOfferSaveTitle$,
                        JOptionPane.YES_NO_CANCEL_OPTION
                );

                // closing the dialog counts as 'cancel'
                switch ( choice ) {
                    case JOptionPane.CLOSED_OPTION:
                    // NO falls through the switch with no case, so the close goes on without
                    // saving.
                    case JOptionPane.CANCEL_OPTION: {
                        setSilent( true );
                        break;
                    }

                    case JOptionPane.YES_OPTION: {
                        Command cmd = createSaveCommand();
                        invoker.executeNow( cmd );
                        // A cancelled or failed save cancels the close, so edits are not dropped.
                        if ( cmd.isSilent() ) {
                            setSilent( true );
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Logs that this document was closed.
     */
    protected void logClosing() {
        DocumentState.DocumentFile df = controller.isVisible().getFile();
        // Untitled documents are not logged.
        if ( df != null ) {
            String relativePath = PathUtil.getBaseName( df.getPath() ).toString();
            Log.log(
                    Strings.centerWithFill( " " + controller.getModuleType().getModuleName().toUpperCase() + " CLOSING: " + relativePath + " ",
                            '=' )
            );
        }
    }

    /**
     * Resets the module state.  Document is no longer readonly, no longer modified, and has no assigned location.
     */
    protected void resetState() {
        DocumentState state = controller.isVisible();
        state.setModified( false );
        state.setFile( (DocumentState.DocumentFile) null );
        state.setReadOnly( false );
    }

    //===================================== FACTORY METHODS ======================================================//

    /**
     * Returns a command that saves the subclass' document, should the user wish.
     *
     * @return a command to save the subclass' document
     */
    protected abstract Command createSaveCommand();

    /**
     * Returns whether the subclass' document requires saving.
     *
     * @return whether the document needs saving
     */
    protected abstract boolean needsSave();

    /**
     * Executes any tasks that must be completed when the subclass' document is explicitly closed.
     */
    protected abstract void doClose();
}
