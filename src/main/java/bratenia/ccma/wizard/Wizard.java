package bratenia.ccma.wizard;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.Strings;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 * The Wizard enables you to define a set of steps to be completed (a
 * <I>flow</I>).
 */
public class Wizard {

    private final LabeledItem result;
    private final WizardModel model;
    private final CommandInvoker commandInvoker;
    private final Dialog dialog;
    private boolean cancelled = false;
    private boolean disposed = false;
    private boolean finishEnabled = false;
    private LinkedList pendingRunnables = Lists.newLinkedList();

    /**
     * Create a wizard.
     *
     * @param result - the data object uses by the steps to define the result of
     * this wizard.
     * @param title - the wizard title.
     * @param modal - should this dialog be document modal rather than application modal?
     * @param owner - the window from which this wizard was requested.
     */
    public Wizard(LabeledItem result, String title, boolean modal, Window owner) {
        if (result == null) {
            throw new IllegalArgumentException();
        }
        this.result = result;
        this.model = new WizardModel();
        dialog = new WizardDialog(this, title, modal, owner);
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // componentShown can fire before the dialog is really on screen; the queue is only
                // drained once isShowing is true, and the listener then removes itself so this
                // runs once.
                if (dialog.isShowing()) {
                    synchronized (Wizard.this) {
                        // The queue is copied and then set to null inside the lock, so a later
                        // runWhenShown call hands its runnable straight to the graphics thread and
                        // never adds to a queue that has already been drained.
                        LinkedList list = new LinkedList(pendingRunnables);
                        pendingRunnables = null;
                        while (!list.isEmpty()) {
                            Runnable r = (Runnable) list.removeFirst();
                            r.run();
                        }
                    }
                    dialog.removeComponentListener(this);
                }
            }
        });
        commandInvoker =
                new CommandInvoker(getClass().getSimpleName(), new WizardErrorHandler(dialog));
    }

    /**
     * Stop the command invoker, dispose of the dialog and release the pages and the result.
     */
    public void dispose() {
        disposed = true;
        // Stopping the invoker is queued as a command, so commands queued before it still run and
        // the invoker stops after them.
        commandInvoker.execute(new SimpleCommand(false, false) {
            @Override
            public void run() {
                super.run();
                commandInvoker.stop();
            }
        });

        dialog.dispose();
        model.removePageListeners();

        // Every page has release called on it during disposal, after the dialog and the page
        // listeners are gone.
        Iterator it = model.pageIterator();
        while (it.hasNext()) {
            WizardPage page = (WizardPage) it.next();
            page.release();
        }
        result.dispose();
    }

    /**
     * Add a wizard page and associate essential listeners.
     */
    public final void addPage(WizardPage page) {
        model.addStep(page);
    }

    /**
     * Whether to allow pressing back.
     */
    public boolean canGoBack() {
        return model.canGoBack();
    }

    /**
     * Whether to allow pressing next.
     */
    public boolean canGoNext() {
        return model.canGoNext();
    }

    /**
     * Whether the wizard is at the start of the flow.
     */
    public boolean isAtStart() {
        return model.isAtStart();
    }

    /**
     * Whether the wizard is at the end of the flow.
     */
    public boolean isAtEnd() {
        return model.isAtEnd();
    }

    /**
     * Whether the Finish button should be enabled.
     */
    public boolean isFinished() {
        return model.isFinished();
    }

    /**
     * Whether this wizard is locked, i.e. the step can't change in the UI.
     *
     * @return  true if the model is locked
     */
    public boolean isLocked() {
        return model.isLocked();
    }

    /**
     * Lock or unlock the wizard.  Locking the wizard can be used to prevent
     * the navigation through the steps of the wizard in UI.
     *
     * @param locked  flag indicating whether the wizard should be locked,
     *                if true, lock the model
     */
    public void setLocked(boolean locked) {
        model.setLocked(locked);
    }

    /**
     * Move to the next step.
     */
    public void nextStep() {
        model.nextStep();
    }

    /**
     * Move to the previous step.
     */
    public void previousStep() {
        model.previousStep();
    }

    /**
     * The current step.
     */
    public WizardPage getCurrentPage() {
        return model.getCurrentPage();
    }

    /**
     * Determine whether a step has been visited.
     */
    public boolean isVisited(String stepId) {
        return model.isVisited(stepId);
    }

    /**
     * Display the wizard.
     *
     * @return null if cancelled, the result otherwise.
     */
    public LabeledItem show() {
        model.start();

        // A document modal dialog is only shown when checkGraphicsThread(false) passes for the
        // calling thread.
        if (dialog.getModalityType() == Dialog.ModalityType.DOCUMENT_MODAL) {
            GraphicsThreads.checkGraphicsThread(false);
        }

        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());

        Log.log(Strings.centerWithFill(CommonMessages.printf(" DISPLAYING WIZARD: \"%s\" ", dialog.getTitle()), '='));
        // blocks until the dialog is hidden.
        dialog.setVisible(true);

        // cancelled is only set by cancel or the error handler before the dialog hides, so it
        // tells whether this run was aborted.
        if (cancelled) {
            Log.log(Strings.centerWithFill(CommonMessages.printf(" WIZARD CANCELLED: \"%s\" ", dialog.getTitle()), '='));
        } else {
            Log.log(Strings.centerWithDashes(CommonMessages.printf(" \"%s\" Wizard Details ", dialog.getTitle())));
            Log.log(result.getLabel());
            Log.log(Strings.centerWithDashes(null));
            Log.log(Strings.centerWithFill(CommonMessages.printf(" WIZARD FINISHED: \"%s\" ", dialog.getTitle()), '='));
        }

        return (cancelled ? null : result);
    }

    /**
     * During show, was this wizard cancelled by the user?
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancel the wizard.
     * @param force - bypass confirmation?
     */
    public void cancel(boolean force) {
        WizardPage page = getCurrentPage();

        boolean shouldClose = true;
        // Without force, a page that reports complete cannot just be closed: it needs a pending
        // action to roll back, and the user has to confirm it first. Otherwise a warning is shown
        // and the wizard stays open.
        if (!force && page != null && page.isComplete()) {
            if (page.hasPendingAction()) {
                shouldClose = confirmAbort();
                if (shouldClose) {
                    page.runPendingAction();
                }
            } else {
                LoggedOptionPane.message(dialog,
                        CommonMessages.wizardCannotAbortText$,
                        CommonMessages.wizardCannotAbortTitle$,
                        JOptionPane.WARNING_MESSAGE);
                shouldClose = false;    // cannot abort
            }
        } else if (force) {
            if (page != null) {
                page.runPendingAction();
            }
        }

        if (shouldClose) {
            cancelled = true;
            close();
        }
    }

    /**
     * Whether {@link #dispose()} has been called.
     */
    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Whether Next and Finish show on every page, rather than Finish on the last page only.
     */
    public boolean isFinishAlwaysShown() {
        return finishEnabled;
    }

    /**
     * Lets the wizard be finished early: Finish then shows on every page.
     */
    public void setFinishEnabled(boolean enabled) {
        finishEnabled = enabled;
    }

    /**
     * Finish the wizard: close it, so that {@link #show()} returns the result.
     */
    public void finish() {
        close();
    }

    /**
     * Close the wizard and free up any resources.
     */
    public void close() {
        dialog.setVisible(false);
        dispose();
    }

    /**
     * Specifies a Runnable to be run after the wizard is first shown. If the
     * wizard has already been shown, the runnable is handed to the GUI thread.
     */
    public void runWhenShown(Runnable r) {
        Preconditions.checkNotNull(r);
        synchronized (this) {
            if (pendingRunnables == null) {
                GraphicsThreads.runOnGraphicsThread(r);
            } else {
                pendingRunnables.add(r);
            }
        }
    }

    /**
     * The result of the steps.
     */
    public final LabeledItem getResult() {
        return result;
    }

    /**
     * The invoker for the commands executed by the wizard.
     */
    public final CommandInvoker getCommandInvoker() {
        return commandInvoker;
    }

    /**
     * The model.
     */
    public final WizardModel getModel() {
        return model;
    }

    /**
     * The dialog that this Wizard lives in.
     */
    public final Window getWindow() {
        return dialog;
    }

    /**
     * Confirm whether to abort this wizard.
     */
    protected boolean confirmAbort() {
        int rc = LoggedOptionPane.confirmWithOptions(getWindow(),
                CommonMessages.wizardConfirmAbortText$,
                CommonMessages.wizardConfirmAbortTitle$,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        return (rc == JOptionPane.YES_OPTION);
    }


    /**
     * Handles any uncaught errors in the commands executed by the wizard
     * invoker.
     */
    private class WizardErrorHandler extends UncaughtErrorHandler {

        public WizardErrorHandler(Window parent) {
            super(parent);
        }

        /**
         * After the base handler has run, a command that failed runs the page's pending action and
         * closes the wizard as cancelled, so show returns null.
         */
        @Override
        public void run() {
            super.run();
            WizardPage page = getCurrentPage();
            if (page != null) {
                page.runPendingAction();
            }
            cancelled = true;
            close();
        }
    }
}
