/*
 * Steps the zoom back through the zoom controller's history for a spectrum view. run() must be on
 * the graphics thread. It calls undo only when canUndo is true; with nothing to undo it logs a
 * warning and leaves the view as it is. The nested action holds the label, icon, command key and
 * accelerator.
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

public final class UndoZoom extends SimpleCommand
{
    // FIELD
    
    protected final SpectrumView chart;
    
    
    // GRAPHICS THREAD
    
    public UndoZoom(final SpectrumView chart)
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
        // Guarding with canUndo means undo is never called on an empty history.
        if (controller.canUndo()) {
            controller.undo();
        }
        else {
            Log.log("WARNING: can't undo zoom--nothing to undo to!");
        }
    }
    
    
    // ACTION
    
    public static class UndoZoomAction extends DelegatingAction
    {    
        public UndoZoomAction(final ActionListener listener)
        {
            super(listener);
            
            name = CommonMessages.undoZoomActionName$;
            iconName = "/graphics/icons/common/graph/24x24/undo.zoom.png";
            actionCommandKey = "undo-zoom-action";
            // The accelerator comes from CommonMessages.firstChar of the undo hot-key text, as in
            // RedoZoom.
            acceleratorKey = KeyStroke.getKeyStroke(CommonMessages.firstChar(CommonMessages.undoZoomActionHotKey$));
            
            applyPending();
        }
    }
}
