/*
 * Supplies conversion conditions for importing processed JEOL data through one lazily created
 * shared instance. It has the same shape as the FID settings but uses the
 * converter.import.jeolprocessed keys. getDefaultSettings uses fixed values and the processed
 * baseline default, getSettings reads five preferences back, and saveSettings writes those five
 * after the superclass saves its part. JeolProcessedTask passes this instance to its options
 * panel, which has no zero-fill row.
 */
package bratenia.ccma.jeol;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.converter.filetype.AbstractImportSettings;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

import java.util.Map;

class JeolProcessedSettings extends AbstractImportSettings
{
	/**
	 * Null until the first getInstance call, after which the same object is returned.
	 */
	private static JeolProcessedSettings instance;

	/**
	 * Make sure we're a Singleton.
	 */
	private JeolProcessedSettings()
	{

	}


	/**
	 * Returns the settings instance, creating one if one was not already created.
	 * @return Returns an instance of {@link JeolProcessedSettings}.
	 */
	static AbstractImportSettings getInstance()
	{
		if ( instance == null )
		{
			instance = new JeolProcessedSettings();
		}

		return instance;
	}


	@Override
	public ConversionConditions getDefaultSettings()
	{
		// Zero fill is fixed to the AUTO size and automatic phasing starts off. The tolerance of
		// -1.0 and the zero shift match the FID defaults.
		final int zeroFill = ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize();
		final boolean autophase = false;
		final ConversionConditions.InterpolationMode interpolation = ConversionConditions.InterpolationMode.fromLabel(
				ImportDefaults.DEFAULT_JEOL_PROC_BCTYPE);
		final double tolerance = -1.0;
		final boolean suppressed = false;
		final double shift = 0.0d;
		final Map suppressionArea = null;

		return new ConversionConditions(loadCsi(false), loadConcentration(false),
				loadPh(false), loadPhUncertainty(false), zeroFill, autophase, interpolation, tolerance,
				shift, suppressed, suppressionArea);
	}


	@Override
	public ConversionConditions getSettings()
	{
		// Zero fill is not a stored preference for this format: it is the AUTO size here, as in
		// the defaults, and saveSettings writes no zero-fill key.
		final int zeroFill = ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize();
		final boolean suppressed = Prefs.getBoolean("converter.import.jeolprocessed.watersuppression");
		final double tolerance = Prefs.getDouble("converter.import.jeolprocessed.linebroadening");
		final ConversionConditions.InterpolationMode interpolation = ConversionConditions.InterpolationMode.fromLabel(
				Prefs.getString("converter.import.jeolprocessed.bctype"));
		final double shift = Prefs.getDouble("converter.import.jeolprocessed.shimcorrection");
		final boolean autophase = Prefs.getBoolean("converter.import.jeolprocessed.phasing.auto");
		final Map suppressionArea = null;

		return new ConversionConditions(loadCsi(true), loadConcentration(true),
				loadPh(true), loadPhUncertainty(true), zeroFill, autophase, interpolation, shift, tolerance,
				suppressed, suppressionArea);
	}


	@Override
	public void saveSettings(ConversionConditions conditions)
	{
		// The superclass save runs first. The five keys after it are exactly the ones getSettings
		// reads, with the baseline mode stored as its label.
		super.saveSettings(conditions);
		Prefs.setBoolean("converter.import.jeolprocessed.watersuppression", conditions.isSolventSuppressed());
		Prefs.setDouble("converter.import.jeolprocessed.linebroadening", conditions.getTolerance());
		Prefs.setValue("converter.import.jeolprocessed.bctype", conditions.getInterpolation().getLabel());
		Prefs.setDouble("converter.import.jeolprocessed.shimcorrection", conditions.getShift());
		Prefs.setBoolean("converter.import.jeolprocessed.phasing.auto", conditions.getAutoPhase());
	}

}
