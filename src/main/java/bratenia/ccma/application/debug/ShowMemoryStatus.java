/*
 * Logs current heap usage and then dumps any uncollected objects that GcWatcher is tracking.
 */
package bratenia.ccma.application.debug;

import bratenia.util.GcWatcher;
import bratenia.util.GuiUtils;
import bratenia.util.command.NamedThread;
import bratenia.util.command.Sleeper;
import bratenia.util.log.Log;

class ShowMemoryStatus implements DebugKey
{
    @Override
    public String getTitle()
    {
        return "Show Memory Status";
    }

    @Override
    public String getDescription()
    {
        return "Provides a description of the jvm's current heap memory usage," +
                "free memory, and maximum possible memory usage.  If there are " +
                "any uncollected, gc-watched objects in the heap, they are " +
                "also listed.";
    }

    @Override
    public void execute()
    {
        // The work runs on its own thread because execute is called from key dispatch. Running the
        // half-second sleep there would stall input handling until the dump finished.
        Thread thread = new NamedThread("Memory-shower")
        {
            @Override
            public void run()
            {
                super.run();
                Log.log(GuiUtils.getMemoryUsage());
                // The pause falls between the usage line and the uncollected-object dump.
                Sleeper.sleep(500L);
                GcWatcher.dumpUncollected();
            }
        };
        thread.start();
    }
}
