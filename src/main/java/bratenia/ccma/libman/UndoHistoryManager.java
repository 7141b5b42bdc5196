/*
 * Clears the library manager's undo and redo history whenever the compound index or compound-set
 * library changes without libman's own change tag. Listeners are registered on both stores once
 * the module is shown, and dispose removes them. Compound additions and removals made while the
 * index reports itself in scope are only marked pending, and the history is cleared once when the
 * index turns inactive; set-library changes clear it at once. Clearing is done by a command
 * submitted to the module, not inline in the listener.
 */
package bratenia.ccma.libman;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.compoundset.store.SetLibraryListener;
import bratenia.util.command.SimpleCommand;
import bratenia.util.command.UndoHistory;
import bratenia.util.log.Log;

/**
 * Clears Libman's undo history when the library is changed by something other than Libman.
 */
public final class UndoHistoryManager {
    private final LibmanModule libman;
    
    /**
     * Stored so unregisterListeners can remove the same instances that registerListeners added.
     */
    private IndexListener undoListener;
    private SetLibraryListener changeListener;
    
    /**
     * Constructor.
     * 
     * @param libman the library manager instance
     */
    public UndoHistoryManager(final LibmanModule libman) {
        if (libman == null) {
            throw new IllegalArgumentException("received null libman");
        }
        
        this.libman = libman;
        
        // Registration waits until the module is shown; library changes before then are not
        // observed.
        libman.runWhenShown(new Runnable() {
            @Override
            public void run() {
                registerListeners();
            }
        });
    }
    
    /**
     * Turn off update-listeners.
     */
    void dispose() {
        unregisterListeners();
    }
    
    /**
     * Purge existing undo/redo commands.
     */
    private void clearUndoHistory() {
        // Wrapped in a command and submitted, so the clear runs through the module's command queue
        // rather than inside the store callback.
        final SimpleCommand command = new SimpleCommand(false, false) {
            @Override
            public void run() {
                super.run();
                final UndoHistory history = libman.getTaskRunner().getUndoHistory();
                
                // The log line is written only when there was something to discard.
                if ((history.peekRedo() != null) || (history.peekUndo() != null)) {
                    Log.log("Non-libman module changed Library; clearing Libman's undo history.");
                }
                
                // snapshot is expected to leave both undo and redo empty, which the assertion
                // below checks when assertions are enabled.
                history.snapshot();
                
                assert (history.peekUndo() == null) && (history.peekRedo() == null);
            }
        };
        
        libman.submit(command, false);
    }
    
    /**
     * Turn on update-listeners.
     */
    private void registerListeners() {
        final CompoundIndex index = CompoundLibrary.getIndex();
        undoListener = new NoOpIndexListener() {
            // Records that an outside change happened while the index was in scope; several such
            // changes still lead to a single clear.
            private boolean pendingChange = false;
            
            @Override
            public void onCompoundRemoved(
                final Compoundlet comp,
                final String tag,
                final boolean byUser)
            {
                handleChange(tag);
            }
            
            @Override
            public void onCompoundAdded(
                final Compoundlet comp,
                final String tag,
                final boolean byUser)
            {
                handleChange(tag);
            }
            
            @Override
            public void onActiveChanged(final boolean isActive) {
                // Example: three outside additions while in scope set the flag three times; when
                // the index turns inactive the history is cleared once and the flag reset. Turning
                // active does nothing.
                if (!isActive && pendingChange) {
                    clearUndoHistory();
                    pendingChange = false;
                }
            }
            
            // The tag must equal libman.undoable.change exactly; a null or any other tag counts as
            // an outside change.
            private void handleChange(final String tag) {
                // allow changes through if Libman made them --or---
                // delay clearing the history while the index is in scope
                // --or---
                // clear the history immediately
                if ("libman.undoable.change".equals(tag)) {
                    // ok!
                    
                } else if (index.isInScope()) {
                    pendingChange = true;
                    
                } else {
                    clearUndoHistory();
                }
            }
        };
        
        index.addListener(undoListener);
        
        // Set-library changes have no in-scope deferral: any add, change or removal with another
        // tag clears the history at once.
        changeListener = new SetLibraryListener() {
            @Override
            public void onSetChanged(final CompoundSet set, final String tag) {
                // allow changes through if Libman made them
                if ("libman.undoable.change".equals(tag)) {
                    // ok!
                    
                } else {
                    clearUndoHistory();
                }
            }
            
            @Override
            public void onSetRemoved(final CompoundSet set, final String tag) {
                // allow changes through if Libman made them
                if ("libman.undoable.change".equals(tag)) {
                    // ok!
                    
                } else {
                    clearUndoHistory();
                }
            }
            
            @Override
            public void onSetAdded(final CompoundSet set, final String tag) {
                // allow changes through if Libman made them
                if ("libman.undoable.change".equals(tag)) {
                    // ok!
                    
                } else {
                    clearUndoHistory();
                }
            }
        };
        
        CompoundLibrary.getCompoundSets().addListener(changeListener);
    }
    
    /**
     * Turn off update-listeners.
     */
    private void unregisterListeners() {
        CompoundLibrary.getIndex().removeListener(undoListener);
        CompoundLibrary.getCompoundSets().removeListener(changeListener);
    }
}
