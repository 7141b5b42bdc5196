package bratenia.ccma.application.debug;

import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.util.log.Log;

class ShowUnexpectedErrorDialog implements DebugKey
{
    /**
     * Returns the name of this debug key operation.
     *
     * @return the name of this debug key operation.
     */
    @Override
    public String getTitle()
    {
        return "Show Unexpected Error Dialog";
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
        return "Pops up the standard unexpected error dialog, just as though a " +
                "real runtime error had occurred.  This is mostly useful" +
                " for testing the dialog itself.";
    }

    /**
     * Goes ahead and does whatever it is this operation does.
     */
    @Override
    public void execute()
    {
        // A stack trace is written first so the log has a real trace to check.
        Log.log("The following stack trace is printed to be able to test decrypting/deobfuscating our application logs.");
        Log.logStackTrace();
        // Passing null as the error shows the dialog without any real exception.
        UncaughtErrorHandler.handleError(null, Thread.currentThread());
    }
}
