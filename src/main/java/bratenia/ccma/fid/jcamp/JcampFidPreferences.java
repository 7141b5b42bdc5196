/*
 * Holds JCAMP FID import settings in a lazily created singleton. getDefaultSettings builds
 * ConversionConditions from fixed defaults, and getSettings builds them from the
 * "converter.import.jcampfid" preference keys. saveSettings lets the base class save first, then
 * writes those same keys back, so a save followed by getSettings returns the saved choices.
 */
package bratenia.ccma.fid.jcamp;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConversionConditions.InterpolationMode;
import bratenia.ccma.converter.filetype.AbstractImportSettings;

class JcampFidPreferences extends AbstractImportSettings {
	
	static AbstractImportSettings getInstance() {
		if (instance == null) {
			instance = new JcampFidPreferences();
		}
		return instance;
	}
	
	private JcampFidPreferences() {
	}
	
	@Override
	public ConversionConditions getDefaultSettings() {
		// Defaults turn auto phasing on, set shim correction to -1.0 and line broadening to 0.0,
		// and leave water suppression off.
		return new ConversionConditions(loadCsi(false), loadConcentration(false),
				loadPh(false), loadPhUncertainty(false), 
				ImportDefaults.DEFAULT_JCAMP_FID_ZERO_FILL,
				true, 
				InterpolationMode.fromLabel(ImportDefaults.DEFAULT_JCAMP_FID_BCTYPE),
				-1.0, 
				0.0, 
				false,
				null);
	}
	
	@Override
	public ConversionConditions getSettings() {
		final int zeroFill = Prefs.getInt("converter.import.jcampfid.zerofill");
		final boolean waterSuppressed = Prefs
				.getBoolean("converter.import.jcampfid.watersuppression");
		final double lineWidth = Prefs.getDouble("converter.import.jcampfid.linebroadening");
		final InterpolationMode interpolation = InterpolationMode
				.fromLabel(Prefs.getString("converter.import.jcampfid.bctype"));
		final double shimCorrection = Prefs.getDouble("converter.import.jcampfid.shimcorrection");
		final boolean autoPhase = Prefs.getBoolean("converter.import.jcampfid.phasing.auto");
		
		// Arguments follow the order used in getDefaultSettings: zero fill, auto phase, baseline
		// type, shim correction, line broadening, water suppression.
		return new ConversionConditions(this.loadCsi(true), loadConcentration(true), 
				loadPh(true), loadPhUncertainty(true), 
				zeroFill,
				autoPhase,
				interpolation,
				shimCorrection,
				lineWidth,
				waterSuppressed, null);
	}
	
	@Override
    public void saveSettings(ConversionConditions options) {
    	super.saveSettings(options);
        Prefs.setInt("converter.import.jcampfid.zerofill", options.getZeroFillFactor());
		Prefs.setBoolean("converter.import.jcampfid.watersuppression", options.isSolventSuppressed());
		// The tolerance is stored under the line-broadening key and the shift under the
		// shim-correction key, which getSettings reads back as line width and shim correction.
		Prefs.setDouble("converter.import.jcampfid.linebroadening", options.getTolerance());
		Prefs.setValue("converter.import.jcampfid.bctype", options.getInterpolation().getLabel());
		Prefs.setDouble("converter.import.jcampfid.shimcorrection", options.getShift());
		Prefs.setBoolean("converter.import.jcampfid.phasing.auto", options.getAutoPhase());
	}
	
	private static JcampFidPreferences instance;
}
