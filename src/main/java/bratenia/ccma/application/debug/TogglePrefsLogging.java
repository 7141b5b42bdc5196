package bratenia.ccma.application.debug;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.util.log.Log;

/**
 * Toggles preference change logging on and off.
 */
class TogglePrefsLogging implements DebugKey
{
    /**
     * Per instance, unlike key logging, so each instance toggles its own listener; null means off.
     */
    private PrefListener listener = null;

    /**
     * Returns the name of this debug key operation.
     *
     * @return the name of this debug key operation.
     */
    @Override
    public String getTitle()
    {
        return "Toggle Prefs Logging";
    }

    /**
     * Returns a human-readable description of this debug key operation.  This should
     * describe purpose and impact.
     *
     * @return the description of this debug key operation.
     */
    @Override
    public String getDescription()
    {
        return "Toggles  preference logging mode on and off.  When it is on, " +
                "all changes to preferences will be logged to the debug stream" +
                ". Note that setting a preference may NOT actually cause the v" +
                "alue returned by the preferences architecture to change.  In " +
                "such cases, no listener is fired and so nothing is logged.";
    }

    /**
     * Goes ahead and does whatever it is this operation does.
     */
    @Override
    public void execute()
    {
        if (listener == null)
        {
            listener = new PrefsChangeLogger();
            Log.log("Turned preference logging ON");
            // Registered after the ON message, so that message is not echoed as a pref change.
            Prefs.addGlobalListener(listener);
        }
        else
        {
            Prefs.removeListener(listener);
            listener = null;
            Log.log("Turned preference logging OFF");
        }
    }

    private static class PrefsChangeLogger implements PrefListener

    {
        @Override
        public void prefChanged(String key)
        {
            // Fires only when a preference value actually changes, so sets that change nothing are
            // not logged.
            Log.log("***** Pref changed: " + Prefs.describePref(key));
        }
    }
}
