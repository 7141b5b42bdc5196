/*
 * Holds the processor application's user-visible strings as public static String fields. Eclipse
 * NLS fills them once, during class initialization, from the properties bundle
 * messages.en_US.processor-messages. NLS binds by reflection and uses each field's exact name,
 * trailing $ included, as the key to look up, so the fields must stay public, static and
 * non-final. Because the loading runs in the static initializer, reading any field first triggers
 * it. The class is never instantiated; callers read the fields directly.
 */
package bratenia.ccma.processor;

import bratenia.ccma.desktop.PluralText;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized strings for the processor application.
 */
public class ProcessorMessages extends PluralText {
    /**
     * Undo and Redo labels are separate fields for each edit, so each needs its own key. If the
     * properties file lacks a key, NLS puts its missing-message placeholder in that field instead
     * of leaving it null.
     */
    public static String addBCEffectRedoMenuName$;
    public static String addBCEffectUndoMenuName$;
    public static String addLineBroadeningEffectRedoMenuName$;
    public static String addLineBroadeningEffectUndoMenuName$;
    public static String addPhasingEffectRedoMenuName$;
    public static String addPhasingEffectUndoMenuName$;
    public static String addRDEffectRedoMenuName$;
    public static String addRDEffectUndoMenuName$;
    /**
     * Stored as a String like every other field here; any conversion to a keystroke is left to the
     * code that reads it.
     */
    public static String addReverseEffectActionHotKey$;
    public static String addReverseEffectRedoMenuName$;
    public static String addReverseEffectUndoMenuName$;
    public static String addRegionDeletionEffectRedoMenuName$;
    public static String addRegionDeletionEffectUndoMenuName$;

    /**
     * Renaming a field in this class unbinds it unless the properties key is renamed to match,
     * because the lookup uses the field name verbatim.
     */
    public static String baselineTabLinearButtonMnemonic$;
    public static String baselineTabLinearButtonText$;
    public static String baselineTabLinearStatusText$;
    public static String baselineTabSplineButtonMnemonic$;
    public static String baselineTabSplineButtonText$;
    public static String baselineTabSplineStatusText$;
    public static String baselineTabAutoDelayDialogText$;
    public static String baselineTabLine1LabelText$;
    public static String baselineTabLine2LabelText$;
    public static String baselineTabLine3LabelText$;
    public static String baselineTabLine3KeyText$;
    /**
     * This and the preceding key text are both loaded on every platform; nothing in this class
     * picks one over the other.
     */
    public static String baselineTabLine3OSXKeyText$;
    public static String baselineTabLine4LabelText$;

    /**
     * Declaration order and the blank lines between groups play no part in binding, so fields can
     * be regrouped without touching the properties file.
     */
    public static String batchConvertActionName$;
    public static String batchConvertConvertingDelayDialogText$;
    public static String batchConvertResultsDialogCompletedText$;
    public static String batchConvertResultsDialogIssuesText$;
    public static String batchConvertResultsDialogSaveLogText$;
    public static String batchConvertResultsDialogTitle$;
    public static String batchConvertResultsDialogOKOption$;
    public static String batchConvertResultsDialogCancelOption$;
    public static String batchConvertLogFileFilename$;
    public static String batchConvertLogFileChooserTitle$;
    /**
     * Loaded as literal text like the rest; nothing in this class parses or checks it, so a
     * malformed value only shows up where it is used.
     */
    public static String batchConvertLogFileDateFormat$;
    public static String batchConvertLogFileTitle$;
    public static String batchConvertLogFileHeader$;
    public static String batchConvertLogFileFailedCNXDesc$;
    public static String batchConvertLogFileNoCNXWrittenDesc$;
    public static String batchConvertLogFileDelayDialogMsg$;
    public static String batchConvertLogFileFailedDialogTitle$;
    public static String batchConvertLogFileFailedDialogMsg$;

    /**
     * The wizard texts are grouped by the number after Wiz, and that number is part of every key,
     * so each page's strings bind under their own names.
     */
    public static String batchConvWizardTitle$;
    public static String batchConvWiz1Title$;
    public static String batchConvWiz1Summary$;
    public static String batchConvWiz1FileFieldTitle$;
    public static String batchConvWiz1DelayText$;
    public static String batchConvWiz1NoSourceChosenText$;
    public static String batchConvWiz1NoSpectraChosenText$;
    public static String batchConvWiz1NumSpectraText$;
    public static String batchConvWiz1SourceChooserTitle$;
    public static String batchConvWiz1SourceChooserOkButton$;

    public static String batchConvWiz2Title$;
    public static String batchConvWiz2Summary$;
    public static String batchConvWiz2Description$;
    public static String batchConvWiz2NumSpectraText$;
    public static String batchConvWiz2NoFileTypeText$;

    /**
     * Pages three and four each bind only a title and a summary key.
     */
    public static String batchConvWiz3Title$;
    public static String batchConvWiz3Summary$;

    public static String batchConvWiz4Title$;
    public static String batchConvWiz4Summary$;

    /**
     * The largest wizard group; adding a control to this page means adding both a field here and a
     * key with the same name.
     */
    public static String batchConvWiz5Title$;
    public static String batchConvWiz5Summary$;
    public static String batchConvWiz5DelayText$;
    public static String batchConvWiz5OutputChoiceText$;
    public static String batchConvWiz5NextToSrcRadioButtonText$;
    public static String batchConvWiz5CollectOutputRadioButtonText$;
    public static String batchConvWiz5MirrorSrcCheckbox$;
    public static String batchConvWiz5MaxFilenameText$;
    public static String batchConvWiz5NoOutputDirText$;
    public static String batchConvWiz5OutputChooserTitle$;
    public static String batchConvWiz5OutputChooserOkButton$;
    public static String batchConvWiz5OverwriteText$;

    /**
     * Case matters in the lookup, so changeCcsi and changeCSI name different keys, and each needs
     * an entry spelled with the same capitals.
     */
    public static String changeCommentRedoMenuName$;
    public static String changeCommentUndoMenuName$;
    public static String changeCcsiRedoMenuName$;
    public static String changeCcsiUndoMenuName$;
    public static String changeCSIRedoMenuName$;
    public static String changeCSIUndoMenuName$;
    public static String changeEffectDelayDialogText$;
    public static String changePHRedoMenuName$;
    public static String changePHUndoMenuName$;

    /**
     * A field declared here without a key in the file still loads, holding NLS's missing-message
     * text, so the gap shows up in the UI rather than failing at startup.
     */
    public static String clearEffectActionMnemonic$;
    public static String clearEffectActionName$;
    public static String clearEffectActionToolTip$;
    public static String clearEffectRedoMenuName$;
    public static String clearEffectUndoMenuName$;

    public static String editEffectActionMnemonic$;
    public static String editEffectActionName$;
    public static String editEffectActionToolTip$;

    /**
     * The exit and close actions sit together here but bind separately, like every other field.
     */
    public static String exitProcessorActionName$;
    public static String closeSpectrumActionHotKey$;
    public static String closeSpectrumActionName$;

    /**
     * The ccsi tab texts share the ccsiTab prefix except ccsiImaginaryCSIWarningText$, whose key
     * must be written exactly as declared.
     */
    public static String ccsiTabBorderLabelText$;
    public static String ccsiTabDefaultCcsiName$;
    public static String ccsiTabCcsiNameLabelText$;
    public static String ccsiTabCcsiConcLabelText$;
    public static String ccsiTabCcsiCenterLabelText$;
    public static String ccsiTabCcsiHeightLabelText$;
    public static String ccsiTabCcsiWidthLabelText$;
    public static String ccsiTabMissingNameErrorText$;
    public static String ccsiTabOffscreenWarningText$;
    public static String ccsiImaginaryCSIWarningText$;
    public static String ccsiTabSaveFinishedTitleText$;
    public static String ccsiTabSaveFinishedText$;

    /**
     * Being non-final, any of these fields can be reassigned at runtime, and every later reader
     * then sees the new value.
     */
    public static String csiTabCalibPanelHeadingText$;
    public static String csiTabCalibConcLabelText$;
    public static String csiTabCalibWidthLabelText$;
    public static String csiTabFindCSIButtonText$;
    public static String csiTabFindCSIButtonMnemonic$;
    public static String csiTabPreserveAreaLabelText$;

    public static String csiTabCSIPanelHeadingText$;
    public static String csiTabCSIComboLabelText$;
    public static String csiTabCSICenterLabelText$;
    public static String csiTabCSIHeightLabelText$;
    public static String csiTabCSIWidthLabelText$;
    public static String csiTabDirtyCSIText$;
    public static String csiTabImaginaryCSIText$;
    public static String csiTabRealCSIText$;

    /**
     * The success text and the error title and text are three independent keys, all loaded up
     * front whatever outcome occurs.
     */
    public static String findCSIErrorDialogText$;
    public static String findCSIErrorDialogTitle$;
    public static String findCSISuccessStatusText$;

    /**
     * All effect detail labels are loaded eagerly in the static initializer, even if a given
     * effect is never shown.
     */
    public static String effectDetailsDefaultLabelText$;
    public static String effectDetailsDefaultLabelSourceText$;
    public static String effectDetailsBCLabelText$;
    public static String effectDetailsBCTypeLabelText$;
    public static String effectDetailsLBLabelText$;
    public static String effectDetailsPreProcLabelText$;
    public static String effectDetailsSCLabelText$;
    public static String effectDetailsSCNoSatsLabelText$;
    public static String effectDetailsSCUsingSatsLabelText$;
    public static String effectDetailsReverseLabelText$;
    public static String effectDetailsRDLabelText$;
    public static String effectDetailsPhasingLabelText$;
    public static String effectListCellRendererText$;
    public static String effectTabCancelButtonMnemonic$;
    public static String effectTabCancelButtonText$;
    public static String effectTabHelperText$;
    public static String effectTabOKButtonMnemonic$;
    public static String effectTabOKButtonText$;

    /**
     * Only the action names differ between frequency and time traces; the dialog, chooser and
     * label entries exist once.
     */
    public static String exportFreqTraceActionName$;
    public static String exportTimeTraceActionName$;
    public static String exportTraceDialogTitle$;
    public static String exportTraceFileChooserOKButtonText$;
    public static String exportTraceFileChooserTitle$;
    public static String exportTraceFileLabelText$;

    /**
     * JCAMP export texts bind under the exportJCamp prefix with exactly that capitalization.
     */
    public static String exportJCampActionName$;
    public static String exportJCampFileChooserTitle$;
    public static String exportJCampFileChooserOkButtonText$;
    public static String exportJCampDelayDialogText$;
    public static String exportJCampFailureDialogText$;
    public static String exportJCampFailureDialogTitle$;

    public static String histPanelSideBarName$;
    public static String histPanelPreProcEffectText$;

    /**
     * installEditModuletDelayDialogText$ is bound under that exact spelling, so its properties key
     * has to match it letter for letter.
     */
    public static String installEditModuletDelayDialogText$;
    public static String installBCModuletActionHotKey$;
    public static String installBCModuletActionName$;
    public static String installBCModuletDelayDialogText$;
    public static String installLBModuletActionHotKey$;
    public static String installLBModuletActionName$;
    public static String installPhasingModuletActionHotKey$;
    public static String installPhasingModuletActionName$;
    public static String installPhasingModuletDelayDialogText$;
    public static String installSCModuletActionHotKey$;
    public static String installSCModuletActionName$;
    public static String installRDModuletActionHotKey$;
    public static String installRDModuletActionName$;
    /**
     * The profiler action lives in this group but uses its own sendToProfiler prefix for its keys.
     */
    public static String sendToProfilerActionHotKey$;
    public static String sendToProfilerActionName$;
    public static String installCCSIModuletActionName$;
    public static String installCSIModuletActionName$;
    /**
     * This field and installPhModuletActionHotkey$ end in Hotkey with a lowercase k, so their keys
     * differ in case from the HotKey fields above.
     */
    public static String installCSIModuletActionHotkey$;
    public static String installPhModuletActionName$;
    public static String installPhModuletActionHotkey$;

    /**
     * A single label makes up the whole line broadening group.
     */
    public static String lbTabBroadeningConstantLabel$;

    /**
     * Each warning text for opening a spectrum is a separate key, and all of them load whichever
     * case later arises.
     */
    public static String openSpectrumFileChooserTitle$;
    public static String openSpectrumWarningDialogTitle$;
    public static String openSpectrumLoadingDelayDialogText$;
    public static String openSpectrumNoCsiDialogText$;
    public static String openSpectrumNoCsiOrPhDialogText$;
    public static String openSpectrumNoPhDialogText$;
    public static String openSpectrumCantShimCorrectDialogText$;
    public static String openSpectrumOpenActionHotKey$;
    public static String openSpectrumOpenActionName$;
    public static String openSpectrumOpenRecentActionName$;

    public static String dashboardCalibBorderText$;
    public static String dashboardProcBorderText$;

    /**
     * Legend texts come in label and description pairs, except the spectrum line, which has a
     * label field only.
     */
    public static String legendSpectrumLineLabelText$;
    public static String legendBCLineLabelText$;
    public static String legendBCLineDescText$;
    public static String legendSCLineLabelText$;
    public static String legendSCLineDescText$;
    public static String legendCSILineLabelText$;
    public static String legendCSILineDescText$;
    public static String legendCCSILineLabelText$;
    public static String legendCCSILineDescText$;

    /**
     * Submenu names bind the same way as top-level menu names; keys carry no nesting beyond the
     * field name itself.
     */
    public static String menuBarDebugMenuName$;
    public static String menuBarEditMenuName$;
    public static String menuBarFileMenuName$;
    public static String menuBarFileMenuExportSubmenuName$;
    public static String menuBarProcessingMenuName$;
    public static String menuBarToolsMenuName$;
    public static String menuBarViewMenuName$;

    /**
     * Model names for every modulet are bound here as plain fields; the class offers no lookup by
     * model, only direct reads.
     */
    public static String moduletUndoMenuName$;
    public static String moduletRedoMenuName$;
    public static String moduletCCSIModelName$;
    public static String moduletCSIModelName$;
    public static String moduletPhModelName$;
    public static String moduletPhasingModelName$;
    public static String moduletLBroadeningModelName$;
    public static String moduletBaselineModelName$;
    public static String moduletShimCorModelName$;
    public static String moduletRegionDelModelName$;

    /**
     * The Reset and Auto buttons each carry separate mnemonic, text, tool tip and status keys.
     */
    public static String phaseTabAutoButtonMnemonic$;
    public static String phaseTabAutoButtonText$;
    public static String phaseTabAutoButtonToolTip$;
    public static String phaseTabAutoButtonStatusText$;
    public static String phaseTabDelayDialogText$;
    public static String phaseTabFineRadioButtonText$;
    public static String phaseTabFirstOrderSliderText$;
    public static String phaseTabNormalRadioButtonText$;
    public static String phaseTabResetButtonMnemonic$;
    public static String phaseTabResetButtonText$;
    public static String phaseTabResetButtonToolTip$;
    public static String phaseTabResetButtonStatusText$;
    public static String phaseTabSliderValueLabelText$;
    public static String phaseTabVeryFineRadioButtonText$;
    public static String phaseTabZeroOrderSliderText$;

    /**
     * The pH tab keys mix pHTab and phTab prefixes; each key must match its own field's casing,
     * since the NLS lookup is case-sensitive.
     */
    public static String pHTabAutoButtonText$;
    public static String pHTabAutoButtonMnemonic$;
    public static String pHTabFineTuneLabelText$;
    public static String pHTabPHDescription$;
    public static String pHTabPHIndicatorDesc$;
    public static String pHTabPHIndicatorsText$;
    public static String phTabPhInfoText$;
    public static String phTabPhInfoTooltip$;
    public static String pHTabPHLabelText$;
    public static String phTabPhPlusMinusText$;
    public static String phTabPhUncertaintryInfoText$;
    public static String phTabPhUncertaintryInfoTooltip$;
    public static String pHTabWarningText$;
    /**
     * The determinePH texts sit with the pH tab fields but use their own prefix in the properties
     * file.
     */
    public static String determinePHErrorDialogText$;
    public static String determinePHErrorDialogTitle$;
    public static String determinePHSuccessStatusText$;

    /**
     * Loaded whole as a suffix string; any joining with a source description happens where it is
     * read.
     */
    public static String preprocessedEffectSourceDescSuffix$;

    public static String rdTabLabelText$;

    /**
     * Shim correction tab labels followed by three separate warning texts.
     */
    public static String scTabCenterLabelText$;
    public static String scTabRegionSizeLabelText$;
    public static String scTabTargetWidthLabelText$;
    public static String scTabUseSatellitesLabelText$;
    public static String scTabBaselineWarningText$;
    public static String scTabBadFitWarningText$;
    public static String scTabBadRegionWarningText$;

    /**
     * The Save and Save As action names are held in separate keys, along with a dialog title and
     * text for the dirty CSI case.
     */
    public static String saveCNXFileDelayDialogText$;
    public static String saveCNXFileFileChooserTitle$;
    public static String saveCNXFileSaveActionHotKey$;
    public static String saveCNXFileSaveActionName$;
    public static String saveCNXFileSaveAsActionName$;
    public static String saveCNXFileDirtyCSIText$;
    public static String saveCNXFileDirtyCSITitle$;

    public static String showConverterLogActionName$;
    public static String showConverterLogDialogTitle$;
    public static String showSpectrumDetailsActionName$;

    /**
     * One visibleEffects text for each effect kind, each bound independently.
     */
    public static String visibleEffectsBaselineCorrection$;
    public static String visibleEffectsLineBroadening$;
    public static String visibleEffectsPhasing$;
    public static String visibleEffectsShimCorrection$;
    public static String visibleEffectsReverseSpectrum$;
    public static String visibleEffectsRegionDeletion$;

    /**
     * Loaded from the same bundle as every other field; the class treats it no differently.
     */
    public static String unitTestString$;
    
    /**
     * Welcome dialog texts, bound under the same exact-name rule as every field above.
     */
    public static String welcomeDialogMainText$;
    public static String welcomeDialogSampleText$;

    static {
        // Method call reinitializes the constants in this class by reading from the property file
        NLS.initializeMessages("messages.en_US.processor-messages", ProcessorMessages.class);
    }

    // Do not instantiate
    private ProcessorMessages() {
    }
}
