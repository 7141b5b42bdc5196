package bratenia.ccma.canvas.interaction;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 Listener that ignores any breadth of mouse events, inner methods are {@code public} and empty.

 <p>This class assists extensions that implement {@code GraphPanelListener} and wish to simplify
 their implementation needs. Namely, only the methods that are needed have to be overridden.</p>

 @see GraphPanelListener
 */
public class NullInteractionListener implements GraphPanelListener {

    /**
     * Every body ignores its arguments, so null items or events pass without effect. A subclass
     * overrides only the callbacks it needs and keeps these empty bodies for the rest.
     */
    @Override
    public void onEnter(CanvasItem item, MouseEvent event) {
    }

    @Override
    public void onExit(CanvasItem item, MouseEvent event) {
    }

    @Override
    public void onClick(CanvasItem item, MouseEvent event) {
    }

    @Override
    public void onDrag(CanvasItem item, MouseEvent event) {
    }

    @Override
    public void onMove(CanvasItem item, MouseEvent event) {
    }

    @Override
    public void onPress(CanvasItem item, MouseEvent event) {
    }

    @Override
    public void onRelease(CanvasItem item, MouseEvent event) {
    }

    @Override
    public void onWheel(CanvasItem item, MouseWheelEvent event) {
    }

    @Override
    public void onItemAdded(CanvasItem item) {
    }

    @Override
    public void onItemRemoved(CanvasItem item) {
    }
}
