/*
 * Supplies and stores the processing conditions for Agilent FID imports under the
 * "converter.import.varianfid" preference keys. getDefaultSettings builds factory values from
 * ImportDefaults with phase import from the file switched on through the
 * "agilent.fid.data.import.phasing" extra. getSettings rebuilds conditions from the stored
 * preferences, and saveSettings writes them back under the same keys. Reading and saving both
 * resolve the case where automatic phasing and imported phasing are both on by keeping only the
 * imported phase.
 */
package bratenia.ccma.importer.varian;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConversionConditions.InterpolationMode;
import bratenia.ccma.converter.filetype.AbstractImportSettings;
import bratenia.util.log.Log;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Defaults provider for the Agilent FidFile format.
 */
final class AgilentFidDefaults extends AbstractImportSettings {
	
	private static AgilentFidDefaults instance;

	private AgilentFidDefaults() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards; the private
	 * constructor makes this the only way to get one.
	 */
	static AbstractImportSettings getInstance() {
		if (instance == null) {
			instance = new AgilentFidDefaults();
		}
		return instance;
	}

	@Override
	public ConversionConditions getDefaultSettings() {
		final int zeroFill = ImportDefaults.DEFAULT_AGILENT_FID_ZERO_FILL;
		final boolean autophase = false;
		final int shiftposition = 0;
		final double frequency = 0.0; // ignored
		final InterpolationMode interpolation = InterpolationMode.fromLabel(ImportDefaults.DEFAULT_AGILENT_FID_BCTYPE);
		final double offset = -1;
		final boolean utbc = false; // ignored
		final int utbcnum = 1; // ignored
		final Map<String, String> extras = Maps.newHashMap();
		extras.put("agilent.fid.data.import.phasing", String.valueOf( true ) ); // use external phase params from file
		
		// Each load call gets false here, whereas getSettings passes true.
		return new ConversionConditions(
			loadCsi( false ),
			loadConcentration( false ),
			loadPh( false ),
			loadPhUncertainty( false ),
			// then the actual processing parameters
			zeroFill, autophase, interpolation,
			offset, frequency, utbc, extras
		);
	}

	@Override
	public ConversionConditions getSettings() {
		final int zeroFill = Prefs.getInt("converter.import.varianfid.zerofill");
		final boolean waterSuppression = Prefs.getBoolean("converter.import.varianfid.watersuppression");
		final double broadening = Prefs.getDouble("converter.import.varianfid.linebroadening");
		// The label read here is the one saveSettings stores through
		// getInterpolation().getLabel(), so the mode survives a save and load.
		final InterpolationMode interpolation = InterpolationMode.fromLabel(Prefs.getString("converter.import.varianfid.bctype"));
		final double shift = Prefs.getDouble("converter.import.varianfid.shimcorrection");
		boolean autophase = Prefs.getBoolean("converter.import.varianfid.phasing.auto");
		
		boolean vnmrphasing = Prefs.getBoolean( "converter.import.varianfid.phasing.vnmr" );

		// Example: both stored flags true gives autophase false and an extra of "true", so only
		// the phase from the file is applied.
		if( autophase && vnmrphasing ) {
			Log.log( "WARNING: found invalid phasing prefs." );
			// reset this flag
			autophase = false;
			vnmrphasing = true;
		}

		final Map<String, String> extras = Maps.newHashMap();
		// The flag travels as the string "true" or "false", which PhasingPanel and VarianFidFile
		// parse back with Boolean.valueOf.
		extras.put("agilent.fid.data.import.phasing", String.valueOf( vnmrphasing ) );
		
		return new ConversionConditions(
			loadCsi( true ),
			loadConcentration( true ),
			loadPh( true ),
			loadPhUncertainty( true ),
			// then the actual processing parameters
			zeroFill, autophase, interpolation,
			shift, broadening, waterSuppression, extras
		);
	}
	
	@Override
	public void saveSettings(final ConversionConditions conditions) {
		
		// The superclass save runs first; the lines below add the FID-specific keys.
		super.saveSettings( conditions );
		
		Prefs.setInt("converter.import.varianfid.zerofill", conditions.getZeroFillFactor());
		Prefs.setBoolean("converter.import.varianfid.watersuppression", conditions.isSolventSuppressed());
		// The tolerance is stored as line broadening, matching the slot where getSettings passes
		// the broadening value.
		Prefs.setDouble("converter.import.varianfid.linebroadening", conditions.getTolerance());
		Prefs.setValue("converter.import.varianfid.bctype", conditions.getInterpolation().getLabel());
		Prefs.setDouble("converter.import.varianfid.shimcorrection", conditions.getShift());
		
		boolean autophase = conditions.getAutoPhase();
		
		final String val = (String)conditions.getExtras().get( "agilent.fid.data.import.phasing" );
		// A missing extra counts as no phase import.
		boolean vnmrphasing = (val==null) ? false : Boolean.parseBoolean( val );
		
		// The same conflict rule as in getSettings, applied before writing, so both phasing keys
		// are never stored as true together.
		if( autophase && vnmrphasing ) {
			Log.log( "WARNING: fixing invalid phasing prefs!" );
			// reset this 
			autophase = false;
			vnmrphasing = true;
		}

		Prefs.setBoolean( "converter.import.varianfid.phasing.auto", autophase );
		Prefs.setBoolean( "converter.import.varianfid.phasing.vnmr", vnmrphasing );
	}
	
}
