package bratenia.ccma.application.activation;

import bratenia.ccma.dialogs.ErrorDialogs;
import bratenia.ccma.license2.License;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.event.ActionListener;

/**
 * The command which shows the {@link ActivationDialog} and installs the chosen license.
 */
public class ActivationDialogAction extends SimpleCommand
{
	private final FrameController component;
	private final boolean exitOnUnlicensed;

	public static ActivationDialogAction create(FrameController component)
	{
		return new ActivationDialogAction(component, false);
	}

	/**
	 * Initialize activation and, if there is no valid license, display a license dialog and exit the application if it stays unlicensed.
	 */
	public static void show()
	{
		// init throws if it was already called, so show() may only run once per process.
		Activation.init();
		if (!Activation.getInstance().hasValidLicense())
		{
			new ActivationDialogAction(null, true).run();
		}
		else
		{
			Log.log(Strings.centerWithDashes(" Activation Licence Details "));
			Log.log(Activation.getInstance().getStatusReport());
			Log.log(Strings.centerWithDashes(""));
		}
	}

	/**
	 * Constructor for this command.
	 *
	 * @param component the component which will be used as the license dialog's parent, may be null.
	 * @param exitOnUnlicensed if true then exit when this is an unlicensed app and the user exits licensing
	 */
	private ActivationDialogAction(FrameController component, boolean exitOnUnlicensed)
	{
		super(false, false);
		this.component = component;
		this.exitOnUnlicensed = exitOnUnlicensed;
	}

	@Override
	public void run()
	{
		super.run();
		GraphicsThreads.checkGraphicsThread(false);
		ModuleFrame mainFrame = (this.component == null ? null : this.component.createFrame());
		if (this.component != null)
		{
			component.getInputController().pushInput(getClass().getSimpleName());
		}
		DelayDialog delayDialog = DelayDialog.NULL_DIALOG;
		try
		{
			// show the dialog if a user didn't supply a license file
			License newLicense = null;
			// Passed to installLicense as its userLoc argument, so true installs to the user
			// location. It stays true when the dialog is cancelled, but nothing is installed in
			// that case.
			boolean newLicenseCreated = true;

			// newLicense is always null at this point, so the dialog is always shown.
			if (newLicense == null)
			{
				final ActivationDialog aDialog = new ActivationDialog(mainFrame, exitOnUnlicensed);
				aDialog.show();
				if (!aDialog.isCancelled())
				{
					newLicense = (License) aDialog.getValue();
					// Skipping system licensing means the license goes to the user location.
					newLicenseCreated = aDialog.isSysLicensingSkipped();
				}
			}

			// if we have a valid license ... lets install it
			if (newLicense != null)
			{
				Activation activation = Activation.getInstance();

				// make a simple dialog to indicate that we are doing something
				// NB we don't want to have a busy dialog if we have an unlicensed license
				if (newLicense != Activation.unlicensedLicense)
				{
					if (this.component != null)
					{
						delayDialog = DelayDialog.show(ActivationText.activationInstallDelayDialogText$,
						                               this.component.getFrame());
					}
					else
					{
						delayDialog = DelayDialog.show(ActivationText.activationInstallDelayDialogText$);
					}
				}

				// install
				boolean success = activation.installLicense(newLicense, newLicenseCreated);

				// debug
				Log.log(Strings.centerWithDashes(" Updated Activation License Details "));
				Log.log(activation.getStatusReport());
				Log.log(Strings.centerWithDashes(""));

				// report if there is a problem
				if (!success)
				{
					// Failure is reported against the component, which may be null when running at
					// startup.
					ErrorDialogs.showError(component);
				}
			}

			// exit if need be
			if (exitOnUnlicensed && !Activation.getInstance().hasValidLicense())
			{
				// Closed before exit, because System.exit does not return and the finally block
				// would not run.
				delayDialog.close();
				// Only the startup path, through show(), sets exitOnUnlicensed. The app quits if
				// the user leaves without any valid license, the unlicensed fallback included.
				System.exit(0);
			}
		}
		finally
		{
			if (this.component != null)
			{
				component.getInputController().popInput(getClass().getSimpleName());
			}
			// Closing is safe for the NULL_DIALOG default as well, so this runs on every path.
			delayDialog.close();
		}
	}

	/**
	 * ActivationMenuAction encapsulates the presentation elements of the menu action
	 */
	public static class ActivationMenuAction extends DelegatingAction
	{
		/**
		 * Constructor.
		 */
		public ActivationMenuAction(ActionListener listener)
		{
			super(listener);
			this.name = ActivationText.activationShowDialogActionName$;
			this.actionCommandKey = "activation-command";
			this.iconName = "/graphics/icons/common/24x24/license.file.png";
			applyPending();
		}
	}
}
