package bratenia.util.command;

/**
 * This interface allows implementing classes to be run by the {@link CommandInvoker} class, which may record their
 * inverses in its {@link UndoHistory}.
 */

public interface Command extends Runnable
{
    /**
     * Redeclared so that implementors see run() as part of the command contract.
     */
    @Override
    void run();

    /**
     * Returns true if the {@link #run()} method is safe to call on the graphics thread. If this method returns true,
     * then the CommandInvoker will dispatch the Command via {@link GraphicsThreads#runOnGraphicsThread(Runnable)}.
     * You may check which thread a Command runs on using {@link GraphicsThreads#checkGraphicsThread(boolean)}.
     */
    boolean isGraphicsSafe();

    /**
     * Returns null if this command can't be undone. Otherwise, returns another {@link Command} which restores the
     * state of affected elements prior to the invocation of this instance's {@link #run()} method. In this way the
     * returned Command is like an "undo" operation.
     *
     * A non-null inverse must return true from {@link #shouldTrackInUndoHistory()}.
     */
    Command getInverse();

    /**
     * Returns true if this {@link Command} should be recorded in the undo history by the {@link CommandInvoker}.
     */
    boolean shouldTrackInUndoHistory();

    /**
     * Returns true if the {@link CommandInvoker} should <em>not</em> notify its {@link CommandListener} objects after a
     * command invocation. Silent commands aren't recorded in the undo history.
     */
    boolean isSilent();

    /**
     * Tries to merge the current command with another one. If this method returns false, the merge fails and neither
     * {@link Command} object is changed. Otherwise, the state of this object changes so that it combines the effects of
     * both {@link Command} objects.
     */
    boolean mergeWith(Command theOtherCommand);

    /**
     * Returns a description of this command.
     */
    String getDescription();
}
