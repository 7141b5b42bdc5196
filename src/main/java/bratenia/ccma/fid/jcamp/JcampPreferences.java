/*
 * Holds plain JCAMP import settings in a lazily created singleton, under "converter.import.jcamp"
 * preference keys. Unlike the FID variant, zero filling is not a stored preference: both
 * getDefaultSettings and getSettings use the AUTO zero-fill size, and saveSettings does not write
 * it.
 */
package bratenia.ccma.fid.jcamp;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConversionConditions.InterpolationMode;
import bratenia.ccma.converter.filetype.AbstractImportSettings;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

class JcampPreferences extends AbstractImportSettings {
	
	static AbstractImportSettings getInstance() {
		if (instance == null) {
			instance = new JcampPreferences();
		}
		return instance;
	}
	
	private JcampPreferences() {
	}
	
	@Override
	public ConversionConditions getDefaultSettings() {
		// These defaults differ from the FID variant only in zero fill and in auto phasing being
		// off; shim correction -1.0, line broadening 0.0 and water suppression off are the same.
		return new ConversionConditions(loadCsi(false), loadConcentration(false),
				loadPh(false), loadPhUncertainty(false), 
				ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize(),
				false, 
				InterpolationMode.fromLabel(ImportDefaults.DEFAULT_JCAMP_BCTYPE),
				-1.0, 
				0.0, 
				false,
				null);
	}
	
	@Override
	public ConversionConditions getSettings() {
		final boolean waterSuppressed = Prefs
				.getBoolean("converter.import.jcamp.watersuppression");
		final double lineWidth = Prefs.getDouble("converter.import.jcamp.linebroadening");
		final InterpolationMode interpolation = InterpolationMode
				.fromLabel(Prefs.getString("converter.import.jcamp.bctype"));
		final double shimCorrection = Prefs.getDouble("converter.import.jcamp.shimcorrection");
		final boolean autoPhase = Prefs.getBoolean("converter.import.jcamp.phasing.auto");
		
		return new ConversionConditions(this.loadCsi(true), loadConcentration(true), 
				loadPh(true), loadPhUncertainty(true), 
				ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize(),
				autoPhase,
				interpolation,
				shimCorrection,
				lineWidth,
				waterSuppressed, null);
	}
	
	@Override
    public void saveSettings(ConversionConditions options) {
    	// The base class saves first, then the keys read by getSettings are written, with
    	// tolerance stored as line broadening and shift as shim correction.
    	super.saveSettings(options);
		Prefs.setBoolean("converter.import.jcamp.watersuppression", options.isSolventSuppressed());
		Prefs.setDouble("converter.import.jcamp.linebroadening", options.getTolerance());
		Prefs.setValue("converter.import.jcamp.bctype", options.getInterpolation().getLabel());
		Prefs.setDouble("converter.import.jcamp.shimcorrection", options.getShift());
		Prefs.setBoolean("converter.import.jcamp.phasing.auto", options.getAutoPhase());
	}
	
	private static JcampPreferences instance;
}
