package bratenia.ccma.document.command;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.state.FlagSet;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Objects;

/**
 * <p>
 * Contains UI-friendly document information, specifically for
 * commands that open or close documents.
 * </p><p><B>Concurrency: GUI</B>
 * </p>
 */
public class DocumentState extends SidebarState {

    /** name to use for untitled documents */
    public static final String defaultUnbackedFilename =
            CommonMessages.moduleStateDefaultUnbackedFilename$;

    /**
     * Null stands for "no backing file"; getFile() callers must handle null.
     */
    private static final DocumentFile NO_FILE = null;

    private boolean needsSave = false;
    private boolean readOnly = false;
    private DocumentFile file = NO_FILE;

    private final FlagSet saveProhibitedListener = new FlagSet() {
        @Override
        public void onFlagsChanged( boolean hasFlags ) {
            // Flag-change notification must already be on the graphics thread; listeners rely on
            // it.
            GraphicsThreads.checkGraphicsThread( true );
            notifyListeners( "doc_sv_prohibited" );
        }
    };

    /**
     * Creates a document state for the given controller.
     *
     * @param controller controller object
     */
    public DocumentState( AutosaveController controller ) {
        super( controller );
    }

    /**
     * Resets any state flags back to default.
     */
    public void reset() {
        // Clears every flag, including all save-prohibition reasons, in one graphics-thread task.
        GraphicsThreads.runOnGraphicsThread( new Runnable() {
            @Override
            public void run() {
                setReadOnly( false );
                setFile( NO_FILE );
                setModified( false );
                saveProhibitedListener.clearFlags();
            }
        } );
    }

    /**
     * Returns whether the document is read only.
     *
     * @return if document is read only
     */
    public boolean isReadOnly() {
        // Read-only is reported only while a file is set, whatever the stored flag says.
        return file != NO_FILE && readOnly;
    }

    /**
     * Marks whether the document is read only.
     *
     * @param readOnly whether document is read only
     */
    public void setReadOnly( final boolean readOnly ) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if ( readOnly != DocumentState.this.readOnly ) {
                    DocumentState.this.readOnly = readOnly;
                    notifyListeners( "doc_rd_only" );
                }
            }
        });
    }

    /**
     * Determines if a document is modified.
     *
     * @return document is modified
     */
    public boolean isModified() {
        return needsSave;
    }

    /**
     * Sets whether the document is modified.
     *
     * @param needsSave whether modified
     */
    public void setModified( final boolean needsSave ) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // notify of an edit
                if ( needsSave ) {
                    // doc_changed fires on every setModified(true), even when already modified;
                    // the autosave timing counts each edit through it.
                    notifyListeners( "doc_changed" );
                }

                // notify only when the save-needed state flips
                if ( needsSave != DocumentState.this.needsSave ) {
                    DocumentState.this.needsSave = needsSave;
                    notifyListeners( "doc_needs_sv" );
                }
            }
        } );
    }

    /**
     * Indicates where the document came from.
     *
     * @return document information file
     */
    public DocumentFile getFile() {
        return file;
    }

    /** Same as {@link #getFile()}. */
    public DocumentFile getDocumentFile() {
        return getFile();
    }

    /**
     * Marks the start of an operation that holds back user input until the matching
     * {@link #endOperation(String)}.
     *
     * @param name names the operation; the same name ends it
     */
    public void beginOperation(final String name) {
        pushInput(name);
    }

    /**
     * Ends an operation started with {@link #beginOperation(String)}.
     */
    public void endOperation(final String name) {
        popInput(name);
    }

    /**
     * Indicates where the document came from
     *
     * @param newFile document information
     */
    public void setFile( final DocumentState.DocumentFile newFile ) {
        this.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Equal files (same path and read-only flag) send no notification.
                if ( !GuiUtils.safeEquals( newFile, file ) ) {
                    file = newFile;
                    notifyListeners( "doc_real_file" );
                }
            }
        });
    }

    /**
     * Returns whether saving is currently prohibited.
     *
     * @return if app cannot be saved in its current state
     */
    public boolean isSaveProhibited() {
        return saveProhibitedListener.hasFlags();
    }

    /**
     * Sets whether the document is saveable.
     *
     * @param saveProhibited whether document CANNOT be saved
     * @param reason the reason for the prohibition
     */
    public void setSaveProhibited( final boolean saveProhibited, final String reason ) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if ( saveProhibited ) {
                    // Prohibition reasons stack: saving stays prohibited until every added reason
                    // is removed.
                    saveProhibitedListener.addFlag( reason );
                }
                else {
                    saveProhibitedListener.removeFlag( reason );
                }
            }
        } );
    }

    /**
     * UI-friendly document information.
     */
    public static class DocumentFile {

        private final Path path;
        /**
         * Boxed but never null, since the constructor takes a primitive.
         */
        private final Boolean readOnly;

        /**
         * Creates a new file information object.
         *
         * @param path document path, not null
         * @param readOnly file status flag
         *
         * @throws NullPointerException if path is null
         */
        public DocumentFile( Path path, boolean readOnly ) {
            Preconditions.checkNotNull( path );

            this.path = path;
            this.readOnly = readOnly;
        }

        /**
         * Returns the document path.
         *
         * @return document path
         */
        public Path getPath() {
            return path;
        }

        /**
         * Determines file status.
         *
         * @return file status flag
         */
        public boolean isReadOnly() {
            return readOnly;
        }

        /** {@inheritDoc} Implements the Object interface. */
        @Override
        public boolean equals( Object o ) {
            boolean retval = false;
            if ( o instanceof DocumentFile ) {
                DocumentFile other = (DocumentFile) o;
                // Two entries for the same path with different read-only flags are not equal, so
                // setFile sees a change.
                retval = path.equals( other.path ) && ( readOnly == other.readOnly );
            }
            return retval;
        }

        /** {@inheritDoc} Implements the Object interface. */
        @Override
        public int hashCode() {
            return Objects.hash( path, readOnly );
        }
    }
}
