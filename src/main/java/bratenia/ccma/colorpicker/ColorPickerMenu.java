package bratenia.ccma.colorpicker;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.util.GuiUtils;

import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Collection;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A generic color dropdown menu.<br>
 * <br>
 * To construct a color dropdown menu that includes the swatch grid, just use {@link JPopupMenu#add(JMenuItem)} to add
 * the {@link #getSwatchGrid()} and {@link #getCustomItem()} items to a {@link JPopupMenu} instance, and all other plumbing
 * is taken care of.
 * <br>
 * <br>
 * This menu will fire an {@link ActionEvent} after a color is picked from it, assuming the color is actually different
 * from the previous color.
 */
public final class ColorPickerMenu {
	/**
	 * Falls back to this color when nulls become disallowed and when the dialog starts with no
	 * selection.
	 */
	static final Color defaultColor = Color.BLACK;
	private final Set<ActionListener> listeners = Sets.newHashSet();
	
	final ColorSwatchGrid swatchGrid;
	/**
	 * Adding these items to a popup and calling clear() are handled by addItemsTo and clear.
	 */
	final JMenuItem customItem = new AcceleratorMenuItem(CommonMessages.colorPickerCustomColorMenuItemName$);
	final JMenuItem clearItem = new AcceleratorMenuItem(CommonMessages.colorPickerClearColorMenuItemName$);
	
	private final ColorSwatchIcon swatchIcon = new ColorSwatchIcon();

	// Track the recently picked colors
	final Set<Color> recentColors = Sets.newHashSet();

	// Tracks if nulls should be allowed as selections
	boolean nullAllowed = false;
	
	// Shared, automatically synced with the selected color from swatchGrid
	Color selectedColor;
	
	// the owner window of the hosting menu item
	Window ownerWindow;
	
	// Must be able to remove listeners from the items of this popup menu with
	// clear(), so store a reference to each listener
	private ActionListener menuListener; // ColorPickerActionListener
	private HierarchyListener hierarchyListener;	

	public ColorPickerMenu() {
		swatchGrid = new ColorSwatchGrid();
		customItem.setIcon(swatchIcon);
		setSelectedColor(defaultColor);
		installListeners();
	}
	
	/**
	 * Clears the listener and window references of this menu and its subitems.
	 */
	public void clear() {
		listeners.clear();
		uninstallListeners();
		ownerWindow = null;
	}

	private void installListeners() {
		// One listener serves all three items; it tells them apart by event source.
		menuListener = new ColorPickerActionListener(this);
		customItem.addActionListener(menuListener);
		clearItem.addActionListener(menuListener);
		swatchGrid.addActionListener(menuListener);
		
		hierarchyListener = new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// Runs only when the grid becomes showing. It records the first enclosing window
				// that is not a popup, so the chooser dialog has a real owner.
				if( (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED)!=0 
						&&swatchGrid.isShowing()){
					// find the first ancestor window that is not a popup
					Component c = swatchGrid;
					while( c!=null){
						c = c.getParent();
						if( c instanceof Window){
							ownerWindow = (Window)c;
							// Popup windows are passed over, though ownerWindow keeps the last one
							// seen if no other window is found.
							if( ownerWindow.getType()==Window.Type.POPUP )
								continue;
							else
								return;
						}
					}
				}
			}
		};
		swatchGrid.addHierarchyListener(hierarchyListener);
	}
	
	private void uninstallListeners() {
		customItem.removeActionListener(menuListener);
		clearItem.removeActionListener(menuListener);
		swatchGrid.removeActionListener(menuListener);
		swatchGrid.removeHierarchyListener(hierarchyListener);
	}

	public void addActionListener(ActionListener l) {
		if (l != null)
			listeners.add(l);
	}
	
	public void removeActionListener(ActionListener l) {
		if (l != null)
			listeners.remove(l);
	}

	/**
	 * Sets whether a null selection is allowed.
	 * Disallowing it while the selection is null selects the default color.
	 */
	public void setNullAllowed(boolean allow) {
		if (nullAllowed != allow) {
			// Disallowing nulls while the selection is null selects defaultColor first, so the
			// invariant checked in getSelectedColor holds.
			if (allow == false && this.getSelectedColor() == null)
				setSelectedColor(defaultColor);
			nullAllowed = allow;
		}
	}

	public boolean isNullAllowed() {
		return nullAllowed;
	}
	
	public Color getSelectedColor() {
		assert nullAllowed || selectedColor != null;
		return selectedColor;
	}
	
	public void setSelectedColor(Color selectedColor) {
		// Throws IllegalArgumentException; when nulls are allowed, null is a valid selection.
		if (selectedColor == null && nullAllowed == false)
			throw new IllegalArgumentException("cannot set null selected color unless setNullAllowed(true) is set!");
		if (!GuiUtils.safeEquals(selectedColor, this.selectedColor)) {
			this.selectedColor = selectedColor;
			// Selecting a color in the grid makes the grid fire to menuListener. The handler sees
			// that color already stored here and does nothing more.
			boolean isInGrid = swatchGrid.selectColor(this.selectedColor);
			// A color that is not in the grid appears as a swatch on the custom item's icon; a
			// grid color clears that icon.
			if (isInGrid) { // use the swatch icon
				swatchIcon.setColor(null);
			} else { // custom color, add it to the icon
				swatchIcon.setColor(this.selectedColor);
			}
			// The clear item is only usable while a color is selected.
			clearItem.setEnabled(this.selectedColor != null);
		}
	}
	
	public void setRecentColors(Collection<Color> colors) {
		recentColors.clear();
		// Recent color set can be set to null if no recent colors exist.
		if (colors != null) {
			for (Color color : colors) {
				if (color != null)
					recentColors.add(color);
			}
			// A null collection empties this set but leaves the grid's own recent set unchanged.
			swatchGrid.setRecentColors(recentColors);
		}
	}
	
	/**
	 * Adds this menu's items to the provided container. The container must be
	 * a {@link JMenuItem} or a {@link JPopupMenu}.
	 * 
	 * @param container
	 *        target container
	 */
	public void addItemsTo(Object container) {
		if (container instanceof JPopupMenu) {
			JPopupMenu popup = (JPopupMenu)container;
			popup.add(this.getSwatchGrid());
			popup.add(this.getCustomItem());
			// The clear item is added only when nulls are allowed; its handler asserts that.
			if (this.isNullAllowed())
				popup.add(this.getClearItem());
		} else if (container instanceof JMenuItem) {
			JMenuItem item = (JMenuItem)container;
			item.add(this.getSwatchGrid());
			item.add(this.getCustomItem());
			if (this.isNullAllowed())
				item.add(this.getClearItem());
		} else
			throw new IllegalArgumentException();
	}
	
	/**
	 * The grid is a panel that acts as a menu element and is added to a menu.
	 * @see ColorSwatchGrid
	 */
	public ColorSwatchGrid getSwatchGrid() {
		return swatchGrid;
	}
	
	public JMenuItem getCustomItem() {
		assert customItem != null;
		return customItem;
	}
	
	public JMenuItem getClearItem() {
		assert clearItem != null;
		return clearItem;
	}
	
	/**
	 * Notifies listeners that the selected color changed.
	 */
	void fireActionPerformed() {
		// Fired only by the action listener and the chooser, and only after a real change.
		for (ActionListener listener : listeners) {
			listener.actionPerformed(new ActionEvent(this, -1, ""));
		}
	}
}
