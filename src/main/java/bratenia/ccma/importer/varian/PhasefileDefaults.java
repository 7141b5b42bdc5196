/*
 * Supplies and stores the processing conditions for Varian phasefile imports under the
 * "converter.import.varianphasefile" preference keys. Zero fill is fixed to the AUTO size in both
 * the defaults and the stored settings, so saveSettings never writes it. Neither method passes an
 * extras map, so these conditions carry no phase-import flag. The single shared instance is
 * created on the first call to getInstance.
 */
package bratenia.ccma.importer.varian;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConversionConditions.InterpolationMode;
import bratenia.ccma.converter.filetype.AbstractImportSettings;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel.ZeroFillSize;

/**
 * Defaults provider for the Varian Phasefile format.
 */
class PhasefileDefaults extends AbstractImportSettings {
	
	private static PhasefileDefaults instance;

	private PhasefileDefaults() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	static AbstractImportSettings getInstance() {
		if (instance == null) {
			instance = new PhasefileDefaults();
		}
		return instance;
	}
  
	@Override
	public ConversionConditions getDefaultSettings() {
		// AUTO size is used here and in getSettings, so no zero-fill preference key exists for
		// phasefiles.
		final int zeroFill = ZeroFillSize.AUTO.getSize();
		final boolean autophase = false;
		final int shiftposition = 0;
		final double frequency = 0.0; // ignored
		final InterpolationMode interpolation = InterpolationMode.fromLabel(ImportDefaults.DEFAULT_AGILENT_PF_BCTYPE);
		final double offset = -1;
		final boolean utbc = false; // ignored

		// Each load call gets false here, while getSettings passes true.
		return new ConversionConditions(
			loadCsi( false ),
			loadConcentration( false ),
			loadPh( false ),
			loadPhUncertainty( false ),
			// then the actual processing parameters
			zeroFill, autophase, interpolation, 
			offset, frequency, utbc, 
			null // no extras
		);
	}

	@Override
	public ConversionConditions getSettings() {
		final int zeroFill = ZeroFillSize.AUTO.getSize();
		final boolean waterSuppression = Prefs.getBoolean("converter.import.varianphasefile.watersuppression");
		final double broadening = Prefs.getDouble("converter.import.varianphasefile.linebroadening");
		// The label read here is the one saveSettings stores from getInterpolation().getLabel().
		final InterpolationMode interpolation = InterpolationMode.fromLabel(Prefs.getString("converter.import.varianphasefile.bctype"));
		final double shift = Prefs.getDouble("converter.import.varianphasefile.shimcorrection");
		final boolean autophase = Prefs.getBoolean("converter.import.varianphasefile.phasing.auto");

		return new ConversionConditions(
			loadCsi( true ),
			loadConcentration( true ),
			loadPh( true ),
			loadPhUncertainty( true ),
			// then the actual processing parameters
			zeroFill, autophase, interpolation, 
			shift, broadening, waterSuppression, 
			null // no extras
		);
	}
	
	@Override
	public void saveSettings(final ConversionConditions conditions) {
		
		// The superclass save runs first; zero fill is left out below because getSettings always
		// uses AUTO.
		super.saveSettings( conditions );
		
		Prefs.setBoolean("converter.import.varianphasefile.watersuppression", conditions.isSolventSuppressed());
		// The tolerance is stored as line broadening, the slot getSettings fills from this key.
		Prefs.setDouble("converter.import.varianphasefile.linebroadening", conditions.getTolerance());
		Prefs.setValue("converter.import.varianphasefile.bctype", conditions.getInterpolation().getLabel());
		Prefs.setDouble("converter.import.varianphasefile.shimcorrection", conditions.getShift());
		Prefs.setBoolean("converter.import.varianphasefile.phasing.auto", conditions.getAutoPhase());
	}
}
