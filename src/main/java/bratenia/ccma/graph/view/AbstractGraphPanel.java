package bratenia.ccma.graph.view;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Set;

/**
 * <pre>
 * A base component for spectrum graph panels:
 *
 * [ ] Antialiasing follows the global preference.
 * [ ] Mouseover events are forwarded to registered mouse handlers.
 * [ ] Paint times are reported to registered animation listeners.
 * </pre>
 */
public abstract class AbstractGraphPanel extends AbstractGraphView {

    private final GraphViewBase host;
    /**
     * Raw collections; the dispatch loops cast them to MouseHandler and AnimationListener, so only
     * those types may be added.
     */
    private final List mouseHandlers = Lists.newLinkedList();
    private final Set animationListeners = Sets.newHashSet();
    private MouseListener mouseListener;
    private PropertyChangeListener propertyListener;

    public AbstractGraphPanel(GraphViewBase host) {
        if (host == null) throw new IllegalArgumentException();
        this.host = host;

        // Antialiasing is read once at construction; a later preference change takes effect only
        // when applyAntialiasing is called again.
        applyAntialiasing();

        // Handlers for events in addition to paintComponent().
        installListeners();
    }

    @Override
    public void dispose() {
        // Listeners are removed before the handler lists are cleared, so no event reaches a
        // half-disposed panel.
        removeListeners();

        mouseHandlers.clear();
        animationListeners.clear();

        super.dispose();
    }

    /**
     * Attach mouse and property change listeners.
     *
     */
    private void installListeners() {
        // Register a listener to receive notification when the cursor enters or leaves.
        mouseListener = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                dispatchMouseEvent(event);
            }

            @Override
            public void mouseExited(MouseEvent event) {
                // Exit is signalled as a null event, which handlers receive as onClose.
                dispatchMouseEvent(null);
            }
        };
        addMouseListener(mouseListener);

        // Generate mouse nudges every time the enabled property switches.
        propertyListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // Trigger update to status bar.
                dispatchMouseEvent(null);
            }
        };
        addPropertyChangeListener("enabled", propertyListener);
    }

    /**
     * Detach listeners that push changes to us.
     *
     */
    private void removeListeners() {
        removeMouseListener(mouseListener);
        removePropertyChangeListener(propertyListener);
    }

    protected GraphViewBase getGraphView() {
        return host;
    }

    /**
     * Turn antialiasing on or off based on the currently set preference.
     */
    public void applyAntialiasing() {
        setAntialiased(Prefs.getBoolean("platform.graphs.antialias.enabled"));
    }

    /**
     * Scaffolding implementation for panel drawing operations. Lets the super class
     * draw and then notifies {@link AnimationListener}s of the time taken. This method
     * serves as a Hook Point to allow easily adding statistics collection, such as timing
     * calculations, to draw operations for subclasses of this class.
     */
    @Override
    public void paintComponent(Graphics g) {
        // Let super class do drawing operations first.
        long startTime = System.currentTimeMillis();
        // Timing covers only the superclass paint, not listener notification.
        super.paintComponent(g);
        long endTime = System.currentTimeMillis();

        // Consume render time.
        long runTime = endTime - startTime;
        notifyAnimation(runTime);
    }

    /**
     * <pre>
     *
     * Establish the series for use in all spectrum graph panels.  This method
     * returns a list containing the current spectrum, or an empty list if there
     * is none.
     * </pre>
     *
     * @return {@inheritDoc}
     */
    @Override
    protected List getSeries() {
        List series = Lists.newLinkedList();
        FourierSpectrum model = host.getSettings().getSpectrum();
        // The list has at most one element; it is empty with no spectrum.
        if (model != null) series.add(model);
        return series;
    }

    /**
     * Adds a mouse interaction handler to receive notifications for mouseover events.
     *
     * @param mouseHandler
     *        subscriber to mouse events.
     */
    public void addMouseHandler(MouseHandler mouseHandler) {
        // Null handlers are ignored; the same handler added twice is notified twice, since this is
        // a list.
        if (mouseHandler != null) mouseHandlers.add(mouseHandler);
    }

    /**
     * Removes a mouse interaction handler from receiving notifications for mouseover events.
     *
     * @param mouseHandler
     *        unsubscriber to mouse events.
     */
    public void removeMouseHandler(MouseHandler mouseHandler) {
        if (mouseHandler != null) mouseHandlers.remove(mouseHandler);
    }

    /**
     * Adds an animation handler to receive notifications for graphics thread operations.
     *
     * @param renderListener
     *            subscriber to animation events.
     */
    public void addAnimationListener(AnimationListener renderListener) {
        // Listener changes are limited to the graphics thread, the same thread that paints and
        // notifies them.
        GraphicsThreads.checkGraphicsThread(true);
        if (renderListener != null) {
            // Set semantics: adding a listener again has no effect.
            animationListeners.add(renderListener);
        }
    }

    /**
     * Removes an animation handler from receiving notifications for graphics thread operations.
     *
     * @param renderListener
     *            unsubscriber to animation events.
     */
    public void removeAnimationListener(AnimationListener renderListener) {
        GraphicsThreads.checkGraphicsThread(true);
        if (renderListener != null) {
            animationListeners.remove(renderListener);
        }
    }

    /**
     * Notify all mouse event handlers of current mouse position.
     */
    @Override
    protected void processMouseMotionEvent(MouseEvent event) {
        // Handle mouseover event.
        if ((event.getID() == MouseEvent.MOUSE_MOVED) ||
                (event.getID() == MouseEvent.MOUSE_DRAGGED)) {
            // Only move and drag events are forwarded; clicks and other motion ids are not.
            dispatchMouseEvent(event);
        }

        // Let super class perform default processing.
        super.processMouseMotionEvent(event);
    }

    /**
     * Notify all mouse handlers of a mouse event. If the supplied argument is
     * null, it indicates mouse has left graph area.
     *
     * @param mouseEvent
     *        mouse event, possible null.
     */
    private void dispatchMouseEvent(MouseEvent mouseEvent) {
        if (mouseEvent == null) {
            // Null means the cursor left the graph or the enabled state changed.
            for (MouseHandler listener : (List<MouseHandler>) mouseHandlers) {
                listener.onClose();
            }
        } else {
            for (MouseHandler listener : (List<MouseHandler>) mouseHandlers) {
                listener.onMouseEvent(mouseEvent);
            }
        }
    }

    /**
     * Notify all animation listeners of the time taken to paint the panel.
     */
    private void notifyAnimation(long frameTime) {
        // Do nothing if no listeners.
        if (animationListeners.size() > 0) {
            // Notify all listeners of the paint time.
            for (AnimationListener listener : (Set<AnimationListener>) animationListeners) {
                listener.onFrame(frameTime);
            }
        }
    }
}
