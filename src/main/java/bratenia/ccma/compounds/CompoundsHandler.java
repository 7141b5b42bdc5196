package bratenia.ccma.compounds;

import bratenia.ccma.compounds.model.CompoundHandler;
import bratenia.util.output.DelegatingXmlHandler;

/**
 * Compound I/O handler, delegating the single compound files to
 * {@link CompoundHandler}.
 */
public final class CompoundsHandler<T> extends DelegatingXmlHandler<T> {

	//=========================================================================
	// C O N S T R U C T O R
	//=========================================================================
	/**
	 * Build the handler instance. Only constructor.
	 */
	public CompoundsHandler() {
		// Single compound files are handled by CompoundHandler.
		super(CompoundHandler.class);
		// Accepts several compound files, unlike UpdatesHandler.
		this.setMultiple(true);
	}
} // end
