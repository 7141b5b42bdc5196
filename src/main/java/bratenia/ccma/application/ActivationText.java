/*
 * Holds the user-visible texts of the application shell as public static strings that Eclipse NLS
 * assigns by reflection from one properties bundle while the class initializes, so the first read
 * of any field already sees its text. Callers read the fields directly and never create an
 * instance. A field's name is its key, trailing dollar sign included, so a text is added, renamed
 * or removed by changing the field and the bundle key together.
 */
package bratenia.ccma.application;

import bratenia.ccma.desktop.PluralText;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of the application shell: start, activation, launcher, help, quit and updates.
 * Each field is filled by NLS from the key of the same name in the bundle.
 */
public class ActivationText extends PluralText
{
    /**
     * The base name is a dotted resource path that NLS looks up as a properties file, so moving or
     * renaming that file means changing this constant.
     */
    private static final String BUNDLE_NAME = "messages.en_US.activation-messages"; //$NON-NLS-1$

    /**
     * Each field must stay public, static and not final, since NLS sets it by reflection; a field
     * whose key is absent from the bundle gets NLS's missing-message text rather than staying
     * null, so a mistyped key shows up in the interface instead of causing a failure.
     */
    public static String activationDialogActivationLabelText$;
    public static String activationDialogBadLicenseLabelText$;
    public static String activationDialogBrowseButtonText$;
    public static String activationDialogBrowseButtonTooltip$;
    public static String activationDialogCancelButtonText$;
    public static String activationDialogCantSysLicenseWarningText$;
    public static String activationDialogDelayDialogText$;
    public static String activationDialogEmailButtonText$;
    public static String activationDialogExpiredBottomText$;
    public static String activationDialogExpiredLabelText$;
    public static String activationDialogExpiredTopText$;
    public static String activationDialogExpiryDateFormat$;
    public static String activationDialogExpiryDateLabelText$;
    public static String activationDialogExpiryDateNeverText$;
    public static String activationDialogLicenseeLabelText$;
    public static String activationDialogMailErrorDialogText$;
    public static String activationDialogMailErrorDialogTitle$;
    public static String activationDialogMailToLinkExpiredText$;
    public static String activationDialogMailToLinkOutdatedText$;
    public static String activationDialogMailToLinkText$;
    public static String activationDialogMailToLinkTooltipText$;
    public static String activationDialogMainTextContactText$;
    public static String activationDialogMainTextTemplate$;
    public static String activationDialogNoLicenseBottomText$;
    public static String activationDialogNoLicenseTopText$;
    public static String activationDialogOKBottomText$;
    public static String activationDialogOKButtonText$;
    public static String activationDialogOKLabelText$;
    public static String activationDialogOKToolTipText$;
    public static String activationDialogOKTopText$;
    public static String activationDialogRunningCancelToolTipText$;
    public static String activationDialogSelectedBadActKeyLabelText$;
    public static String activationDialogSelectedBadBottomText$;
    public static String activationDialogSelectedBadLicenceKeyLabelText$;
    public static String activationDialogSelectedBadTopText$;
    public static String activationDialogSelectedExpiredLabelText$;
    public static String activationDialogSelectedInvalidLabelText$;
    public static String activationDialogSelectedOKLabelText$;
    public static String activationDialogSelectedOKRunningBottomText$;
    public static String activationDialogSelectedOKStartupBottomText$;
    public static String activationDialogSelectedOKTopText$;
    public static String activationDialogStartupCancelToolTipText$;
    public static String activationDialogSysLicensingCheckboxText$;
    public static String activationDialogTitle$;
    /**
     * The fields are listed in ASCII order of their names; NLS ignores the order, which only makes
     * it easier to match them against the bundle.
     */
    public static String activationInstallDelayDialogText$;
    public static String activationShowDialogActionName$;
    public static String activationUnlicensedEditionString$;
    public static String checkUpdatesCommandDelayDialogText$;
    public static String checkUpdatesCommandNoUpdatesDialogText$;
    public static String checkUpdatesCommandNoUpdatesDialogTitle$;
    public static String exitLauncherActionName$;
    public static String exitLauncherActionToolTip$;
    public static String helpCommandCantOpenDialogText$;
    public static String helpCommandCantOpenDialogTitle$;
    public static String helpCommandDelayDialogText$;
    public static String helpCommandHelpActionHotKey$;
    public static String helpCommandHelpActionName$;
    public static String helpCommandHelpActionToolTip$;
    public static String launchModuleCantLaunchDialogTitle$;
    public static String launchModuleDelayDialogText$;
    public static String launchModuleTooManyInstancesText$;
    public static String launchServiceModulesMenuName$;
    public static String pendingMajorUpdateDialogTitle$;
    public static String pendingMajorUpdateTopText$;
    public static String pendingMinorUpdateDialogTitle$;
    public static String pendingMinorUpdateDownloadButtonText$;
    public static String pendingMinorUpdateIgnoreButtonText$;
    public static String pendingMinorUpdateLaterButtonText$;
    public static String pendingMinorUpdateRemindButtonText$;
    public static String pendingMinorUpdateTopText$;
    public static String platformPrefsRefCardOverrideFolder$;
    public static String quitOddjobActionName$;
    public static String quitOddjobDelayDialogText$;
    public static String quitOddjobWarningDialogText$;
    public static String quitOddjobWarningDialogTitle$;
    public static String saveApplicationLogActionName$;
    public static String saveApplicationLogDelayDialogText$;
    public static String saveApplicationLogDialogTitle$;
    public static String saveApplicationLogErrorDialogText$;
    public static String saveApplicationLogFileChooserTitle$;
    public static String saveApplicationLogHotkey$;
    public static String saveApplicationLogSuccessDialogText$;
    public static String saveApplicationLogSuggestedFilename$;
    /**
     * The name and tooltip fields of each module are filled independently, so a missing tooltip
     * key puts the missing-message text on that tooltip alone.
     */
    public static String startCustomizerActionName$;
    public static String startCustomizerActionToolTip$;
    public static String startLauncherActionName$;
    public static String startLibManActionName$;
    public static String startLibManActionToolTip$;
    public static String startLicManActionName$;
    public static String startLicManActionToolTip$;
    public static String startPrefManActionName$;
    public static String startPrefManActionToolTip$;
    public static String startProcessorActionName$;
    public static String startProcessorActionToolTip$;
    public static String startProfilerActionName$;
    public static String startProfilerActionToolTip$;
    public static String startRefEditorActionName$;
    public static String startRefEditorActionToolTip$;
    public static String startSimulatorActionName$;
    public static String startSimulatorActionToolTip$;
    public static String startupCantStartPortServText$;
    public static String startupCantStartPortServTitle$;
    public static String startupInvalidKeyResourcesText$;
    public static String startupInvalidKeyResourcesTitle$;
    public static String startupRestoreSessionText$;
    public static String startupRestoreSessionTitle$;
    public static String startupUserProfileErrorMsg$;
    public static String startupUserProfileErrorTitle$;
    public static String startupWrongCMDLineTitle$;
    public static String startupWrongJavaVersionText$;
    public static String startupWrongJavaVersionTitle$;

    /**
     * Runs once, when the JVM first initializes the class on access to any field; if this
     * initializer threw, every later use of the class would fail with NoClassDefFoundError.
     */
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, ActivationText.class);
    }

    /**
     * The fields are shared by every caller in the process, so assigning one at run time changes
     * that text for all windows that read it afterwards.
     */
    private ActivationText() {}
}
