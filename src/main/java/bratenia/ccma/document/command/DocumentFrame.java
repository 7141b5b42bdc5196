package bratenia.ccma.document.command;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.util.OperatingSystem;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Common behaviors for all document-based module windows.
 */
public class DocumentFrame extends ModuleFrame {

    private final DocumentState document;
    private StateListener listener = null;

    /**
     * Creates a new module frame using the specified module id.
     *
     * @param moduleId the id of the module to create a frame for
     * @param document UI-friendly module information
     * @param iconFile the icon for this module's frame
     *
     * @throws NullPointerException if document is null
     */
    public DocumentFrame( ModuleId moduleId, DocumentState document, String iconFile ) {
        super( moduleId, iconFile );

        Preconditions.checkNotNull( document );
        this.document = document;

        initListeners();
    }

    /** {@inheritDoc} Overrides the ModuleFrame class. */
    @Override
    public void dispose() {
        // Listeners are detached before disposal so state changes can no longer retitle a disposed
        // frame.
        unregisterListeners();
        super.dispose();
    }

    /**
     * Sets up a state listener.
     */
    private void initListeners() {
        // Removes any earlier listener so calling this twice does not register duplicates.
        unregisterListeners();

        // presence of document changes title
        listener = new StateListener() {
            @Override
            public void onStateChanged( ObservableState source, String whichProperty ) {
                // The title is rebuilt on every watched property change: file, modified flag or
                // read-only flag.
                setTitle( clearContent() );

                // mac os x gains even more conventions
                if ( OperatingSystem.getCurrent() == OperatingSystem.MAC ) {
                    DocumentState state = (DocumentState) source;

                    // set document file
                    DocumentState.DocumentFile df = state.getFile();
                    // The proxy icon path is published only for read-only files; writable or
                    // missing files clear it to null.
                    Path path = ( df == null || !df.isReadOnly() ) ? null : df.getPath();
                    getRootPane().putClientProperty( "Window.documentFile", path );

                    // set document modified status
                    if ( "doc_needs_sv".equals( whichProperty ) ) {
                        // The modified flag is published only when doc_needs_sv itself fired, so
                        // other events leave the window's dirty dot alone.
                        getRootPane().putClientProperty( "Window.documentModified", state.isModified() );
                    }
                }
            }
        };
        document.addPropertyListener( listener, "doc_real_file" );
        document.addPropertyListener( listener, "doc_needs_sv" );
        document.addPropertyListener( listener, "doc_rd_only" );
    }

    /**
     * Unregisters listeners.
     */
    private void unregisterListeners() {
        document.removeListener( listener );
    }

    /** {@inheritDoc} Overrides the ModuleFrame class. */
    @Override
    protected String clearContent() {
        StringBuffer title = new StringBuffer();
        if ( document != null && document.getFile() != null ) {
            DocumentState.DocumentFile df = document.getFile();
            boolean needsSave = document.isModified();
            boolean readOnly = document.isReadOnly();

            title.append( PathUtil.getBaseName( df.getPath() ) );

            // mac os x flags dirty status by window decoration instead
            if ( needsSave && OperatingSystem.getCurrent() != OperatingSystem.MAC ) {
                title.append( CommonMessages.moduleFrameSaveNeededFlag$ );
            }

            // The read-only flag needs both the file's own flag and the state flag to be set.
            if ( df.isReadOnly() && readOnly ) {
                title.append( CommonMessages.moduleFrameReadOnlyFlag$ );
            }

            title.append( CommonMessages.moduleFrameTitleTextSeparator$ );
        }
        title.append( super.clearContent() );

        return title.toString();
    }
}
