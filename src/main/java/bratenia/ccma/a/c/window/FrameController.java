package bratenia.ccma.a.c.window;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.ccma.undoredo.UndoRedoAction;
import bratenia.ccma.field.range.EnhancedTextField;
import bratenia.util.GcWatcher;
import bratenia.util.command.Command;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.UndoHistory;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;

/**
 * Abstract controller for a module frame. The controller sets up an Invoker
 * to execute the frame's commands.
 *
 */
public abstract class FrameController implements LaunchedModule, ActionListener
{
    // Instance Data
    private final Set listeners = Sets.newHashSet();
    private final ModuleId model;
    private final CommandInvoker taskRunner;
    /**
     * Holds Runnables until the frame first shows; set to null afterwards, which runWhenShown
     * treats as already shown.
     */
    private LinkedList pendingTasks = Lists.newLinkedList();
    // Static Data
    private static Map openCounts = Maps.newHashMap();

    /**
     * Standard constructor.
     *
     * @param model The module model.
     */
    protected FrameController(ModuleId model)
    {
        // Validate
        if (model == null)
            throw new IllegalArgumentException();

        // Initialize
        this.model = model;
        UncaughtErrorHandler errorHandler = new UncaughtErrorHandler(this);

        taskRunner = new CommandInvoker(model.getModuleName(), errorHandler);

        Integer count = (Integer) openCounts.get(model);
        if (count == null)
            count = 0;
        // Example: a second controller for the same model stores 2.
        openCounts.put(model, ++count);

        // Install GC Watcher
        GcWatcher.watch(this);
    }


    /**
     * Installs hierarchy listener to execute pending tasks.
     */
    protected void installHierarchyListener()
    {
        // We execute all pending tasks once the frame is showing. The list is
        // then cleared so later tasks run directly, and the listener removes itself.
        final ModuleFrame frame = createFrame();
        frame.addHierarchyListener(new HierarchyListener()
        {
            @Override
            public void hierarchyChanged(HierarchyEvent e)
            {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED)
                    != 0 && frame.isShowing())
                {
                    GraphicsThreads.checkGraphicsThread(true);
                    // Locks the same monitor as runWhenShown so no task is added between the copy
                    // and the null assignment and lost.
                    synchronized (FrameController.this)
                    {
                        LinkedList tasks = new LinkedList(pendingTasks);
                        pendingTasks = null;
                        for (; !tasks.isEmpty();)
                            ((Runnable) tasks.removeFirst()).run();
                    }
                    // Removes itself so pending tasks run only on the first show.
                    frame.removeHierarchyListener(this);
                }
            }
        });
    }

    /**
     * Called when the controller is no longer going to be used. Stops the
     * task runner and notifies close listeners.
     */
    public void dispose()
    {
        // Stop the task runner
        taskRunner.stop();

        Integer count = (Integer) openCounts.get(model);
        assert (count != null && count > 0);
        // Must be called once per controller, or the count drifts below the number of open frames.
        openCounts.put(model, --count);

        notifyCloseListeners();
    }

    @Override
    public ModuleId getModuleType()
    {
        return model;
    }

    @Override
    public boolean isRunning()
    {
        // True if the runner did not go idle within 2000 ms.
        return !getTaskRunner().awaitIdle(2000L);
    }

    @Override
    public boolean getDepth()
    {
        boolean result = false;
        Integer count = (Integer) openCounts.get(model);
        // True once open frames for this model reach its priority value; for example, a priority
        // of 1 and one open frame gives true. The count is unboxed, so a model never opened here
        // throws a NullPointerException.
        if (count >= model.getPriority())
            result = true;
        return result;
    }

    @Override
    public JFrame getFrame()
    {
        return createFrame();
    }

    @Override
    public final void addCloseListener(ActionListener listener)
    {
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * Executes the specified <code>Command</code>.
     *
     * @param command The command to execute or <code>null</code>.
     * @param block   Whether to execute the command immediately.
     * @see bratenia.util.command.CommandInvoker
     */
    public final void submit(Command command, boolean block)
    {
        if (command != null)
        {
            if (block)
                taskRunner.executeNow(command);
            else
                taskRunner.execute(command);
        }
    }

    /**
     * Runs the specified Runnable when the frame is shown on the screen, or on
     * the graphics thread if it has already been shown.
     *
     * @param r The <code>Runnable</code> to execute.
     */
    public final void runWhenShown(Runnable r)
    {
        Preconditions.checkNotNull(r);
        synchronized (this)
        {
            if (pendingTasks == null)
                GraphicsThreads.runOnGraphicsThread(r);
            else
                pendingTasks.add(r);
        }
    }

    /**
     * Convenience method for accessing the underlying invoker.
     *
     * @return The invoker for this controller.
     */
    public final CommandInvoker getTaskRunner()
    {
        return taskRunner;
    }

    /**
     * Looks up the command for the action command and submits it.
     *
     * @param e The ActionEvent to turn around.
     */
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Get Command
        Command command;
        String cmdKey = e.getActionCommand();
        command = cmdKey == null ? null : findMenuAction(cmdKey);
        if (command == null)
        {
            // Any action command with no mapped command, including a null one, fails loudly rather
            // than being ignored.
            throw new IllegalStateException("Unrecognized Command: " + cmdKey);
        }

        // Pending text edits are committed or reverted before the command runs, so the command
        // sees settled values; the boolean tells it whether this is an undo or redo.
        EnhancedTextField.commitOrRevertFocusedField(createFrame(), command instanceof UndoRedoAction);

        String actionDesc = cmdKey;
        if (command instanceof UndoRedoAction)
        {
            UndoRedoAction uraCommand = (UndoRedoAction) command;
            UndoHistory history = taskRunner.getUndoHistory();
            Command nextCommand = uraCommand.isUseLongDescription() ? history.peekUndo() : history.peekRedo();
            if (nextCommand != null)
                actionDesc =  actionDesc + " (" + nextCommand.getDescription().toLowerCase() + ")";
        }

        Log.log("MENU ACTION: " + actionDesc);

        // Execute
        submit(command, false);
    }

    public abstract ModuleFrame createFrame();

    /**
     * Provides the input controller for this controller
     *
     * @return The input controller for controller
     */
    public abstract InputController getInputController();

    /**
     * Finds the Command corresponding to the specified key. This method must
     * be implemented if the <code>actionPerformed</code> method for
     * children of this class will be used.
     *
     * @param key The action command key of the action to locate.
     * @return The menu Command corresponding to the specified key.
     */
    protected Command findMenuAction(String key)
    {
        assert key != null;
        return null;
    }

    /**
     * Notifies the close listeners and clears them.
     */
    private void notifyCloseListeners()
    {
        // Notify observers
        for (ActionListener o : (Set<ActionListener>) listeners)
        {
            // Listeners receive a null event, so they must not dereference it.
            o.actionPerformed(null);
        }

        // Cleared so a second dispose() call notifies no one again.
        listeners.clear();
    }
}
