package bratenia.ccma.sidebar;

/**
 * Listens to Sidebar changes
 */
public interface SelectionListener {

	/**
	 * The {@link Sidebar#getSelectedItem()} has changed
	 * 
	 * @param s
	 * @param item SidebarItem for the newly selected panel
	 */
	void onSelectionChanged(final Sidebar s, final SidebarItem item);
}
