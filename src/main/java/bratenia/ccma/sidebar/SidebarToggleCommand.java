package bratenia.ccma.sidebar;

import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;


/**
 * Sets the active Sidebar panel.
 */
public class SidebarToggleCommand extends SimpleCommand {

	/** The host holding the sidebar actions. */
	private final SidebarHost host;

	/** The SidebarItem this command selects. */
	private final SidebarItem item;

	/** True if this click applies to the left sidebar. */
	private final boolean left;

	/**
	 * Creates a new SidebarToggleCommand instance.
	 * 
	 * @param host sidebar holder
	 * @param name sidebar item name
	 * @param left true for the left sidebar
	 */
	public SidebarToggleCommand(SidebarHost host, String name, boolean left) {
		// The two flags go to SimpleCommand; their meaning is defined there.
		super(true, false);
		Preconditions.checkArgument(!Strings.isBlank(name));
		Preconditions.checkNotNull(host);
		this.host = host;
		this.left = left;
		SidebarItem found = null;
		// Only actions registered for the requested side are searched, so a name known only on the
		// other side fails the null check below.
		for (final SidebarItemAction sia : host.getSidebarActions().itemsFor(left)) {
			final SidebarItem item = sia.getItem();
			if (item.getName().equals(name)) {
				found = item;
				break;
			}
		}
		item = found;
		// Fails construction with NullPointerException when no action on that side carries the
		// given name.
		Preconditions.checkNotNull(item);
	}

	@Override
	public void run() {
		super.run();
		GraphicsThreads.checkGraphicsThread(true);
		// Both setters defer to the UI thread and notify only when the item actually changes.
		if (left) {
			host.getSidebarState().setLeftItem(item);
		} else {
			host.getSidebarState().setRightItem(item);
		}
	}

}
