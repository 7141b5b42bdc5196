/*
 * Stores and restores raw FID import options through Prefs keys under
 * "converter.import.brukerfid.", including the zero fill and a reverse flag that has no
 * constructor field of its own. The reverse flag travels in the extras map under
 * "bruker.fid.data.import.reverse" as the string "true" or "false". getSettings copies it from
 * Prefs into that map, and saveSettings copies it back. Shared fields go through the inherited
 * load and save helpers.
 */
package bratenia.ccma.converter.bruker;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs2.ImportDefaults;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConversionConditions.InterpolationMode;
import bratenia.ccma.converter.filetype.AbstractImportSettings;

import com.google.common.collect.Maps;

import java.util.Map;

class BrukerFidSettings extends AbstractImportSettings {
    private static BrukerFidSettings instance;

    /**
     * Created on the first call and reused afterwards, so BrukerFidPanel and other callers share
     * one instance.
     */
    static BrukerFidSettings getInstance() {
        if (instance == null) {
            instance = new BrukerFidSettings();
        }
        return instance;
    }

    private BrukerFidSettings() {
    }

    @Override
    public ConversionConditions getDefaultSettings() {
        int fi, zf = ImportDefaults.DEFAULT_BRUKER_FID_ZERO_FILL;
        double sc, fa;
        boolean ws;

        sc = 0.0;
        ws = false;
        InterpolationMode im = InterpolationMode.fromLabel(ImportDefaults.DEFAULT_BRUKER_FID_BCTYPE);
        fa = -1.0d;
        fi = 1;

        Map extraParams = Maps.newHashMap();
        extraParams.put("bruker.fid.data.import.reverse", String.valueOf(false));

        // Defaults are the zero fill from ImportDefaults, automatic phasing on, shim correction
        // -1, line broadening 0, water suppression off and reverse off.
        return new ConversionConditions(
                loadCsi(false),
                loadConcentration(false),
                loadPh(false),
                loadPhUncertainty(false),
                zf, true, im, fa, sc, ws, extraParams);
    }

    @Override
    public ConversionConditions getSettings() {
        boolean ap, ws;
        double lb, fa;
        int zf;
        boolean er;

        zf = Prefs.getInt("converter.import.brukerfid.zerofill");
        ws = Prefs.getBoolean("converter.import.brukerfid.watersuppression");
        lb = Prefs.getDouble("converter.import.brukerfid.linebroadening");
        InterpolationMode im = InterpolationMode.fromLabel(Prefs.getString("converter.import.brukerfid.bctype"));
        fa = Prefs.getDouble("converter.import.brukerfid.shimcorrection");
        ap = Prefs.getBoolean("converter.import.brukerfid.phasing.auto");
        er = Prefs.getBoolean("converter.import.brukerfid.reverse");

        Map extraParams = Maps.newHashMap();
        extraParams.put("bruker.fid.data.import.reverse", String.valueOf(er));

        return new ConversionConditions(
                loadCsi(true),
                loadConcentration(true),
                loadPh(true),
                loadPhUncertainty(true),
                zf,
                ap,
                im, fa, lb, ws,
                extraParams);
    }

    @Override
    public void saveSettings(ConversionConditions conditions) {
        super.saveSettings(conditions);
        Prefs.setInt("converter.import.brukerfid.zerofill", conditions.getZeroFillFactor());
        Prefs.setBoolean("converter.import.brukerfid.watersuppression", conditions.isSolventSuppressed());
        // The tolerance is kept under the line broadening key; getSettings passes it back in the
        // line broadening position.
        Prefs.setDouble("converter.import.brukerfid.linebroadening", conditions.getTolerance());
        Prefs.setValue("converter.import.brukerfid.bctype", conditions.getInterpolation().getLabel());
        Prefs.setDouble("converter.import.brukerfid.shimcorrection", conditions.getShift());
        Prefs.setBoolean("converter.import.brukerfid.phasing.auto", conditions.getAutoPhase());

        // A missing reverse entry is saved as false.
        String temp = (String) conditions.getExtras().get("bruker.fid.data.import.reverse");
        boolean er = temp == null ? false : Boolean.parseBoolean(temp);
        Prefs.setBoolean("converter.import.brukerfid.reverse", er);
    }
}
