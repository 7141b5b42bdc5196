package bratenia.ccma.ui.popup;

import bratenia.util.OperatingSystem;

import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * An extension of JMenu that can limit the number of menu items in a single
 * column. When more items are added to the menu than fit in the column, a
 * sub-menu is created to hold the excess items.
 * 
 */
public class ColumnMenu extends JMenu {

	private boolean wrapEnabled = true;
	
	/**
	 * The maximum number of items that can be in a column. The default is -1,
	 * indicating that the column length is unlimited.
	 */
	private int columnSize = -1;
	
	/**
	 * The chain of sub-menus that hold the excess menu items.
	 */
	private final LinkedList subMenus = Lists.newLinkedList();

	protected final static Icon placeholderIcon;
	
	static {
		// A transparent 24x24 image keeps text aligned with items that do show icons;
		// AcceleratorMenuItem reuses it.
		placeholderIcon = new ImageIcon(new BufferedImage(
			24,
			24,
			BufferedImage.TYPE_INT_ARGB));
	}
	
	public ColumnMenu() {
	}

	public ColumnMenu(String text) {
		super(text);
	}

	public ColumnMenu(Action a) {
		super(a);
	}

	public Icon getIcon() {
		Icon icon = super.getIcon();
		
		// If this is a sub-menu item and there is no icon, supply a blank one
		// so that its text lines up with that of the other items.
		
		return (icon == null && !isTopLevelMenu()) ? placeholderIcon : icon;
	}
	
	public void setMnemonic(int mnemonic) {
	    if (!OperatingSystem.isMac()) {
	        super.setMnemonic(mnemonic);    
	    }
	}
	
	public void setWrapEnabled(boolean value)
	{
		this.wrapEnabled = value;
	}
	
	public boolean getWrapEnabled()
	{
		return wrapEnabled;
	}
	
	/**
	 * Sets the length of the column - the maximum number of MenuItems that can
	 * be in a single column. A value of -1 means unlimited.
	 */
	public void setColumnSize(int itemsPerColumn)
	{
		// Only -1 (unlimited) or a positive size is allowed. Changing the size rebuilds the chain
		// of sub-menus.
		if (itemsPerColumn == 0 || itemsPerColumn < -1)
		{
			throw new IllegalArgumentException();
		}
		
		if (itemsPerColumn != columnSize)
		{
			Component[] items = getMenuComponents();
			columnSize = itemsPerColumn;
			relayout(items);
		}
	}
	
	public int getMenuComponentCount() {
		
		if (columnSize == -1) {
			return super.getMenuComponentCount();
		}
		
		// The top-level menu and all subchildren contain the entries. So,
		// accumulate links in to an array.
		
		return getMenuComponents().length;
		
	}	
	
	public Component[] getMenuComponents() {
		
		if (columnSize == -1) {
			return super.getMenuComponents();
		}
		
		// The top-level menu and all subchildren contain the components.
		
		LinkedList components = new LinkedList(Arrays.asList(super.getMenuComponents()));
		
		// Fetch all subpopups.
		
		if (!components.isEmpty() && components.getLast() instanceof ColumnMenuPopup) {
			components.removeLast();
		}
		
		for (ColumnMenu subMenu : (LinkedList<ColumnMenu>)subMenus) {
            components.addAll(Arrays.asList(subMenu.getMenuComponents()));
            if (!components.isEmpty() && components.getLast() instanceof ColumnMenuPopup) {
                components.removeLast();
            }
        }
		
		// Assemble list of all menu items.
		
		return (Component[])components.toArray(new Component[components.size()]);
	}	
	
	public Component getMenuComponent(int n) {
		
		if (columnSize == -1) {
			return super.getMenuComponent(n);
		}
		
		// Fetch all menu items.
		
		return getMenuComponents()[n];
	}
	
	public JMenuItem add(JMenuItem menuItem) {
		
		// Delegate the addition to the appropriate popup, creating a new popup
		// if needed.
		
		if (columnSize == -1 || (menuItem instanceof ColumnMenuPopup)) {
			return super.add(menuItem);
		}
		
		ColumnMenu target;
		
		if (subMenus.isEmpty()) {
			target = this;
		} else {
			target = (ColumnMenu)subMenus.getLast();
		}
		
		// A full column gets a new overflow popup appended at its end, and the item goes there, so
		// each level ends with at most one popup.
		if (target.getMenuComponentCount() >= columnSize) {
			ColumnMenu subMenu = createSubMenu(); 
			target.add(subMenu);
			subMenus.addLast(subMenu);
			target = subMenu;
		} 
		
		return (target == this) 
				? super.add(menuItem)
				: target.add(menuItem);
	}
	
	public void remove(JMenuItem menu) {
		
		if (columnSize == -1) {
			super.remove(menu);
			return;
		}
		
		// The item may sit at any level, so removal is tried on all of them and the rest are then
		// packed again into columns.
		super.remove(menu);
		for (ColumnMenu subMenu : (LinkedList<ColumnMenu>)subMenus) {
            subMenu.remove(menu);
        }
		relayout();
	}
	
	public void remove(Component menu) {

		if (columnSize == -1) {
			super.remove(menu);
			return;
		} else if (menu instanceof JMenuItem) {
			remove((JMenuItem)menu);
			return;
		}
		
		super.remove(menu);
	}
	
	public void remove(int pos) {
		
		if (columnSize == -1) {
			super.remove(pos);
			return;
		}
		
		if (pos < columnSize) {
			super.remove(pos);
		} else if (pos <= getMenuComponentCount()) {
			// Example: columnSize 10 and pos 25 give sub-menu index 1 and position 5.
			int subPos = (pos / columnSize) - 1;
			pos = pos % columnSize;
			ColumnMenu subMenu = (ColumnMenu)subMenus.get(subPos);
			subMenu.remove(pos);				
		} else {
			throw new IllegalArgumentException();
		}
		
		relayout();
	}
	
	public void removeAll() {
		
		// Sub-menus are cleared from the last one back before this level is cleared, and the chain
		// becomes empty.
		while (!subMenus.isEmpty()) {
			ColumnMenu subMenu = (ColumnMenu)subMenus.removeLast();
			subMenu.removeAll();
		}
		
		super.removeAll();
	}

	protected ColumnMenuPopup createSubMenu() {
		return new ColumnMenuPopup();
	}
	
	private void relayout() {
		
		// relayout reads the flattened items, clears them and adds them again, so each level is
		// packed full in the original order.
		assert columnSize != -1;
		relayout(getMenuComponents());
	}
	
	private void relayout(Component[] items) {
		removeAll();
		
		// Re-add all components while the column limits are still in effect.
		
		for (int k = 0; k < items.length; k++) {
			
			if (items[k] instanceof JMenuItem) {
				add((JMenuItem)items[k]);
			} else {
				// A separator for instance.
				add(items[k]);
			}
		}
		
	}
	
	/**
	 * An extension of ColumnMenu that can be added to a parent ColumnMenu to
	 * implement the popup portion of a ColumnMenu.
	 */
	public static class ColumnMenuPopup extends ColumnMenu {

		public ColumnMenuPopup() {
			super();
		}
		
        /*
         * Places the popup so that its bottom lines up with the bottom of the
         * parent container.
         */
        protected Point getPopupMenuOrigin() {
            Point p = super.getPopupMenuOrigin();
            Dimension dim = getPopupMenu().getPreferredSize();
            int yAdjust = 0;

            Container parent = getParent();
            if (parent != null) {

                // This translates bottom-right of the child-most JMenu in to the
                // coordinates of the Top-most JMenu.

                Point locationInOwnerCoords = new Point(getWidth(), getHeight());
                Point locationInParentCoords = SwingUtilities.convertPoint(this, locationInOwnerCoords, parent);

                // yAdjust is the distance from this item's bottom edge to the bottom of its
                // parent, so the popup grows upward from the parent's bottom.
                yAdjust = parent.getHeight() - locationInParentCoords.y;
            }

            return new Point(p.x, (getHeight() + yAdjust) - dim.height);
        }
	}
	
}
