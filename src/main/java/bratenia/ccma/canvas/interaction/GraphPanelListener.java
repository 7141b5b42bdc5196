package bratenia.ccma.canvas.interaction;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Receives every event the panel forwards to an item, after the item's own callback, plus add and
 * remove notices. Enter, exit and focused-release events are copies stamped with the current time.
 * A release or drag may name the focused item while the pointer lies outside its shape. Membership
 * notices arrive even when the set did not change. Listeners added during a callback may disturb
 * the running notification loop.
 */
public interface GraphPanelListener {

    /**
     Reports for a structured {@code MOUSE_ENTERED} event to a {@code hoveredItem} of the graph
     panel.

     @param event the initial event to process into hierarchy
     */
    void onEnter(CanvasItem item, MouseEvent event);

    /**
     Reports for a structured {@code MOUSE_EXITED} event to a {@code hoveredItem} of the graph
     panel.

     @param event the initial event to process into hierarchy
     */
    void onExit(CanvasItem item, MouseEvent event);

    /**
     Reports for a structured {@code MOUSE_PRESSED} event to a {@code focusedItem} of the graph
     panel.

     @param event the initial event to process into hierarchy
     */
    void onPress(CanvasItem item, MouseEvent event);

    /**
     Reports for a structured {@code MOUSE_RELEASED} event to a {@code focusedItem} or the {@code
     hoveredItem} of the graph panel, if the focus is empty.

     @param event the initial event to process into hierarchy
     */
    void onRelease(CanvasItem item, MouseEvent event);

    /**
     Reports for a structured {@code MOUSE_CLICKED} event to a {@code hoveredItem} of the graph
     panel.

     @param event the initial event to process into hierarchy
     */
    void onClick(CanvasItem item, MouseEvent event);

    /**
     Reports for a structured {@code MOUSE_MOVED} event to a {@code hoveredItem} of the graph panel.

     @param event the initial event to process into hierarchy
     */
    void onMove(CanvasItem item, MouseEvent event);

    /**
     Reports for a structured {@code MOUSE_DRAGGED} event to a {@code focusedItem} of the graph
     panel.

     @param event the initial event to process into hierarchy
     */
    void onDrag(CanvasItem item, MouseEvent event);

    /**
     Reports for a structured {@code MOUSE_WHEEL} event to a specific item out of a set.

     @param event the initial event to process into hierarchy
     */
    void onWheel(CanvasItem item, MouseWheelEvent event);

    /**
     Reports of an item added to the graph panel.

     <p>Pairs with {@link #onItemRemoved(CanvasItem)} for
     listener management on the graph panel side.</p>

     @param item the item under action
     */
    void onItemAdded(CanvasItem item);

    /**
     Reports of an item removed from the graph panel.

     <p>Pairs with {@link #onItemAdded(CanvasItem)} for
     listener management on the graph panel side.</p>

     @param item the item under action
     */
    void onItemRemoved(CanvasItem item);
}
