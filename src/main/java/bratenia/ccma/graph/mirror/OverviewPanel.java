package bratenia.ccma.graph.mirror;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.util.Platform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Manages display of the Graph Overview. The actual overview 
 * image is rendered by a {@link GraphMirror} instance.
 */
@SuppressWarnings("serial")
public final class OverviewPanel extends JPanel {
    /** Panel dimensions */
    public static final Dimension preferredSize = new Dimension(260, 187);

    private final GraphViewBase   chart;
    private final MirrorPanel     mirror;
    private StateListener         listener;
    

    
    /**
     * Construct this instance.
     * 
     * @param chart - holds the chart configuration information to use
     * @param mirror - the mirror panel used to enable/disable rendering
     *
     * @throws IllegalArgumentException - if any parameter is null
     */
    public OverviewPanel(GraphViewBase chart, MirrorPanel mirror) {
        if (chart == null || mirror == null) throw new IllegalArgumentException();

        this.chart = chart;
        this.mirror = mirror;
        
        buildLayout();
        attachListener();
        updateVisibility();
    }

    /**
     * Detaches the settings listener and clears the mirror panel.
     */
    public void release() {
        detachListener();
        // This detaches the mirror panel's own listeners and disposes of its mirror.
        mirror.clear();
    }

    public void setMirrorUpdates(boolean immediate) {
        mirror.getMirror().scheduleUpdate(immediate);
    }

    public boolean isMirrorRendering() {
        final GraphMirror m = mirror.getMirror();
        // getMirror throws rather than returning null before the mirror is initialized, so the
        // null check here never triggers.
        return m == null ? false : m.isRendering();
    }
    
    /** Attach listener */
    private void attachListener() {
        listener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState source, String property) {
                updateVisibility();
            }}; 
            // Shows or hides the panel whenever the overview flag changes.
            chart.getSettings().addPropertyListener(listener, "shw_ovrvw");
    }
    
    /** detach listener */
    private void detachListener() {
        chart.getSettings().removeListener(listener);
    }

    /* Layout the main panel appropriately according to platform norms. */
    private void buildLayout() {
        JPanel display = new JPanel(new BorderLayout());
        display.add(mirror, BorderLayout.CENTER);

        // set the border specific to the platform
        Border border = UIManager.getBorder("ScrollPane.border");

        // On Mac the etched border replaces the look-and-feel scroll pane border.
        if (Platform.isMac()){
            border = BorderFactory.createEtchedBorder();
        }

        display.setBorder(border);
        display.setMinimumSize(preferredSize);
        display.setPreferredSize(preferredSize);

        // set this layout to center that smaller panel
        setLayout(new GridBagLayout());
        add(display);
        
    }
    private void updateVisibility() {
        final boolean shw_ovrvw = chart.getSettings().isOverviewShown();
        // Acts only on a real change, and requests an immediate update when the panel becomes
        // shown so the image catches up.
        if(isVisible() != shw_ovrvw) {
            setVisible(shw_ovrvw);
            if(shw_ovrvw) setMirrorUpdates(true);
        }
    }
   
    
}
