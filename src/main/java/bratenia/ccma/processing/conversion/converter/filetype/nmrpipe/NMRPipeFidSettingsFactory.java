package bratenia.ccma.processing.conversion.converter.filetype.nmrpipe;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.converter.filetype.AbstractImportSettings;

/**
 * This class is responsible for managing the persistence of import settings used
 * on an NMRPipe FID file.
 * The settings are restored and saved through the use of the Prefs class.
 */

class NMRPipeFidSettingsFactory extends AbstractImportSettings {

    /**
     * Created on the first getInstance call and reused after that, with no synchronization.
     */
    private static NMRPipeFidSettingsFactory instance = null;

    /**
     * Instantiates a new instance of {@code NMRPipeFidSettingsFactory}
     */
    private NMRPipeFidSettingsFactory() {
    }

    /**
     * Creates a factory object for managing {@code ImportSettings} for an NMRPipe fid
     * file.
     * @return a {@code NMRPipeFidSettingsFactory} object
     */
    static AbstractImportSettings getInstance() {
        if (instance == null) {
            instance = new NMRPipeFidSettingsFactory();
        }
        return instance;
    }

    @Override
    public ConversionConditions getDefaultSettings() {
        // Unlike the FT and Mnova factories, the FID default zero fill is taken from
        // ImportDefaults instead of AUTO.
        final int zeroFillFactor = ImportDefaults.DEFAULT_NMRPIPE_FID_ZERO_FILL;
        // Auto phasing is on by default for FID files and off for the FT and Mnova defaults.
        final boolean autoPhase = true;
        final ConversionConditions.InterpolationMode interpolation =
                ConversionConditions.InterpolationMode.
                        fromLabel(ImportDefaults.DEFAULT_NMRPIPE_FID_BCTYPE);
        // -1.0 is the default passed in the tolerance position. saveSettings stores that position
        // under the linebroadening key.
        final double tolerance = -1.0;
        final double shift = 0.0;
        final boolean waterSuppressionFlag = false;

        ConversionConditions settings =
                new ConversionConditions(loadCsi(false),
                        loadConcentration(false),
                        loadPh(false),
                        loadPhUncertainty(false),
                        zeroFillFactor,
                        autoPhase,
                        interpolation,
                        tolerance,
                        shift,
                        waterSuppressionFlag,
                        null);

        return settings;
    }

    @Override
    public ConversionConditions getSettings() {

        // Retrieve preference values for value primitives
        //
        final int fillFactor = Prefs.getInt("converter.import.nmrpipefid.zerofill");
        final boolean waterSuppressionFlag = Prefs.getBoolean(
                "converter.import.nmrpipefid.watersuppression");
        final double linebroadening = Prefs.getDouble("converter.import.nmrpipefid.linebroadening");
        final ConversionConditions.InterpolationMode interpolation =
                ConversionConditions.InterpolationMode.fromLabel(
                        Prefs.getString("converter.import.nmrpipefid.bctype"));
        final double shift = Prefs.getDouble("converter.import.nmrpipefid.shimcorrection");
        final boolean autophase = Prefs.getBoolean("converter.import.nmrpipefid.phasing.auto");

        // fillFactor comes from the stored zero-fill preference, not the AUTO size used by the FT
        // and Mnova factories.
        ConversionConditions settings =
                new ConversionConditions(loadCsi(true),
                        loadConcentration(true),
                        loadPh(true),
                        loadPhUncertainty(true),
                        fillFactor,
                        autophase,
                        interpolation,
                        shift,
                        linebroadening,
                        waterSuppressionFlag,
                        null);

        return settings;
    }

    /**
     * Persists {@code ImportSettings} values that are applicable for an NMRPipe fid file
     * @param settings The {@code ConversionConditions} object that holds the values to persist
     */
    @Override
    public void saveSettings(ConversionConditions settings) {

        // The superclass persists the shared values first. The keys below must match those read in
        // getSettings.
        super.saveSettings(settings);

        // Save into the preferences values that are not cached by the owner panel
        //
        Prefs.setInt("converter.import.nmrpipefid.zerofill", settings.getZeroFillFactor());
        Prefs.setBoolean("converter.import.nmrpipefid.watersuppression", settings.isSolventSuppressed());
        // The linebroadening key holds the value returned by getTolerance.
        Prefs.setDouble("converter.import.nmrpipefid.linebroadening", settings.getTolerance());
        // The mode is saved as its label string so that getSettings can rebuild it with fromLabel.
        Prefs.setValue("converter.import.nmrpipefid.bctype", settings.getInterpolation().getLabel());
        Prefs.setDouble("converter.import.nmrpipefid.shimcorrection", settings.getShift());
        Prefs.setBoolean("converter.import.nmrpipefid.phasing.auto", settings.getAutoPhase());
    }
}
