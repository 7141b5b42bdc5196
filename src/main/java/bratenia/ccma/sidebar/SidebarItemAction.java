package bratenia.ccma.sidebar;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;

import com.google.common.base.Preconditions;

/**
 * Switches the view to the given sidebar item.
 */
class SidebarItemAction extends DelegatingAction implements StateListener {

	/**
	 * The container of both this item and this listener.
	 */

	private final SidebarHost context;

	/**
	 * The item associated with this action.
	 */
	private final SidebarItem item;

	/**
	 * True if this action applies to the left sidebar, false for the right sidebar.
	 */
	private final boolean left;

	/**
	 * Sets up name, command key and icon from the given item and listens to the host state's
	 * sidebar item properties.
	 */
	public SidebarItemAction(final SidebarHost context, final SidebarItem item, final boolean left) {
		super(context);
		Preconditions.checkNotNull(item);
		this.left = left;
		this.context = context;
		this.item = item;
		this.name = item.getLabel();
		// The command key embeds the item name, which extractItemName later recovers to find the
		// action again.
		this.actionCommandKey = (left ? "change-left-sidebar-to-" : "change-right-sidebar-to-")
				+ item.getName();
		// Called before the icon and selection values are set and before the listeners are
		// registered.
		applyPending();
		this.putValue("SmallIcon", item.getIcon());
		this.putValue("SwingSelectedKey", Boolean.FALSE);
		context.getSidebarState().addPropertyListener(this, "left_sidebar_item");
		context.getSidebarState().addPropertyListener(this, "right_sidebar_item");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * bratenia.ccma.state.StateListener#onStateChanged(bratenia.ccma.state.ObservableState,
	 * java.lang.String)
	 */
	@Override
	public void onStateChanged(final ObservableState state, final String property) {
		final SidebarState s = context.getSidebarState();
		// Each action reacts only to its own side's property and compares the item by identity.
		if ("left_sidebar_item".equals(property) && left) {
			putValue("SwingSelectedKey", Boolean.valueOf(s.getLeftItem() == item));
		} else if ("right_sidebar_item".equals(property) && !left) {
			putValue("SwingSelectedKey", Boolean.valueOf(s.getRightItem() == item));
		}
	}

	/**
	 * Shows this action as not selected, until the state selects its item again.
	 */
	void deselect() {
		putValue("SwingSelectedKey", Boolean.FALSE);
	}

	/**
	 * Unregister this action as a listener. Should only be called by the SidebarActionSet
	 */
	void unregister() {
		// One call removes both property registrations made in the constructor.
		context.getSidebarState().removeListener(this);
	}

	/**
	 * @return value passed in constructor
	 */
	boolean isLeft() {
		return left;
	}

	/**
	 * @return the item
	 */
	SidebarItem getItem() {
		return item;
	}

	/**
	 * @param command
	 * @return true if <code>command</code> refers to a sidebar item command
	 */
	static boolean isSidebarCommand(String command) {
		return isLeftCommand(command) || isRightCommand(command);
	}

	/**
	 * @param command
	 * @return true if <code>command</code> refers to a left sidebar item command
	 */
	static boolean isLeftCommand(String command) {
		// Throws NullPointerException on a null command.
		return command.startsWith("change-left-sidebar-to-");
	}

	/**
	 * @param command
	 * @return true if <code>command</code> refers to a right sidebar item command
	 */
	static boolean isRightCommand(String command) {
		return command.startsWith("change-right-sidebar-to-");
	}

	/**
	 * @param command
	 * @return the name of the SidebarItem embedded in a command
	 */
	static String extractItemName(String command) {
		// Returns null for a command on neither side; for example, "change-left-sidebar-to-x"
		// gives "x".
		String name = null;
		if (isLeftCommand(command)) {
			name = command.substring("change-left-sidebar-to-".length());
		} else if (isRightCommand(command)) {
			name = command.substring("change-right-sidebar-to-".length());
		}
		return name;
	}
}
