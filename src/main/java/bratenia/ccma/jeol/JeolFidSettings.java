/*
 * Supplies the conversion conditions for importing JEOL FID data through one shared, lazily
 * created instance. getDefaultSettings builds fixed values plus import defaults, and getSettings
 * rebuilds the values from the converter.import.jeolfid preference keys. saveSettings writes those
 * same six keys back after the superclass has saved its own part. JeolFidTask passes getInstance()
 * to its options panel superclass.
 */
package bratenia.ccma.jeol;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.converter.filetype.AbstractImportSettings;

import java.util.Map;

class JeolFidSettings extends AbstractImportSettings
{
	/**
	 * Created on the first getInstance call and returned on every later call; the private
	 * constructor keeps other code from making more.
	 */
	private static JeolFidSettings instance;

	/**
	 * Make sure we're a Singleton.
	 */
	private JeolFidSettings()
	{

	}


	/**
	 * Returns the settings instance, creating one if one was not already created.
	 * @return Returns an instance of {@link JeolFidSettings}.
	 */
	static AbstractImportSettings getInstance()
	{
		if ( instance == null )
		{
			instance = new JeolFidSettings();
		}

		return instance;
	}


	@Override
	public ConversionConditions getDefaultSettings()
	{
		// Zero fill and the baseline label are the only values taken from ImportDefaults.
		// Automatic phasing is on, solvent suppression is off, the shift is zero and the tolerance
		// is -1.0.
		final int zeroFill = ImportDefaults.DEFAULT_JEOL_FID_ZERO_FILL;
		final boolean autophase = true;
		final ConversionConditions.InterpolationMode interpolation = ConversionConditions.InterpolationMode.fromLabel(
				ImportDefaults.DEFAULT_JEOL_FID_BCTYPE);
		final double tolerance = -1.0;
		final boolean suppressed = false;
		final double shift = 0.0;
		final Map suppressionArea = null;

		return new ConversionConditions(loadCsi(false), loadConcentration(false), loadPh(false), loadPhUncertainty(false),
				zeroFill, autophase, interpolation, tolerance, shift, suppressed, suppressionArea);
	}


	@Override
	public ConversionConditions getSettings()
	{
		// Each value read here comes from a key that saveSettings writes, so a save followed by
		// this call returns the stored choices. The baseline mode goes through its label, with
		// getLabel on save and fromLabel on load.
		final int zeroFill = Prefs.getInt("converter.import.jeolfid.zerofill");
		final boolean suppressed = Prefs.getBoolean("converter.import.jeolfid.watersuppression");
		final double tolerance = Prefs.getDouble("converter.import.jeolfid.linebroadening");
		final ConversionConditions.InterpolationMode interpolation = ConversionConditions.InterpolationMode.fromLabel(
				Prefs.getString("converter.import.jeolfid.bctype"));
		final double shift = Prefs.getDouble("converter.import.jeolfid.shimcorrection");
		final boolean autophase = Prefs.getBoolean("converter.import.jeolfid.phasing.auto");
		final Map suppressionArea = null;

		return new ConversionConditions(loadCsi(true), loadConcentration(true),
				loadPh(true), loadPhUncertainty(true), zeroFill, autophase, interpolation, shift, tolerance,
				suppressed, suppressionArea);
	}


	@Override
	public void saveSettings(ConversionConditions conditions)
	{
		super.saveSettings(conditions);
		Prefs.setInt("converter.import.jeolfid.zerofill", conditions.getZeroFillFactor());
		Prefs.setBoolean("converter.import.jeolfid.watersuppression", conditions.isSolventSuppressed());
		Prefs.setDouble("converter.import.jeolfid.linebroadening", conditions.getTolerance());
		Prefs.setValue("converter.import.jeolfid.bctype", conditions.getInterpolation().getLabel());
		Prefs.setDouble("converter.import.jeolfid.shimcorrection", conditions.getShift());
		Prefs.setBoolean("converter.import.jeolfid.phasing.auto", conditions.getAutoPhase());
	}

}
