package bratenia.ccma.wizard;

import bratenia.ccma.ui.swing.StatusLabel;

/**
 * {@code PageListener} is an interface that defines the methods that must
 * be implemented by objects interested in changes to a {@link WizardPage}.
 */
public interface PageListener {
	/**
	 * Called by the page when the complete status of the page changes.
	 */
	void onCompleteChanged();
	
	/**
	 * Called when the page's first-page flag changes.
	 */
	void onFirstPageChanged(WizardPage page);
	
	void onStatusChanged(StatusLabel.StatusMessage oldStatus, StatusLabel.StatusMessage newStatus);

	/**
	 * Called when the page's Next-enabled flag changes.
	 */
	void onNextEnabledChanged(WizardPage page);

	void onTitleChanged();

	void onDescriptionChanged(final WizardPage page);
}
