/*
 * Creates five file and exit actions bound to the license manager application and keeps their
 * enabled state in step with the current license document. Each time onChange runs, it reads the
 * application's LicenseSettings and enables or disables each action from its pending-input,
 * read-only and file state.
 */
package bratenia.ccma.licman;

import bratenia.ccma.sidebar.SidebarActionSet;
import bratenia.ccma.e.license.action.LicenseActions;
import bratenia.ccma.e.license.action.command.OpenLicenseCommand;
import bratenia.ccma.e.license.action.command.SaveLicenseCommand;
import bratenia.ccma.license3.LicenseSettings;

public class LicManActions extends SidebarActionSet
{
	public final OpenLicenseCommand.NewLicenseAction newAction;
	public final OpenLicenseCommand.OpenLicenseAction openAction;
	public final SaveLicenseCommand.SaveLicenseAction saveAction;
	public final SaveLicenseCommand.SaveAsLicenseAction saveAsAction;
	public final LicenseActions.ExitLicManAction closeAction;


	/* Fields */

	private final LicManApplication application;


	/* Constructors */

	public LicManActions(LicManApplication model)
	{
		super(model);

		this.application = model;

		newAction = new OpenLicenseCommand.NewLicenseAction(model);
		openAction = new OpenLicenseCommand.OpenLicenseAction(model);
		saveAction = new SaveLicenseCommand.SaveLicenseAction(model);
		saveAsAction = new SaveLicenseCommand.SaveAsLicenseAction(model);
		closeAction = new LicenseActions.ExitLicManAction(model);
	}


	/* Overridden methods */

	@Override
	protected void onChange()
	{
		super.onChange();

		final LicenseSettings chart = application.getChart();
		// Every action below is enabled only while hasPendingInput is true. Save also needs a
		// writable document that already has a file, while save-as needs no file. Example: a new
		// unsaved license with pending input and no file enables save-as but not save.
		final boolean editable = chart.hasPendingInput();
		final boolean readOnly = chart.isReadOnly();
		final boolean hasFile = chart.getFile() != null;
		
		newAction.setEnabled(editable);
		openAction.setEnabled(editable);
		saveAction.setEnabled(editable && !readOnly && hasFile);
		saveAsAction.setEnabled(editable && !readOnly);
		closeAction.setEnabled(editable);
	}
}
