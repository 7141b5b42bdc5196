package bratenia.ccma.ui.popup;

import java.awt.Component;
import java.awt.Point;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Base class for context sensitive popup menus. The menu content is rebuilt
 * each time the menu is shown.
 *
 */
public abstract class PopupMenuBase extends JPopupMenu {

	/**
	 * Provides access to the previous location of the mouse press event. This
	 * is set by the most recent call to {@link #show}.
	 */
	private Point anchor = null;

	/**
	 * The last time this PopupMenu cancelled itself.
	 */
	private long lastCancelTime = 0;
	
	/**
	 * Whether show requests that closely follow a cancellation are ignored.
	 * The default is false.
	 */
	private boolean suppressRepeat = false;
	
	public PopupMenuBase() {
		super();
		initialize();
	}
	
	/**
	 * Turns repeat suppression off and records the time of each cancellation.
	 */
	private void initialize() {

		setSuppressRepeat(false);
		
		addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuCanceled(PopupMenuEvent e) {
				// The time of cancellation is recorded for show to compare against when
				// suppressRepeat is on.
				lastCancelTime = System.currentTimeMillis();
				return;
			}	
			
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				return;
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				return;
			}
			
		});
		
	}

	/**
	 * Hook for subclasses. Does nothing by default.
	 */
	public void release() {
		return;
	}
	
	/**
	 * Sets whether show requests that closely follow a cancellation of this
	 * menu are ignored.
	 * 
	 * @param value  If true, a show request within 200 ms of the last
	 *         cancellation is ignored.
	 */
	public void setSuppressRepeat(boolean value) {
		if (value != suppressRepeat) {
			suppressRepeat = value;
		}
		return;
	}
	
	/**
	 * Returns the point that was used as the location to show this menu.
	 *
	 * @return  Coordinates of most recent mouse press.
	 */
	protected Point getAnchor() {
		// anchor is null until show has passed its checks once, so calling this earlier throws.
		return (Point)anchor.clone();
	}
		
    /**
     * Displays the popup menu.
     * 
     * @param origin  Invoker component.
     * @param x  Horizontal position on invoker.
     * @param y  Vertical position on invoker.
     */
    public void show(Component origin, int x, int y) {
    	
    	Point point = new Point(x, y);
    	// A show within 200 ms of a cancel, such as the click that closed the menu, is ignored
    	// only when suppressRepeat is true.
    	boolean afterCancelEvent = (System.currentTimeMillis() - lastCancelTime) < 200; 
		
		if (!canShow(origin, point) || (suppressRepeat && afterCancelEvent)) {
			return;
		}
		
		// The anchor changes only for requests that pass both checks, so a rejected show leaves
		// the earlier point in place.
		anchor = point;
		onBeforePopulate(origin, anchor);
		onPopulate(origin, anchor);
		
		// Clear the old content so the menu is rebuilt on each invocation.

		removeAll();

    	onAfterPopulate(origin, anchor);
    	
    	// An empty menu is never shown.
    	if (getComponentCount() > 0) {
    		super.show(origin, x, y);
    	}
    	
	}
	
	/**
	 * Checks whether to show this menu. This method can be overridden to
	 * implement better control over when to show the menu (e.g., for filtering   
	 * purposes). If the method returns false, no content in the menu is
	 * modified. Also, neither <code>show()</code>, nor
	 * <code>setVisible()</code> are called. A return value of true allows the
	 * setting of menu content and the actual display of the menu. Unless there
	 * are filtering aspects, this method should always return true.
	 * 
	 * @param origin  Invoker component.
	 * @param point   Menu location.
	 * @return  true if the menu content is set and the menu is shown.
	 */
	protected boolean canShow(Component origin, Point point) {
		return true;
	}
	
	/**
	 * Creates and adds a new menu item using the specified action.
	 */
	public JMenuItem add(Action a) {
		AcceleratorMenuItem mi = new AcceleratorMenuItem(a);
		return add(mi);
	}

	/** 
	 * Creates and adds a new menu item with the specified text.
	 */
	public JMenuItem add(String s) {
	    AcceleratorMenuItem mi = new AcceleratorMenuItem(s);
		return add(mi);
	}

	/**
	 * Clears any assigned mnemonic and calls through to 
	 * <code>JPopupMenu.add(JMenuItem)</code>.
	 */
	public JMenuItem add(JMenuItem menuItem) {
	    // Mnemonics are cleared for every item added to a popup, and for ones passing through the
	    // Action and String overloads.
	    menuItem.setMnemonic(0);
		return super.add(menuItem);
	}
	
	/**
	 * Called first when the menu is about to be shown.
	 * 
	 * @param component  Invoker component.
	 * @param point  Location for the popup menu to appear.
	 */
	protected void onBeforePopulate(Component component, Point point) {
		
		assert component != null && point != null;
		
		return;
	}
	
	/**
	 * Called after <code>onBeforePopulate</code>, before the old menu content
	 * is cleared.
     * 
	 * @param component  Invoker component.
	 * @param point  Location for the popup menu to appear.
	 */
	protected void onPopulate(Component component, Point point) {
		
		assert component != null && point != null;
		
		return;
	}
	
	/**
	 * Called after the old menu content is cleared. The menu is only shown if
	 * it has content afterwards.
	 * 
	 * @param component  Invoker component.
	 * @param point  Location for the popup menu to appear.
	 */
	protected void onAfterPopulate(Component component, Point point) {
		
		assert component != null && point != null;
		
		return;
	}
	
}
