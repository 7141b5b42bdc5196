/*
 * Hosts a GraphMirror of a given chart inside a GraphPanel. Listeners on the chart settings enable
 * the panel only while a spectrum is set and user input is enabled. A legend listener asks for a
 * delayed mirror update when an entry's selection or colour changes. The mirror itself is created
 * later by initMirror, and the legend listener, requestUpdate and clear all use the field
 * directly, so initMirror has to come first.
 */
package bratenia.ccma.graph.mirror;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.ccma.a.b.panel.EntryListener;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.a.b.panel.NoOpLegendListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;

import java.awt.Color;

/** GraphPanel that hosts an asynchronous graph mirror.
 * The panel is enabled only while a spectrum is set and the settings report ready,
 * and it requests mirror updates when legend entries change selection or color.
 */
public abstract class MirrorPanel extends GraphPanel {
    private final GraphViewBase chart;
    /**
     * Null until initMirror runs.
     */
    private GraphMirror mirror;

    private StateListener listener      = null;
    private EntryListener styleListener = null;

    /** Initial a new mirror panel
     * @param chart - graph to mirror
     * @throws IllegalArgumentException - if chart null
     */
    public MirrorPanel(GraphViewBase chart) {
        if(chart == null) throw new IllegalArgumentException();
        this.chart = chart;
        // The panel starts disabled and gets its real state after the listeners are attached.
        this.setEnabled(false);
        this.setBorder(null);
        attachListeners();
        // For example, with a spectrum set but user input disabled, the panel stays disabled.
        this.setEnabled(chart.getSettings().getSpectrum() != null && chart.getSettings().isUserInputEnabled());
    }

    /** Clear the current asset */
    @Override
    public void clear(){
        detachListeners();
        // Needs initMirror to have run; it also removes the listeners before the mirror is
        // disposed.
        mirror.dispose();
        super.clear();
    }

    /** Initialize the mirror */
    public void initMirror() {
        mirror = new GraphMirror(this);
        mirror.setLayer(10);
        addItem(mirror);
    }
    
    private void attachListeners() {
        final GraphSettings settings = chart.getSettings();
        listener = new StateListener(){
            @Override
            public void onStateChanged(ObservableState source, String property) {
                // Either property recomputes the same condition the constructor uses.
                if("spctrum".equals(property) || "user_input".equals(property)) {
                    boolean active = settings.getSpectrum() != null && settings.isUserInputEnabled();
                    MirrorPanel.this.setEnabled(active);
                }
            }
        };
        settings.addPropertyListener(listener, "spctrum");
        settings.addPropertyListener(listener, "user_input");
        
        LegendPanel stats = chart.getLegendPanel();
        styleListener = new NoOpLegendListener() {
            // mirror is read when the event fires, so legend events before initMirror would find
            // it null.
            @Override public void onSelectedChanged(int entry, boolean selected) { mirror.scheduleUpdate(false);   }
            @Override public void onColorChanged(int entry, Color color)         { mirror.scheduleUpdate(false); }
        };
        stats.addStateListener(styleListener, -1);
    }
    
    private void detachListeners() {
        chart.getSettings().removeListener(listener);
        chart.getLegendPanel().removeStateListener(styleListener);
    }

    
    protected GraphViewBase getChart() {assert chart != null; return chart;}
    
    public void requestUpdate(boolean immediate) { mirror.scheduleUpdate(immediate); }
    /**
     * Throws when initMirror has not been called yet.
     */
    protected final GraphMirror getMirror(){if(mirror == null) throw new IllegalArgumentException("must call initialize() before accessing mirror!"); return mirror;}
}
