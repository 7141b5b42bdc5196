package bratenia.ccma.j.coupling;

/**
 * Listener for result cache events.
 */
public interface CacheListener
{
    /**
     * Called when results for a spin system have been invalidated and need 
     * to be refreshed.       
     * 
     * @param index index of spin system to be refreshed
     */
    void onInvalidated(int index);
    
    /**
     * Called when all cached results have been invalidated and need to 
     * be refreshed.
     */
    void onInvalidatedAll();
}
