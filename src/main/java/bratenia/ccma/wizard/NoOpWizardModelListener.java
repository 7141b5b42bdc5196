package bratenia.ccma.wizard;

/**
 * A wizard model listener that performs no operation in response to events.
 */
public class NoOpWizardModelListener implements WizardModelListener {

	/**
	 * Subclasses override only the events they need.
	 */
	@Override
	public void onPageChanged(String pageId, String previousPageId) {
	}

	/**
	 * Every callback here is empty, so any event a subclass does not override is ignored.
	 */
	@Override
	public void onStateChanged() {
	}

	@Override
	public void onProgressChanged() {
	}

	@Override
	public void onCanFinishChanged() {
	}

	@Override
	public void onRefreshNeeded() {
	}
}
