/*
 * Builds the set table's right-click menu. The constructor wraps actions from the module's action
 * registry in menu items once, and onAfterPopulate appends a subset of them each time the menu
 * opens. The subset depends on whether the press landed on a row and on the sidebar's active set,
 * not on the row under the pointer.
 */
package bratenia.ccma.tableui;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.libman.ActionRegistry;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.ui.popup.PopupMenuBase;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Implements the compound set context menu.
 *
 */
final class SetContextMenu extends PopupMenuBase {

	private final JMenuItem openItem;

	private final JMenuItem addItem;

	private final JMenuItem editSmartCSItem;

	private final JMenuItem removeItem;

	private final JMenuItem exportItem;

	private final JMenuItem startRenameItem;

	private final JMenu exportMenu;

	private final LibmanModule context;

	/**
	 * Creates an instance of this class.
	 *
	 * @param context {@link LibmanModule}
	 */
	SetContextMenu(LibmanModule context) {
		// A null module is rejected here because every later call, in this constructor and in
		// onAfterPopulate, goes through it.
		if (context == null) {
			throw new IllegalArgumentException();
		}
		this.context = context;
		ActionRegistry registry = context.getActionRegistry();
		openItem = new AcceleratorMenuItem(registry.addSmartCompoundSetAction);
		addItem = new AcceleratorMenuItem(registry.newCompoundSetAction);
		editSmartCSItem = new AcceleratorMenuItem(registry.removeSmartCompoundSetAction);
		// The item keeps its action's behaviour but shows the context-menu label instead of the
		// action's own name.
		editSmartCSItem.setText(Messages.editSmartCSContextActionName$);
		startRenameItem = new AcceleratorMenuItem(registry.startRenameCompoundSetAction);
		startRenameItem.setText(Messages.startRenameCSContextActionName$);
		removeItem = new AcceleratorMenuItem(registry.removeSetAction);
		removeItem.setText(Messages.removeSelectedActionName$);
		exportItem = new AcceleratorMenuItem(registry.exportSetAsPackAction);
		AcceleratorMenuItem exportCmpdItem = new AcceleratorMenuItem(
				registry.exportSetAsFilesAction);
		AcceleratorMenuItem exportCSVItem = new AcceleratorMenuItem(registry.exportSetAsPackAction);
		// The export submenu groups the two export items and is added as a whole after the
		// separator.
		exportMenu = new ColumnMenu(Messages.exportCompExportFromSetMenuName$);
		exportMenu.setIcon(IconLoader.load(
				"/graphics/icons/common/24x24/export.png"));
		exportMenu.add(exportCmpdItem);
		exportMenu.add(exportCSVItem);
	}

	@Override
	protected void onAfterPopulate(Component invoker, Point location) {
		// A negative row means the press missed every row, which selects the add/open branch
		// below.
		int row = context.getSetTable().rowAtPoint(location);
		// The menu reflects the active set held by the sidebar controller, and isUserCreated is
		// called on it with no null check, so it must never be null here.
		CompoundSet set = context.getModel().getCompoundMode();
		final boolean isDynamic = set instanceof SmartCompoundSet;
		// isUserCreated gates both the smart-set edit item and rename.
		final boolean editable = set.isUserCreated();

		if (row < 0) {
			add(addItem);
			add(openItem);
		} else {
			if (isDynamic && editable) {
				add(editSmartCSItem);
			}
			if (editable) {
				add(startRenameItem);
			}
			// The set of all compounds gets an export item in place of remove, so exactly one of
			// the two is always added on a row press.
			if (set == CompoundSet.ALL) {
				add(exportItem);
			} else {
				add(removeItem);
			}
			// At minimum, there will be an "export" or "remove" item
			if (getComponentCount() >= 1) {
				addSeparator();
			}
			add(exportMenu);
		}
	}
}
