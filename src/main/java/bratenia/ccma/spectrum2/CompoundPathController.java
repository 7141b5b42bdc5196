package bratenia.ccma.spectrum2;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.compound.CompoundObserverAdapter;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.FileType;
import bratenia.util.file.PathUtil;

import java.nio.file.Paths;

// ----------------------------------------------------------------------------
// Enforce a relationship between the selected compound and the document
// file.
//
public class CompoundPathController extends CompoundObserverAdapter implements StateListener {
    
    // ------------------------------------------------------------------------
    // Instance Data
    //
    private final CustomizerController app;
    
    
    // ========================================================================
    // Methods
    // ========================================================================

    // -------------------------------------------------------------------------
    // Create the instance
    //
    public CompoundPathController( CustomizerController app ) {
        
        // sanity check the input
        if ( app == null ) {
            // Fails at once on null rather than at the first listener callback.
            throw new IllegalArgumentException();
        }
        this.app = app;
        
        // attach
        subscribe();
        // Applies the path once now so a compound selected before construction is reflected
        // without waiting for an event.
        updatePath();
    }
    
    // -------------------------------------------------------------------------
    // Stop the instance
    //
    public void stop() {
        unsubscribe();
    }

    // =========================================================================
    // Private Methods
    // =========================================================================

    // -------------------------------------------------------------------------
    // Subscribe
    //
    private void subscribe() {

        // attach the listeners
        SelectionController  app = this.app.getCompoundNavigator();
        app.addPropertyListener( this, "compound" );
        // Registered on the listener hub as well so refresh() calls also recompute the path.
        app.getListenerHub().addListener( this, false );
    }
    
    // -------------------------------------------------------------------------
    // Unsubscribe
    //
    private void unsubscribe() {

        // detach the listeners
        SelectionController  app = this.app.getCompoundNavigator();
        app.removeListener( this );
        app.getListenerHub().removeListener( this );        
    }
    
    // -------------------------------------------------------------------------
    // onStateChanged
    //
    @Override
    public void onStateChanged( ObservableState source, String property ) {

        // react to relevant property
        if ( "compound".equals(property) ) {
            // update the path
            updatePath();
        }
    }
    
    // -------------------------------------------------------------------------
    // Refresh
    //
    @Override
    public void refresh() {
        // Recomputes the same file path as a "compound" change does.
        updatePath();
    }
    
    // -------------------------------------------------------------------------
    // Update the compound path
    //
    private final void updatePath() {
        
        // get the relevant state
        SelectionController        app = this.app.getCompoundNavigator();
        Compound                   compound = app.getCompound();
        DocumentState.DocumentFile currentFile = app.getFile();
        
        // proceed if we have a compound and the current file is not read-only
        if ( compound != null && (currentFile == null || ! currentFile.isReadOnly()) ) {
            // we have a compound; sanitize its name for use as a file name
            String   binderPath = PathUtil.sanitizeFileName( compound.getName(), '_' );
            
            // ensure its got the correct extension
            binderPath = PathUtil.changeExtension( binderPath, FileType.XCPD.getExtension(), new String[0] );
            
            // we have it; update the file property
            app.setFile( new DocumentState.DocumentFile( Paths.get(binderPath), false ) );
        }
    }
    
}
