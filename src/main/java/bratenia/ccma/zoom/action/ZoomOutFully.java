/*
 * Resets a spectrum view to its full extent by handing ViewBox.FULL to the zoom controller as one
 * SINGLE-mode change. run() must be on the graphics thread. It skips the change when isFullZoom
 * already reports the full view, and only logs a warning in that case. The nested action describes
 * the toolbar and menu entry.
 */
package bratenia.ccma.zoom.action;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.event.ActionListener;

public final class ZoomOutFully extends SimpleCommand
{
    // FIELD
    
    protected final SpectrumView chart;
    
    
    // GRAPHICS THREAD
    
    public ZoomOutFully(final SpectrumView chart)
    {
        super(true, false);
        
        if (chart == null) throw new IllegalArgumentException("received null parameter");
        this.chart = chart;
    }
    
    @Override
    public void run()
    {
        super.run();

        GraphicsThreads.checkGraphicsThread(true);
        
        final ZoomController controller = this.chart.getZoomController();
        // When the view is already full, setZoom is not called and the zoom stays as it is.
        if (! controller.isFullZoom()) {
            // zoom out to the full view:
            controller.setZoom(ViewBox.FULL, ZoomController.ZoomMode.SINGLE, true);
        }
        else {
            Log.log("WARNING: can't zoom out fully--already at max zoom!");
        }
    }
    

    // ACTION[S]

    public static class ZoomOutFullyAction extends DelegatingAction
    {    
        public ZoomOutFullyAction(final ActionListener listener)
        {
            super(listener);
            
            name = CommonMessages.zoomOutFullyActionName$;
            iconName = "/graphics/icons/common/graph/24x24/zoom.out.png";
            actionCommandKey = "zoom-out-fully-command";
            // Unlike the undo and redo actions, the whole hot-key text is passed to
            // GuiUtils.getKeyStroke.
            acceleratorKey = GuiUtils.getKeyStroke(CommonMessages.zoomOutFullyActionHotKey$);
    
            applyPending();
        }
    }
}
