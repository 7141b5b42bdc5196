package bratenia.ccma.application.prefs;

/*
 * Objects implementing this interface can be notified when prefs change,
 * if they have registered themselves to be notified of such an event.
 */
public interface PrefListener
{


    /**
     * Called when a preference has changed.
     *
     * @param key the name of the preference that changed, or
     *   "prefs.about.to.save" just before the prefs are saved.
     */
    void prefChanged(String key);

}
