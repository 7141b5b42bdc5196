package bratenia.ccma.application.prefs;

import java.util.SortedMap;

interface PrefStore
extends SortedMap
{


    //LOAD method, and save (load is really an init, especially for those that do
    //nothing)
    abstract public void load();

    /**
     * Called once at shutdown from Prefs.save.
     */
    abstract public void save();

}
