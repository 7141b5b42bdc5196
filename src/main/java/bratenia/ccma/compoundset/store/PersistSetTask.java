package bratenia.ccma.compoundset.store;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.util.log.Log;

/**
 * Persists one compound set through the compound library
 */
class PersistSetTask implements Runnable
{
    final CompoundSet compoundSet;
    final CompoundSetLibrary library;
    
    /**
     * Constructor for PersistSetTask
     * @param library
     * @param set
     */
    PersistSetTask(CompoundSetLibrary library, CompoundSet set) 
    {
        this.library = library;
        this.compoundSet = set;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        final CompoundLibrary compoundLibrary = CompoundLibrary.getInstance();
        SetPersistTransaction transaction = new SetPersistTransaction(this,compoundLibrary);
        boolean success = compoundLibrary.runPerformable(transaction,false);
        if (!success) {
            // reset the flag the transaction may have set
            this.library.suppressNotify = false;
            // The flag set by the transaction is cleared, because no store echo will come to
            // consume it and the next real store change would otherwise be lost.
            Log.log("WARNING: error persisting compound set: " + this.compoundSet);
        }
    }

}
