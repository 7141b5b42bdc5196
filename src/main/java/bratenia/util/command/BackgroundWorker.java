package bratenia.util.command;

/**
 * This class should be used whenever you'd like to process something in a background thread, then apply your results on
 * the graphics thread. The API is similar to that of {@link javax.swing.SwingWorker}, but it's much simpler. It extends
 * neither {@link javax.swing.SwingWorker}, nor {@link Thread}.
 *
 * You can process a background task and apply its result by implementing the
 * {@link BackgroundWorker#computeResult()} and {@link BackgroundWorker#applyResult(Object)} methods, then invoking
 * {@link #start()} when you're ready. Note that you <em>must</em> follow the contract specified in the method
 * documentation.
 */

public abstract class BackgroundWorker<T>
{
    private T result;
    private ThreadHolder worker;

    public BackgroundWorker() {
        // * Applies the result; it's run on the graphics thread.
        final Runnable applier = new Runnable() {
            @Override
            public void run() {
                applyResult(getResult());
            }
        };

        // * Computes the result on the background thread, then schedules the applier.
        final Runnable workerRun = new Runnable() {
            @Override
            public void run() {
                try {
                    setResult(computeResult());
                }
                finally {
                    // Clearing the thread makes later start() calls do nothing, so one worker runs
                    // at most once.
                    worker.clearThread();
                }

                // Not reached if computeResult throws, so applyResult is skipped.
                GraphicsThreads.invokeLater(applier);
            }
        };

        NamedThread agent = new NamedThread("GraphicsWorkerBackgroundThread", workerRun);
        worker = new ThreadHolder(agent);
    }

    /**
     * The background task to perform and compute some values. <em>You shouldn't access any state on the graphics
     * thread during this method.</em>
     */
    protected abstract T computeResult();

    /**
     * This is where you apply the results you've generated in the {@link BackgroundWorker#computeResult()} method. It's
     * called on the graphics thread, so you may modify components safely here.
     */
    protected abstract void applyResult(T result);

    /**
     * This method starts the background worker. It must be invoked on the graphics thread.
     */
    public void start() {
        GraphicsThreads.checkGraphicsThreadWithMessage(true, "You should only call this from the graphics thread.");
        Thread localWorker = worker.getThread();

        // Null once the worker has finished; the thread may still be running if start was called
        // earlier.
        if (localWorker != null) {
            localWorker.start();
        }
    }

    /**
     * Synchronized so the graphics thread sees the value written by the worker thread.
     */
    private synchronized T getResult() {
        return result;
    }

    private synchronized void setResult(T res) {
        result = res;
    }

    private static class ThreadHolder
    {
        private Thread thread;

        ThreadHolder(final Thread theThread) {
            thread = theThread;
        }

        synchronized Thread getThread() {
            return thread;
        }

        synchronized void clearThread() {
            thread = null;
        }
    }

}
