package bratenia.util.command;

import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

/**
 * This class stores ordered {@link Command} objects and returns them on demand. The interface provides a snapshotting
 * mechanism that allows you to push all of the current commands aside, then restore them when done.
 *
 * If the size of the undo stack is going to go past some limit, then commands will start to get destroyed,
 * oldest-first.
 *
 */

public final class UndoHistory
{
    private final LinkedList undoStack = Lists.newLinkedList();
    private final LinkedList redoStack = Lists.newLinkedList();
    /**
     * Limits only the undo stack; size() also counts redo entries.
     */
    private final int limit;

    UndoHistory(int stackLimit) {
        Preconditions.checkArgument(stackLimit > 0);
        limit = stackLimit;
    }

    /**
     * Purges the redo stack, then puts the inverse of the {@link Command} on the undo stack.
     */
    synchronized void record(Command cmd)
    {
        if (cmd == null) throw new IllegalArgumentException("null param received");
        Command undoable = cmd.getInverse();

        // Purge everything off the redo stack.
        redoStack.clear();

        // Put the inverse of this command on undo stack. Three cases:
        if (!isValidPair(cmd, undoable)) {
            Log.log("ERROR: can't record invalid undo/redo pair: " + cmd);
            // An inverse that refuses tracking would break undo, so the whole history is dropped.
            snapshot();
        } else if (undoable == null) {
            // 1) If this command cannot be undone, purge everything from the undo stack.
            undoStack.clear();
        } else if (!undoStack.isEmpty()) {
            // 2) The top of the stack exists; try to merge the inverse into it.
            if (!((Command)undoStack.getLast()).mergeWith(undoable)) {
                // 3) Otherwise, just put it on the stack.
                undoStack.addLast(undoable);
            }
        } else {
            // * The undo stack is empty; put the inverse command on top.
            undoStack.addLast(undoable);
        }

        trimUndoStack();
        assert size() <= getLimit();
    }

    /**
     *  Purges the last element off the undo stack, inverts it, then puts the result on the top of the redo stack.
     */
    synchronized void undo() {
        if (this.peekUndo() == null) {
            Log.log("ERROR: can't record non-existant UNDO command!");
            snapshot();
        } else {
            // * The undo stack is not empty.
            Command cmd = (Command)undoStack.removeLast();
            Command undoable = cmd.getInverse();

            // Put the inverse of this command on the redo stack. Two cases:
            if (!isValidPair(cmd, undoable)) {
                Log.log("ERROR: can't record invalid undo/redo pair: " + cmd);
                snapshot();
            } else if (undoable == null) {
                // 1) If this command cannot be inverted, the redo stack is cleared.
                redoStack.clear();
            } else {
                // 2) Put it on top of the redo stack.
                redoStack.addFirst(undoable);
            }
        }
        assert size() <= getLimit();
    }

    /**
     *  Purges the first element off the redo stack, inverts it, then puts the result on the top of the undo stack.
     */
    synchronized void redo() {
        if (this.peekRedo() == null) {
            Log.log("ERROR: can't record non-existant REDO command!");
            snapshot();
        } else {
            // * The redo stack is not empty.
            Command cmd = (Command)redoStack.removeFirst();
            Command undoable = cmd.getInverse();

            // Put the inverse of this command on the undo stack. Two cases:
            if (!isValidPair(cmd, undoable)) {
                Log.log("ERROR: can't record invalid undo/redo pair: " + cmd);
                snapshot();
            } else if (undoable == null) {
                // 1) If this command cannot be inverted, the undo stack is cleared.
                undoStack.clear();
            } else {
                undoStack.addLast(undoable);
            }
        }
        assert size() <= getLimit();
    }

    /**
     * Returns false if the inverse is non-null but shouldn't be tracked in the undo history, true otherwise.
     * Throws an {@link IllegalArgumentException} if the command is null.
     */
    private boolean isValidPair(Command cmd, Command undoable)
    {
        if (cmd == null) throw new IllegalArgumentException("can't validate null command");
        boolean result = true;

        if (undoable != null && !undoable.shouldTrackInUndoHistory()) {
            Log.log("shouldTrackInUndoHistory can't be false: " + undoable);
            result = false;
        }

        return result;
    }

    /**
     * Removes the oldest commands from the undo stack until its size doesn't exceed the limit provided by
     * {@link #getLimit()}.
     */
    private void trimUndoStack() {
        // The oldest entries are at the front and are removed first.
        for (; undoStack.size() > limit; undoStack.removeFirst());
    }

    /**
     * Returns the {@link Command} object that would be run on the next undo. If no such object exists, then this
     * method returns null.
     */
    public synchronized Command peekUndo() {
        Command cmd = null;

        if (!undoStack.isEmpty())
            cmd = (Command)undoStack.getLast();

        return cmd;
    }

    /**
     * Returns the {@link Command} object that would be run on the next redo. If no such object exists, then this
     * method returns null.
     */
    public synchronized Command peekRedo() {
        Command cmd = null;

        if (!redoStack.isEmpty())
            cmd = (Command)redoStack.getFirst();

        return cmd;
    }

    /**
     * Returns the upper limit on the size of the undo stack.
     */
    public synchronized int getLimit() {
        assert limit > 0;
        return limit;
    }

    /**
     * Returns the total size of the {@link UndoHistory}.
     */
    public synchronized int size() {
        return undoStack.size() + redoStack.size();
    }

    /**
     * Returns an {@link Object} that contains the current state of the undo history, then clears it. The result may
     * later be used in the {@link #restore(Object)} method to restore that state.
     */
    public synchronized Object snapshot() {
        // The copies are immutable so later changes to the stacks can't change a saved state.
        Object[] result = new Object[] {
                ImmutableList.copyOf(undoStack),
                ImmutableList.copyOf(redoStack)
        };
        undoStack.clear();
        redoStack.clear();
        return result;
    }

    /**
     * Replaces the current history with a state returned by {@link #snapshot()}.
     */
    public synchronized void restore(Object state) {
        // * Clear the current undo history.
        snapshot();

        // * Put the saved commands back on the undo/redo stacks.
        List undoCmds = (List) ((Object[]) state)[0];
        List redoCmds = (List) ((Object[]) state)[1];
        undoStack.addAll(undoCmds);
        redoStack.addAll(redoCmds);

        assert size() <= getLimit();
    }
}
