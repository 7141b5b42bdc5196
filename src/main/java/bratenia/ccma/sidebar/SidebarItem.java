package bratenia.ccma.sidebar;

import bratenia.ccma.swing.LabelProvider;
import bratenia.util.Strings;

import javax.swing.ImageIcon;

/**
 * Represents an item that may be placed in a Sidebar-like component.
 */
public final class SidebarItem implements LabelProvider, Comparable {

	/** Title displayed to the user. */
	private final String title;

	/** Name of the component represented by this item. */
	private final String name;

	/** ImageIcon associated with this item. */
	private final ImageIcon icon;

	/** The order in which this item will be displayed. */
	private final int order;

	/**
	 * Creates a new SidebarItem instance.
	 * 
	 * @param title title, displayed to the user
	 * @param name name of the component described by this instance
	 * @param icon image associated with this instance
	 * @param order index used to determine item order for sorting
	 */
	public SidebarItem(final String title, final String name, final ImageIcon icon, final int order) {
		// Title, name and icon are required; order may be any int.
		if (Strings.isBlank(title) || Strings.isBlank(name) || icon == null) {
			throw new IllegalArgumentException("received null/bad params!");
		}
		this.icon = icon;
		this.title = title;
		this.name = name;
		this.order = order;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see bratenia.ccma.swing.LabelProvider#getLabel()
	 */
	@Override
	public String getLabel() {
		return this.title;
	}

	/**
	 * @return the icon
	 */
	public ImageIcon getIcon() {
		return icon;
	};

	/**
	 * @return name of the component described by this item
	 */
	public final String getName() {
		return this.name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean torf = false;
		if (obj instanceof SidebarItem) {
			final SidebarItem that = (SidebarItem) obj;
			// Icon equality depends on ImageIcon's own equals.
			torf = this.title.equals(that.title) && this.name.equals(that.name)
					&& this.icon.equals(that.icon) && this.order == that.order;
		}
		return torf;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[ " + title + ", " + order + " ]";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Adding the hashes is consistent with equals because equals checks these same four
		// fields.
		return this.title.hashCode() + this.name.hashCode() + this.icon.hashCode() + order;
	}

	/**
	 * @param that
	 * @return a sort value of this instance with respect to <code>that</code>
	 */
	public int compareWith(SidebarItem that) {
		int value = 0;
		// Items sort by order, then title, then name; the icon is not part of the order, so two
		// items that differ only by icon compare as 0.
		if (order < that.order) {
			value = -1;
		} else if (order > that.order) {
			value = +1;
		} else {
			value = title.compareTo(that.title);
			if (value == 0) {
				value = name.compareTo(that.name);
			}
		}
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object arg0) {
		return compareWith((SidebarItem) arg0);
	}

}
