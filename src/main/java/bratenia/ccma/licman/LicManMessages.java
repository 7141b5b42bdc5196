/*
 * Holds the license manager's user-visible strings as public static fields that Eclipse NLS fills
 * from a resource bundle when the class is first used. Fields are matched to bundle keys by name,
 * so renaming a field means renaming its key too. The class only holds these values and is never
 * instantiated.
 */
package bratenia.ccma.licman;

import bratenia.ccma.desktop.PluralText;

import org.eclipse.osgi.util.NLS;

public class LicManMessages extends PluralText
{
    /**
     * Base name of the bundle that initializeMessages loads; the trailing marker tells Eclipse's
     * string externalization tooling to leave this literal untranslated.
     */
    private static final String BUNDLE_NAME = "messages.en_US.licman-messages"; //$NON-NLS-1$

    /**
     * These fields are not final because NLS assigns them by reflection in the static initializer.
     * Code should read them and never write them.
     */
    public static String applyFeatureGroupUndoMenuName$;
    public static String applyFeatureGroupRedoMenuName$;
    public static String changeActivationKeyRedoMenuName$;
    public static String changeActivationKeyUndoMenuName$;
    public static String changeEditionStringUndoMenuName$;
    public static String changeEditionStringRedoMenuName$;
    public static String changeExpiryDateUndoMenuName$;
    public static String changeExpiryDateRedoMenuName$;
    public static String changeLicenseeRedoMenuName$;
    public static String changeLicenseeUndoMenuName$;
    public static String changeLicenseFeatureUndoMenuName$;
    public static String changeLicenseFeatureRedoMenuName$;
    public static String changeLicenseVersionUndoMenuName$;
    public static String changeLicenseVersionRedoMenuName$;
    public static String exitLicManActionName$;
    /**
     * The LicenseFeatureGroup constants read these name and description pairs, and their
     * constructor rejects blank text. Each of these six keys therefore needs a non-blank bundle
     * value, or that enum fails to initialize.
     */
    public static String featureGroupStandardName$;
    public static String featureGroupStandardEditionDescription$;
    public static String featureGroupProfessionalName$;
    public static String featureGroupProfessionalEditionDescription$;
    public static String featureGroupInternalName$;
    public static String featureGroupInternalEditionDescription$;
    public static String licensePanelActivationKeyLabelText$;
    public static String licensePanelActivationKeyTooltip$;
    public static String licensePanelCustomConfigRadioText$;
    public static String licensePanelCustomConfigTooltip$;
    public static String licensePanelEditionLabelText$;
    public static String licensePanelEditionTooltip$;
    public static String licensePanelVersionLabelText$;
    public static String licensePanelVersionTooltip$;
    public static String licensePanelLicenseeLabelText$;
    public static String licensePanelLicenseeTooltip$;
    public static String licensePanelNeverExpiresRadioText$;
    public static String licensePanelNeverExpiresTooltip$;
    public static String licensePanelExpiresRadioText$;
    public static String licensePanelExpiresTooltip$;
    public static String licensePanelPredefinedConfigTooltip$;
    public static String licensePanelFeatureDebugTooltip$;
    public static String licensePanelFeatureProfilerTooltip$;
    public static String licensePanelFeatureCustomizerTooltip$;
    public static String licensePanelFeatureSimulatorTooltip$;
    public static String licensePanelFeatureLibmanTooltip$;
    public static String licensePanelFeatureProcessorTooltip$;
    public static String licensePanelFeatureCMXAuthoringTooltip$;
    public static String licensePanelFeatureLicmanTooltip$;
    public static String licensePanelFeatureBetaTooltip$;
    public static String licensePanelFeatureProfilerSaveTooltip$;
    public static String licensePanelFeatureSimulatorSaveTooltip$;
    public static String licensePanelFeatureProcessorSaveTooltip$;
    public static String licensePanelFeatureInternalUpdaterTooltip$;
    public static String licensePanelFeatureProcBatchImportTooltip$;

    public static String licensePanelFeatureProfSpecBinningTooltip$;
    public static String licensePanelFeatureProfBatchProfileTooltip$;

    public static String licensePanelExpiry30DaysLinkName$;
    public static String licensePanelExpiry30DaysLinkTooltip$;
    public static String licensePanelExpiry6MonthsLinkName$;
    public static String licensePanelExpiry6MonthsLinkTooltip$;
    public static String licensePanelExpiry1YearLinkName$;
    public static String licensePanelExpiry1YearLinkTooltip$;
    public static String licensePanelSaveDateMsg$;
    public static String licensePanelIncompleteActKeyMsg$;
    public static String licensePanelInvalidEditionMsg$;
    public static String licensePanelInvalidExpiryMsg$;
    public static String licensePanelPastExpiryMsg$;
    public static String licensePanelInvalidFeaturesMsg$;
    public static String licensePanelInvalidLicenseeMsg$;
    public static String licensePanelExpiresInMsg$;
    public static String openLicenseNewActionHotKey$;
    public static String openLicenseNewActionName$;
    public static String openLicenseDefaultNewFilename$;
    public static String openLicenseDelayDialogText$;
    public static String openLicenseFileChooserTitle$;
    public static String openLicenseOpenActionHotKey$;
    public static String openLicenseOpenActionName$;
    public static String saveLicenseDelayDialogText$;
    public static String saveLicenseFileChooserTitle$;
    public static String saveLicenseSaveActionHotKey$;
    public static String saveLicenseSaveActionName$;
    public static String saveLicenseSaveAsActionName$;
    public static String unitTestString$;

    /**
     * Runs once, on first use of the class, before any field is read. Touching any field, as the
     * LicenseFeatureGroup constants do, triggers the load.
     */
    static 
    {
        // initializeMessages uses reflection to match each public static String field of this
        // class to a bundle key and assign its value. A field with no matching key gets a
        // placeholder message from NLS rather than staying null.
        NLS.initializeMessages(BUNDLE_NAME, LicManMessages.class);
    }

    /**
     * The private constructor keeps this class a static holder; no code creates an instance.
     */
    private LicManMessages() {}
}
