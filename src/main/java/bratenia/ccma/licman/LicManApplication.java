/*
 * Controls the license manager module. The constructor builds the license model, the shared
 * actions, a message panel, the window and a file sync object, and the overrides hand these to the
 * framework. One LicenseSettings object serves as document state, sidebar state and input
 * controller, and one LicManActions object serves as sidebar actions, preference tool item and
 * help actions. findMenuAction turns menu command names into Command objects, and stop and launch
 * requests go through submit.
 */
package bratenia.ccma.licman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.a.c.prefman.PrefManToolItem;
import bratenia.ccma.sidebar.SidebarActionSet;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.e.license.LicenseFileSync;
import bratenia.ccma.e.license.action.LicenseActions;
import bratenia.ccma.e.license.action.command.OpenLicenseCommand;
import bratenia.ccma.e.license.action.command.SaveLicenseCommand;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

public final class LicManApplication extends AutosaveController
{
	private final LicManWindow window;
	private final LicManActions actions;
	private final LicenseSettings model7;
	private final MessagePanel commandHistory;
	private final LicenseFileSync stateManager;

	
	/* Constructor */
		
	public LicManApplication()
	{
		super(ModuleId.LICMAN);

		// The last directory used for license documents is remembered under this preference key.
		setSavePersister(RememberedDirectory.createPersisted("licman.documentdir.lastused", null, null));
			
		// The order matters: LicManWindow's constructor reads getChart, registerListeners and
		// getSidePanel, so the model, actions and message panel must exist before the window is
		// built.
		model7 = new LicenseSettings(this);
		actions = new LicManActions(this);
		commandHistory = new MessagePanel();
		window = new LicManWindow(this);
		stateManager = new LicenseFileSync(this);

		installHierarchyListener();
	}
	
	
	/* Overidden methods */

	@Override
	public void dispose()
	{
		// Teardown runs roughly in reverse of construction. File sync goes first, then the window
		// with its contents removed, then the panel, actions and model, and the superclass last.
		stateManager.dispose();
		window.getContentPane().removeAll();
		window.dispose();
		commandHistory.clear();
		actions.dispose();
		model7.dispose();
		
		super.dispose();
	}
	
	@Override
	public void stop()
	{
		// Stopping submits the same LicenseActions command that the close menu item maps to.
		submit(new LicenseActions(this), false);
	}
	
	@Override
	public void setParams(LaunchParams params)
	{
		// Only a parameter of type LaunchParams is accepted; a null parameter just shows the
		// window.
		assert Activation.getInstance().isLicManAllowed();
		
		window.setVisible(true);
		window.toFront();

		if (params != null)
		{
			Preconditions.checkArgument(params instanceof LaunchParams);
			final LaunchParams openParams = (LaunchParams) params;
			// The launch parameters go to OpenLicenseCommand, which is submitted with false as the
			// second argument, like the stop command.
			submit(new OpenLicenseCommand(this, openParams), false);
		}
	}

	public LicManActions registerListeners()
	{
		return actions;
	}
	
	public LicManWindow getModel()
	{
		return window;
	}
	
	public LicenseSettings getChart()
	{
		return model7;
	}

	@Override
	public MessagePanel getSidePanel()
	{
		return commandHistory;
	}
	
	@Override
	protected Command findMenuAction(String menuItemName)
	{
		final Command retval;
		
		// Each known command name maps to a new command. Save and save-as share SaveLicenseCommand
		// and differ only by the boolean flag, and the superclass resolves any other name.
		if (menuItemName.equals("close-licman-command"))
			retval = new LicenseActions(this);
		
		else if (menuItemName.equals("new-license-command"))
			retval = OpenLicenseCommand.create(this);
		else if (menuItemName.equals("open-licence-command"))
			retval = new OpenLicenseCommand(this, new LaunchParams());
		else if (menuItemName.equals("save-license-command"))
			retval = new SaveLicenseCommand(this, false);
		else if (menuItemName.equals("save-as-license-command"))
			retval = new SaveLicenseCommand(this, true);

		else
			retval = super.findMenuAction(menuItemName);
			
		return retval;
	}
	
	@Override
	public DocumentFrame getPopupMenu()
	{
		return getModel();
	}
	
	@Override
	public DocumentState isVisible()
	{
		return getChart();
	}
	
	@Override
	public SidebarState getSidebarState()
	{
		return getChart();
	}
	
	
	@Override
	public ModuleFrame createFrame()
	{
		return getModel();
	}
	
	@Override
	public SidebarActionSet getSidebarActions()
	{
		return registerListeners();
	}

	@Override
	public PrefManToolItem createItem()
	{
		return registerListeners();
	}
	
	@Override
	public HelpActions getActions()
	{
		return registerListeners();
	}
	
	@Override
	public InputController getInputController()
	{
		return getChart();
	}
}
