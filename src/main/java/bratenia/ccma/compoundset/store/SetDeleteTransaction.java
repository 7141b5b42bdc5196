package bratenia.ccma.compoundset.store;

import java.util.UUID;

/**
 * Helper task to do delete work
 * 
 */
class SetDeleteTransaction extends CompoundLibrary.Performable
{
    final CompoundLibrary compoundLibrary;
    final DeleteSetTask task;

    /**
     * Constructor for SetDeleteTransaction
     * @param task
     * @param compoundLibrary
     */
    SetDeleteTransaction(DeleteSetTask task, CompoundLibrary compoundLibrary) 
    {
        this.compoundLibrary = compoundLibrary;
        this.task = task;
    }
    
    /* (non-Javadoc)
     * @see CompoundLibrary.Performable#perform()
     */
    @Override
    public boolean perform()
    {
        // Set before the delete so the store's removal notification is skipped once in
        // onStoreSetRemoved.
        task.library.suppressNotify = true;
        UUID uuid = task.compoundSet.getUuid();
        return compoundLibrary.removeCompoundSet(uuid);
        
    }

}
