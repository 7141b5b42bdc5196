package bratenia.ccma.canvas.interaction;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.CursorFactory;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 Mouse-event-reactive panel that displays and interacts with {@link CanvasItem} instances.

 <p>A graph panel adds interactive (mouse-responsive) features to a graphical drawing panel. The
 graph panel keeps a collection of {@link CanvasItem} instances which are ordered by their {@link
 CanvasItem#getDepth() depth attribute}. The graph panel listens to mouse events cast on it and
 forwards them to the items under the mouse, notifying its {@link GraphPanelListener listeners} of
 every forwarded event.</p>

 <p>Painting can be paused using {@link #setBuffering(boolean) buffering}. While buffering, the
 panel shows an image of its graphics taken when buffering started. Turning buffering off repaints
 the panel.</p>

 <p>The graph panel has a single and dedicated mouse dragging ability: the first item under a
 primary button press is in focus. The focused item receives the mouse dragging events.</p>

 <p>The entire set of items of the graph panel is always reversely sorted by their depth attribute.
 Items are painted from the end of this order to its start and hit detection traverses it from the
 start.</p>

 <p>{@link ItemFilter} instances limit the visibility of drawn items.</p>

 <p>When the panel is enabled, the cursor over empty space is the crosshair while an item sets its
 own cursor appearance; a disabled panel shows the default cursor. Furthermore, the graph panel
 provides the functionality to {@link #setCursorFrozen(boolean) freeze} its cursor into
 invisibility.</p>

 @see CanvasItem
 */
public class GraphPanel extends JPanel {

    public static final Object RENDER_HINT = RenderingHints.VALUE_RENDER_SPEED;
    public static final BasicStroke THIN_STROKE = new BasicStroke(1.0F);
    public static final Composite ALPHA_COMPOSITE = AlphaComposite
            .getInstance(AlphaComposite.SRC_OVER, 1.0F);
    public static final Color DEFAULT_FOREGROUND = Color.BLACK;
    /**
     * Read once, when the class loads, from a fresh label, so a later look-and-feel change does
     * not alter it.
     */
    public static final Font DEFAULT_FONT = new JLabel().getFont();

    private boolean antialiased = true;
    /**
     * Ordered by depthOrder, highest clamped depth first. Two items with equal depth and equal
     * hash code compare as one, so the second of them is never stored.
     */
    private final SortedSet items;
    /**
     * The item last sent an enter and not yet an exit; null when there is none.
     */
    private CanvasItem hoveredItem = null;
    /**
     * Set by a primary press on an item, cleared by a primary release or by any move. While it is
     * set, it receives drags and holds the hover.
     */
    private CanvasItem focusedItem = null;
    private JPopupMenu popupMenu = null;
    private boolean buffering = false;
    private boolean cursorFrozen = false;
    /**
     * Kept after buffering stops, and reused next time if the panel still has the same size.
     */
    private BufferedImage bufferImage = null;
    private List filters = Lists.newLinkedList();
    private final List listeners = Lists.newLinkedList();

    /**
     The panel has a white background, antialiasing on and depth-wise ordered items. The panel also
     enables the mouse, mouse motion and mouse wheel events, which reach this object via {@code
     process***Event()}.
     */
    public GraphPanel() {
        super(new BorderLayout());
        setBackground(Color.WHITE);
        setForeground(Color.BLACK);
        // depthOrder is a field initializer, so it is assigned before this constructor body runs;
        // moving it into the body below this line would hand the set a null comparator.
        items = new TreeSet(depthOrder);
        setDoubleBuffered(true);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        // Enabling or disabling switches between item cursors and the default cursor at once,
        // without waiting for a mouse event.
        addPropertyChangeListener("enabled", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                updateCursor(null);
            }
        });
    }

    /**
     Removes any existing graphics visualization and prepares the panel to re-display new
     visualization.

     <p>The listeners, filters and popup menu are removed as well; no listener is notified of the
     removed items.</p>
     */
    public void clear() {
        // Listeners are dropped before the items and get no removal notices. Hover and focus are
        // reset, so no later event reaches an item that is no longer held.
        buffering = false;
        bufferImage = null;
        setPopupMenu(null);
        listeners.clear();
        filters.clear();
        items.clear();
        hoveredItem = null;
        focusedItem = null;
    }

    /**
     Clears the panel for new graphics, see {@link #clear()}.
     */
    public void reset() {
        clear();
    }

    /**
     Releases the graphics, listeners, filters and popup menu of a panel that is no longer used.
     */
    public void dispose() {
        clear();
    }

    /**
     Adds the item to the graphics and repaints it.

     <p>This graph panel informs listeners on addition.</p>

     @param item the new item to be part of the graphics displayed
     */
    public void addItem(CanvasItem item) {
        // Listeners hear of the add even when the set did not change, for example an item already
        // held.
        if (item != null) {
            items.add(item);
            notifyMembership(item, true);
            repaint();
        }
    }

    /**
     Same as {@link #addItem(CanvasItem)}: adds a layer of graphics to the panel.
     */
    public void addLayer(CanvasItem item) {
        addItem(item);
    }

    /**
     Adds the entire collection of items one by one and repaints at the end.

     <p>This graph panel informs listeners on addition.</p>

     @param items the new item collection to be part of the graphics displayed
     */
    public void addItems(Collection items) {
        if (items != null) {
            // Null elements are skipped by addItem, which also repaints once per element.
            for (CanvasItem item : (Collection<CanvasItem>) items) {
                addItem(item);
            }
            repaint();
        }
    }

    /**
     Gets the instance of all the items composing the graph panel currently.

     @return the direct instance of the item set
     */
    final public SortedSet getItems() {
        return items;
    }

    /**
     Removes the item from graphics and repaints it.

     <p>This action is counterpart to {@link #addItem(CanvasItem)}.
     This graphics panel informs listeners on removal.</p>

     @param item the item to be removed from the graphics displayed
     */
    public void removeItem(CanvasItem item) {
        if (item != null) {
            // Listeners hear of the removal even when the item was not held.
            items.remove(item);
            notifyMembership(item, false);
            repaint();
        }
    }

    public void removeItems(Collection items) {
        if (items != null) {
            for (CanvasItem item : (Collection<CanvasItem>) items) {
                removeItem(item);
            }
        }
    }

    /**
     Retrieves the first item found that contains the specified point.

     <p>The items are traversed in depth-wise order and the first positive {@link
     Shape#contains(java.awt.geom.Point2D)} occurence on an item's {@link
     CanvasItem#getShape() shape} returns that item</p>

     @param p the specification of the point to get the item for.
     @return the first item traversed that contains the point; null if none contains
     */
    public CanvasItem itemAt(Point2D p) {
        // Walks from the highest depth down, so the topmost item wins; items with a null shape are
        // never hit. For a press at (10, 5) the strip tested runs from x 8 to 12 and from y 5 to
        // 5.001.
        CanvasItem item = null;
        for (CanvasItem canvasItem : (SortedSet<CanvasItem>) items) {
            Shape shape = canvasItem.getShape();
            if (shape == null) {
                continue;
            }
            // A line narrower than a pixel holds almost no point, so a press up to two pixels
            // beside it, at the same height, hits it too.
            if (shape.intersects(p.getX() - 2, p.getY(), 4, 0.001)) {
                item = canvasItem;
                break;
            }
        }
        return item;
    }

    /**
     Returns a direct reference to the current hovered item.

     <p>Fetches the item hovered under mouse.</p>

     @return the current hovered item; null if none is under mouse
     */
    public CanvasItem getHoveredItem() {
        return hoveredItem;
    }

    /**
     Returns the current focused item.

     <p>A focused item collects exclusive dragging focus.</p>

     @return null if no item is on focus; direct reference otherwise
     */
    public CanvasItem getFocusedItem() {
        return focusedItem;
    }

    public boolean isAntialiased() {
        return antialiased;
    }

    public void setAntialiased(boolean antialiased) {
        if (this.antialiased != antialiased) {
            this.antialiased = antialiased;
            repaint();
        }
    }

    public void addFilter(ItemFilter canvasFilter) {
        if (canvasFilter != null) {
            filters.add(canvasFilter);
            repaint();
        }
    }

    public void removeFilter(ItemFilter canvasFilter) {
        if (canvasFilter != null) {
            filters.remove(canvasFilter);
            repaint();
        }
    }

    public void addListener(GraphPanelListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(GraphPanelListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void setPopupMenu(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    /**
     Adjusts the rectangular dimensions to this component to accommodate its padding.

     <p>The size of the padding is defined as the inset attribute of the graph panel. The method
     takes the panel's {@link #getBounds()} and shrinks it by the {@link #getInsets()} values,
     never below a zero size.</p>

     @return the padded dimensions of the graph panel
     */
    public Rectangle getInnerBounds() {
        // getBounds is in the parent's coordinates, so x and y include the panel's own location.
        // Bounds (0, 0, 100, 50) with insets of 5 on every side give (5, 5, 90, 40); insets wider
        // than the panel give a width of 0.
        Rectangle bounds = getBounds();
        Insets insets = getInsets();
        if (insets != null) {
            bounds.x += insets.left;
            bounds.y += insets.top;
            bounds.width = bounds.width - insets.left - insets.right;
            bounds.height = bounds.height - insets.top - insets.bottom;
            bounds.width = (bounds.width < 0) ? (0) : (bounds.width);
            bounds.height = (bounds.height < 0) ? (0) : (bounds.height);
        }
        return bounds;
    }

    /**
     Same as {@link #getInnerBounds()}: the area inside the padding that the graphics are drawn in.
     */
    public Rectangle getDrawingBounds() {
        return getInnerBounds();
    }

    /**
     Pauses or resumes painting changes done in graphics to the panel's display buffer.

     @param buffer whether to buffer the graphics of the graph panel or not
     */
    public void setBuffering(boolean buffer) {
        // Must run on the graphics thread, since the snapshot below paints the whole panel
        // synchronously.
        GraphicsThreads.checkGraphicsThread(true);
        if (buffer != buffering) {
            if (buffer) {
                boolean needNewImage = true;
                if (bufferImage != null) {
                    // The old image is reused only on an exact size match; otherwise a new one is
                    // made at the current size.
                    if (bufferImage.getHeight() == getHeight() && bufferImage.getWidth()
                            == getWidth()) {
                        needNewImage = false;
                    }
                }
                if (needNewImage) {
                    GraphicsConfiguration res = GraphicsEnvironment
                            .getLocalGraphicsEnvironment().getDefaultScreenDevice()
                            .getDefaultConfiguration();
                    // Sized to the panel as it is now; a resize while buffering keeps showing the
                    // image at the old size.
                    bufferImage = res.createCompatibleImage(getWidth(), getHeight(),
                            BufferedImage.TRANSLUCENT);
                }
                // This runs while buffering is still false, so paintComponent draws the items into
                // the image rather than drawing the old image into itself.
                paint(bufferImage.getGraphics());
            } else {
                repaint();
            }
            // Set only after the snapshot, for the reason above. On resuming, the repaint is
            // queued, so it runs after this flag is cleared.
            buffering = buffer;
        }
    }

    public boolean isBuffering() {
        return buffering;
    }

    /**
     Modifies the freeze state of the graph panel.

     <p>A frozen panel shows an invisible cursor.</p>

     @param cursorFrozen the freeze state
     */
    public void setCursorFrozen(boolean cursorFrozen) {
        if (cursorFrozen != this.cursorFrozen) {
            this.cursorFrozen = cursorFrozen;
            updateCursor(null);
        }
    }

    /**
     Re-dispatches a press later as a release followed by a press.

     <p>The re-dispatch happens only if the item under the press location is then neither the
     focused item nor the given item.</p>

     @param press the original press event
     @param item the item that was clicked in the press
     */
    public void handlePressDeferred(MouseEvent press, CanvasItem item) {
        Preconditions.checkNotNull(press);
        Preconditions.checkArgument(press.getID() == MouseEvent.MOUSE_PRESSED);
        // Runs after the current event has been processed, so the hit test below sees items as
        // they are then, not at press time.
        GraphicsThreads.invokeLater(new Runnable() {

            @Override
            public void run() {
                CanvasItem canvasItem = itemAt(press.getPoint());
                CanvasItem selectedItem = focusedItem;
                // Nothing is dispatched when the spot is empty, when it already holds the focus,
                // or when it still shows the given item.
                if (canvasItem != selectedItem && canvasItem != null && canvasItem != item) {
                    // dispatch RELEASE and PRESS into the graph panel
                    MouseEvent release = copyEvent(press, MouseEvent.MOUSE_RELEASED);
                    // The release goes first, so a held focus is dropped; handlePress gives focus
                    // only when none is held, so the copied press can focus the new item.
                    dispatchMouseEvent(release);
                    MouseEvent pressCopy = copyEvent(press, MouseEvent.MOUSE_PRESSED);
                    dispatchMouseEvent(pressCopy);
                }
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // With no image, painting falls back to the live items even while buffering.
        if (buffering && bufferImage != null) {
            g.drawImage(bufferImage, 0, 0, this);
        } else {
            paintItems((Graphics2D) g);
        }
    }

    /**
     Paints the graph panel in its entirety.

     <p>This method applies the {@link ItemFilter} instances to every {@link CanvasItem#isVisible()
     visible} item and paints only the items that all filters accept.</p>

     @param g the graphics to be used in painting
     */
    private void paintItems(Graphics2D g) {
        // Covers the whole size, including the insets, before any item is drawn.
        Dimension dim = getSize();
        g.setColor(getBackground());
        g.fillRect(0, 0, dim.width, dim.height);

        // A snapshot, so an item's paint may add or remove items without disturbing this loop.
        List copy = new ArrayList(items);
        // back to front
        for (int i = copy.size() - 1; i >= 0; i--) {
            CanvasItem drawable = (CanvasItem) copy.get(i);
            // Filters run in order, and the first refusal stops the check.
            boolean visible = drawable != null && drawable.isVisible();
            for (ItemFilter filter : (List<ItemFilter>) filters) {
                visible &= filter.accepts(drawable);
                if (!visible) {
                    break;
                }
            }
            if (visible) {
                // Reset for every item, so fonts, strokes or colours one item sets do not carry
                // over to the next.
                setupRendering(g);
                drawable.paint(g);
            }
        }
    }

    /**
     Sets the basic presets of the graphics object accepted.

     <p>This method adds antialiasing if it's turned on in the graph panel and it always marks the
     {@link RenderingHints#KEY_RENDERING "rendering" key} with {@link #RENDER_HINT its fixed hint
     value}. The graph panel also assures that a {@link #DEFAULT_FONT default font}, {@link
     #DEFAULT_FOREGROUND default color}, {@link #THIN_STROKE default stroke} and {@link
     #ALPHA_COMPOSITE default composite} matter is set.</p>

     <p>Supposedly these will be changed from these render-wise safe values by items of the
     hierarchy.</p>

     @param g the graphics to be setup with antialiasing
     */
    protected void setupRendering(Graphics2D g) {
        if (isAntialiased()) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
        }

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RENDER_HINT);

        g.setColor(DEFAULT_FOREGROUND);
        g.setStroke(THIN_STROKE);
        g.setComposite(ALPHA_COMPOSITE);
        g.setFont(DEFAULT_FONT);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent event) {
        // A disabled panel swallows motion events entirely: neither items nor the panel's own
        // listeners get them.
        if (isEnabled()) {
            if (!dispatchMouseEvent(event)) {
                super.processMouseMotionEvent(event);
            }
        }
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
        // Only events no item handled go on to the panel's own mouse listeners.
        if (isEnabled() && !dispatchMouseEvent(event)) {
            super.processMouseEvent(event);
        }
    }

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent event) {
        if (isEnabled() && !dispatchMouseEvent(event)) {
            super.processMouseWheelEvent(event);
        }
    }

    /**
     Redirects the mouse event to its specific configured handler.

     <p>Each mouse event type has handled specifically to avoid ambiguous behaviours.</p>

     <p>The mouse events are all depth-wise checked through the items. Only the first to pass a
     specific mouse event checks is being executed</p>

     <p>This method does not execute handler logic in a temporal order. It relies on {@link
     #handlePress(java.awt.event.MouseEvent) press and release} (for {@link #focusedItem}) for
     toggling item focus and events.</p>

     <p>Dragging is only handled by the focused item, if it exists. Other items cannot get into
     potential focus during dragging.</p>

     @param event the mouse event to dispatch
     @return if the event was consumed
     */
    private boolean dispatchMouseEvent(MouseEvent event) {
        // Only the ids listed here are dispatched; any other id returns false and goes to the
        // panel's own listeners.
        boolean res = false;
        switch (event.getID()) {
            case (MouseEvent.MOUSE_CLICKED):
                res = handleClick(event);
                break;
            case (MouseEvent.MOUSE_PRESSED):
                res = handlePress(event);
                break;
            case (MouseEvent.MOUSE_RELEASED):
                res = handleRelease(event);
                break;
            case (MouseEvent.MOUSE_MOVED):
                res = handleMove(event);
                break;
            case (MouseEvent.MOUSE_ENTERED):
                res = handleEnter(event);
                // Enter and exit are always reported as unhandled, so the panel's own listeners
                // get them even after an item has.
                res = false;
                break;
            case (MouseEvent.MOUSE_EXITED):
                res = handleExit(event);
                res = false;
                break;
            case (MouseEvent.MOUSE_DRAGGED):
                res = handleDrag(event);
                break;
            case (MouseEvent.MOUSE_WHEEL):
                res = handleWheel((MouseWheelEvent) event);
                break;
        }
        return res;
    }

    /**
     Handles a MOUSE_PRESSED event by initiating {@code focusedItem} (on primary button clicks).

     <p>If an item is immediately under the mouse pointer upon press, then this item will be
     notified of the event.</p>

     <p>In other case, the event is turned out to the be {@link JPopupMenu popup menu} if one exists
     in the graph panel.</p>

     @param event the mouse event in pressing
     @return whether an item handled the event
     */
    protected boolean handlePress(MouseEvent event) {
        // Hover is brought up to date first, so items get enter and exit before the press.
        updateHover(event);
        boolean res = false;
        CanvasItem item = itemAt(event.getPoint());
        if (item != null) {
            // A press while another item holds focus still reaches this item but does not take
            // focus. A secondary-button press never takes focus.
            if (focusedItem == null && UiHelper.isPrimaryButtonClick(event)) {
                focusedItem = item;
            }
            item.mousePressed(event);
            notifyListeners(item, event);
            res = true;
        } else if (event.isPopupTrigger() && popupMenu != null) {
            popupMenu.show(event.getComponent(), event.getX(), event.getY());
        }
        return res;
    }

    /**
     Forwards a MOUSE_RELEASED event to the {@code focusedItem} or the item under the pointer.

     <p>It favors using the {@code focusedItem}, if it exists.</p>

     <p>In case no item is under the pointer, the event is again checked for being the popup menu
     trigger within this graph panel. If conditions match (event is popup trigger, popup
     existence), then the popup menu will be shown at the event location.</p>

     @param event the mouse event to forward to the event chain
     @return whether an item handled the event
     */
    protected boolean handleRelease(MouseEvent event) {
        boolean res = false;
        // The focused item gets the release even when the pointer has left its shape.
        if (focusedItem != null && UiHelper.isPrimaryButtonClick(event)) {
            MouseEvent releaseEvent = copyEvent(event, MouseEvent.MOUSE_RELEASED);
            CanvasItem item = focusedItem;
            // Cleared before the callback, so the item and the listeners already see no focus.
            focusedItem = null;
            item.mouseReleased(releaseEvent);
            notifyListeners(item, releaseEvent);
            // With focus gone, hover now follows the item under the pointer rather than the
            // released one.
            updateHover(event);
            res = true;
        }
        CanvasItem item = itemAt(event.getPoint());
        if (item != null) {
            // When the focused item already took the release, the item under the pointer does not
            // get a second one.
            if (!res) {
                item.mouseReleased(event);
                notifyListeners(item, event);
                res = true;
            }
            updateCursor(event.getPoint());
        } else {
            updateCursor(event.getPoint());
            if (event.isPopupTrigger() && popupMenu != null) {
                popupMenu.show(event.getComponent(), event.getX(), event.getY());
            }
        }
        return res;
    }

    /**
     Forwards a MOUSE_DRAGGED event to the {@code focusedItem}.

     @param event the mouse event to forward to the event chain
     @return whether an item handled the event
     */
    protected boolean handleDrag(MouseEvent event) {
        boolean res = false;
        // Drags without focus, or with a non-primary button, are reported unhandled and go to the
        // panel's own listeners.
        if (focusedItem != null && UiHelper.isPrimaryButtonClick(event)) {
            // An item removed during a drag while still focused trips this check.
            assert items.contains(focusedItem) : "incorrect dragging code!";
            updateHover(event);
            focusedItem.mouseDragged(event);
            notifyListeners(focusedItem, event);
            res = true;
        }
        return res;
    }

    /**
     Forwards a MOUSE_MOVED event to the item under the pointer.

     @param event the mouse event to forward to the event chain
     @return whether an item handled the event
     */
    protected boolean handleMove(MouseEvent event) {
        updateHover(event);
        // A move only happens with no button held, so any focus left over from a press is dropped.
        if (focusedItem != null) {
            focusedItem = null;
        }
        boolean res = false;
        CanvasItem item = itemAt(event.getPoint());
        if (item != null) {
            item.mouseMoved(event);
            notifyListeners(item, event);
            res = true;
        }
        updateCursor(event.getPoint());
        return res;
    }

    /**
     Sets the hovered item of the graph panel according to the mouse's location then.

     <p>If the event yield to a different hovered item, then the update sets the new hovered item to
     the one under mouse. In this case, this panel issues a mouse exit event to the current {@code
     hoveredItem} before a mouse enter event to the item under mouse.</p>

     <p>Furthermore, mouse enter event occurs on a previous null {@code hoveredItem} and mouse exit
     on a sudden absence of an item under mouse.</p>

     <p>Fallbacks to the {@code focusedItem} if the panel has single focus on a specific item.</p>

     @param e the forwarded mouse event
     */
    private void updateHover(MouseEvent e) {
        if (e == null) {
            throw new IllegalArgumentException();
        }
        // DECISION -- fallback to focused item for updating
        CanvasItem item = focusedItem == null ? itemAt(e.getPoint()) : focusedItem;
        // While an item has focus, it stays the hovered item even outside its shape; this keeps
        // exit events from firing partway through a drag.
        if (item != null) {
            if (hoveredItem == null) {
                MouseEvent idPlacedEvent = copyEvent(e, MouseEvent.MOUSE_ENTERED);
                // Assigned before the callbacks, so an item or listener reading getHoveredItem
                // sees the new value.
                this.hoveredItem = item;
                hoveredItem.mouseEntered(idPlacedEvent);
                notifyListeners(hoveredItem, idPlacedEvent);
            } else if (hoveredItem != item) {
                CanvasItem prevItem = hoveredItem;
                // The old item gets its exit before the new one gets its enter.
                this.hoveredItem = item;
                MouseEvent markedEvent = copyEvent(e, MouseEvent.MOUSE_EXITED);
                prevItem.mouseExited(markedEvent);
                notifyListeners(prevItem, markedEvent);
                MouseEvent idPlacedEvent = copyEvent(e, MouseEvent.MOUSE_ENTERED);
                hoveredItem.mouseEntered(idPlacedEvent);
                notifyListeners(hoveredItem, idPlacedEvent);
            }
        }
        // When the pointer is over empty space, the previous item gets an exit and nothing gets an
        // enter.
        if (item == null && hoveredItem != null) {
            MouseEvent markedEvent = copyEvent(e, MouseEvent.MOUSE_EXITED);
            CanvasItem prevItem = hoveredItem;
            this.hoveredItem = null;
            prevItem.mouseExited(markedEvent);
            notifyListeners(prevItem, markedEvent);
        }
    }

    /**
     Creates a copy of a received mouse event with a new event type.

     <p>The copy preserves the source, the modifiers (extended), the location, the click count,
     the trigger value and the button of the original; its time is the current time.</p>

     @param event the event to copy
     @param id the new mouse event type to transfer the old onto

     @throws IllegalArgumentException if the event is null
     */
    private MouseEvent copyEvent(MouseEvent event, int id) {
        if (event == null) {
            throw new IllegalArgumentException();
        }
        // A fresh event rather than the original, so its id matches the callback it is sent to;
        // its time is now, not that of the original.
        return new MouseEvent((Component) event.getSource(), id, System.currentTimeMillis(),
                event.getModifiersEx(), event.getX(), event.getY(), event.getClickCount(),
                event.isPopupTrigger(), event.getButton());
    }

    /**
     Counterpart of {@link #handleExit(java.awt.event.MouseEvent)}.

     <p>This MOUSE_ENTERED event sets the item under mouse location to be the {@code hoveredItem}
     and forwards the event to it.</p>

     <p>Ignores event if a focused item exists (dragging policy).</p>

     @param event the mouse event upon graph panel entrance
     @return if the event was handled
     @see #handleExit(java.awt.event.MouseEvent)
     */
    protected boolean handleEnter(MouseEvent event) {
        boolean res = false;
        // During a drag, entering the panel changes no hover; the focused item keeps it.
        if (focusedItem == null) {

            CanvasItem item = itemAt(event.getPoint());
            if (item != null) {
                this.hoveredItem = item;
                hoveredItem.mouseEntered(event);
                notifyListeners(hoveredItem, event);
                res = true;
            }
        }
        return res;
    }

    /**
     Counterpart of {@link #handleEnter(java.awt.event.MouseEvent)}.

     <p>This MOUSE_EXITED event removes the {@code hoveredItem} (if exists) and forwards the event
     to the removed item.</p>

     <p>Ignores event if a focused item exists (dragging policy).</p>

     @param event the mouse event upon graph panel exit
     @return if the event was handled
     */
    protected boolean handleExit(MouseEvent event) {
        boolean res = false;
        // Leaving the panel mid-drag keeps the hover on the focused item.
        if (focusedItem == null && hoveredItem != null) {
            CanvasItem temp = hoveredItem;
            hoveredItem = null;
            temp.mouseExited(event);
            notifyListeners(temp, event);
            res = true;
        }
        return res;
    }

    /**
     Clicks an item under mouse pointer if it exists.

     @param event the mouse event upon mouse button toggling
     @return if the event was handled
     */
    protected boolean handleClick(MouseEvent event) {
        boolean res = false;
        // A click reaches the topmost item under the pointer, whether or not it was the item
        // pressed.
        CanvasItem item = itemAt(event.getPoint());
        if (item != null) {
            item.mouseClicked(event);
            notifyListeners(item, event);
            res = true;
        }
        return res;
    }

    /**
     Forwards a MOUSE_WHEEL event to the depth-wise sorted list of items containing it.

     <p>In practice, the method checks all items for whether they {@link
     Shape#contains(java.awt.geom.Point2D) contain} the point, fills a sublist and asks each to
     {@link CanvasItem#handleWheel(java.awt.event.MouseWheelEvent) handle the wheel} event.</p>

     <p>The event is regarded as handled if and only if an item claims to affectively handle it</p>

     @param event the input wheel event
     @return if the event was handled
     */
    protected boolean handleWheel(MouseWheelEvent event) {
        // collect the items containing the point, in depth order
        Point point = event.getPoint();
        // Wheel hits use contains, not the widened strip of itemAt, so a hairline item whose shape
        // holds no point never gets the wheel.
        LinkedList filtered = Lists.newLinkedList();
        for (CanvasItem canvasItem : (SortedSet<CanvasItem>) items) {
            Shape shape = canvasItem.getShape();
            if (shape == null) {
                continue;
            }
            if (shape.contains(point)) {
                filtered.addLast(canvasItem);
            }
        }
        boolean res = false;
        // Items are asked in depth order until one accepts. Only that one is reported to
        // listeners, and with no acceptor the event goes to the panel's own listeners.
        for (CanvasItem canvasItem : (LinkedList<CanvasItem>) filtered) {
            res = canvasItem.handleWheel(event);
            if (res) {
                notifyListeners(canvasItem, event);
                break;
            }
        }
        return res;
    }

    /**
     Updates the cursor according to the capabilities of the graph panel and the
     {@link CanvasItem items} it holds.

     <p>If the cursor was {@link #setCursorFrozen(boolean) frozen}, then this method affixes an
     invisible cursor to the graph panel's appearance.</p>

     @param point the position of the mouse pointer to use for controlling the appearance; null to
     create one from {@link GuiUtils#getPointerLocation}.
     */
    private void updateCursor(Point point) {
        if (point == null) {
            // When the pointer position cannot be found, point stays null and the crosshair is
            // shown.
            point = GuiUtils.getPointerLocation(this);
        }
        // Freezing overrides both the enabled and the disabled cursor.
        if (cursorFrozen) {
            setCursor(CursorFactory.getInvisibleCursor());
        } else if (isEnabled()) {
            CanvasItem item = (point == null) ? null : itemAt(point);
            if (item == null) {
                setCursor(CursorFactory.getCrosshairCursor(getForeground()));
            } else {
                item.updateCursor(point, this);
            }
        } else {
            setCursor(CursorFactory.getDefaultCursor());
        }
    }

    /**
     Notifies listeners of the current change in item status.

     <p>The base notification system takes in the item in question (the item of the event) and adds
     it as a parameter for the listener methods.</p>

     <p>The block steers by the event id through the listeners and the events under examination.</p>

     @param item the item of the event
     @param event the event in process
     */
    private void notifyListeners(CanvasItem item, MouseEvent event) {
        if (item == null) {
            throw new IllegalArgumentException();
        }
        if (listeners != null) {
            for (GraphPanelListener listener : (List<GraphPanelListener>) listeners) {
                // Each id maps to one callback; enter and exit copies made in updateHover arrive
                // here under their new ids.
                switch (event.getID()) {
                    case (MouseEvent.MOUSE_PRESSED):
                        listener.onPress(item, event);
                        break;
                    case (MouseEvent.MOUSE_RELEASED):
                        listener.onRelease(item, event);
                        break;
                    case (MouseEvent.MOUSE_CLICKED):
                        listener.onClick(item, event);
                        break;
                    case (MouseEvent.MOUSE_ENTERED):
                        listener.onEnter(item, event);
                        break;
                    case (MouseEvent.MOUSE_EXITED):
                        listener.onExit(item, event);
                        break;
                    case (MouseEvent.MOUSE_MOVED):
                        listener.onMove(item, event);
                        break;
                    case (MouseEvent.MOUSE_DRAGGED):
                        listener.onDrag(item, event);
                        break;
                    case (MouseEvent.MOUSE_WHEEL):
                        listener.onWheel(item, (MouseWheelEvent) event);
                        break;
                    default:
                        // Only the eight ids dispatched above ever reach this method.
                        throw new IllegalStateException("unknown mouse event!!");
                }
            }
        }
    }

    /**
     Notifies listeners of an item added to or removed from the graph panel.

     @param item the item added or removed
     @param added whether the item was added
     @see #addItem(CanvasItem)
     */
    private void notifyMembership(CanvasItem item, boolean added) {
        if (item == null) {
            throw new IllegalArgumentException();
        }
        if (listeners != null) {
            for (GraphPanelListener listener : (List<GraphPanelListener>) listeners) {
                // Every listener is told, in the order they were added.
                if (added) {
                    listener.onItemAdded(item);
                } else {
                    listener.onItemRemoved(item);
                }
            }
        }
    }

    // orders items by clamped depth, highest first, then by hash code
    private Comparator depthOrder = new Comparator() {

        @Override
        public boolean equals(Object obj) {
            return false;
        }

        @Override
        public int hashCode() {
            return 537891;
        }

        // Depth is read on every comparison, so changing it while the item is held leaves the set
        // unable to find it.
        public int compareItems(CanvasItem item1, CanvasItem item2) {
            int depth1 = item1.getDepth();
            depth1 = CanvasItem.DEPTH_RANGE.clamp(depth1);
            int depth2 = item2.getDepth();
            depth2 = CanvasItem.DEPTH_RANGE.clamp(depth2);
            // Higher depth sorts first, so painting goes back to front by walking this order in
            // reverse.
            if (depth1 > depth2) {
                return -1;
            } else if (depth1 < depth2) {
                return 1;
            } else {
                return item1.hashCode() - item2.hashCode();
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((CanvasItem) o1, (CanvasItem) o2);
        }
    };
}
