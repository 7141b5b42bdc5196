package bratenia.ccma.dialogs;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.ui.swing.MessagePane;
import bratenia.ccma.swing.LoggedOptionPane;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public final class UnlicensedFeatureDialog
{

	/**
	 * Tells the user that a job was refused, naming the license features it needs.
	 *
	 * @param parentWindow the parent of the dialog
	 * @param features the features that the refused job needs
	 */
	public static final void showUnlicensedFeature(Window parentWindow, LicenseFeature... features)
	{
		// Plural text is used whenever the installation is not unlicensed.
		boolean plural = !Activation.getInstance().isUnlicensed();

		List<String> names = new ArrayList<>();
		for (LicenseFeature feature : features)
		{
			names.add(feature.getKey());
		}

		MessagePane pane = new MessagePane();
		pane.setText( CommonMessages.printf(
				CommonMessages.pluralize( CommonMessages.unlicensedFeatureDialogText$, plural),
				String.join(", ", names),
				"http://www.vendor.example/buy"));

		LoggedOptionPane.message( parentWindow, pane,
				CommonMessages.pluralize( CommonMessages.unlicensedFeatureDialogTitle$, plural),
				JOptionPane.INFORMATION_MESSAGE);
	}

}
