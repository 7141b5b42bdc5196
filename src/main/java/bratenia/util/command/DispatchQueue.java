/*
 * Runs Runnables one at a time, in FIFO order, on a single named thread started in the
 * constructor. post wraps a task so that anything it throws goes to a handler, and returns without
 * waiting. invokeAndWait blocks the caller on the task's own monitor until the dispatch thread has
 * run it, then hands back any throwable wrapped in an InvocationTargetException, found through a
 * map keyed by task. stop only interrupts the thread; as the thread exits it drops the queued
 * tasks, clears its reference and wakes any callers still waiting.
 */
package bratenia.util.command;

import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DispatchQueue
{
    /**
     * Queue of tasks not yet taken; its monitor guards every add and remove, and the dispatch
     * thread waits on it for new work.
     */
    private final List pending = Lists.newLinkedList();
    /**
     * Holds a key only for tasks submitted through invokeAndWait: the value stays null unless the
     * task throws, and the dispatch thread uses the presence of the key to tell these tasks from
     * posted ones.
     */
    private final Map exceptions = Collections.synchronizedMap(new HashMap());
    /**
     * Set to null by the dispatch thread as it leaves its run loop; after that isDispatchThread
     * returns false and getName returns null.
     */
    private Thread thread;
    /**
     * The task being run, unwrapped from its ExceptionHandlingTask, so that CommandInvoker can
     * inspect the command inside; null when the last dequeue found nothing.
     */
    private Runnable currentRunnable = null;

    public DispatchQueue(String name) {
        thread = new DispatchThread(name);
        thread.start();
    }

    /**
     * The handler is required, and a null task is rejected by the ExceptionHandlingTask
     * constructor.
     */
    public void post(Runnable task, Thread.UncaughtExceptionHandler handler) {
        if (handler == null) throw new IllegalArgumentException();

        enqueue(new ExceptionHandlingTask(task, handler));
    }

    public void invokeAndWait(Runnable task) throws InterruptedException {
        try {
            assert !exceptions.containsKey(task);

            // The key must exist before the task can run, or a throwable from it would only be
            // logged instead of being handed back.
            exceptions.put(task, null);

            // Dispatch and synchronize on the task's monitor.
            synchronized (task) {
                // Enqueueing while holding the task's monitor means the dispatch thread's
                // notifyAll cannot happen until wait has released it, so the wake-up cannot be
                // missed.
                enqueue(task);
                if (thread != null) {
                    task.wait();
                }
            }

            // If an exception occurs, remove it then throw it.
            Throwable ex = (Throwable) exceptions.remove(task);

            if (ex != null) {
                throw new InvocationTargetException(ex,
                        "(" + exceptions.size() + ") Exception thrown during 'invokeAndWait' " +
                                "on dispatch thread '" + getName() + "'");
            }

            assert !exceptions.containsKey(task);
        } catch (Throwable throwable) {
            // Rethrows the throwable unchanged, including the checked InvocationTargetException,
            // which this method does not declare.
            throw rethrow(throwable);
        }
    }

    private void enqueue(Runnable task) {
        synchronized (pending) {
            if (task != null) {
                pending.add(task);

                // Notify that there's a new task to be executed.
                pending.notify();
            }
        }
    }

    /**
     * Takes the head of the queue, or returns null if it is empty.
     */
    private synchronized Runnable dequeue() {
        Runnable result = null;

        synchronized (pending) {
            if (pending.size() > 0) {
                result = (Runnable) pending.remove(0);

                assert result != null;
            }
        }
        return result;
    }

    /**
     * Only interrupts the thread; the loop ends at its next check, or wait throws
     * InterruptedException if the thread is idle.
     */
    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    public synchronized boolean isStopped() {
        return (thread != null) && thread.isInterrupted();
    }

    public boolean isDispatchThread(Thread thread) {
        final boolean result;

        if (this.thread == null) {
            result = false;
        } else {
            result = thread.equals(this.thread);
        }
        return result;
    }

    public void setPriority(int thePriority) {
        if (thread != null) {
            thread.setPriority(thePriority);
        }
    }

    public Runnable getCurrentRunnable() {
        return currentRunnable;
    }

    public String getName() {
        return (thread == null) ? null : thread.getName();
    }

    private class DispatchThread extends NamedThread {
        public DispatchThread(String name) {
            super(name);
        }

        @Override
        public void run() {

            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Runnable task;

                    synchronized (pending) {
                        task = dequeue();

                        // Updated on every pass, so it becomes null again once the queue is empty.
                        currentRunnable = (task instanceof ExceptionHandlingTask)
                            ? ((ExceptionHandlingTask) task).task
                            : task;

                        // If there's no tasks and we haven't been interrupted, wait.
                        if ((task == null) && !isInterrupted()) {
                            // Waiting releases the pending monitor, so enqueue can add a task and
                            // notify while this thread sleeps.
                            pending.wait();
                        }

                    } // Synchronize around pending.

                    if (task != null) {
                        try {
                            task.run();
                        } catch (Throwable e) {
                            // Was there a call to invokeAndWait? Store the exception.
                            if (exceptions.containsKey(task)) exceptions.put(task, e);

                            // No call to invokeAndWait? Then we're in trouble.
                            else Log.logWithCause("SERIOUS ERROR in DispatchQueue!", e);

                        } finally {
                            // Wakes an invokeAndWait caller blocked on this task. Posted tasks are
                            // wrapped in a new object that no caller waits on.
                            synchronized (task) {
                                task.notifyAll();
                            }
                        }
                    }
                }
            } catch (InterruptedException theException) {
                return;

            } finally {
                List leftover;
                synchronized (pending) {
                    // Warn the user if we're shutting down with tasks left to process.
                    if (pending.size() != 0) {
                        Log.log("Warning: shut down " + DispatchQueue.this.getName() +
                                " when there were still Runnables to invoke!");
                    }
                    thread = null;
                    currentRunnable = null;
                    // Copied under the lock so that tasks that will never run can be released
                    // after it is dropped.
                    leftover = Lists.newArrayList(pending);
                    pending.clear();
                }
                // Wake any invokeAndWait callers whose tasks will not be run.
                for (Object waiting : leftover) {
                    // A caller woken here finds no stored throwable and returns from invokeAndWait
                    // as if its task had run.
                    synchronized (waiting) {
                        waiting.notifyAll();
                    }
                }
                exceptions.clear();
            }
        }
    }

    /**
     * Runs the given task and passes any Throwable it throws to the handler.
     */
    private class ExceptionHandlingTask implements Runnable {
        /**
         * The constructor rejects a null handler, so run passes every throwable to the handler.
         */
        private Thread.UncaughtExceptionHandler handler = null;
        private CommandInvoker invoker = null;
        final Runnable task;

        ExceptionHandlingTask(Runnable task, Thread.UncaughtExceptionHandler handler) {
            if (handler == null || task == null) throw new IllegalArgumentException();
            invoker = null;
            this.handler = handler;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Throwable throwable) {
                if (handler != null) {
                    handler.uncaughtException(thread, throwable);
                } else if (invoker != null) {
                    invoker.getUndoHistory().snapshot();
                    Command owner = invoker.getOwner();
                    if (owner == null) {
                        Log.logWithCause("Uncaught Throwable on DispatchQueue:" + thread.getName(), throwable);
                    } else {
                        if (owner instanceof UncaughtErrorHandler) {
                            UncaughtErrorHandler error = (UncaughtErrorHandler)owner;
                            error.setError(throwable);
                            error.setThreadName(thread.getName());
                        }
                        invoker.execute(owner);
                    }
                }
            }
        }
    }

    /**
     * The unchecked cast lets a checked throwable pass through without a declaration; the return
     * type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
