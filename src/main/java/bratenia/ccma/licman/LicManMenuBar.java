/*
 * Builds the license manager's menu bar from the application's shared LicManActions. The File menu
 * holds new, open, save, save-as and close, and the Edit menu holds undo and redo. The module
 * entries follow, and buildMenu adds its menus after them.
 */
package bratenia.ccma.licman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.a.c.tutorial.HelpMenu;
import bratenia.ccma.libman.Messages;

import javax.swing.JMenu;

final class LicManMenuBar extends HelpMenu
{

	private final LicManApplication application;			  


	/* Constructor */
			
	LicManMenuBar(LicManApplication application)
	{
		super(application);				  
		
		// Java runs the superclass constructor first, so a null application has already reached
		// HelpMenu before this check.
		if (application == null)
			throw new IllegalArgumentException();
		
		this.application = application;
		
		initMenus();
		refresh();
	}
	

	/* Private methods */
	
	private void initMenus()
	{
		createFileMenu();
		createEditMenu();
		
		// The modules menu comes after the file and edit menus, and buildMenu adds the help
		// menu last.
		addMenuItems(ModuleId.LICMAN);
		buildMenu();
	}
	
	private void createFileMenu()
	{
		final LicManActions actions = application.registerListeners();

		final JMenu menu = new ColumnMenu(Messages.menuBarFileMenuName$);

		addMenuEntry(menu, actions.newAction);
		addMenuEntry(menu, actions.openAction);
		// Separators split the file actions into open, save and close groups.
		menu.addSeparator();
		addMenuEntry(menu, actions.saveAction);
		addMenuEntry(menu, actions.saveAsAction);
		menu.addSeparator();
		addMenuEntry(menu, actions.closeAction);
		
		add(menu);
	}
	
	private void createEditMenu()
	{
		final LicManActions actions = application.registerListeners();
		final ColumnMenu editMenu = new ColumnMenu(Messages.menuBarEditMenuName$);
		addMenuEntry(editMenu, actions.undoAction);
		addMenuEntry(editMenu, actions.redoAction);
		add(editMenu);
	}
}
