package bratenia.ccma.d.compoundset;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.b.columns.CompoundPanel;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.libman.LibmanModule;

/**
 * Compound set panel that shows the description of the current
 * compound set as an error in its status bar.
 */
public final class CompoundSetErrorView extends CompoundPanel {

    private final LibmanModule libman;
    private StateListener compoundSetListener; // updates the status when the compound set changes
    
    
    /**
     * Constructor
     * 
     * Has the libman get both the model and the columns
     * Then attaches the compound set listener and updates the status bar
     * 
     * @param libmanModule
     */
    public CompoundSetErrorView(LibmanModule libmanModule) {
        
        super(libmanModule, libmanModule.getCompoundSetTable());
        libman = libmanModule;
        // Registers the listener first so status updates for later set changes follow the first
        // one made here.
        attachCompoundSetListener();
        updateStatus();
    }

    @Override
    public void dispose() {
        
        // detachCompoundSetListener only removes the compound set listener; it must run before the base
        // class is disposed.
        detachCompoundSetListener();
        super.dispose();
    }
    
    @Override
    protected QuickFilterField createDetailWidget(FrameController parent) {
        
        return new ProfileFilterChain((LibmanModule)parent);
    }
    
    @Override
    protected void updateStatus() {
        
        // Gets the compound set's description if it exists
        final String desc = libman.getModel().getCompoundMode().getDescription();
        // A set with a description shows it with error severity; without one the base status is
        // shown.
        if (desc != null)
            getStatusBar().setMessage(desc, StatusLabel.Severity.ERR);
        else
            super.updateStatus();
    }
    
    // Listens for compound set changes to update the status
    private void attachCompoundSetListener() {
        
        compoundSetListener = new StateListener() {
            
            @Override
            public void onStateChanged(ObservableState stateModel, String id) {
                
                // Runs for any notification id on this listener, not only "compoundset".
                updateStatus();
            }
        };
        libman.getModel().addPropertyListener(compoundSetListener, "compoundset"); //$NON-NLS-1$ 
    }
    
    // Removes the compound set listener
    private void detachCompoundSetListener() {
        
        libman.getModel().removeListener(compoundSetListener);
    }
}
