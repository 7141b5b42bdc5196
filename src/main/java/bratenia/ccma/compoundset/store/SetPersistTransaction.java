package bratenia.ccma.compoundset.store;

/**
 * Helper does persist work
 */
class SetPersistTransaction extends CompoundLibrary.Performable
{
    final CompoundLibrary compoundLibrary;
    final PersistSetTask task;
    
    /**
     * Constructor for SetPersistTransaction
     * @param task
     * @param compoundLibrary
     */
    SetPersistTransaction(PersistSetTask task, CompoundLibrary compoundLibrary) 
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
        // Set before the store write so the store notification this write causes is skipped once
        // in onStoreSetChanged.
        task.library.suppressNotify = true;
        return compoundLibrary.addCompoundSet(task.compoundSet);
    }
}
