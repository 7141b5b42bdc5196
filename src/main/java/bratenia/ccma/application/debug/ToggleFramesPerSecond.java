package bratenia.ccma.application.debug;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.util.log.Log;

class ToggleFramesPerSecond implements DebugKey
{
    /**
     * Returns the name of this debug key operation.
     *
     * @return the name of this debug key operation.
     */
    @Override
    public String getTitle()
    {
        return "Toggle Frames-per-Second";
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
        return "Toggles the animated zoom frames-per-second indicator on and " +
                "off. All graph based modules (including ones that have not be" +
                "en started yet) will be affected by this change.";
    }

    /**
     * Goes ahead and does whatever it is this operation does.
     */
    @Override
    public void execute()
    {
        // Reads the current flag and stores its inverse, so each press flips the FPS display.
        boolean fpsVisible = !Prefs.getBoolean("platform.graphs.animation.showfps");
        Prefs.setBoolean("platform.graphs.animation.showfps", fpsVisible);

        Log.log("Turned animated zoom FPS " + (fpsVisible ? "ON" : "OFF"));
    }
}
