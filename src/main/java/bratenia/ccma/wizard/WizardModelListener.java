package bratenia.ccma.wizard;

/**
 * {@code WizardModelListener} is an interface that defines the methods that must
 * be implemented by objects interested in the status of a wizard.
 *
 * @see WizardModel
 */
public interface WizardModelListener {

	/**
	 * Called by the wizard when the page changes.
	 */
	void onPageChanged(String pageId, String previousPageId);

	/**
	 * Called by the wizard when the state changes.
	 */
	void onStateChanged();

	/**
	 * Called by the wizard when the progress changes.
	 */
	void onProgressChanged();

	/**
	 * Called by the wizard when the ability to finish the wizard changes.
	 *
	 * @see Wizard#canFinish()
	 */
	void onCanFinishChanged();

	/**
	 * Called by the wizard when changes to the state of the wizard require that
	 * all of the pages get refreshed.
	 */
	void onRefreshNeeded();
}
