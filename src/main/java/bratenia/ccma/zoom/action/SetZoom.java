/*
 * Lets the user type an exact zoom box in a dialog and applies it to the view. run() brackets the
 * dialog between pushInput and popInput on the graph settings, keyed by this class's name. A
 * cancelled dialog changes nothing. A confirmed box is not applied at once: it is posted to the
 * graphics thread with GraphicsThreads.invokeLater and applied there as one SINGLE-mode change.
 */
package bratenia.ccma.zoom.action;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.ccma.graph.zoom.ZoomDialog;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

public final class SetZoom extends SimpleCommand
{    
    // FIELD
    
    protected final GraphViewBase session;
    
    
    // GRAPHICS THREAD
    
    public SetZoom(final GraphViewBase session)
    {
        super(false, false);
        
        if (session == null) throw new IllegalArgumentException("received null parameter");
        this.session = session;
    }
    
    @Override
    public void run()
    {
        super.run();

        // This check passes false where the other zoom commands pass true, matching the false
        // first argument given to super in the constructor.
        GraphicsThreads.checkGraphicsThread(false);

        final GraphSettings settings = this.session.getGraphSettings();
        // The class name is the key for both pushInput and popInput, so the two calls always use
        // the same value.
        final String graph = getClass().getName();
        try {
            settings.pushInput(graph);
            final ZoomDialog dlg = new ZoomDialog(this.session);
            dlg.show();
            if (! dlg.isCancelled()) {
                // The dialog's value is cast straight to ViewBox.
                final ViewBox zoom = (ViewBox) dlg.getValue();
                
                // apply the chosen zoom on the graphics thread:
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        final ZoomController controller = SetZoom.this.session.getModel().getZoomController();
                        controller.setZoom(zoom, ZoomController.ZoomMode.SINGLE, true);
                    }
                };
                GraphicsThreads.invokeLater(r);
            }
        } finally {
            // Placed in finally so the input pushed above is popped even if the dialog throws or
            // is cancelled.
            settings.popInput(graph);
        }
    }
    
    
    // ACTION
    
    public static class SetZoomAction extends DelegatingAction
    {    
        public SetZoomAction(final ActionListener listener)
        {
            super(listener);
            
            name = CommonMessages.setZoomActionName$;
            iconName = "/graphics/icons/common/graph/24x24/set.zoom.png";
            actionCommandKey = "set-zoom-command";
    
            applyPending();
        }
    }
}
