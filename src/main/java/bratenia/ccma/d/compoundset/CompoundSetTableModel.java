package bratenia.ccma.d.compoundset;

import bratenia.ccma.a.b.columns.CompoundTableModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.sidebar2.SidebarController;

/**
 * Description:
 * Table model of the compound set table.
 * Shows the compounds of the compound set currently selected
 * and follows changes of that compound set.
 */
class CompoundSetTableModel extends CompoundTableModel {

    private final LibmanModule libman;
    private StateListener compoundSetListener; // StateListener for "compoundset"
    
    /**
     * Constructor
     * 
     * Once the module is shown, attaches the listeners and
     * loads the current compound set
     * 
     * @param libman
     */
    protected CompoundSetTableModel(LibmanModule libman) {
        super(libman);
        if (libman == null)
            throw new IllegalArgumentException();
        
        this.libman = libman;
        // Add Non-UI/Model changes (listeners)
        libman.runWhenShown(new Runnable() {
            
            @Override
            public void run() {
                
                addListeners();
                // Loads the set already selected, since the listener only catches later changes.
                setSelectedCompound(libman.getModel().getCompoundMode());
            }});
    }
    
    @Override
    protected void dispose() {
        
        // The base class is disposed first and the "compoundset" listener removed afterwards.
        super.dispose();
        removeListeners();
    }

    // Attach listeners for CompoundSet Change
    private void addListeners() {
        
        compoundSetListener = new StateListener() {
            
            @Override
            public void onStateChanged(ObservableState stateModel, String id) {
                SidebarController model = (SidebarController)stateModel;
                // The listener is registered for "compoundset" only; the id check still guards
                // against other notifications.
                if (id.equals("compoundset")) { //$NON-NLS-1$
                    setSelectedCompound(model.getCompoundMode());
                }
            }
        };
        libman.getModel().addPropertyListener(compoundSetListener, "compoundset"); //$NON-NLS-1$
    }

    // Remove listeners 
    private void removeListeners() {
        
        libman.getModel().removeListener(compoundSetListener);
    }
    
}
