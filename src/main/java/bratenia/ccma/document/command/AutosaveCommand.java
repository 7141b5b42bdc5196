package bratenia.ccma.document.command;

import bratenia.ccma.application.cache.AutoSaveCache;
import bratenia.ccma.application.cache.PathStorer;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

/**
 * A command that saves a document implicitly.  It does not prompt the user for a filename.  It is also quiet when it
 * completes, unless autosave notifications are enabled.
 */
public abstract class AutosaveCommand extends SimpleCommand {

    //==================================== INSTANCE VARIABLES ======================================================//

    private final AutosaveController controller;
    /**
     * Tri-state flag where null means run() has not finished yet, so succeeded() can tell "not
     * run" apart from success or failure.
     */
    private Boolean failed = null;

    //===================================== CONSTRUCTORS =========================================================//

    /**
     * Creates a new object that saves a module's current document to a temporary file.
     *
     * @param controller a module
     *
     * @throws NullPointerException if controller is null
     */
    protected AutosaveCommand( AutosaveController controller ) {
        super( false, false );

        Preconditions.checkNotNull( controller );
        this.controller = controller;
    }

    //===================================== METHODS ==============================================================//

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        super.run();

        // Autosave writes the file off the GUI thread, so calling run() from the graphics thread
        // is rejected.
        GraphicsThreads.checkGraphicsThread( false );

        try {
            DocumentState state = controller.isVisible();
            DocumentState.DocumentFile file = state.getFile();
            // An untitled document (no file) or one without unsaved changes gets no autosave
            // entry.
            if ( file != null && state.isModified() ) {
                PathStorer storer = createAutosaveHandler( controller );
                // The cache key pairs the module id with this controller's identity hash, so two
                // windows of the same module keep separate autosave entries.
                AutoSaveCache.put( new AutoSaveCache.CacheKey( controller.getModuleType(),
                        controller.hashCode() ), file, storer );

                // notify user of autosave, if requested
                if ( Prefs.getBoolean( "platform.autosave.notifications" ) ) {
                    // The status bar is Swing state, so the message is queued onto the graphics
                    // thread.
                    GraphicsThreads.invokeLater( new Runnable() {
                        @Override
                        public void run() {
                            // Silence is checked when the queued task runs, not when it was
                            // queued, so a command silenced in between posts no message.
                            if ( !isSilent() ) {
                                controller.getSidePanel().setTextDelayed( CommonMessages.saveDocumentAutosaveStatusBarText$ );
                            }
                        }
                    } );
                }
            }
            failed = false;
        }
        catch ( Throwable t ) {
            // Failure is recorded before rethrowing, so callers that catch the exception still see
            // succeeded() return false.
            failed = true;
            throw new RuntimeException( t );
        }
    }

    /**
     * Whether the autosave succeeded.
     *
     * @return autosave success
     *
     * @throws IllegalStateException if the command hasn't been run yet
     */
    public boolean succeeded() {
        // Stays null if run() never reached either assignment.
        if ( failed == null ) {
            throw new IllegalStateException( "Command hasn't been run yet" );
        }
        return !failed;
    }

    //===================================== FACTORY METHODS ======================================================//

    /**
     * Creates a handler for the autosave file.
     *
     * @param controller origin module
     *
     * @return autosave handler
     */
    protected abstract PathStorer createAutosaveHandler( AutosaveController controller );
}
