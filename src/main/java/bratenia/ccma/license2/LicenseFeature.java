package bratenia.ccma.license2;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.util.log.Log;

import java.util.EnumSet;

/** This enum defines each feature available to CCMA licensing. A License object
 *  is able to be asked if it grants any given feature.<p>
 *
 *  Each enum contains a unique numeric code which identifies the license feature.
 *  Codes are grouped by hundreds:<br>
 *      <li> 100-1xx for the features of {@link LicenseKeyLevel#ONE}
 *      <li> 200-2xx for the save features of the higher levels
 *      <li> 300 and up for features granted from {@link LicenseKeyLevel#FOUR} on
 *
 *  To add a new LicenseFeature, add the new enum with an appropriate code and add it
 *  to the sets of the levels that grant it in {@link #featuresFor(LicenseKeyLevel)}.
 */
public enum LicenseFeature {
   DEBUG_ALLOWED(100, CommonMessages.licenseFeatureDebugMode$),
   PROFILER(101, CommonMessages.licenseFeatureProfiler$),
   CUSTOMIZER(102, CommonMessages.licenseFeatureCustomizer$),
   SIMULATOR(103, CommonMessages.licenseFeatureSimulator$),
   LIBMAN(104, CommonMessages.licenseFeatureLibMan$),
   PROCESSOR(105, CommonMessages.licenseFeatureProcessor$),
   CMX_AUTHORING(106, CommonMessages.licenseFeatureCMXAuthoring$),
   LICMAN(107, CommonMessages.licenseFeatureLicMan$),
   BETA(108, CommonMessages.licenseFeatureBeta$),

   PROFILER_SAVE(201, CommonMessages.licenseFeatureProfilerSave$),
   CUSTOMIZER_SAVE(202, CommonMessages.licenseFeatureCustomizerSave$),
   SIMULATOR_SAVE(203, CommonMessages.licenseFeatureSimulatorSave$),
   PROCESSOR_SAVE(204, CommonMessages.licenseFeatureProcessorSave$),

   INTERNAL_UPDATER(300, CommonMessages.licenseFeatureInternalUpdater$),

   PROCESSOR_BATCH_IMPORT(400, CommonMessages.licenseFeatureProcBatchImport$),
   PROFILER_SPECTRAL_BINNING(450, CommonMessages.licenseFeatureProfSpecBinning$),
   PROFILER_BATCH_PROFILE(455, CommonMessages.licenseFeatureProfBatchProfile$);

    private final int code;
    private final String key;

    /**
     * A Constructor.
     *
     * @param code the code of this LicenseFeature
     * @param key the readable name of this LicenseFeature
     */
    private LicenseFeature(final int code, final String key) {
        this.code = code;
        this.key = key;
    }

    /** @return this licenses code */
    public String getCode() {
        // Codes are compared as strings, so fromCode needs the exact decimal text, for example
        // "201", with no spaces or leading zeros.
        return Integer.toString(code);
    }

    /** @return the readable name of this feature */
    public String getKey() {
        return key;
    }

    /** @return <code>true</code> if this level of license will or does grant this
     *       license feature */
    public boolean isIncludedIn(final LicenseKeyLevel level) {
        // Membership follows featuresFor, so a feature absent from every level's set is never
        // included in any level.
        return featuresFor(level).contains(this);
    }


    /**
     * Finds the corresponding feature based on its Code.
     * @param code the code of this feature
     * @return the feature this code represents, or <code>null</code> if there is none.
     */
    public static LicenseFeature fromCode(final String code) {
        // A linear scan of values(); the first feature with a matching code wins.
        LicenseFeature rval = null;
        for (final LicenseFeature feature : LicenseFeature.values()) {
            if (feature.getCode().equals(code)) {
                rval = feature;
                break;
            }
        }
        // An unknown code is logged and null returned, not thrown.
        if (rval == null) {
            Log.log("WARNING: unable to parse supplied string to a valid license "
                + "feature: " + code);
        }
        return rval;
    }

    /** Get a set of features for a given level. */
    public static EnumSet featuresFor(final LicenseKeyLevel level) {
        EnumSet rval = null;
        // A null level throws a NullPointerException when the switch runs.
        switch (level) {
            case ONE:
                // Level ONE gets the base features without any save feature.
                rval = EnumSet.of(DEBUG_ALLOWED, PROFILER, CUSTOMIZER, SIMULATOR,
                                  LIBMAN, PROCESSOR, CMX_AUTHORING, LICMAN,
                                  BETA);
                break;
            // TWO and THREE share one set, so they grant the same features.
            case THREE:
            case TWO:
                rval = EnumSet.of(DEBUG_ALLOWED, PROFILER_SAVE, CUSTOMIZER_SAVE,
                                  SIMULATOR_SAVE, PROCESSOR_SAVE, CMX_AUTHORING, LICMAN,
                                  BETA);
                break;
            case FOUR:
                rval = EnumSet.of(DEBUG_ALLOWED, PROFILER_SAVE, CUSTOMIZER_SAVE,
                                  SIMULATOR_SAVE, PROCESSOR_SAVE, CMX_AUTHORING, LICMAN,
                                  BETA, INTERNAL_UPDATER);
                break;
            // FIVE and SIX share one set, the largest, which adds batch import, spectral binning
            // and batch profile to FOUR's set.
            case FIVE:
            case SIX:
                rval = EnumSet.of(DEBUG_ALLOWED, PROFILER_SAVE, CUSTOMIZER_SAVE,
                                  SIMULATOR_SAVE, PROCESSOR_SAVE, CMX_AUTHORING, LICMAN,
                                  BETA, INTERNAL_UPDATER, PROCESSOR_BATCH_IMPORT,
                                  PROFILER_SPECTRAL_BINNING, PROFILER_BATCH_PROFILE);
                break;
        }
        // Every level has a case, so a non-null level always gets a new, non-null set.
        return rval;
    }

}
