/*
 * Zooms a spectrum view one step in or out, either vertically or horizontally, as chosen by two
 * constructor flags. run() first asks the static applyZoom whether the controller can make the
 * step. Only then does it call zoomVertically or zoomHorizontally with the same step value in
 * SERIAL mode. The steps are 0.5 to zoom in and -1.0001 to zoom out. Both run() and applyZoom
 * hard-code these numbers, so they must be changed together or the check and the action will
 * disagree. The four nested action classes describe the four entries.
 */
package bratenia.ccma.zoom.action;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

public final class ZoomStep extends SimpleCommand
{
    // ATTRIBUTES
    
    private final SpectrumView chart;
    /**
     * True selects the 0.5 step and false the -1.0001 step.
     */
    private final boolean zoomIn;
    /**
     * True zooms along the vertical axis and false along the horizontal one.
     */
    private final boolean vertical;
    
    // GRAPHICS THREAD

    public ZoomStep(final SpectrumView chart, final boolean zoomIn, final boolean vertical)
    {
        super(true, false);
        
        if (chart == null) throw new IllegalArgumentException("received null parameter");
        this.chart = chart;
        this.zoomIn = zoomIn;
        this.vertical = vertical;
    }
    
    @Override
    public void run()
    {
        super.run();

        GraphicsThreads.checkGraphicsThread(true);
        
        final ZoomController controller = this.chart.getZoomController();
        // set the range to 0.5 to zoom in or -1.0001 to zoom out:
        final double range = this.zoomIn ? 0.500 : -1.0001;
        // A refused step does nothing at all: no zoom call is made and nothing is logged.
        final boolean canZoom = applyZoom(this.chart, this.zoomIn, this.vertical);
        if (canZoom) {
            if (this.vertical) {
                // Zoom steps use SERIAL mode with false as the last argument, where the other
                // commands use SINGLE mode and true.
                controller.zoomVertically(range, ZoomController.ZoomMode.SERIAL, false);
            }
            else {
                controller.zoomHorizontally(range, ZoomController.ZoomMode.SERIAL, false);
            }
        }
    }
    
    /**
     * Reports whether the step that run() would take is allowed. It is public and static, so other
     * code can check it without building a command. A null chart throws IllegalArgumentException
     * before the controller is touched.
     */
    public static final boolean applyZoom(final SpectrumView chart, final boolean zoomIn, final boolean vertical)
    {
        if (chart == null) throw new IllegalArgumentException();
        final ZoomController controller = chart.getZoomController();
        
        boolean result;
        if (vertical) {
            // These values must match the range chosen in run(): 0.5 to zoom in, -1.0001 to zoom
            // out.
            result = zoomIn ? controller.canZoomVertically(0.5) : controller.canZoomVertically(-1.0001); 
        }
        else {
            result = zoomIn ?  controller.canZoomHorizontally(0.5) : controller.canZoomHorizontally(-1.0001);
        }
        
        return result;
    }
        
    
    // ACTION HELPERS

    public static class VerticalZoomInAction extends DelegatingAction
    {
        public VerticalZoomInAction(final ActionListener listener)
        {
            super(listener);
            
            name = CommonMessages.verticalZoomIncreaseActionName$;
            iconName = "/graphics/icons/common/graph/24x24/increase.vertical.zoom.png";
            actionCommandKey = "inc-vertical-zoom-command";
            // The vertical and horizontal in and out actions each take their accelerator from
            // CommonMessages.firstChar of their own hot-key text.
            acceleratorKey = KeyStroke.getKeyStroke(CommonMessages.firstChar(CommonMessages.verticalZoomIncreaseActionHotKey$));
    
            applyPending();
        }
    }

    public static class VerticalZoomOutAction extends DelegatingAction
    {   
        public VerticalZoomOutAction(final ActionListener listener)
        {
            super(listener);
            
            name = CommonMessages.verticalZoomDecreaseActionName$;
            iconName = "/graphics/icons/common/graph/24x24/decrease.vertical.zoom.png";
            actionCommandKey = "dec-vertical-zoom-command";
            acceleratorKey = KeyStroke.getKeyStroke(CommonMessages.firstChar(CommonMessages.verticalZoomDecreaseActionHotKey$));
    
            applyPending();
        }
    }


    public static class HorizontalZoomInAction extends DelegatingAction
    {
        public HorizontalZoomInAction(final ActionListener listener)
        {
            super(listener);
            
            name = CommonMessages.horizontalZoomIncreaseActionName$;
            iconName = "/graphics/icons/common/graph/24x24/increase.horizontal.zoom.png";
            actionCommandKey = "inc-horizontal-zoom-command";
            acceleratorKey = KeyStroke.getKeyStroke(CommonMessages.firstChar(CommonMessages.horizontalZoomIncreaseActionHotKey$));
    
            applyPending();
        }
    }

    public static class HorizontalZoomOutAction extends DelegatingAction
    {   
        
        public HorizontalZoomOutAction(final ActionListener listener)
        {
            super(listener);
            
            name = CommonMessages.horizontalZoomDecreaseActionName$;
            iconName = "/graphics/icons/common/graph/24x24/decrease.horizontal.zoom.png";
            actionCommandKey = "dec-horizontal-zoom-command";
            acceleratorKey = KeyStroke.getKeyStroke(CommonMessages.firstChar(CommonMessages.horizontalZoomDecreaseActionHotKey$));
    
            applyPending();
        }
    }
}
