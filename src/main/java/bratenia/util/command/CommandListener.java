package bratenia.util.command;

/**
 * This class should be implemented by classes that want notification of {@link Command} events.
 */

public interface CommandListener
{
    /**
     * Called on the graphics thread while the invoker's listener set is locked.
     */
    void onCommand(Command theCommand);
}
