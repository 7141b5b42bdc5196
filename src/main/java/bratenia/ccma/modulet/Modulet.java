package bratenia.ccma.modulet;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ZoomController.ZoomMode;
import bratenia.ccma.canvas.interaction.ItemFilter;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A modulet is a small UI component which installs itself into its host. It
 * allows the user to accept or cancel the change, possibly showing
 * intermediate results in various ways. When the change is complete, its
 * {@link #getTarget() target} can be applied to a corresponding object.
 */
public abstract class Modulet {

    private final Processor host;
    private final String moduletName;

    private boolean installed = false;
    private ModuletControls panel = null;
    private ItemFilter overlay = null;
    private Set layers = null;
    private Object savedState = null;
    private Command pendingAction = null;
    private Object target;

    private StateListener documentListener;

    /**
     * Creates a modulet with a given {@link #getHost() host}, target and name.
     * The {@code moduletName} is used in the undo and redo menu names.
     * 
     * @param host
     *            The parent tab, which cannot be null.
     * @param target
     *            The initial target of this modulet. Cannot be null.
     * 
     * @param moduletName
     *            The name of this modulet suitable for GUI components. Cannot
     *            be null or blank.
     */
    public Modulet(Processor host, Object target, String moduletName) {
        Preconditions.checkNotNull(host);
        Preconditions.checkNotNull(target);
        Preconditions.checkArgument(!Strings.isBlank(moduletName));
        this.host = host;
        this.target = target;
        this.moduletName = moduletName;
    }

    /**
     * Installs this modulet in the host.
     */
    public final void install() {
        GraphicsThreads.checkGraphicsThread(true);

        // The flag is set even when the install is then cancelled below, so a second install on
        // the same object always throws.
        if (installed) {
            throw new IllegalStateException("Can't install this tab twice!");
        }

        installed = true;

        EffectTab processorState = host.getProcessorState();

        // Hack alert: prevent two modulets from being installed at once.
        if (processorState.isModInstalled()) {
            String modInstalled = "Warning: cancelling ";
            modInstalled += getClass().getSimpleName();
            modInstalled += " since a modulet is already installed.";
            Log.log(modInstalled);
        } else {
            // Install the modulet
            panel = createPanel();
            if (panel != null) {
                host.getDetailPanel().setControls(panel);
            }

            SpectrumView view = host.getProcessorPipeline();
            layers = createLayers();
            if (layers != null && layers.size() > 0) {
                // createLayers() should return a copy, but make sure ...
                layers = new HashSet(layers);
                view.addItems(layers);
            }

            overlay = createOverlay();
            if (overlay != null) {
                view.addFilter(overlay);
            }

            // The state is saved after the UI pieces are in place and before the mod flag is set.
            // revert restores exactly this snapshot.
            savedState = host.getTaskRunner().getUndoHistory().snapshot();

            assert !processorState.isModInstalled();
            // The assertion re-checks, just before claiming the flag, what the branch condition
            // above already tested.
            processorState.setModInstalled(true);
            processorState.setSaveProhibited(true, getClass().getSimpleName());

            // Watch document for external change
            documentListener = new StateListener() {
                @Override
                public void onStateChanged(ObservableState state, String property) {
                    // If the document is replaced while this modulet is open, its saved state no
                    // longer fits that document, so the modulet reverts itself.
                    revert();
                }
            };
            processorState.addPropertyListener(documentListener, "doc_real_file");

            // Final hook
            onInstall();

            // Give focus.
            view.requestFocusInWindow();
        }
    }

    /**
     * Restores the saved state, passes the pending action back to the host and
     * then uninstalls this modulet.
     */
    public final void revert() {
        GraphicsThreads.checkGraphicsThread(true);

        // Uninstall runs in the finally block, so the UI is taken down even when restoring the
        // state or running the pending action throws.
        try {
            // Rollback the state
            if (savedState != null) {
                host.getTaskRunner().getUndoHistory().restore(savedState);
                // Each field is cleared right after use, so a second revert does not apply the
                // same state or action again.
                savedState = null;
            }

            if (pendingAction != null) {
                host.submit(pendingAction, false);
                pendingAction = null;
            }
        } finally {
            // Finish UI logic from within the Command framework.
            SimpleCommand command = new SimpleCommand(true, false) {
                @Override
                public void run() {
                    finishUninstall();
                }
            };
            // Uninstall is queued as a command so it runs in order after the pending action above
            // has gone through the command framework.
            host.submit(command, false);
        }
    }

    /**
     * Finishes {@link #revert() reverting} the change made using this modulet
     * and removes it from the host.
     */
    private final void finishUninstall() {
        GraphicsThreads.checkGraphicsThread(true);

        // Fails with IllegalArgumentException if this modulet was never installed.
        Preconditions.checkArgument(installed);

        try {
            EffectTab processorState = host.getProcessorState();
            processorState.removeListener(documentListener);
            documentListener = null;

            host.getDetailPanel().setControls(null);

            SpectrumView view = host.getProcessorPipeline();
            if (layers != null) {
                view.removeItems(layers);
                layers = null;
            }

            if (overlay != null) {
                view.removeFilter(overlay);
                overlay = null;
            }

            assert processorState.isModInstalled();
            processorState.setModInstalled(false);
            processorState.setSaveProhibited(false, getClass().getSimpleName());

            // Final hook
            onUninstall();
        } finally {
            // Fields are cleared even if a hook throws; installed stays true, so this object
            // cannot be installed again.
            resetState();
        }

        host.getProcessorPipeline().requestFocusInWindow();
    }

    /**
     * @return the host passed in the {@link #Modulet(Processor, Object, String) constructor}
     */
    public final Processor getHost() {
        return host;
    }

    /**
     * Resets the state of this modulet directly, without using the {@link Command} manager.
     */
    protected void resetState() {
        overlay = null;
        layers = null;
        panel = null;
        savedState = null;
        pendingAction = null;
    }

    /**
     * Returns the original or the modified target of this modulet.
     * 
     * @return The original or modified target, which won't be null.
     */
    public Object getTarget() {
        assert target != null;
        return target;
    }

    /**
     * Immediately applies a change using {@link #getHost() the host} that is undoable and possibly
     * redoable.
     * 
     * @param newTarget
     *            The modulet's new target, which cannot be null.
     * @param redoable
     *            Whether or not this change can be redone if it is undone.
     */
    public void applyChange(Object newTarget, boolean redoable) {
        Preconditions.checkNotNull(newTarget);
        // The second argument makes this change undoable, unlike the finishing commands run from
        // revert.
        host.submit(new UndoableChange(newTarget, redoable, false), true);
    }

    /**
     * Updates the {@link #getTarget() target} directly, without creating an
     * undoable state change, if the given {@code newTarget}
     * {@linkplain GuiUtils#safeEquals(Object, Object) is different} from the existing target.
     * 
     * @param newTarget
     *            The modulet's new target, which cannot be null.
     * 
     * @throws NullPointerException
     *             If the given new target is null.
     */
    protected void setTarget(final Object newTarget) {
        Preconditions.checkNotNull(newTarget);
        // Apply the change on the graphics thread
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() {
                // onTargetChanged fires only for a value that differs by safeEquals, so setting an
                // equal target is a no-op.
                if (!GuiUtils.safeEquals(target, newTarget)) {
                    target = newTarget;
                    onTargetChanged();
                }
            }
        });
    }

    /**
     * Invoked by {@link #setTarget(Object)} upon a change in the corresponding
     * value. Does nothing by default.
     */
    protected void onTargetChanged() {
        // Do nothing.
    }

    /**
     * The create methods are used only when the modulet is installed and should
     * be considered part of the {@link #install()} and
     * {@link #revert()} methods.
     *
     * @return the {@link ItemFilter}; null by default
     */
    protected ItemFilter createOverlay() {
        return null;
    }

    /**
     * Returns one or more new layers to add to the spectrum view while this
     * modulet is installed.
     * 
     * @return a {@linkplain Set} of new layers; null by default
     */
    protected Set createLayers() {
        return null;
    }

    /**
     * Creates a new modulet control panel, which is given to the
     * {@link #getHost() host} on install.
     * 
     * @return the new {@linkplain ModuletControls control panel}; null by
     *         default
     */
    protected ModuletControls createPanel() {
        return null;
    }

    /**
     * Performs any desired notification or clean-up when the user has accepted
     * the new changes. By default it logs the acceptance.
     * 
     * @param changes
     *            A description of the accepted changes, or null.
     */
    protected void onAccept(String changes) {
        String message;
        // A blank or null description gives "Accepted modulet."; for example "x" gives "Accepted
        // modulet: x".
        if (Strings.isBlank(changes)) {
            message = ".";
        } else {
            message = ": " + changes;
        }

        Log.log("Accepted modulet" + message);
        Log.logBlankLine();
    }

    /**
     * Performs any desired notification or clean-up when the changes have been
     * canceled. By default it logs the cancellation.
     */
    protected void onCancel() {
        Log.log("Cancelled modulet.");
        Log.logBlankLine();
    }

    /**
     * Performs any desired setup after installing this modulet. Invoked in
     * {@link #install()}. The default implementation calls
     * {@link #autoZoomToSelection()}.
     */
    protected void onInstall() {
        autoZoomToSelection();
    }

    /**
     * Performs any desired clean-up when uninstalling this modulet. Does
     * nothing by default.
     */
    protected void onUninstall() {
        // Do nothing.
    }

    /**
     * Sets a command that {@link #revert()} passes back to the host.
     * 
     * @param command
     *            The command handled by {@link #revert()}.
     * @see #revert()
     */
    protected void setPendingAction(Command command) {
        pendingAction = command;
    }

    /**
     * Resets the zoom if:
     * <ul>
     * <li>the {@code processor.modulet.autozoom} {@linkplain Prefs preference} is <b>true</b></li>
     * <li>the view is not fully zoomed</li>
     * <li>none of the {@link #getZoomTargets() zoom targets} lies within the
     * {@linkplain SpectrumView#getDataBounds() visible bounds}</li>
     * </ul>
     * 
     * @see #getZoomTargets()
     */
    protected final void autoZoomToSelection() {
        SpectrumView view = host.getProcessorPipeline();
        boolean hiddenSelection = false;
        // hiddenSelection becomes true only if the loop checks at least one target and the last
        // one it checks lies outside the bounds, so null or empty targets never reset the zoom.
        if (Prefs.getBoolean("processor.modulet.autozoom") && !view.getZoomController().isFullZoom()) {
            // Check if it's visible
            Iterable targets = getZoomTargets();
            Iterator iter = (targets == null) ? null : targets.iterator();

            while (iter != null && iter.hasNext()) {
                // Each target must be a Double, or the cast throws. The bounds test is strict: a
                // target exactly on an edge counts as hidden.
                double target = (Double) iter.next();
                Rectangle2D bounds = view.getDataBounds();
                if (bounds.getMinX() < target && bounds.getMaxX() > target) {
                    hiddenSelection = false;
                    break;
                } else {
                    hiddenSelection = true;
                }
            }
        }

        if (hiddenSelection) {
            // resetZoom receives installed, which is true whenever this runs from install.
            view.getZoomController().resetZoom(ZoomMode.SERIAL, installed);
        }
    }

    /**
     * Returns the positions used as targets when
     * {@link #autoZoomToSelection() auto-zooming}. By default, this method
     * returns null.
     * 
     * @return An iterable containing the selection targets, or null.
     */
    protected Iterable getZoomTargets() {
        return null; // OK by default.
    }

    /**
     * An undoable command that {@linkplain Modulet#setTarget(Object) sets} the
     * modulet's target to a new value.
     */
    private class UndoableChange extends SimpleCommand {
        private final boolean redoable;
        private Object newTarget;
        private Object oldTarget;

        /**
         * Wraps a new change from the given {@code newTarget}.
         * 
         * @param newTarget
         *            The target that this modulet should have.
         * @see #getInverse()
         */
        public UndoableChange(Object newTarget, boolean redoable, boolean silent) {
            super(true, true, silent);
            Preconditions.checkNotNull(newTarget);
            this.newTarget = newTarget;
            this.redoable = redoable;

            getInt(ProcessorMessages.printf(ProcessorMessages.moduletUndoMenuName$, moduletName));
            getLong(ProcessorMessages.printf(ProcessorMessages.moduletRedoMenuName$, moduletName));
        }

        @Override
        public final void run() {
            super.run();
            // The old target is captured on every run, so getInverse can restore the value that
            // was current just before this change.
            oldTarget = getTarget();
            Preconditions.checkNotNull(oldTarget);
            GraphicsThreads.checkGraphicsThread(true);
            if (!GuiUtils.safeEquals(target, newTarget)) {
                setTarget(newTarget);
            } else setSilent(true);
        }

        @Override
        public boolean mergeWith(Command other) {
            boolean result = false;
            if (other instanceof UndoableChange) {
                // Except redoable changes
                UndoableChange differences = (UndoableChange) other;
                // A non-redoable change merges into its predecessor, so a run of such edits undoes
                // as one step.
                if (!differences.redoable) {
                    result = true;
                }
            }

            return result;
        }

        @Override
        public Command getInverse() {
            // The inverse keeps the same redoable flag and is silent when long descriptions are
            // off.
            return new UndoableChange(oldTarget, redoable, !isUseLongDescription());
        }
    }
}
