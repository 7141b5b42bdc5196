package bratenia.ccma.sidebar;

import bratenia.ccma.a.c.window.InputController;
import bratenia.util.GuiUtils;

/**
 * Owns properties associated with an owner using a sidebar.
 */
public abstract class SidebarState extends InputController {

	/**
	 * Constructor.
	 */
	public SidebarState(SidebarHost context) {
		super(context);
	}

	/**
	 * @return true while no pending operation holds back user input.
	 */
	public boolean isUserInputEnabled() {
		return hasPendingInput();
	}

	/** True iff the left sidebar is visible. **/
	private boolean leftShown = false;

	/** True iff the right sidebar is visible. **/
	private boolean rightShown = false;

	/** The current left sidebar item, or null if none selected. */
	private SidebarItem leftItem = null;

	/** The current right sidebar item, or null if none selected. */
	private SidebarItem rightItem = null;

	/**
	 * Adjusts visibility of the left Sidebar and notifies listeners. If the desired visibility is
	 * the same as the actual, nothing is done.
	 * 
	 * @param shown if true shows the left sidebar, false hides it
	 */
	public void setLeftShown(final boolean shown) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Runs on the UI thread, so reads and writes happen there; a repeated value sends
				// no notification.
				if (shown != leftShown) {
					leftShown = shown;
					notifyListeners("show_left_sidebar");
				}

			}
		});

	}

	/**
	 * Adjusts visibility of the right Sidebar and notifies listeners. If the desired visibility is
	 * the same as the actual, nothing is done.
	 * 
	 * @param shown if true shows the right sidebar, false hides it
	 */
	public void setRightShown(final boolean shown) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (shown != rightShown) {
					rightShown = shown;
					notifyListeners("show_right_sidebar");
				}

			}
		});

	}

	/**
	 * @return the visibility of the left Sidebar.
	 */
	public boolean isLeftShown() {
		// Read without switching to the UI thread; callers off that thread may see an update that
		// has not run yet.
		return leftShown;
	}

	/**
	 * @return the visibility of the right Sidebar.
	 */
	public boolean isRightShown() {
		return rightShown;
	}

	/**
	 * Updates the current left sidebar item and notifies listeners if it changed.
	 * 
	 * @param item the selected sidebar item, or null if none selected.
	 */
	void setLeftItem(final SidebarItem item) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Null is allowed and clears the item; equality here follows SidebarItem.equals
				// rather than identity.
				if (!GuiUtils.safeEquals(item, leftItem)) {
					leftItem = item;
					notifyListeners("left_sidebar_item");
				}
			}
		});
	}

	/**
	 * @return the currently selected left item
	 */
	public SidebarItem getLeftItem() {
		return leftItem;
	}

	/**
	 * @return the currently selected right item
	 */
	public SidebarItem getRightItem() {
		return rightItem;
	}

	/**
	 * Updates the current right sidebar item and notifies listeners if it changed.
	 * 
	 * @param item the selected sidebar item, or null if none selected.
	 */
	void setRightItem(final SidebarItem item) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!GuiUtils.safeEquals(item, rightItem)) {
					rightItem = item;
					notifyListeners("right_sidebar_item");
				}
			}
		});
	}

}
