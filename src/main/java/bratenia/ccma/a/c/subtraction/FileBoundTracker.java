package bratenia.ccma.a.c.subtraction;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.overlay2.OverlayListener;

import com.google.common.base.Preconditions;

/**
 * Tracks the document's file and the legend entry of the first spectrum on the overlay stack.
 */
public abstract class FileBoundTracker
{
    final SubtractionContext model;
    /**
     * The last index reported to onSelectionChanged; null means no matching entry.
     * FileTrackerListener reads and writes it.
     */
    Integer lastSelection = null;

    private OverlayListener pathListener;
    private StateListener docListener;

    /**
     * Creates a new tracker for {@code model}.
     *
     * @param model
     *            the context object for this tracker; must be non-null
     */
    public FileBoundTracker(final SubtractionContext model)
    {
        Preconditions.checkNotNull(model);
        this.model = model;

        // Listeners are registered in the constructor, while the subclass is not yet initialized;
        // they fire later, on state events.
        register();
    }

    /**
     * Releases resources consumed by this instance.
     */
    public void release()
    {
        unregister();
    }

    public SubtractionContext getModel()
    {
        assert this.model != null;
        return this.model;
    }

    /**
     * Adds listeners so that the model can respond to state changes.
     */
    private void register()
    {
        final SubtractionState state = this.model.getState();

        this.docListener = new StateListener()
        {
            @Override
            public void onStateChanged(final ObservableState source, final String property)
            {
                // The file is read when the event arrives, not when the listener was created.
                onFileChanged(state.getFile() != null);
            }
        };
        this.model.getState().addPropertyListener(this.docListener, "doc_real_file");

        this.pathListener = new FileTrackerListener(this, state);
        // Stack additions and removals both recompute the first spectrum's legend entry.
        this.model.getState().getStack().addListener(this.pathListener);
    }

    /**
     * Removes the listeners added by {@link #register}.
     */
    private void unregister()
    {
        this.model.getState().removeListener(this.docListener);
        this.model.getState().getStack().removeListener(this.pathListener);
    }

    /**
     * Invoked when the document's file changes.
     *
     * @param enabled
     *            true if the document has a file, and false otherwise
     */
    public abstract void onFileChanged(boolean enabled);

    /**
     * Invoked when the legend entry of the first spectrum on the overlay stack changes.
     *
     * @param sourceSelection
     *            the legend entry index of that spectrum, or {@code null}
     */
    public abstract void onSelectionChanged(final Integer sourceSelection);
}
