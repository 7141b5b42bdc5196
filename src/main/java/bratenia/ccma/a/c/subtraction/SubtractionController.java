package bratenia.ccma.a.c.subtraction;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.render.plot.AbstractSpectrumPlot;
import bratenia.ccma.overlay2.OverlayEntries;
import bratenia.ccma.overlay2.PeakOverlayItem;
import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.canvas.interaction.GraphPanelListener;
import bratenia.ccma.canvas.interaction.NullInteractionListener;
import bratenia.ccma.a.b.panel.BoundComponent;

import java.util.SortedSet;

/**
 * Maintains the difference series between the minuend and subtrahend plots selected in a
 * {@link SubtractionContext}.
 */
public class SubtractionController extends OverlayEntries
{
    private final SubtractionContext context;
    private DifferenceSeries activeSeries = null;
    private AbstractSpectrumPlot subtrahendSeries = null;
    private AbstractSpectrumPlot minuendSeries = null;
    private StateListener subtractionListener;
    private GraphPanelListener modelListener;

    /**
     * Creates a new Subtraction instance, using the specified {@code context}.
     */
    public SubtractionController(final SubtractionContext context)
    {
        // The super call must come first in Java, so a null context reaches the superclass
        // constructor before this check rejects it.
        super(context);
        if (context == null) throw new IllegalArgumentException();
        this.context = context;
        registerListeners();
    }

    @Override
    public void dispose()
    {
        unregisterListeners();

        if (this.activeSeries != null)
        {
            // The series is removed from the entries before its own release, so the overlay never
            // holds a released item.
            removeItem(this.activeSeries);
            this.activeSeries.dispose();
        }

        this.activeSeries = null;
        this.subtrahendSeries = null;
        this.minuendSeries = null;
        super.dispose();
    }

    /**
     * Listens for changes of the minuend and subtrahend selection and for added overlay items.
     */
    private void registerListeners()
    {
        this.subtractionListener = new StateListener()
        {
            @Override
            public void onStateChanged(final ObservableState source, final String propertyName)
            {
                fireResized();
            }
        };

        // Both selection properties share one listener, so a single removeListener in
        // unregisterListeners detaches it.
        this.context.getState().addPropertyListener(this.subtractionListener, "subtrctee");
        this.context.getState().addPropertyListener(this.subtractionListener, "subtrctor");

        this.modelListener = new NullInteractionListener()
        {
            @Override
            public void onItemAdded(final CanvasItem item)
            {
                // A newly added plot may be the selected minuend or subtrahend, so the pairing is
                // recomputed.
                if (item instanceof PeakOverlayItem)
                    fireResized();
            }
        };
        addListener(this.modelListener);
    }

    /**
     * Removes the listeners added by {@link #registerListeners}.
     */
    private void unregisterListeners()
    {
        this.context.getState().removeListener(this.subtractionListener);

        removeListener(this.modelListener);
    }

    /**
     * Invoked when the minuend or subtrahend selection changes, or when an overlay item is added.
     */
    private void fireResized()
    {
        // Rebuilds the minuend and subtrahend references from scratch on every call; stale plots
        // are never kept.
        final SubtractionState subtractionState = this.context.getState();
        this.minuendSeries = null;
        this.subtrahendSeries = null;

        // Determine which overlays to make children of this model, and add.
        final int subtractee = subtractionState.getMinuendIndex();
        final int subtractor = subtractionState.getSubtrahendIndex();

        // Search for the two series that we're interested in, if any.
        for (final CanvasItem item : (SortedSet<CanvasItem>)this.getItems())
        {
            // The check is against BoundComponent, but the cast on the next line is to
            // AbstractSpectrumPlot; a BoundComponent that is not a plot throws ClassCastException.
            if (item instanceof BoundComponent)
            {
                final AbstractSpectrumPlot plot = (AbstractSpectrumPlot)item;
                final Integer index = plot.getEntryId();
                if (index != null)
                {
                    if (index.intValue() == subtractee)
                        this.minuendSeries = plot;
                    // Not else-if: when both indices are equal, the same plot becomes both minuend
                    // and subtrahend.
                    if (index.intValue() == subtractor)
                        this.subtrahendSeries = plot;
                }
            }
        }

        final boolean createdSeriesIsValid;
        // If either side is missing, the state is valid only when no difference series exists.
        if (this.minuendSeries == null || this.subtrahendSeries == null)
            createdSeriesIsValid = (this.activeSeries == null);
        else
            createdSeriesIsValid =
                    this.activeSeries != null && this.activeSeries.getSubtrahend() == this.subtrahendSeries
                            && this.activeSeries.getMinuend() == this.minuendSeries;

        // If the existing difference series is still correct, then do nothing.
        if (!createdSeriesIsValid)
        {
            // The series is not valid - destroy it.
            if (this.activeSeries != null)
            {
                removeItem(this.activeSeries);
                this.activeSeries.dispose();
                this.activeSeries = null;
            }

            if (this.minuendSeries != null && this.subtrahendSeries != null)
            {
                // Created only when both sides were found, so DifferenceSeries never gets a null
                // operand.
                this.activeSeries = new DifferenceSeries(this.minuendSeries, this.subtrahendSeries, this.context);
                addItem(this.activeSeries);
            }
        }
    }
}
