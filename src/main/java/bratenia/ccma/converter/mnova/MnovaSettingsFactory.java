package bratenia.ccma.converter.mnova;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.converter.filetype.AbstractImportSettings;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

/**
 * This class is responsible for managing the persistence of {@code ImportSettings}.
 * The settings are restored and saved through the use of the Prefs class.
 */

class MnovaSettingsFactory extends AbstractImportSettings {

    /**
     * Created on the first getInstance call and reused after that, with no synchronization.
     */
    private static MnovaSettingsFactory instance = null;

    /**
     * Instantiates a new instance of {@code MnovaSettingsFactory}
     */
    private MnovaSettingsFactory() {
    }

    /**
     * Creates a factory object for managing {@code ImportSettings} for an Mestrelab Research
     * Mnova file.
     * @return a {@code MnovaSettingsFactory} object
     */
    static AbstractImportSettings getInstance() {
        if (instance == null) {
            instance = new MnovaSettingsFactory();
        }
        return instance;
    }

    @Override
    public ConversionConditions getDefaultSettings() {
        // Mnova has no zero-fill row, so the defaults and the stored settings both use the AUTO
        // size instead of a preference.
        final int zeroFillFactor = ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize();
        final boolean autoPhase = false;
        final ConversionConditions.InterpolationMode interpolation =
                ConversionConditions.InterpolationMode.
                        fromLabel(ImportDefaults.DEFAULT_MNOVA_BCTYPE);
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
        final boolean waterSuppressionFlag = Prefs.getBoolean("converter.import.mnova.watersuppression");
        final double linebroadening = Prefs.getDouble("converter.import.mnova.linebroadening");
        final ConversionConditions.InterpolationMode interpolation =
                ConversionConditions.InterpolationMode.fromLabel(Prefs.getString("converter.import.mnova.bctype"));
        final double shift = Prefs.getDouble("converter.import.mnova.shimcorrection");
        final boolean autophase = Prefs.getBoolean("converter.import.mnova.phasing.auto");

        // Zero fill is never persisted for Mnova, so the AUTO size is used every time.
        final int fillFactor = ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize();

        // The load helpers get true here and false in getDefaultSettings.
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
     * Persists {@code ImportSettings} values that are applicable for an Mnova file
     * @param settings The {@code ConversionConditions} object that holds the values to persist
     */
    @Override
    public void saveSettings(ConversionConditions settings) {

        // The superclass persists the shared values first. The keys below cover only the
        // Mnova-specific ones and must match those read in getSettings.
        super.saveSettings(settings);

        // Save into the preferences values that are not cached by the owner panel
        //
        Prefs.setBoolean("converter.import.mnova.watersuppression", settings.isSolventSuppressed());
        // The linebroadening key holds the value returned by getTolerance.
        Prefs.setDouble("converter.import.mnova.linebroadening", settings.getTolerance());
        // The mode is saved as its label string so that getSettings can rebuild it with fromLabel.
        Prefs.setValue("converter.import.mnova.bctype", settings.getInterpolation().getLabel());
        Prefs.setDouble("converter.import.mnova.shimcorrection", settings.getShift());
        Prefs.setBoolean("converter.import.mnova.phasing.auto", settings.getAutoPhase());
    }
}
