/*
 * Implements every PageListener callback as an empty method, so a subclass overrides only the
 * events it needs, as WizardButtonBar does for onCompleteChanged.
 */
package bratenia.ccma.wizard;

import bratenia.ccma.ui.swing.StatusLabel;

/**
 * A listener that performs no operation in response to events.
 */
public class NoOpPageListener implements PageListener {

	@Override
	public void onCompleteChanged() {
	}

	@Override
	public void onFirstPageChanged(WizardPage page) {
	}

	@Override
	public void onStatusChanged(StatusLabel.StatusMessage oldStatus, StatusLabel.StatusMessage newStatus) {
	}

	@Override
	public void onTitleChanged() {
	}
	
	@Override
	public void onDescriptionChanged(WizardPage page) {
	}

	@Override
	public void onNextEnabledChanged(WizardPage page) {
	}

}
