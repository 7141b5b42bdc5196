/*
 * Stores and restores 1r import options through Prefs keys under "converter.import.bruker1r.",
 * with the shared fields handled by the inherited load and save methods. getSettings reads the
 * same keys that saveSettings writes. Both builders fix the zero fill at the AUTO size, since this
 * format has no zero-fill key.
 */
package bratenia.ccma.converter.bruker;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConversionConditions.InterpolationMode;
import bratenia.ccma.converter.filetype.AbstractImportSettings;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;

class Bruker1rSettings extends AbstractImportSettings {
    private static Bruker1rSettings instance;

    /**
     * Created on the first call and reused afterwards, so all callers share one instance.
     */
    static Bruker1rSettings getInstance() {
        if (instance == null) {
            instance = new Bruker1rSettings();
        }
        return instance;
    }

    private Bruker1rSettings() {
    }

    @Override
    public ConversionConditions getDefaultSettings() {
        int zf = 0;
        double sc = 0;
        InterpolationMode im = InterpolationMode.fromLabel(ImportDefaults.DEFAULT_BRUKER_1R_BCTYPE);
        double fa = -1.0d;
        int fi = 0;

        // Defaults are automatic phasing off, shim correction -1, line broadening 0, water
        // suppression off, the baseline type from ImportDefaults and no extra parameters.
        return new ConversionConditions(
                loadCsi(false),
                loadConcentration(false),
                loadPh(false),
                loadPhUncertainty(false),
                ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize(),
                false,
                im, fa, sc, false, null);
    }

    @Override
    public ConversionConditions getSettings() {
        boolean ws = Prefs.getBoolean("converter.import.bruker1r.watersuppression");
        double lb = Prefs.getDouble("converter.import.bruker1r.linebroadening");
        InterpolationMode im = InterpolationMode.fromLabel(Prefs.getString("converter.import.bruker1r.bctype"));
        double fa = Prefs.getDouble("converter.import.bruker1r.shimcorrection");
        boolean ap = Prefs.getBoolean("converter.import.bruker1r.phasing.auto");

        return new ConversionConditions(
                loadCsi(true),
                loadConcentration(true),
                loadPh(true),
                loadPhUncertainty(true),
                ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize(),
                ap,
                im, fa,
                lb,
                ws,
                null);
    }

    @Override
    public void saveSettings(ConversionConditions conditions) {
        super.saveSettings(conditions);
        Prefs.setBoolean("converter.import.bruker1r.watersuppression", conditions.isSolventSuppressed());
        // The tolerance is stored under the line broadening key, and getSettings reads it back
        // into the same constructor position.
        Prefs.setDouble("converter.import.bruker1r.linebroadening", conditions.getTolerance());
        Prefs.setValue("converter.import.bruker1r.bctype", conditions.getInterpolation().getLabel());
        Prefs.setDouble("converter.import.bruker1r.shimcorrection", conditions.getShift());
        Prefs.setBoolean("converter.import.bruker1r.phasing.auto", conditions.getAutoPhase());
    }
}
