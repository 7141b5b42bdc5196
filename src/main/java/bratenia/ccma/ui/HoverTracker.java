package bratenia.ccma.ui;

import bratenia.util.GuiUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Tracks (AWT) component hover starts and stops and delivers notifications to listeners registered for them. The
 * hover state is checked on every mouse move, drag and exit event, so a component stops being hovered as soon as the
 * cursor is no longer over it or the events come from another window.
 * 
 */
public final class HoverTracker {

	// public or "static" handlers here merely delegate to this object
	private static final HoverTracker INSTANCE = new HoverTracker();

	// Each component we are monitoring has a set of listeners that get notified when a mouse enters or leaves it.
	private final Map listenersByComponent = Maps.newHashMap();
	/**
	 * Stays null while no component is watched; it is installed on the first add and removed when
	 * the map empties.
	 */
	private AWTEventListener listener = null; // AWT listener that is active when components are being watched

	// Remember the set of previously-hovered components for change detection.
	private Set hoveredComponents = Sets.newHashSet();

	/**
	 * Creates a HoverTracker.
	 */
	private HoverTracker() {}

	/**
	 * Registers the given listener for hover changes of the given component.
	 * 
	 * @param hoverListener the listener. If null, nothing happens
	 * @param component the component. Must not be null
	 */
	public static void addListener(HoverListener hoverListener, JComponent component) {

		// Must have a component
		if (component == null) {
			// The component is checked before the listener, so a null component throws even when
			// the listener is null.
			throw new IllegalArgumentException();
		}

		// if Nothing to do..
		if (hoverListener != null) {

			// If we need to start monitoring, do it now
			if (INSTANCE.listener == null) {
				// One AWT listener serves all watched components.
				installAwtListener();
			}

			// Find or create the listeners for this component.
			Set listeners = (Set) INSTANCE.listenersByComponent.get(component);

			if (listeners == null) {
				listeners = Sets.newHashSet();
				INSTANCE.listenersByComponent.put(component, listeners);
			}

			// add this listener
			listeners.add(hoverListener);
		}

	}

	/**
	 * Removes the given listener from the listener set. Does nothing if listener is not registered.
	 * 
	 * @param hoverListener to remove from its set.
	 */
	public static void removeListener(HoverListener hoverListener) {

		// if Nothing to do..
		if (hoverListener != null) {
			// Scan the map of sets and if the item is found, remove it. Components whose sets become empty are
			// removed afterwards.

			// Now iterate over all listener sets per managed component looking for listener to remove
			Set map = Sets.newHashSet();

			// Components are collected here and removed after the loop, because removing map
			// entries while iterating would throw.
			for (Map.Entry<JComponent, Set> entry : (Set<Map.Entry<JComponent, Set>>) INSTANCE.listenersByComponent
					.entrySet()) {

				Set set = entry.getValue();

				// If listener is found, remove it
				if (set.contains(hoverListener)) {
					set.remove(hoverListener);
				}

				// if set is empty now, remove component as well as empty set it maps to for cleanliness
				if (set.isEmpty()) {
					// Any empty set is dropped, even if this call removed nothing from it.
					map.add(entry.getKey());
				}

			}

			// Remove component entry (and implicitly, the empty sets they each point to)
			INSTANCE.listenersByComponent.keySet().removeAll(map);
			INSTANCE.hoveredComponents.removeAll(map);

			// If map is now empty, stop the AWT listener since nobody needs it
			if (INSTANCE.listenersByComponent.isEmpty()) {
				// Removed components were also dropped from hoveredComponents; now the AWT hook
				// goes too.
				removeAwtListener();
			}

		}

	}

	/**
	 * Returns whether or not the given component is currently hovered. Hovered means the component is visible and the
	 * cursor is over it.
	 * 
	 * @param component to be checked for visibility, and hit. Must not be null
	 * @return true if the component is visible and the cursor is "hovering" over it (e.g. is "hit"), false if not.
	 */
	public static boolean isHovered(JComponent component) {

		// getPointerInfo can be null when no mouse is present; getMousePosition(true) also counts
		// the cursor as over this component when it is over a child.
		return component.isVisible() &&
				MouseInfo.getPointerInfo() != null &&
				component.getMousePosition(true) != null;
	}

	// ------------------------------------------------------------------------------------------------------------
	// Event handling and state tracking internals here...

	/**
	 * Installs an AWTEventListener to notify when the mouse enters a component.
	 */
	private static void installAwtListener() {

		// Only called while no listener is installed; a second install would deliver every event
		// twice.
		assert INSTANCE.listener == null;

		// The AWTEvent Listener detects whether or not a component is hovered. It captures all mouse notifications
		// and passes them on to the hover tracking code.

		INSTANCE.listener = new AWTEventListener() {

			/**
			 * Handles mouse moved, dragged and exited events.
			 */
			@Override
			public void eventDispatched(AWTEvent event) {

				int eventId = event.getID();

				// Only moved, dragged and exited events are of interest
				if (eventId == MouseEvent.MOUSE_MOVED || eventId == MouseEvent.MOUSE_DRAGGED
						|| eventId == MouseEvent.MOUSE_EXITED) {

					// The top level window of the event source, used to check that the event comes from the window
					// of the watched component.
					Container context = null;
					Object source = event.getSource();

					if (source instanceof JComponent) {
						context = ((JComponent) source).getTopLevelAncestor();
					}

					// Check for mouse hit state on all registered components
					for (JComponent watchedComponent : (Set<JComponent>) INSTANCE.listenersByComponent.keySet()) {

						// Exit events are only handled for components that are already known to be hovered.
						boolean safe = eventId != MouseEvent.MOUSE_EXITED || INSTANCE.hoveredComponents.contains(watchedComponent);

						if (safe) {

							// Now we know we have a sure way to check and visibility may have changed. So check.
							if (GuiUtils.safeEquals(context, watchedComponent.getTopLevelAncestor())) {

								// Here is where we detect all hits
								if (isHovered(watchedComponent)) {
									markEntered(watchedComponent);
								} else {
									markExited(watchedComponent);
								}

							}

							// The event came from another window, so the component is not hovered.
							else {
								// Events from other windows end any hover in this one.
								markExited(watchedComponent);
							}

						}

					}

				}

			}
		};

		// Both masks are needed: exit events come with the mouse mask, moves and drags with the
		// motion mask.
		Toolkit.getDefaultToolkit().addAWTEventListener(
				INSTANCE.listener,
				AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	/**
	 * Removes the AWT event listener previously installed by installAwtListener().
	 */
	private static void removeAwtListener() {

		Toolkit.getDefaultToolkit().removeAWTEventListener(INSTANCE.listener);
		INSTANCE.listener = null;
	}

	/**
	 * Flags the given component as hovered and notifies its listeners. Takes no action if the component is already
	 * flagged as hovered.
	 * 
	 * @param component to be flagged as hovered. Must not be null
	 */
	private static void markEntered(JComponent component) {

		// Only fire on state change
		if (!INSTANCE.hoveredComponents.contains(component)) {

			// The flag is set before listeners run, so a listener that fires another event does
			// not see the enter again.
			INSTANCE.hoveredComponents.add(component);

			// See if there are any listeners for this component... only a matter of passing on the news if there are...
			Set enterListeners = (Set) INSTANCE.listenersByComponent.get(component);

			if (enterListeners != null) {

				for (HoverListener listener : (Set<HoverListener>) enterListeners) {
					listener.onEnter();
				}

			}

		}

	}

	/**
	 * Flags the given component as not hovered and notifies its listeners. Takes no action if the component was not
	 * flagged as hovered.
	 * 
	 * @param component to be flagged as not hovered. Must not be null
	 */
	private static void markExited(JComponent component) {

		// Only fire on state change
		if (INSTANCE.hoveredComponents.contains(component)) {

			// Removed before notifying, so repeated exits fire onExit only once.
			INSTANCE.hoveredComponents.remove(component);

			// See if there are any listeners for this component
			Set exitListeners = (Set) INSTANCE.listenersByComponent.get(component);

			if (exitListeners != null) {

				for (HoverListener listener : (Set<HoverListener>) exitListeners) {
					listener.onExit();
				}

			}

		}

	}

}
