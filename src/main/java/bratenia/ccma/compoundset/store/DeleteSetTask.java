package bratenia.ccma.compoundset.store;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.util.log.Log;

/**
 * Deletes one compound set through the compound library
 */
class DeleteSetTask implements Runnable
{
    final CompoundSet compoundSet;
    final CompoundSetLibrary library;
    
    /**
     * Constructor
     * @param library
     * @param compoundSet
     */
    DeleteSetTask(CompoundSetLibrary library, CompoundSet compoundSet) 
    {
        this.library = library;
        this.compoundSet = compoundSet;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        final CompoundLibrary compoundLibrary = CompoundLibrary.getInstance();
        SetDeleteTransaction transaction = new SetDeleteTransaction(this, compoundLibrary);
        boolean success = compoundLibrary.runPerformable(transaction,false);
        if (!success) {
            // reset the flag the transaction may have set
            library.suppressNotify = false;
            // As with persisting, a failed delete will not produce an echo, so the flag is cleared
            // to keep the next store removal from being dropped.
            Log.log("WARNING: error trying to delete compound set:  " + this.compoundSet);
        }
        
    }

}
