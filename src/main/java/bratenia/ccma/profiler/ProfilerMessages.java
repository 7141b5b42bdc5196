/*
 * Holds the Profiler tool's user-visible text as public static String fields, one per message,
 * which the Eclipse NLS utility fills in when the class is initialized. The static initializer
 * passes this class to NLS.initializeMessages. NLS loads the profiler-messages resource bundle and
 * assigns each value by reflection to the field whose name equals its key. Callers read the fields
 * directly, with no getter. The first access to any field triggers class initialization, so the
 * whole bundle is loaded before any value is seen. The class is final, extends PluralText and has
 * only a private constructor, so it is never instantiated.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.desktop.PluralText;
import org.eclipse.osgi.util.NLS;

/**
 * The ProfilerMessages class features the externalized application messages of the Profiler tool.
 *
 */
public final class ProfilerMessages extends PluralText {
    /**
     * Like every field here, this one is public, static and not final, which is the form NLS
     * requires before it will assign a field. Its value comes from the bundle key spelled exactly
     * adjustConcUndoAdjustMenuName$, with the trailing dollar sign included.
     */
    public static String adjustConcUndoAdjustMenuName$;
    public static String adjustConcRedoAdjustMenuName$;
    public static String adjustConcUndoClearMenuName$;
    public static String adjustConcRedoClearMenuName$;
    /**
     * Fields are matched to keys by name alone, so declaration order carries no meaning.
     * adjustConcMaximumActionName$ could sit anywhere in the class, or in a different order from
     * the properties file, and still receive the same value.
     */
    public static String adjustConcMaximumActionName$;
    public static String adjustConcScaleActionName$;
    public static String adjustConcUndoScaleMenuName$;
    public static String adjustConcRedoScaleMenuName$;
    /**
     * Title and text fields are looked up separately. A bundle that defines
     * adjustConcScaleDialogTitle$ but not adjustConcScaleDialogText$ fills the first and leaves
     * the second holding the marker NLS uses for a missing message.
     */
    public static String adjustConcScaleDialogTitle$;
    public static String adjustConcScaleDialogText$;
    /**
     * NLS stores each bundle value unchanged and fills in no {0}-style arguments while loading.
     * Any argument written into a value reaches readers of this field as literal text until they
     * format it themselves.
     */
    public static String adjustConcScaleDialogTooHighStatusText$;
    public static String adjustConcAndXformRedoMenuName$;
    public static String adjustConcAndXformUndoMenuName$;
    /**
     * Renaming a field such as adjustColorsAssignActionName$ requires renaming its property key to
     * the identical string. Otherwise the renamed field receives the missing-message marker and
     * the old key is simply left unused.
     */
    public static String adjustColorsAssignActionName$;
    public static String adjustColorsClearActionName$;
    public static String adjustColorUndoChangeMenuName$;
    public static String adjustColorRedoChangeMenuName$;
    public static String adjustColorUndoClearMenuName$;
    public static String adjustColorRedoClearMenuName$;
    public static String adjustColorsIntroduceTitle$;
    public static String adjustColorsIntroduceText$;
    /**
     * When a key has no matching field, NLS assigns nothing for it and loading carries on. An
     * extra entry in the bundle therefore never stops these adjustPins fields, or any others, from
     * being filled.
     */
    public static String adjustPinsAddPinActionName$;
    public static String adjustPinsUnpinActionName$;
    public static String adjustPinsUndoAddPinMenuName$;
    public static String adjustPinsRedoAddPinMenuName$;
    public static String adjustPinsUndoUnpinMenuName$;
    public static String adjustPinsRedoUnpinMenuName$;
    public static String adjustPinsIntroduceTitle$;
    public static String adjustPinsIntroduceText$;
    /**
     * Because the fields are not final, code could assign a different string to
     * adjustXformsUndoAdjustMenuName$ at run time. NLS assigns only once, during class
     * initialization, and never restores the bundled value afterwards.
     */
    public static String adjustXformsUndoAdjustMenuName$;
    public static String adjustXformsRedoAdjustMenuName$;
    /**
     * A field that NLS cannot match is not left null. It is given a marker string naming the field
     * and the bundle, so a lost key such as adjustStarsAddStarActionName$ shows up as that marker
     * wherever the field is read.
     */
    public static String adjustStarsAddStarActionName$;
    public static String adjustStarsUnstarActionName$;
    public static String adjustStarsUndoAddStarMenuName$;
    public static String adjustStarsRedoAddStarMenuName$;
    public static String adjustStarsUndoUnstarMenuName$;
    public static String adjustStarsRedoUnstarMenuName$;
    public static String adjustStarsIntroduceTitle$;
    public static String adjustStarsIntroduceText$;
    /**
     * NLS loads the base properties file first and then the locale-specific variants, each
     * overriding earlier values, so a translated file only needs the keys it changes.
     * autofitMenuName$ falls back to the base text when a variant omits it.
     */
    public static String autofitMenuName$;
    public static String autofitUndoMenuName$;
    public static String autofitRedoMenuName$;
    /**
     * Hot key fields are plain strings like the rest, and NLS performs no parsing or checking on
     * them. Whatever characters the bundle holds for autofitSelectedHotKey$ are stored here
     * exactly as written.
     */
    public static String autofitSelectedHotKey$;
    public static String autofitStarredHotKey$;
    public static String autofitDelayDialogText$;
    public static String autofitFailedStatusText$;
    public static String autofitSuccessStatusText$;
    public static String autofitFailedDialogTitle$;
    public static String autofitFailedDialogText$;
    public static String autofitSuccessDialogTitle$;
    public static String autofitSuccessDialogText$;
    /**
     * All batchProfile fields, like every other group, are filled in the single NLS pass at class
     * initialization. The first read of any one field here pays for loading every message in the
     * bundle.
     */
    public static String batchProfileActionName$;
    public static String batchProfileDelayDialogText$;
    public static String batchProfileFinishedDialogTitle$;
    public static String batchProfileFinishedDialogCompletedText$;
    public static String batchProfileFinishedDialogFailedText$;
    public static String batchProfileFinishedDialogFailedMoreText$;
    public static String batchProfileFinishedDialogSkippedText$;
    public static String batchProfileWizardTitle$;
    /**
     * Wizard page numbers, such as the 1 in batchProfileWiz1Title$, are part of the field name and
     * therefore part of the key. The bundle must place the digit at the same position for the
     * value to bind.
     */
    public static String batchProfileWiz1Title$;
    public static String batchProfileWiz1Summary$;
    public static String batchProfileWiz1ScanningDelayMsg$;
    public static String batchProfileWiz1SourceChooserOKButtonText$;
    public static String batchProfileWiz1SourceChooserTitleText$;
    public static String batchProfileWiz1SourceFilesFieldTitle$;
    public static String batchProfileWiz1SomeCNXChosenMsg$;
    public static String batchProfileWiz1NoFilesChosenMsg$;
    public static String batchProfileWiz1NoCNXChosenMsg$;
    public static String batchProfileWiz2Title$;
    public static String batchProfileWiz2Summary$;
    /**
     * Key matching is case sensitive, and this name continues with a lower-case letter after Wiz2.
     * The bundle key must read batchProfileWiz2autoFitCheckbox$ exactly, and a key spelled
     * batchProfileWiz2AutoFitCheckbox$ would bind to nothing.
     */
    public static String batchProfileWiz2autoFitCheckbox$;
    public static String batchProfileWiz2starCheckbox$;
    public static String batchProfileWiz2PinCheckbox$;
    public static String batchProfileWiz2colorCheckbox$;
    public static String batchProfileWiz2scaleConcCheckbox$;
    public static String batchProfileWiz2clearCheckbox$;
    public static String batchProfileWiz2ReadingProfiledDelayMsg$;
    /**
     * The 2a in batchProfileWiz2aTitle$ is matched literally like every other character of the
     * name. This group and the batchProfileWiz2 group are distinct sets of keys with no shared
     * values.
     */
    public static String batchProfileWiz2aTitle$;
    public static String batchProfileWiz2aSummary$;
    public static String batchProfileWiz2aClearAllChoice$;
    public static String batchProfileWiz2aClearOnlyChoice$;
    public static String batchProfileWiz2aClearFitCheckbox$;
    public static String batchProfileWiz2aClearStarsCheckbox$;
    public static String batchProfileWiz2aClearPinsCheckbox$;
    public static String batchProfileWiz2aClearColorsCheckbox$;
    public static String batchProfileWia2aNoClearOpsMsg$;
    public static String batchProfileWiz3Title$;
    public static String batchProfileWiz3Summary$;
    public static String batchProfileWiz3FitSummaryString$;
    public static String batchProfileWiz3StarSummaryString$;
    public static String batchProfileWiz3PinSummaryString$;
    public static String batchProfileWiz3ColorSummaryString$;
    public static String batchProfileWiz3ScaleSummaryString$;
    public static String batchProfileWiz3ClearSummaryString$;
    public static String batchProfileWiz3allProfiledChoice$;
    public static String batchProfileWiz3compoundSetChoice$;
    public static String batchProfileWiz3fromProfiledCNXChoice$;
    public static String batchProfileWiz3chooseProfiledCNXMsg$;
    public static String batchProfileWiz3noProfiledCompsMsg$;
    public static String batchProfileWiz3emptyCompSetMsg$;
    public static String batchProfileWiz3NumCompsMsg$;
    public static String batchProfileWiz4Title$;
    public static String batchProfileWiz4Summary$;
    public static String batchProfileWiz4ExcludeListTitle$;
    public static String batchProfileWiz4FitListTitle$;
    public static String batchProfileWiz4StarListTitle$;
    public static String batchProfileWiz4PinListTitle$;
    public static String batchProfileWiz4ColorListTitle$;
    public static String batchProfileWiz4ScaleListTitle$;
    public static String batchProfileWiz4ClearListTitle$;
    public static String batchProfileWiz4NoCompoundsMsg$;
    public static String batchProfileWiz4NumCompoundsMsg$;
    /**
     * Each field receives exactly one bundle value and each key feeds exactly one field. Text
     * needed under two names must be stored twice in the bundle, once per key.
     */
    public static String exitProfilerActionName$;
    public static String chooseColorActionName$;
    public static String chooseColorDialogTitle$;
    public static String chooseColorDialogLabelText$;
    public static String clearFitClearSelectedActionName$;
    public static String clearFitUndoMenuName$;
    public static String clearFitRedoMenuName$;
    public static String closeSpectrumActionHotKey$;
    public static String closeSpectrumActionName$;
    public static String clusterNavMatchedText$;
    public static String clusterNavNotMatchedText$;
    public static String compoundColorPickerClearName$;
    /**
     * The csRenderer and cstable fields are bound by the same rule as the rest. A shared prefix is
     * only a naming pattern and has no effect on how NLS finds the keys.
     */
    public static String csRendererMPSetAllToolTipText$;
    public static String csRendererMPSetStarredToolTipText$;
    public static String csRendererMPSetPinnedToolTipText$;
    public static String csRendererMPSetColoredToolTipText$;
    public static String csRendererMPSetFitToolTipText$;
    public static String csRendererMPCompoundSetCountText$;
    public static String cstableMPCompoundAllSetName$;
    public static String cstableMPCompoundSetStarredName$;
    public static String cstableMPCompoundSetPinnedName$;
    public static String cstableMPCompoundSetColoredName$;
    public static String cstableMPCompoundSetFitName$;
    /**
     * If the bundle lists the same key twice, the properties loading behind NLS keeps the value
     * that appears later. A duplicated exportCompoundTableActionName$ line silently replaces the
     * earlier one.
     */
    public static String exportCompoundTableActionName$;
    public static String exportCompoundTableDelayDialogText$;
    public static String exportCompoundTableFCDialogTitle$;
    public static String exportCompoundTableFCApproveButton$;
    public static String exportCompoundTableFCTooltip$;
    public static String exportCompTableFailureDialogText$;
    public static String exportCompTableFailureDialogTitle$;
    public static String exportProfiledPackActionName$;
    public static String exportProfiledPackSuggPackName$;
    /**
     * NLS resolves the bundle name through the class loader by turning its dots into slashes and
     * appending .properties. The base values are therefore read from
     * messages/en_US/profiler-messages.properties on this class's classpath.
     */
    public static String exportDataActionName$;
    public static String exportPDataDelayDialogText$;
    public static String exportPDataErrorDialogText$;
    public static String exportPDataErrorDialogTitle$;
    public static String exportPDataSuccessDialogSomeFailedText$;
    public static String exportPDataSuccessDialogMoreFailedText$;
    public static String exportPDataSuccessDialogText$;
    public static String exportPDataSuccessDialogTitle$;
    public static String exportPDataCancelledStatusBarText$;
    public static String exportPDataFailedStatusBarText$;
    public static String exportPDataSucceededStatusBarText$;
    public static String exportPDataWizardTitle$;
    public static String exportPDataWiz1Title$;
    public static String exportPDataWiz1Summary$;
    public static String exportPDataWiz1LabelText$;
    public static String exportPDataWiz1SourceFilefieldText$;
    public static String exportPDataWiz1OutputFilefieldText$;
    public static String exportPDataWiz1WillOverwriteInfoText$;
    public static String exportPDataWiz1WillExportInfoText$;
    public static String exportPDataWiz1NoSpectraInfoText$;
    public static String exportPDataWiz1NoSourceInfoText$;
    public static String exportPDataWiz1ScanningDirsText$;
    public static String exportPDataWiz1SourceChooserOKButtonText$;
    public static String exportPDataWiz1SourceChooserTitle$;
    public static String exportPDataWiz1TargetChooserOKButtonText$;
    public static String exportPDataWiz1TargetChooserTitle$;
    public static String exportPDataWiz2Title$;
    public static String exportPDataWiz2Summary$;
    public static String exportPDataWiz2AllCompsRadioButtonText$;
    public static String exportPDataWiz2CsetCompsRadioButtonText$;
    public static String exportPDataWiz3Title$;
    public static String exportPDataWiz3Summary$;
    public static String exportPDataWiz3ExcludeListLabel$;
    public static String exportPDataWiz3IncludeListLabel$;
    public static String exportPDataWiz4Title$;
    public static String exportPDataWiz4Summary$;
    public static String exportPDataWiz4ExcludeListLabel$;
    public static String exportPDataWiz4IncludeListLabel$;
    public static String exportPDataWiz5Title$;
    public static String exportPDataWiz5Summary$;
    public static String exportPDataWiz5SpecRowsRadioButtonText$;
    public static String exportPDataWiz5SpecColsRadioButtonText$;
    /**
     * Fields in the exportPDataCompInfo group are Strings like all the others. NLS treats a value
     * that looks like an identifier or a number no differently from ordinary wording.
     */
    public static String exportPDataCompInfoChebiIDName$;
    public static String exportPDataCompInfoHmdbIDName$;
    public static String exportPDataCompInfoKeggIDName$;
    public static String exportPDataCompInfoPubchemIDName$;
    public static String exportPDataAreasExportType$;
    public static String exportPDataConcsMMExportType$;
    public static String exportPDataConcsUMExportType$;
    public static String exportPDataConcsMGDLExportType$;
    public static String exportPDataMatchedExportType$;
    public static String exportPDataTransformsExportType$;
    public static String exportPDataStarredExportType$;
    public static String exportPDataPinnedExportType$;
    public static String exportPDataColorsExportType$;
    public static String exportPDataTypeOutput$;
    public static String exportPDataDateOutput$;
    public static String exportPDataYesValue$;
    public static String exportPDataNoValue$;
    /**
     * NLS skips any field that is not both public and static, or that is final. Tightening the
     * modifiers of filterCompoundActionName$ would make NLS pass it over and leave it unassigned.
     */
    public static String filterCompoundActionName$;
    public static String filterCompoundsDialogTitle$;
    public static String filterCompoundsDialogText1$;
    public static String filterCompoundsDialogText2$;
    public static String filterCompoundsDialogSingleLabel$;
    public static String filterCompoundsDialogMultiLabel$;
    public static String filterCompoundsDialogPpmLabel$;
    public static String flagfitUndoMenuName$;
    public static String flagfitRedoMenuName$;
    public static String flagfitIntroduceTitle$;
    public static String flagfitIntroduceText$;
    public static String graphPopupMenuRangeFilterMenuItemName$;
    public static String headerRendererConcHeaderText$;
    /**
     * Values are read only from the bundle named in the static initializer; there is no per-group
     * file. Every key in this class shares one namespace in messages.en_US.profiler-messages.
     */
    public static String importMetaProfileActionName$;
    public static String importMetaProfileDelayDialogText$;
    public static String importMetaProfileErrorDialogTitle$;
    public static String importMetaProfileErrorDialogText$;
    public static String importMetaProfileSuccessDialogTitle$;
    public static String importMetaProfileSuccessDialogText$;
    public static String importMetaProfileNeutralDialogTitle$;
    public static String importMetaProfileNeutralDialogText$;
    public static String importMetaProfileFileChooserTitle$;
    public static String importMetaProfileFileChooserOKButtonText$;
    public static String importMetaProfileCancelledStatusBarText$;
    public static String importMetaProfileFailedStatusBarText$;
    public static String importMetaProfileSucceededStatusBarText$;
    /**
     * The default locale at the time NLS loads the bundle decides which variant file supplies
     * openSpectrumOpenActionName$. Changing the locale later does not reload this class's fields.
     */
    public static String openSpectrumOpenActionHotKey$;
    public static String openSpectrumOpenActionName$;
    public static String openSpectrumRecentActionName$;
    public static String openSpectrumLoadingDelayDialogText$;
    public static String openSpectrumWarningDialogTitle$;
    public static String openSpectrumNoCsiDialogText$;
    public static String openSpectrumNoPhDialogText$;
    public static String openSpectrumNoCsiOrPhDialogText$;
    public static String openSpectrumCantShimCorrectDialogText$;
    public static String openSpectrumFileChooserTitle$;
    public static String openSpectrumAddRefCompsDelayDialogText$;
    public static String legendCompoundCategoryName$;
    public static String legendCompoundDescriptionText$;
    public static String legendSpectrumLineLabel$;
    public static String legendSumLineDescriptionText$;
    public static String legendSelLineLabel$;
    public static String legendSumLineLabel$;
    public static String legendPinCompoundToolTipText$;
    public static String legendUnpinAllToolTipText$;
    public static String legendSingleColorAllPinnedToolTipText$;
    public static String legendAutoColorAllPinnedToolTipText$;
    /**
     * Fields whose names mention units or warnings still hold only text. NLS attaches no type or
     * unit to a value, so lrtableAreaColumnHeaderUnitText$ is just the string found under its key.
     */
    public static String lrtableAreaColumnHeaderText$;
    public static String lrtableAreaColumnHeaderUnitText$;
    public static String lrtableConcColumnHeaderText$;
    public static String lrtableMaxConcHeaderText$;
    public static String lrtablePinnedHeaderText$;
    public static String lrtableStarredHeaderText$;
    public static String lrtableColorHeaderText$;
    public static String lrtableTransformedHeaderText$;
    public static String lrtableMatchedHeaderText$;
    public static String lrtableAutofitHeaderText$;
    public static String lrtableNoMolWeightWarningText$;
    public static String lrtableBadCompoundPhWarningText$;
    public static String lrtableBadMagnetFreqWarningText$;
    public static String lrtableUpdatedCompoundWarningText$;
    public static String lrtableGeneralUpdatedCompoundsText$;
    public static String lrtableMatchedTooltipText$;
    public static String lrtableAutofitTooltipText$;
    public static String lrtableTransformedInBoundsCellText$;
    public static String lrtableTransformedOutBoundsCellText$;
    public static String lrtableNotTransformedCellText$;
    public static String menuBarFileMenuName$;
    public static String menuBarFileMenuExportSubmenuName$;
    public static String menuBarEditMenuName$;
    public static String menuBarViewMenuName$;
    public static String menuBarViewMenuUnitsSubmenuName$;
    public static String menuBarCompoundsMenuName$;
    public static String menuBarCompoundsMenuSelectedSubmenuName$;
    public static String menuBarCompoundsMenuStarredSubmenuName$;
    public static String menuBarCompoundsMenuAllSubmenuName$;
    public static String menuBarCompoundsMenuClearSubmenuName$;
    public static String menuBarToolsMenuName$;
    public static String menuBarDebugMenuName$;
    public static String quickFilterLocationQFTypeName$;
    public static String regenerateSumLineActionName$;
    public static String regenerateSumLineDelayDialogText$;
    public static String resetCompoundActionName$;
    public static String resetCompoundActionHotkey$;
    public static String resetCompoundUndoMenuName$;
    public static String resetCompoundRedoMenuName$;
    public static String rememberSelectionActionName$;
    public static String rememberSelectionStatusText$;
    public static String restoreSelectionActionName$;
    public static String restoreSelectionActionHotkey$;
    public static String restoreSelectionStatusText$;
    public static String restoreSelectionFailedStatusText$;
    public static String saveCNXFileSaveActionHotKey$;
    public static String saveCNXFileSaveActionName$;
    public static String saveCNXFileSaveAsActionName$;
    public static String saveCNXFileDelayDialogText$;
    public static String saveCNXFileFileChooserTitle$;
    public static String selectedRegionPopupMenuRangeFilterMenuItemText$;
    public static String selectAllActionName$;
    public static String selectAllActionHotKey$;
    public static String sendToProcessorActionHotKey$;
    public static String sendToProcessorActionName$;
    public static String showSpectrumDetailsActionName$;
    /**
     * The link between a field and its key is made only at run time. A typo in either the name or
     * the key of a spectralBinning field therefore compiles cleanly and only shows up as the
     * missing-message marker.
     */
    public static String spectralBinningActionName$;
    public static String spectralBinningCancelledStatusBarText$;
    public static String spectralBinningFailureStatusBarText$;
    public static String spectralBinningSuccessStatusBarText$;
    public static String spectralBinningCreatingDelayDialogText$;
    public static String spectralBinningBinningDelayDialogText$;
    public static String spectralBinningWritingDelayDialogText$;
    public static String spectralBinningNoBinsDialogTitle$;
    public static String spectralBinningNoBinsDialogText$;
    public static String spectralBinningResultsDialogTitle$;
    public static String spectralBinningResultsDialogText$;
    public static String spectralBinningResultsDialogFailureLog$;
    public static String spectralBinningResultsDialogOutputDir$;
    public static String spectralBinningConfigurationFileName$;
    public static String spectralBinningDefinitionsFileName$;
    public static String spectralBinningFailuresFileHeader$;
    public static String spectralBinningFailuresFileName$;
    public static String spectralBinningFailuresFileReason$;
    public static String spectralBinningFailsDialogText$;
    public static String spectralBinningFailsDialogTitle$;
    public static String spectralBinningResultsBinLabelHeader$;
    public static String spectralBinningResultsBinStartHeader$;
    public static String spectralBinningResultsBinEndHeader$;
    public static String spectralBinningResultsFileName$;
    public static String spectralBinningResultsFileCommentLine1$;
    public static String spectralBinningResultsFileCommentLine2$;
    public static String spectralBinningResultsFileCommentLine3$;
    public static String spectralBinningResultsFileLineText$;
    public static String spectralBinningResultsFileNormalizationText$;
    public static String spectralBinningSuccessfulStatus$;
    public static String spectralBinningUnknownErrorStatus$;
    public static String spectralBinningFailedOpenStatus$;
    public static String spectralBinningSublineNoConcs$;
    public static String spectralBinningSublineMissingComp$;
    public static String binningMidPointBinName$;
    public static String binningSplitBinName$;
    public static String binningTargetedBinName$;
    public static String binningWizardTitle$;
    public static String binningWiz1Title$;
    public static String binningWiz1Summary$;
    public static String binningWiz1SourceFilesLabel$;
    public static String binningWiz1SourceChooserTitle$;
    public static String binningWiz1SourceChooserOkButtonText$;
    public static String binningWiz1OutputDirLabel$;
    public static String binningWiz1OutputInfoLabel$;
    public static String binningWiz1OutputChooserTitle$;
    public static String binningWiz1OutputChooserOkButtonText$;
    public static String binningWiz1ImportConfigCheckboxText$;
    public static String binningWiz1SourceFolderWarningText$;
    public static String binningWiz1SourceNoCNXWarningText$;
    public static String binningWiz1MaxSpectraWarningText$;
    public static String binningWiz1OutputFolderWarningText$;
    public static String binningWiz1OverwriteWarningText$;
    public static String binningWiz1DelayDialogText$;
    public static String binningWiz1SourceCNXInfoText$;
    public static String binningWiz2Title$;
    public static String binningWiz2Summary$;
    public static String binningWiz2DescriptionText$;
    public static String binningWiz2ConfigChooserLabel$;
    public static String binningWiz2ConfigChooserTitle$;
    public static String binningWiz2ConfigChooserOkButtonText$;
    public static String binningWiz2ConfigFileFilterText$;
    public static String binningWiz2LoadingDelayDialogText$;
    public static String binningWiz2InvalidConfigWarningText$;
    public static String binningWiz2NoConfigWarningText$;
    public static String binningWiz3Title$;
    public static String binningWiz3Summary$;
    public static String binningWiz3NumBinsRadioButtonText$;
    public static String binningWiz3SizeBinsRadioButtonText$;
    public static String binningWiz3CustomChooserTitle$;
    public static String binningWiz3CustomChooserOkButtonText$;
    public static String binningWiz3CustomRadioButtonText$;
    public static String binningWiz3StandardRadioButtonText$;
    public static String binningWiz3TargetedRadioButtonText$;
    public static String binningWiz3RangeTooShortMsg$;
    public static String binningWiz3MaxBinsWarningText$;
    public static String binningWiz3MinBinSizeWarningText$;
    public static String binningWiz3SizeExceedsRangeWarningText$;
    public static String binningWiz3EmptyCompSetMsg$;
    public static String binningWiz3MissingCompCompSetMsg$;
    public static String binningWiz3CustomNoFileWarningText$;
    public static String binningWiz3CustomInvalidFileWarningText$;
    public static String binningWiz3CustomInvalidBinsWarningText$;
    public static String binningWiz3CustomNumberBinsInfoText$;
    public static String binningWiz3CustomLoadingDelayDialogText$;
    public static String binningWiz4Title$;
    public static String binningWiz4Summary$;
    public static String binningWiz4ExcRegionsLabelText$;
    public static String binningWiz4ExampleLabelText$;
    public static String binningWiz4InvalidRegionsWarningText$;
    public static String binningWiz4InvalidRegionsOutOfRangeText$;
    /**
     * binningWizDescriptionLabelText$ has no page number in its name, so its key carries none
     * either. Matching depends only on the exact string, not on the numbered wizard fields
     * declared around it.
     */
    public static String binningWizDescriptionLabelText$;
    public static String binningWiz5Title$;
    public static String binningWiz5Summary$;
    public static String binningWiz5SpectrumRadioButtonText$;
    public static String binningWiz5SubtractionRadioButtonText$;
    public static String binningWiz5SpectrumDescText$;
    public static String binningWiz5SubtractionDescText$;
    public static String binningWiz6Title$;
    public static String binningWiz6Summary$;
    public static String binningWiz6TotalAreaRadioButtonText$;
    public static String binningWiz6StandardizedRadioButtonText$;
    public static String binningWiz6TotalAreaDescText$;
    public static String binningWiz6StandardizedDescText$;
    /**
     * Reading any static field first completes class initialization, including the NLS static
     * block. A caller reading these statusBar fields therefore never observes them before NLS has
     * run.
     */
    public static String statusBarAddedCompoundText$;
    public static String statusBarFinishedLoadingText$;
    public static String statusBarCompoundsText$;
    public static String statusBarHiddenCompoundsText$;
    public static String statusBarSelectedCompoundsText$;
    public static String graphStatusLinesKnownConcText$;
    public static String graphStatusLinesKnownAreaText$;
    public static String graphStatusLinesSelectedClustersText$;
    public static String graphStatusLinesSelectedClusterIDText$;
    public static String graphStatusLinesClusterTransformedText$;
    public static String graphStatusLinesClusterUnmovedText$;
    public static String graphStatusLinesPeakCenterText$;
    public static String graphStatusLinesRegionCenterText$;
    public static String graphStatusLinesSumlineAreaText$;
    public static String sumlinePopupPeakCompoundName$;
    public static String switchCompoundVersionsActionName$;
    public static String switchCompoundVersionsDelayDialogFindingMsg$;
    public static String switchCompoundVersionsDelayDialogMsg$;
    public static String switchCompoundVersionsStatusDialogTitle$;
    public static String switchCompoundVersionsStatusDialogConvertedTxt$;
    public static String switchCompoundVersionsStatusDialogFailuresTxt$;
    public static String switchCompoundVersionsErrorDialogTxt$;
    public static String switchCompoundVersionsErrorDialogTitle$;
    public static String switchCompoundVersionsDialogTitle$;
    public static String switchCompoundVersionsDialogSourceFieldLabel$;
    public static String switchCompoundVersionsDialogTargetFieldLabel$;
    /**
     * The upper-case CMX inside switchCompoundVersionsDialogCMXFileFieldLabel$ must appear in
     * upper case in the bundle key as well, since NLS compares names character for character.
     */
    public static String switchCompoundVersionsDialogCMXFileFieldLabel$;
    public static String toggleClusterNavigatorActionName$;
    public static String toggleConcUnitsStatusBarText$;
    public static String toggleEnforceXformWindowsActionHotKey$;
    public static String toggleEnforceXformWindowsActionName$;
    /**
     * unknownConcOrAreaTableText$ and unknownBatchExportText$ are two separate keys. Sharing the
     * word unknown gives them no link in how NLS fills them.
     */
    public static String unknownConcOrAreaTableText$;
    public static String unknownBatchExportText$;
    public static String unitTestString$;
    public static String welcomeDialogMainText$;
    /**
     * None of these fields has an initializer, so the NLS call in the static block below is the
     * only assignment each receives. A field declared above that block with its own initializer
     * would be set first and then overwritten by NLS if its key exists.
     */
    public static String welcomeDialogSampleText$;

    // NLS binds each field above to the property key of the same name.
    static { NLS.initializeMessages("messages.en_US.profiler-messages", ProfilerMessages.class); }

    /**
     * Prevents instances from being constructed.
     */
    private ProfilerMessages() {}
}
