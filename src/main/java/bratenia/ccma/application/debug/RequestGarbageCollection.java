package bratenia.ccma.application.debug;

import bratenia.util.GuiUtils;
import bratenia.util.command.NamedThread;
import bratenia.util.command.Sleeper;
import bratenia.util.log.Log;

/**
 * Asks for garbage collection.
 */
class RequestGarbageCollection implements DebugKey
{
    /**
     * Returns the name of this debug key operation.
     *
     * @return the name of this debug key operation.
     */
    @Override
    public String getTitle()
    {
        return "Request Garbage Collection";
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
        return "Tells the JVM to perform garbage collection.  This is only a " +
                "suggestion, so the JVM may not respond immediately, and you " +
                "may need to perform this action several times before garbage " +
                "collection actually occurs.";
    }

    /**
     * Goes ahead and does whatever it is this operation does.
     */
    @Override
    public void execute()
    {
        // Runs off the calling thread because of the half-second sleeps below.
        Thread thread = new NamedThread("GC-suggester")
        {
            @Override
            public void run()
            {
                super.run();
                Log.log("Suggesting Garbage Collection...");
                // Three requests half a second apart, since a single request may not trigger a
                // collection; about 1.5 seconds pass before memory usage is logged.
                GuiUtils.cleanupHeap(0L);
                Sleeper.sleep(500L);
                GuiUtils.cleanupHeap(0L);
                Sleeper.sleep(500L);
                GuiUtils.cleanupHeap(0L);
                Sleeper.sleep(500L);
                Log.log(GuiUtils.getMemoryUsage());
            }
        };
        thread.start();
    }
}
