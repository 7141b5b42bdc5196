package bratenia.ccma.graph.mirror;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

/**
 * Toggles the graph overview by flipping the overview-shown flag in the chart settings;
 * listeners attached to the settings respond as needed.
 */
public final class ToggleOverviewAction extends SimpleCommand {
    private final GraphViewBase chart;
    
    /**
     * Construct this instance so that it can perform its action.
     *
     * @param chart - the current owner of the overview image that is being toggled
     *
     * @throws IllegalArgumentException - if chart is null
     */
    public ToggleOverviewAction(GraphViewBase chart) {
        // The flags passed to SimpleCommand are kept as they are.
        super(true, false);
        if(chart == null) throw new IllegalArgumentException("received null parameter");
        this.chart = chart;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {
        super.run();
        // Settings listeners change Swing visibility, so the toggle must run on the graphics
        // thread.
        GraphicsThreads.checkGraphicsThread(true);
        final boolean overviewShown = !chart.getSettings().isOverviewShown();
        // Only the setting is flipped here; OverviewPanel's listener performs the actual show or
        // hide.
        chart.getSettings().setOverviewShown(overviewShown);
    }

    ////////////////////////////////////////////
    /**
     * Convenience class for use in menus.
     */
    @SuppressWarnings("serial")
    public static class ToggleOverviewMenuItem extends DelegatingAction {
        public ToggleOverviewMenuItem(ActionListener listener) {
            super(listener);
            name = CommonMessages.graphOverviewActionName$;
            actionCommandKey = "toggle-graph-overview-command";
            // The name and command key take effect only once applyPending has been called after
            // they are set.
            applyPending();
        }
    }
}
