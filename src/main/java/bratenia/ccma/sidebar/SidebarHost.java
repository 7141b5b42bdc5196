package bratenia.ccma.sidebar;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.a.c.fade.ToolPanelBase;
import bratenia.ccma.a.c.prefman.PrefManToolItem;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.ccma.a.c.window.InputController;
import bratenia.util.command.Command;

/**
 * Object that owns a SidebarActionSet and its related SidebarState.
 */
public abstract class SidebarHost extends ToolPanelBase {

	/**
	 * Creates an instance
	 * 
	 * @param id id for this host
	 */
	public SidebarHost(ModuleId id) {
		super(id);
	}

	/**
	 * @return the set of actions for this host
	 */
	public abstract SidebarActionSet getSidebarActions();

	/**
	 * @return the state for this host
	 */
	public abstract SidebarState getSidebarState();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * bratenia.ccma.a.c.fade.ToolPanelBase#findMenuAction(java.lang.String)
	 */
	@Override
	protected Command findMenuAction(String name) {
		Command action;
		// Sidebar commands are tested before the superclass, so these names take precedence over
		// it.
		if (name.equals("toggle-left-sidebar-command")) {
			action = new ToggleSideBarCommand(getSidebarState(), true);
		} else if (name.equals("toggle-right-sidebar-command")) {
			action = new ToggleSideBarCommand(getSidebarState(), false);
		} else if (SidebarItemAction.isSidebarCommand(name)) {
			// The SidebarToggleCommand constructor throws if no action on that side has the
			// extracted name.
			action = new SidebarToggleCommand(this,
					SidebarItemAction.extractItemName(name), SidebarItemAction.isLeftCommand(name));
		} else {
			action = super.findMenuAction(name);
		}
		return action;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * bratenia.ccma.a.c.fade.ToolPanelBase#createItem()
	 */
	@Override
	public PrefManToolItem createItem() {
		// The same SidebarActionSet serves as both the tool item and the help actions.
		return getSidebarActions();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * bratenia.ccma.a.c.fade.ToolPanelBase#getActions()
	 */
	@Override
	public HelpActions getActions() {
		return getSidebarActions();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * bratenia.ccma.a.c.fade.ToolPanelBase#getInputController()
	 */
	@Override
	public InputController getInputController() {
		return getSidebarState();
	}

}
