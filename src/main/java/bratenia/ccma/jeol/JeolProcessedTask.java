package bratenia.ccma.jeol;

import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

/**
 * Options panel for importing processed JEOL data.
 */
final class JeolProcessedTask extends ProcessingOptionsPanel
{
	/**
	 * Construct a new {@link JeolProcessedTask}.
	 */
	JeolProcessedTask()
	{
		super(JeolProcessedSettings.getInstance());
		loadFromOwner();
	}


	@Override
	protected void buildOptions()
	{
		addPhaseRow();
		addLineBroadeningRow();
		addBaselineRow();
		addWaterRow();
		addShimRow();
	}
}
