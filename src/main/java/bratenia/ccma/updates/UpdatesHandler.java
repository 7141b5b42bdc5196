package bratenia.ccma.updates;

import bratenia.ccma.updates.model.UpdateSetHandler;
import bratenia.util.output.DelegatingXmlHandler;

/**
 * Generate {@link bratenia.ccma.application.update.UpdateInfo} instances by
 * parsing XML files declaring their data.
 */
public final class UpdatesHandler extends DelegatingXmlHandler {

	/**
	 * Build the handler instance, delegating to {@link UpdateSetHandler}.
	 */
	public UpdatesHandler() {
		// Delegates all reading to UpdateSetHandler.
		super(UpdateSetHandler.class);
		// One update listing per input, unlike CompoundsHandler.
		this.setMultiple(false);
	}
} // end
