/*
 * Moves the selection to the next or previous cluster in a spectrum view, as chosen by the
 * constructor flag, using ClusterNavigator. run() must be on the graphics thread. Without a loaded
 * spectrum it only logs a warning. After navigating, it asks the view's model for keyboard focus,
 * so keys keep going to the graph after the action is triggered from a button or menu. The two
 * nested actions hold the next and previous entries.
 */
package bratenia.ccma.zoom.action;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.cluster.navigator.ClusterNavigator;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.event.ActionListener;

public final class ZoomToCluster extends SimpleCommand
{
    // ATTRIBUTES
    
    private final GraphViewBase session;
    /**
     * Passed straight to ClusterNavigator.selectAdjacent: true for the next cluster, false for the
     * previous one.
     */
    private final boolean next;
    
    
    // GRAPHICS THREAD
    
    public ZoomToCluster(final GraphViewBase session, final boolean next)
    {
        super(true, false);
        
        if (session == null) throw new IllegalArgumentException("received null parameter");
        this.session = session;
        this.next = next;
    }
    
    @Override
    public void run()
    {
        super.run();

        GraphicsThreads.checkGraphicsThread(true);
        
        // The spectrum check comes first, so selectAdjacent and the focus request happen only when
        // a spectrum is loaded.
        if (this.session.getGraphSettings().getSpectrum() == null) {
            // can't do a spectrum command without a spectrum
            Log.log("WARNING: can't zoom to a cluster with no spectrum loaded!");
        }
        else {
            ClusterNavigator.selectAdjacent(this.next, this.session.getModel());
            // Focus is requested only after the selection has moved.
            this.session.getModel().requestFocusInWindow();
        }
    }
    
    
    // ACTIONS
    public static class ZoomToNextClusterAction extends DelegatingAction
    {    
        public ZoomToNextClusterAction(final ActionListener listener)
        {
            super(listener);
            
            name = CommonMessages.zoomToClusterNextName$;
            iconName = "/graphics/icons/common/24x24/next.png";
            actionCommandKey = "zoom-to-next-cluster-command";
            // Both cluster actions pass their full hot-key text to GuiUtils.getKeyStroke and use
            // icons from the common folder rather than the graph one.
            acceleratorKey = GuiUtils.getKeyStroke(CommonMessages.zoomToClusterNextHotKey$);
    
            applyPending();
        }
    }

    public static class ZoomToPrevClusterAction extends DelegatingAction
    {    
        public ZoomToPrevClusterAction(final ActionListener listener)
        {
            super(listener);
            
            name = CommonMessages.zoomToClusterPrevName$;
            iconName = "/graphics/icons/common/24x24/previous.png";
            actionCommandKey = "zoom-to-prev-cluster-command";
            acceleratorKey = GuiUtils.getKeyStroke(CommonMessages.zoomToClusterPrevHotKey$);
    
            applyPending();
        }
    }
}
