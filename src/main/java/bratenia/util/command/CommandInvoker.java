package bratenia.util.command;

import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.util.log.Log;

import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

/**
 * The {@code CommandInvoker} executes {@link Command} objects on background threads or the graphics thread and
 * maintains an undo history consisting of other {@link Command} objects.
 *
 * When a command throws, the {@link UndoHistory} is cleared and the owning {@link Command} (if available) is
 * executed.
 *
 * Commands that aren't graphics-safe are run on a {@link NamedThread}.
 */

public final class CommandInvoker
{
    private static final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        /* Called when there's a BIG PROBLEM with this thread! */
        @Override
        public void uncaughtException(Thread theThread, Throwable theThrowable) {
            Log.logWithCause("SERIOUS PROBLEM in CommandInvoker: ", theThrowable);
        }
    };

    private final DispatchQueue dispatchQueue;
    private final DispatchQueue commandQueue;
    /**
     * Holds up to 100 undo entries; older ones are dropped first.
     */
    private final UndoHistory undoHistory = new UndoHistory(100);
    private Command owner = null;
    /**
     * Also used as the lock for adding, removing and notifying listeners.
     */
    private Set listeners = Sets.newHashSet();
    private long commandCount = 0;

    /**
     * Takes the name of the module that owns this invoker, or a {@code null} if it doesn't belong to a module.
     * If the {@link Command} param is non-null, it's executed whenever a command fails.
     */
    public CommandInvoker(String modulename, Command cmd) {
        // Replaces a null name so the queue thread names are never blank, which NamedThread would
        // reject.
        modulename = (modulename == null) ? "UnknownModule" : modulename;
        owner = cmd;

        // * Note that this queue thread only dispatches runnables, but doesn't invoke them directly.
        dispatchQueue = new DispatchQueue("CmdInvDispatchThreadFor" + modulename);
        commandQueue = new DispatchQueue("CmdInvCommandThreadFor" + modulename);
        // Only the command thread is lowered; the dispatch thread keeps the default priority.
        setPriority(Thread.MIN_PRIORITY);
    }

    public void setPriority(int thePriority) {
        commandQueue.setPriority(thePriority);
    }

    public UndoHistory getUndoHistory() {
        assert undoHistory != null;
        return undoHistory;
    }

    public boolean isOnCommandThread() { return commandQueue.isDispatchThread(Thread.currentThread()); }

    private boolean isOnDispatchThread() { return dispatchQueue.isDispatchThread(Thread.currentThread()); }

    public Command getOwner() {
        return owner;
    }

    /**
     * Places a command on a run queue to be executed on a background thread.
     */
    public void execute(Command cmd) {
        assert !(cmd instanceof Thread);
        enqueue(cmd, CommandType.NEW);
    }

    /**
     * Runs the given {@link Command} and waits for it to complete. If this method is called on the graphics thread, and
     * {@link Command#isGraphicsSafe()} returns false, then this method throws an {@link IllegalStateException}.
     */
    public void executeNow(Command cmd) {
        assert !(cmd instanceof Thread);

        // Blocking the graphics thread while a background command runs could deadlock, because
        // that command may itself need the graphics thread.
        if (GraphicsThreads.isGraphicsThread() && !cmd.isGraphicsSafe())
            throw new IllegalStateException("Command can't block graphics thread");
        else
            dispatch(cmd, CommandType.NEW);
    }

    public void undo() {
        Command cmd = getUndoHistory().peekUndo();

        if (cmd != null) {
            dispatch(cmd, CommandType.UNDO);
        }
    }

    public void redo() {
        Command cmd = getUndoHistory().peekRedo();

        if (cmd != null) {
            dispatch(cmd, CommandType.REDO);
        }
    }

    public void stop() {
        dispatchQueue.stop();
        commandQueue.stop();
    }

    /**
     * Waits until all previously queued commands have run. Returns true if the wait timed out or was interrupted.
     */
    public boolean awaitIdle(long theTimeToWaitInMillis) {
        // Zero is rejected because Object.wait(0) would wait without any limit.
        if (theTimeToWaitInMillis <= 0)
            throw new IllegalArgumentException();

        // Throws on the graphics thread so that waiting never freezes the UI.
        GraphicsThreads.checkGraphicsThread(false);

        // A marker command queued from the command thread couldn't run until this wait returned,
        // so the call would always time out.
        if (isOnCommandThread())
            throw new RuntimeException("cannot call this from the command thread");

        final boolean[] done = new boolean[] { false };

        // The lock is taken before the marker is queued, so its notify can't happen before this
        // thread starts waiting.
        synchronized (done) {
            execute(new SimpleCommand(false, false) {
                @Override
                public void run() {
                    synchronized (done) {
                        done[0] = true;
                        done.notify();
                    }
                }
            });

            try {
                done.wait(theTimeToWaitInMillis);
                // A false value after the wait means it timed out before the marker ran.
                return !done[0];
            } catch (InterruptedException e) {
                return true;
            }
        }
    }

    /**
     * Adds a listener to be notified by events generated in {@link #notifyListeners(Command)}. A {@code null} listener
     * is ignored, and listeners are notified on the Graphics Thread.
     */
    public void addListener(CommandListener listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes the given listener. A {@code null} listener is ignored.
     */
    public void removeListener(CommandListener listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Notifies listeners of the given command on the Graphics Thread.
     */
    private void notifyListeners(final Command cmd) {
        if (cmd == null)
            throw new IllegalArgumentException();

        // Counted on the calling thread, outside the listeners lock.
        commandCount++;

        // If we're stopping, don't start listener notification events on the Graphics Thread.
        if (!Thread.currentThread().isInterrupted()) {
            GraphicsThreads.runOnGraphicsThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        // Holding the lock while iterating keeps add and remove from changing the
                        // set mid-loop.
                        for (CommandListener l : (Set<CommandListener>) listeners) {
                            l.onCommand(cmd);
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds the {@link Command} to the end of the dispatch queue if it's non-null. This command will be enqueued
     * and dispatched to the appropriate thread, but might not actually run according to FIFO if calls to
     * {@link #execute(Command)} and {@link #executeNow(Command)} are mixed.
     */
    private void enqueue(Command cmd, CommandType cmdType) {
        // Commands given after stop() are logged and dropped instead of being queued.
        if (dispatchQueue.isStopped() || commandQueue.isStopped())
            Log.log("WARNING: skipped command - commandinvoker is stopped");
        else if (cmd != null) {
            InvocationTask task = new InvocationTask(cmd, cmdType);
            dispatchQueue.post(task, uncaughtHandler);
        }
    }

    /**
     * Runs the command either directly on the current thread or through the dispatch queue, and waits for it.
     */
    private void dispatch(Command cmd, CommandType cmdType) {
        if (dispatchQueue.isStopped() || commandQueue.isStopped())
            Log.log("WARNING: skipped command - commandinvoker is stopped");
        else if (cmd != null) {
            // Get some information about this job and the state of the dispatcher.
            boolean newCmdIsGraphicsSafe = cmd.isGraphicsSafe();
            boolean isOnCommandThread = isOnCommandThread();
            boolean isOnGraphicsThread = GraphicsThreads.isGraphicsThread();
            InvocationTask currentTask = (InvocationTask)dispatchQueue.getCurrentRunnable();
            boolean useDispatchThread;

            // A graphics-safe command needs the dispatch thread only when the caller is off the
            // graphics thread; any other command needs it only when the caller is off the command
            // thread.
            if (newCmdIsGraphicsSafe) {
                useDispatchThread = !isOnGraphicsThread;
            } else {
                useDispatchThread = !isOnCommandThread;
            }

            // If a Command is already running on the current thread, the new command was issued from inside it.
            // Waiting on the dispatch thread would then block on the running command, so run it directly instead.
            if (useDispatchThread && currentTask != null) {
                boolean currentCmdIsGraphicsSafe = currentTask.command.isGraphicsSafe();

                // Running directly is needed when the current thread is the one the running
                // command is using; queuing would wait on itself.
                boolean mustQueue = (!currentCmdIsGraphicsSafe && isOnCommandThread)
                        || (currentCmdIsGraphicsSafe && isOnGraphicsThread);

                useDispatchThread = !mustQueue;
            }

            // Either let the dispatch thread run the command and wait for it, or run it on the current thread.
            if (useDispatchThread) {
                InvocationTask task = new InvocationTask(cmd, cmdType);

                try {
                    // Blocks until the task has finished on the dispatch thread.
                    dispatchQueue.invokeAndWait(task);
                } catch (Throwable theCause) {
                    Log.logWithCause("ERROR: unexpected exception in invoker thread", theCause);
                }
            } else {
                // Reached only when the caller is already on the thread the command needs.
                assert isOnGraphicsThread || isOnCommandThread;

                if (newCmdIsGraphicsSafe) {
                    runOnGraphicsThread(cmd, cmdType);
                } else {
                    runOnDispatchThread(cmd, cmdType);
                }
            }
        }
    }

    private void runOnDispatchThread(Command cmd, CommandType cmdType) {
        if (cmd == null) {
            return;
        }

        // Set when the command fails or the wait is interrupted off the queue threads; the finally
        // block then clears the history and queues the owner.
        boolean reExecuteOwner = false;
        assert isOnCommandThread() || isOnDispatchThread() || GraphicsThreads.isGraphicsThread();

        try {
            if (isOnCommandThread()) {
                cmd.run();
            } else {
                commandQueue.invokeAndWait(cmd);
            }

            // After a Command has been run successfully, record it on the undo stack.
            recordCommand(cmd, cmdType);
        } catch (InterruptedException e) {
            // If interrupted, stop the queue that owns the current thread.
            if (isOnDispatchThread()) {
                // Interrupting the queue thread ends its run loop, which then drops any pending
                // tasks.
                dispatchQueue.stop();
            }
            else if (isOnCommandThread()) {
                commandQueue.stop();
            } else {
                Log.logWithCause("ERROR: interrupted thread during invokeAndWait!", e);
                reExecuteOwner = true;
            }
        } catch (Throwable theThrowable) {
            Throwable cause = theThrowable;

            // If a Runnable throws an Exception, handle accordingly.
            if (cause instanceof InvocationTargetException) {
                // invokeAndWait wraps failures in InvocationTargetException; unwrapping hands the
                // real cause to the owner.
                cause = cause.getCause();
            }

            // If the owner implements this interface, set the error and
            // thread name so it can report them.
            if (owner instanceof UncaughtErrorHandler) {
                UncaughtErrorHandler error = (UncaughtErrorHandler)owner;
                error.setError(cause);
                error.setThreadName(commandQueue.getName());
            }

            // If no owner
            if (owner == null) {
                Log.logWithCause(
                        "Uncaught Throwable on CommandInvoker Dispatch Thread (" + commandQueue.getName() + "):", cause);
            }
            reExecuteOwner = true;

        } finally {
            if (reExecuteOwner) {
                // The history is cleared because it may not match state after a failure.
                undoHistory.snapshot();

                if (owner != null) {
                    // Queued with execute so the owner runs later and isn't nested inside the
                    // failed dispatch.
                    execute(owner);
                }
            }
        }
    }

    private void runOnGraphicsThread(Command cmd, CommandType cmdType) {
        if (cmd == null) {
            return;
        }

        boolean reExecuteOwner = false;
        assert isOnCommandThread() || isOnDispatchThread() || GraphicsThreads.isGraphicsThread();

        try {
            if (GraphicsThreads.isGraphicsThread())
                cmd.run();
            else
            if (!GraphicsThreads.runOnGraphicsThread(cmd)) {
                if (isOnDispatchThread())
                    dispatchQueue.stop();
                else if (isOnCommandThread())
                    commandQueue.stop();
                else {
                    Log.log("ERROR: interrupted during invokeAndWait!");
                    reExecuteOwner = true;
                }
            }

            // After a Command has been run successfully, record it on the undo stack.
            recordCommand(cmd, cmdType);

        } catch (Throwable cause) {
            // If a Runnable throws an Exception, handle accordingly.
            if (cause instanceof InvocationTargetException) {
                cause = cause.getCause();
            }

            // If the owner implements this interface, set the error and
            // thread name so it can report them.
            if (owner instanceof UncaughtErrorHandler) {
                UncaughtErrorHandler error = (UncaughtErrorHandler)owner;
                error.setError(cause);
                error.setThreadName("Graphics Thread (via CommandInvoker)");
            }

            // If no owner
            if (owner == null) {
                Log.logWithCause("Uncaught Throwable on the Graphics Thread", cause);
            }
            reExecuteOwner = true;
        } finally {
            if (reExecuteOwner) {
                undoHistory.snapshot();

                if (owner != null) {
                    execute(owner);
                }
            }
        }
    }

    private void recordCommand(Command cmd, CommandType cmdType) {
        // Record this command in the undo history.
        boolean recordingUndo = cmd.shouldTrackInUndoHistory() && !cmd.isSilent();

        // An undo or redo that isn't tracked would leave the undo and redo stacks out of step, so
        // it is logged and recorded anyway.
        if (!recordingUndo && cmdType != CommandType.NEW) {
            Log.log("**************************************************************\n" +
                    "WARNING: Inversible undo/redo command contract broken.\n" +
                    "WARNING: Undo/Redo commands must a) complete without being\n" +
                    "WARNING: cancelled and b) be tracked in undo history!\n" +
                    "**************************************************************\n");

            // Undo/redo commands are always recorded.
            recordingUndo = true;
        }

        if (recordingUndo) {
            switch (cmdType) {
                case NEW:
                    undoHistory.record(cmd);
                    break;
                case REDO:
                    // Undo and redo steps move entries between stacks rather than adding new ones.
                    undoHistory.redo();
                    break;
                case UNDO:
                    undoHistory.undo();
                    break;
                default:
                    assert false : "somehow we got here, which shouldn't be possible";
            }
        }

        // Notify everyone listening to this command.
        if (!cmd.isSilent()) {
            notifyListeners(cmd);
        }
    }

    /**
     * This class invokes a single {@link Command} object. It's created by the {@link CommandInvoker} and appears on its
     * dispatch queue.
     */
    private final class InvocationTask implements Runnable {
        private final Command command;
        private final CommandType type;

        public InvocationTask(Command theCommand, CommandType theType) {
            command = theCommand;
            type = theType;
        }

        @Override
        public void run() {
            if (command != null) {
                if (command.isGraphicsSafe()) {
                    runOnGraphicsThread(command, type);
                } else {
                    runOnDispatchThread(command, type);
                }
            }
        }
    }

    /**
     * Tells recordCommand whether to push a new inverse or move an entry between the stacks.
     */
    private enum CommandType {
        UNDO, REDO, NEW
    }

}
