package bratenia.ccma.jeol;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

/**
 * Options panel for importing JEOL FID data.
 */
final class JeolFidTask extends ProcessingOptionsPanel
{
	/**
	 * Construct a new {@link JeolFidTask}.
	 */
	JeolFidTask()
	{
		// The settings object must be handed to the parent before loadFromOwner can populate the
		// controls from it.
		super(JeolFidSettings.getInstance());
		loadFromOwner();
	}


	@Override
	protected void buildOptions()
	{
		// Rows are added in this order; zero fill appears only for FID, not for processed data.
		addPhaseRow();
		addLineBroadeningRow();
		addBaselineRow();
		addWaterRow();
		addShimRow();
		addZeroFillRow();
	}
}
