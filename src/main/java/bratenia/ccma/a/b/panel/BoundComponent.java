package bratenia.ccma.a.b.panel;

import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.render.plot.StyledPlot;

import java.awt.Color;

/**
 * A class representing a plottable component that can be associated with a legend
 * entry.
 * <p>
 * A bound component represents a one-to-one relationship between the components
 * of its model and view counterpart, which is represented by a {@link StyledPlot}.
 * Essentially, when a bound component is told to listen to a legend, it will
 * update its styles for every state change it is interested in.
 * <p>
 * Lifecycle: <br>
 * When a bound component is created, it currently is not listening to any legend
 * on the panel. A client must call {@link #bind(LegendPanel, int)} to make a 
 * component listen to entry state changes. At any time, the current user of
 * this component may call {@link #stop()} to release it from its association.
 * 
 * @see {@link StyledPlot}
 */
public abstract class BoundComponent extends StyledPlot {
    /**
     * These three fields are either all set or all null; stop() asserts this.
     */
    private LegendPanel legend = null;
    private Integer index = null;
    private EntryListener listener = null;

    /**
     * Constructs a new component, assigning its view component using
     * the specified {@link GraphViewBase} instance.
     * <p>
     * After a bound component is created, it must be bound to a legend
     * to receive entry state changes. This is done via {@link #bind(LegendPanel, int)}.
     * Also, when a bound component is no longer needed, it must be released via
     * {@link #dispose()} or {@link #stop()}; otherwise its listener stays
     * registered with the legend.
     * 
     * @param aViewComponent represents the aggregate view component
     */
    public BoundComponent(final GraphViewBase aViewComponent) {
        super(aViewComponent);
    }
    

    @Override
    public void dispose() {
        stop();
        super.dispose();
    }
    
    /**
     * Associates this bound component to the specified model and entry id,
     * releasing any previous association.
     * <p>
     * When this bound component is bound, it is given entry state updates
     * for the specified entryId.
     * 
     * @param aLegend the model to listen to
     * @param anEntryId the entry id of interest
     * 
     * @throws IllegalArgumentException if {@code aLegend} is {@code null}
     * 
     * @see #stop()
     */
    public void bind(final LegendPanel aLegend, final int anEntryId) {
        if (aLegend == null) {
            throw new IllegalArgumentException();
        } else if (index != null) {
            stop();
        }
        
        assert (index == null) && (legend == null) && (listener == null);
        
        legend = aLegend;
        index = anEntryId;
        // Only entry addition and color, enabled, visible and selected changes affect the plot; the
        // other events are ignored.
        listener = new EntryListener() {

            @Override
            public void onEntryRemoved(final int anId, final LabelStyle aPrevStyle) { }
            
            @Override
            public void onEntryAdded(final int anId) {
                refresh();
            }
            
            @Override
            public void onColorChanged(final int anId, final Color aColor) {
                refresh(); 
            }

            @Override
            public void onTextChanged(final int anId, final String aText) { }

            @Override
            public void onEnabledChanged(final int anId, final boolean anIsEnabled) {
                refresh(); 
            }
            
            @Override
            public void onSelectedChanged(final int anId, final boolean anIsEnabled) {  
                refresh();
            }
            
            @Override
            public void onVisibleChanged(final int anId, final boolean anIsVisible) {
                refresh();
            }
            
            @Override
            public void onTitleChanged(final int anId, final String aTitle) {
            }
        };
        // The listener is registered for this entry id only, and refresh() runs at once so the
        // plot matches the current state.
        aLegend.addStateListener(listener, index);
        refresh();
    }
    
    /**
     * Stops this bound component from listening to changes in the legend or
     * its entries, if it is currently bound.
     */
    public void stop() {
        assert ((legend == null) == (listener == null)) && ((listener == null) == (index == null));
        
        // When the component is not bound, calling this does nothing, so it can be called more
        // than once.
        if (index != null) {
            legend.removeStateListener(listener);
            index = null;
            legend = null;
            listener = null;
        }
    }
    
    /**
     * @return the id of the bound entry, or {@code null} if this component
     *         is not currently bound to a model
     */
    public Integer getEntryId() {
        return index;
    }
    
    private void refresh() {
        // Called only while bound; legend is non-null because the listener exists only between
        // bind and stop.
        final EntryRegistry registry = legend.getLegendState();
        // A removed entry leaves the plot's last color and visibility in place.
        if (index != null && registry.containsEntry(index)) {
            setLineColor(registry.getEntryColor(index));
            // The plot is shown only when the entry is both visible and enabled.
            setVisible(registry.isEntryVisible(index) && registry.isEntryEnabled(index));
        }
    }
}
