package bratenia.ccma.dialogs;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.ui.swing.MessagePane;
import bratenia.ccma.swing.LoggedOptionPane;

import java.awt.Window;

import javax.swing.JOptionPane;

public final class UnlicensedFeatureDialog
{

	public static final void showUnlicensedFeature(Window parentWindow)
	{
		// Plural text is used whenever the installation is not unlicensed.
		boolean plural = !Activation.getInstance().isUnlicensed();

		MessagePane pane = new MessagePane();
		pane.setText( CommonMessages.printf(
				CommonMessages.pluralize( CommonMessages.unlicensedFeatureDialogText$, plural),
				BuildInfo.getMarketingName(),
				"http://www.vendor.example/buy"));

		LoggedOptionPane.message( parentWindow, pane,
				CommonMessages.pluralize( CommonMessages.unlicensedFeatureDialogTitle$, plural),
				JOptionPane.INFORMATION_MESSAGE);
	}

}
