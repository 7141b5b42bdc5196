/*
 * Options panel for phasefile imports, bound to the shared PhasefileDefaults instance, loading
 * stored values on construction and showing no zero-fill row.
 */
package bratenia.ccma.importer.varian;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

/**
 * An OptionsPanel for importing the Varian Phasefile format.
 */
final class PhasefilePanel extends ProcessingOptionsPanel {

	PhasefilePanel() {
		super( PhasefileDefaults.getInstance() );
		loadFromOwner();
	}

	@Override
	protected void buildOptions() {
		addPhaseRow();
		addLineBroadeningRow();
		addBaselineRow();
		addWaterRow();
		addShimRow();
	}
	
}
