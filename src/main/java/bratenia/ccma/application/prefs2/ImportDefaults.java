/*
 * Holds the preference key strings for data import, each paired with a DEFAULT_ constant of the
 * same suffix that holds its starting value. The keys are grouped by input format, and each group
 * repeats nearly the same settings: bctype, line broadening, shim correction, auto phasing and
 * water suppression, plus zero fill in some groups. Four more keys do not belong to any format
 * group: CSI, CSI_CONC, PH and PH_UNCERTAINTY. getHiddenPrefs lists the keys treated as private,
 * which are all the format-group keys and none of the four general ones. The class holds only
 * static members and cannot be instantiated.
 */
package bratenia.ccma.application.prefs2;

import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.ccma.conversion.ConversionConditions.InterpolationMode;

/**
 * Every key string is a lowercase dotted name under converter.import. The segment after that names
 * the format, and it need not match the constant's prefix.
 */
public final class ImportDefaults {

    //keys
    public static final String CSI =
            "converter.import.csi";
    public static final String CSI_CONC =
            "converter.import.csi.concentration";
    public static final String PH =
            "converter.import.ph";
    public static final String PH_UNCERTAINTY =
            "converter.import.ph.uncertainty";

    /**
     * This group has five settings and no zero-fill key, while the group that follows adds zero
     * fill and a reverse flag.
     */
    public static final String BRUKER_1R_BCTYPE =
            "converter.import.bruker1r.bctype";
    public static final String BRUKER_1R_WATER_SUPPRESSION =
            "converter.import.bruker1r.watersuppression";
    public static final String BRUKER_1R_LINE_BROADENING =
            "converter.import.bruker1r.linebroadening";
    public static final String BRUKER_1R_SHIM_CORRECTION =
            "converter.import.bruker1r.shimcorrection";
    public static final String BRUKER_1R_AUTO_PHASING =
            "converter.import.bruker1r.phasing.auto";

    /**
     * This is the only group with a REVERSE key, and its default is false.
     */
    public static final String BRUKER_FID_BCTYPE =
            "converter.import.brukerfid.bctype";
    public static final String BRUKER_FID_LINE_BROADENING =
            "converter.import.brukerfid.linebroadening";
    public static final String BRUKER_FID_SHIM_CORRECTION =
            "converter.import.brukerfid.shimcorrection";
    public static final String BRUKER_FID_AUTO_PHASING =
            "converter.import.brukerfid.phasing.auto";
    public static final String BRUKER_FID_REVERSE =
            "converter.import.brukerfid.reverse";
    public static final String BRUKER_FID_WATER_SUPPRESSION =
            "converter.import.brukerfid.watersuppression";
    public static final String BRUKER_FID_ZERO_FILL =
            "converter.import.brukerfid.zerofill";

    /**
     * This group has the same six settings as the other groups with zero fill: bctype, line
     * broadening, shim correction, auto phasing, water suppression and zero fill.
     */
    public static final String JCAMP_FID_BCTYPE =
            "converter.import.jcampfid.bctype";
    public static final String JCAMP_FID_LINE_BROADENING =
            "converter.import.jcampfid.linebroadening";
    public static final String JCAMP_FID_SHIM_CORRECTION =
            "converter.import.jcampfid.shimcorrection";
    public static final String JCAMP_FID_AUTO_PHASING =
            "converter.import.jcampfid.phasing.auto";
    public static final String JCAMP_FID_WATER_SUPPRESSION =
            "converter.import.jcampfid.watersuppression";
    public static final String JCAMP_FID_ZERO_FILL =
            "converter.import.jcampfid.zerofill";

    /**
     * This is the counterpart of the group above without the zero-fill key. Its defaults differ
     * from that group's in bctype (NONE rather than SPLINE) and auto phasing (false rather than
     * true).
     */
    public static final String JCAMP_BCTYPE =
            "converter.import.jcamp.bctype";
    public static final String JCAMP_LINE_BROADENING =
            "converter.import.jcamp.linebroadening";
    public static final String JCAMP_SHIM_CORRECTION =
            "converter.import.jcamp.shimcorrection";
    public static final String JCAMP_AUTO_PHASING =
            "converter.import.jcamp.phasing.auto";
    public static final String JCAMP_WATER_SUPPRESSION =
            "converter.import.jcamp.watersuppression";

    public static final String JEOL_FID_BCTYPE =
            "converter.import.jeolfid.bctype";
    public static final String JEOL_FID_LINE_BROADENING =
            "converter.import.jeolfid.linebroadening";
    public static final String JEOL_FID_SHIM_CORRECTION =
            "converter.import.jeolfid.shimcorrection";
    public static final String JEOL_FID_AUTO_PHASING =
            "converter.import.jeolfid.phasing.auto";
    public static final String JEOL_FID_WATER_SUPPRESSION =
            "converter.import.jeolfid.watersuppression";
    public static final String JEOL_FID_ZERO_FILL =
            "converter.import.jeolfid.zerofill";

    /**
     * This group follows the same pairing as the two groups above: no zero fill, bctype NONE and
     * auto phasing false, against SPLINE and true for the group before it.
     */
    public static final String JEOL_PROC_BCTYPE =
            "converter.import.jeolprocessed.bctype";
    public static final String JEOL_PROC_LINE_BROADENING =
            "converter.import.jeolprocessed.linebroadening";
    public static final String JEOL_PROC_SHIM_CORRECTION =
            "converter.import.jeolprocessed.shimcorrection";
    public static final String JEOL_PROC_AUTO_PHASING =
            "converter.import.jeolprocessed.phasing.auto";
    public static final String JEOL_PROC_WATER_SUPPRESSION =
            "converter.import.jeolprocessed.watersuppression";

    /**
     * This group has no counterpart with zero fill, and its five defaults match those of the other
     * groups without zero fill.
     */
    public static final String MNOVA_BCTYPE =
            "converter.import.mnova.bctype";
    public static final String MNOVA_LINE_BROADENING =
            "converter.import.mnova.linebroadening";
    public static final String MNOVA_SHIM_CORRECTION =
            "converter.import.mnova.shimcorrection";
    public static final String MNOVA_AUTO_PHASING =
            "converter.import.mnova.phasing.auto";
    public static final String MNOVA_WATER_SUPPRESSION =
            "converter.import.mnova.watersuppression";

    public static final String NMRPIPE_FID_BCTYPE =
            "converter.import.nmrpipefid.bctype";
    public static final String NMRPIPE_FID_LINE_BROADENING =
            "converter.import.nmrpipefid.linebroadening";
    public static final String NMRPIPE_FID_SHIM_CORRECTION =
            "converter.import.nmrpipefid.shimcorrection";
    public static final String NMRPIPE_FID_AUTO_PHASING =
            "converter.import.nmrpipefid.phasing.auto";
    public static final String NMRPIPE_FID_WATER_SUPPRESSION =
            "converter.import.nmrpipefid.watersuppression";
    public static final String NMRPIPE_FID_ZERO_FILL =
            "converter.import.nmrpipefid.zerofill";


    /**
     * This is the counterpart without zero fill of the group above, with bctype NONE and auto
     * phasing false.
     */
    public static final String NMRPIPE_FT_BCTYPE =
            "converter.import.nmrpipeft.bctype";
    public static final String NMRPIPE_FT_LINE_BROADENING =
            "converter.import.nmrpipeft.linebroadening";
    public static final String NMRPIPE_FT_SHIM_CORRECTION =
            "converter.import.nmrpipeft.shimcorrection";
    public static final String NMRPIPE_FT_AUTO_PHASING =
            "converter.import.nmrpipeft.phasing.auto";
    public static final String NMRPIPE_FT_WATER_SUPPRESSION =
            "converter.import.nmrpipeft.watersuppression";

    /**
     * The key strings of this group and the next use the segments varianphasefile and varianfid,
     * not the constant prefix. Renaming a constant leaves its key unchanged, but editing one of
     * these strings changes the key under which the value is looked up.
     */
    public static final String AGILENT_PF_LINE_BROADENING =
            "converter.import.varianphasefile.linebroadening";
    public static final String AGILENT_PF_SHIM_CORRECTION =
            "converter.import.varianphasefile.shimcorrection";
    public static final String AGILENT_PF_AUTO_PHASING =
            "converter.import.varianphasefile.phasing.auto";
    public static final String AGILENT_PF_BCTYPE =
            "converter.import.varianphasefile.bctype";
    public static final String AGILENT_PF_WATER_SUPPRESSION =
            "converter.import.varianphasefile.watersuppression";

    /**
     * This group has seven settings, like the group with REVERSE, but it carries a phasing.vnmr
     * key in place of REVERSE.
     */
    public static final String AGILENT_FID_BCTYPE =
            "converter.import.varianfid.bctype";
    public static final String AGILENT_FID_LINE_BROADENING =
            "converter.import.varianfid.linebroadening";
    public static final String AGILENT_FID_SHIM_CORRECTION =
            "converter.import.varianfid.shimcorrection";
    public static final String AGILENT_FID_AUTO_PHASING =
            "converter.import.varianfid.phasing.auto";
    /**
     * This key is a separate boolean whose string sits under phasing, beside phasing.auto.
     */
    public static final String AGILENT_FID_PHASE_CORRECT_VNMR =
            "converter.import.varianfid.phasing.vnmr";
    public static final String AGILENT_FID_WATER_SUPPRESSION =
            "converter.import.varianfid.watersuppression";
    public static final String AGILENT_FID_ZERO_FILL =
            "converter.import.varianfid.zerofill";

    // general purpose defaults
    public static final int DEFAULT_CSI = ChannelType.idOf(ChannelType.DEFAULT_CHANNEL);
    /**
     * DEFAULT_CSI is the int id from ChannelType.idOf, not the channel object. Like every default
     * built from ChannelType, InterpolationMode or ProcessingOptionsPanel, it is computed when
     * ImportDefaults is first initialized. The plain literals are compile-time constants, so Java
     * inlines them into the code that uses them, and changing one requires recompiling that code.
     */
    public static final double DEFAULT_CSI_CONC = 0.5d;
    /**
     * The PH default is negative, which lies outside the 0 to 14 pH scale.
     */
    public static final double DEFAULT_PH = -999.0;
    public static final double DEFAULT_PH_UNCERTAINTY = 0.5d;
    /**
     * Bctype defaults store the InterpolationMode label string, not the enum, so the preference
     * value is text. Groups that have a zero-fill key default to SPLINE, and the rest default to
     * NONE.
     */
    public static final String DEFAULT_BRUKER_1R_BCTYPE = InterpolationMode.NONE.getLabel();
    public static final boolean DEFAULT_BRUKER_1R_WATER_SUPPRESSION = false;
    public static final double DEFAULT_BRUKER_1R_LINE_BROADENING = 0.0;
    /**
     * Across all eleven groups, every shim correction default is -1.0, every line broadening
     * default is 0.0 and every water suppression default is false.
     */
    public static final double DEFAULT_BRUKER_1R_SHIM_CORRECTION = -1.0;
    public static final boolean DEFAULT_BRUKER_1R_AUTO_PHASING = false;
    public static final String DEFAULT_BRUKER_FID_BCTYPE = InterpolationMode.SPLINE.getLabel();
    public static final double DEFAULT_BRUKER_FID_LINE_BROADENING = 0.0;
    public static final double DEFAULT_BRUKER_FID_SHIM_CORRECTION = -1.0;
    /**
     * Auto phasing defaults to true only in the groups with zero fill, except the group with the
     * vnmr key. That group sets auto phasing to false and phasing.vnmr to true.
     */
    public static final boolean DEFAULT_BRUKER_FID_AUTO_PHASING = true;
    public static final boolean DEFAULT_BRUKER_FID_REVERSE = false;
    public static final boolean DEFAULT_BRUKER_FID_WATER_SUPPRESSION = false;
    /**
     * Each zero-fill default takes the size of ProcessingOptionsPanel.ZeroFillSize.AUTO, so all
     * five groups that have the key share the same int.
     */
    public static final int DEFAULT_BRUKER_FID_ZERO_FILL = ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize();
    public static final String DEFAULT_JCAMP_FID_BCTYPE = InterpolationMode.SPLINE.getLabel();
    public static final double DEFAULT_JCAMP_FID_LINE_BROADENING = 0.0;
    public static final double DEFAULT_JCAMP_FID_SHIM_CORRECTION = -1.0;
    public static final boolean DEFAULT_JCAMP_FID_AUTO_PHASING = true;
    public static final boolean DEFAULT_JCAMP_FID_WATER_SUPPRESSION = false;
    public static final int DEFAULT_JCAMP_FID_ZERO_FILL = ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize();
    public static final String DEFAULT_JCAMP_BCTYPE = InterpolationMode.NONE.getLabel();
    public static final double DEFAULT_JCAMP_LINE_BROADENING = 0.0;
    public static final double DEFAULT_JCAMP_SHIM_CORRECTION = -1.0;
    public static final boolean DEFAULT_JCAMP_AUTO_PHASING = false;
    public static final boolean DEFAULT_JCAMP_WATER_SUPPRESSION = false;
    public static final String DEFAULT_JEOL_FID_BCTYPE = InterpolationMode.SPLINE.getLabel();
    public static final double DEFAULT_JEOL_FID_LINE_BROADENING = 0.0;
    public static final double DEFAULT_JEOL_FID_SHIM_CORRECTION = -1.0;
    public static final boolean DEFAULT_JEOL_FID_AUTO_PHASING = true;
    public static final boolean DEFAULT_JEOL_FID_WATER_SUPPRESSION = false;
    public static final int DEFAULT_JEOL_FID_ZERO_FILL = ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize();
    public static final String DEFAULT_JEOL_PROC_BCTYPE = InterpolationMode.NONE.getLabel();
    public static final double DEFAULT_JEOL_PROC_LINE_BROADENING = 0.0;
    public static final double DEFAULT_JEOL_PROC_SHIM_CORRECTION = -1.0;
    public static final boolean DEFAULT_JEOL_PROC_AUTO_PHASING = false;
    public static final boolean DEFAULT_JEOL_PROC_WATER_SUPPRESSION = false;
    public static final String DEFAULT_MNOVA_BCTYPE = InterpolationMode.NONE.getLabel();
    public static final double DEFAULT_MNOVA_LINE_BROADENING = 0.0;
    public static final double DEFAULT_MNOVA_SHIM_CORRECTION = -1.0;
    public static final boolean DEFAULT_MNOVA_AUTO_PHASING = false;
    public static final boolean DEFAULT_MNOVA_WATER_SUPPRESSION = false;
    public static final String DEFAULT_NMRPIPE_FID_BCTYPE = InterpolationMode.SPLINE.getLabel();
    public static final double DEFAULT_NMRPIPE_FID_LINE_BROADENING = 0.0;
    public static final double DEFAULT_NMRPIPE_FID_SHIM_CORRECTION = -1.0;
    public static final boolean DEFAULT_NMRPIPE_FID_AUTO_PHASING = true;
    public static final boolean DEFAULT_NMRPIPE_FID_WATER_SUPPRESSION = false;
    public static final int DEFAULT_NMRPIPE_FID_ZERO_FILL = ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize();
    public static final String DEFAULT_NMRPIPE_FT_BCTYPE = InterpolationMode.NONE.getLabel();
    public static final double DEFAULT_NMRPIPE_FT_LINE_BROADENING = 0.0;
    public static final double DEFAULT_NMRPIPE_FT_SHIM_CORRECTION = -1.0;
    public static final boolean DEFAULT_NMRPIPE_FT_AUTO_PHASING = false;
    public static final boolean DEFAULT_NMRPIPE_FT_WATER_SUPPRESSION = false;
    public static final double DEFAULT_AGILENT_PF_LINE_BROADENING = 0.0;
    public static final double DEFAULT_AGILENT_PF_SHIM_CORRECTION = -1.0;
    public static final boolean DEFAULT_AGILENT_PF_AUTO_PHASING = false;
    public static final String DEFAULT_AGILENT_PF_BCTYPE = InterpolationMode.NONE.getLabel();
    public static final boolean DEFAULT_AGILENT_PF_WATER_SUPPRESSION = false;
    public static final String DEFAULT_AGILENT_FID_BCTYPE = InterpolationMode.SPLINE.getLabel();
    public static final double DEFAULT_AGILENT_FID_LINE_BROADENING = 0.0;
    public static final double DEFAULT_AGILENT_FID_SHIM_CORRECTION = -1.0;
    public static final boolean DEFAULT_AGILENT_FID_AUTO_PHASING = false;
    /**
     * Only this group has the vnmr phasing key, and its true default is paired with the false
     * auto-phasing default above.
     */
    public static final boolean DEFAULT_AGILENT_FID_PHASE_CORRECT_VNMR = true;
    public static final boolean DEFAULT_AGILENT_FID_WATER_SUPPRESSION = false;
    public static final int DEFAULT_AGILENT_FID_ZERO_FILL = ProcessingOptionsPanel.ZeroFillSize.AUTO.getSize();

    /**
     * Hardcode the list of private keys
     *
     * @return hidden keys
     */
    public static final String[] getHiddenPrefs() {
        // The array is built inside the method, so each call returns a new array that a caller may
        // alter without affecting later calls. It lists all 62 format-group keys and omits CSI,
        // CSI_CONC, PH and PH_UNCERTAINTY. A key added to a format group is not hidden until it is
        // also added here.
        final String[] hiddenPrefs = {
                ImportDefaults.AGILENT_PF_BCTYPE,
                ImportDefaults.AGILENT_PF_LINE_BROADENING,
                ImportDefaults.AGILENT_PF_SHIM_CORRECTION,
                ImportDefaults.AGILENT_PF_AUTO_PHASING,
                ImportDefaults.AGILENT_PF_WATER_SUPPRESSION,

                ImportDefaults.AGILENT_FID_BCTYPE,
                ImportDefaults.AGILENT_FID_LINE_BROADENING,
                ImportDefaults.AGILENT_FID_SHIM_CORRECTION,
                ImportDefaults.AGILENT_FID_AUTO_PHASING,
                ImportDefaults.AGILENT_FID_PHASE_CORRECT_VNMR,
                ImportDefaults.AGILENT_FID_WATER_SUPPRESSION,
                ImportDefaults.AGILENT_FID_ZERO_FILL,

                ImportDefaults.BRUKER_1R_BCTYPE,
                ImportDefaults.BRUKER_1R_WATER_SUPPRESSION,
                ImportDefaults.BRUKER_1R_LINE_BROADENING,
                ImportDefaults.BRUKER_1R_SHIM_CORRECTION,
                ImportDefaults.BRUKER_1R_AUTO_PHASING,

                ImportDefaults.BRUKER_FID_BCTYPE,
                ImportDefaults.BRUKER_FID_LINE_BROADENING,
                ImportDefaults.BRUKER_FID_SHIM_CORRECTION,
                ImportDefaults.BRUKER_FID_AUTO_PHASING,
                ImportDefaults.BRUKER_FID_REVERSE,
                ImportDefaults.BRUKER_FID_WATER_SUPPRESSION,
                ImportDefaults.BRUKER_FID_ZERO_FILL,

                ImportDefaults.JCAMP_FID_BCTYPE,
                ImportDefaults.JCAMP_FID_LINE_BROADENING,
                ImportDefaults.JCAMP_FID_SHIM_CORRECTION,
                ImportDefaults.JCAMP_FID_AUTO_PHASING,
                ImportDefaults.JCAMP_FID_WATER_SUPPRESSION,
                ImportDefaults.JCAMP_FID_ZERO_FILL,

                ImportDefaults.JCAMP_BCTYPE,
                ImportDefaults.JCAMP_LINE_BROADENING,
                ImportDefaults.JCAMP_SHIM_CORRECTION,
                ImportDefaults.JCAMP_AUTO_PHASING,
                ImportDefaults.JCAMP_WATER_SUPPRESSION,

                ImportDefaults.JEOL_FID_BCTYPE,
                ImportDefaults.JEOL_FID_LINE_BROADENING,
                ImportDefaults.JEOL_FID_SHIM_CORRECTION,
                ImportDefaults.JEOL_FID_AUTO_PHASING,
                ImportDefaults.JEOL_FID_WATER_SUPPRESSION,
                ImportDefaults.JEOL_FID_ZERO_FILL,

                ImportDefaults.JEOL_PROC_BCTYPE,
                ImportDefaults.JEOL_PROC_LINE_BROADENING,
                ImportDefaults.JEOL_PROC_SHIM_CORRECTION,
                ImportDefaults.JEOL_PROC_AUTO_PHASING,
                ImportDefaults.JEOL_PROC_WATER_SUPPRESSION,

                ImportDefaults.NMRPIPE_FID_BCTYPE,
                ImportDefaults.NMRPIPE_FID_LINE_BROADENING,
                ImportDefaults.NMRPIPE_FID_SHIM_CORRECTION,
                ImportDefaults.NMRPIPE_FID_AUTO_PHASING,
                ImportDefaults.NMRPIPE_FID_WATER_SUPPRESSION,
                ImportDefaults.NMRPIPE_FID_ZERO_FILL,

                ImportDefaults.NMRPIPE_FT_BCTYPE,
                ImportDefaults.NMRPIPE_FT_LINE_BROADENING,
                ImportDefaults.NMRPIPE_FT_SHIM_CORRECTION,
                ImportDefaults.NMRPIPE_FT_AUTO_PHASING,
                ImportDefaults.NMRPIPE_FT_WATER_SUPPRESSION,

                ImportDefaults.MNOVA_BCTYPE,
                ImportDefaults.MNOVA_LINE_BROADENING,
                ImportDefaults.MNOVA_SHIM_CORRECTION,
                ImportDefaults.MNOVA_AUTO_PHASING,
                ImportDefaults.MNOVA_WATER_SUPPRESSION,
        };
        return hiddenPrefs;
    }


    /**
     * The constructor throws, so even a reflective call cannot create an instance.
     */
    private ImportDefaults() {
        super();
        throw new UnsupportedOperationException();
    }
}
