/*
 * Steps the zoom forward through the zoom controller's history for a spectrum view. run() must be
 * on the graphics thread. It calls redo only when the controller reports something to redo;
 * otherwise it just logs a warning, so an empty history is harmless. The nested action supplies
 * the name, icon, command key and accelerator for the entry.
 */
package bratenia.ccma.zoom.action;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

public final class RedoZoom extends SimpleCommand
{
    // FIELD
    
    protected final SpectrumView chart;
    
    
    // GRAPHICS THREAD
    
    public RedoZoom(final SpectrumView chart)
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
        
        ZoomController controller = chart.getZoomController();
        // Checking canRedo first means redo is never called on an empty history.
        if (controller.canRedo()) {
            controller.redo();
        }
        else {
            Log.log("WARNING: can't redo zoom--nothing to redo to!");
        }
    }
    
    
    // ACTION
    
    public static class RedoZoomAction extends DelegatingAction
    {    
        public RedoZoomAction(final ActionListener listener)
        {
            super(listener);
            
            name = CommonMessages.redoZoomActionName$;
            iconName = "/graphics/icons/common/graph/24x24/redo.zoom.png";
            actionCommandKey = "redo-zoom-command";
            // The keystroke is built from CommonMessages.firstChar of the hot-key text, unlike
            // AutoZoom, which passes the whole text to GuiUtils.getKeyStroke.
            acceleratorKey = KeyStroke.getKeyStroke(CommonMessages.firstChar(CommonMessages.redoZoomActionHotKey$));
            
            applyPending();
        }
    }
}
