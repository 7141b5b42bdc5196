/*
 * Holds shared user-interface and format strings as public static String fields, which the Eclipse
 * NLS loader fills from the common-messages properties bundle. No field has an initializer. The
 * static block at the end hands the class to NLS.initializeMessages, which sets each field to the
 * value of the key with exactly the same name, trailing $ included. Loading happens once, when the
 * class is first initialized, so any read of a field triggers it and sees the loaded text. The
 * private constructor leaves static field access as the only way to use the class.
 */
package bratenia.ccma.dialogs;

import org.eclipse.osgi.util.NLS;

import bratenia.ccma.desktop.PluralText;

/**
* Message strings bound from the common-messages bundle
*/

public class CommonMessages extends PluralText
{
	/**
	 * NLS finds fields by reflection, so each one has to stay public, static and non-final to be
	 * assigned. Its name is the lookup key as written: aboutPaneVersionText$ binds only to a key
	 * spelled aboutPaneVersionText$, and a key without the $ is not matched. Renaming a field
	 * therefore means renaming its key in the properties file and in every locale variant of that
	 * file.
	 */
	public static String aboutPaneVersionText$;
	public static String aboutPaneBuildNumberText$;
	public static String aboutPaneJVMDetailsText$;
	public static String aboutPaneJVMLocationText$;
	public static String aboutPaneEULAButtonText$;
	public static String aboutPaneEULADialogTitle$;
	public static String aboutPaneNoEULADialogText$;

	/**
	 * When the bundle has no key for a field, NLS does not leave the field null. It assigns a text
	 * that reports the missing message, so a misspelt key shows up as odd text in the interface
	 * rather than as a NullPointerException.
	 */
	public static String aboutPaneOKButtonText$;

	/**
	 * Hot-key entries are loaded as plain strings, like the display names beside them. Nothing in
	 * this class parses or checks them, so an entry that cannot be read as a key stroke only fails
	 * in the code that interprets it.
	 */
	public static String autoVerticalZoomActionHotKey$;
	public static String autoVerticalZoomActionName$;
	public static String autoZoomSelectedRegionName$;

	/**
	 * Format entries are stored as raw pattern text, not compiled. This class never checks that a
	 * value is a valid pattern, so a bad pattern in the bundle loads without error.
	 */
	public static String binningFilesDateFormat$;
	/**
	 * Each line of the comment block is its own key and field, numbered one to five. A sixth line
	 * would need both a new field here and a matching key in the bundle, or it would receive the
	 * missing-message text.
	 */
	public static String binDefFileCommentLine1$;
	public static String binDefFileCommentLine2$;
	public static String binDefFileCommentLine3$;
	public static String binDefFileCommentLine4$;
	public static String binDefFileCommentLine5$;

	/**
	 * A dialog's title, label and button texts are separate keys, so each can be translated or
	 * changed on its own without touching the others.
	 */
	public static String browserFailedDialogTitle$;
	public static String browserFailedDialogLabelText$;
	public static String browserFailedDialogCopyButtonText$;

	/**
	 * The generic dialog buttons have one field each, including two custom buttons. Any
	 * translation file that omits one of them gets the missing-message text for that button only.
	 */
	public static String buttonDialogCancelButtonText$;
	public static String buttonDialogOKButtonText$;
	public static String buttonDialogCustomRightButtonText$;
	public static String buttonDialogCustomLeftButtonText$;

	/**
	 * Values are copied as written in the bundle. Placeholders such as {0} are not filled in at
	 * load time; callers must substitute their arguments, for example with NLS.bind, every time
	 * they show the text.
	 */
	public static String cantSaveDialogText$;
	public static String cantSaveDialogTitle$;

	public static String ccaSnapshotDescDebugText$;
	public static String ccaSnapshotDescText$;
	public static String changeLRTableColumnsActionName$;

	public static String closeDocumentCantSaveCancelText$;
	public static String closeDocumentCantSaveCancelTitle$;
	public static String closeDocumentOfferSaveText$;
	public static String closeDocumentOfferSaveTitle$;

	public static String clusterNavigatorTooManyString$;

	public static String colorChooserDialogResetButtonText$;
	public static String colorPickerChooserDialogTitle$;
	public static String colorPickerClearColorMenuItemName$;
	public static String colorPickerCustomColorMenuItemName$;

	public static String columnChooserDialogTitle$;
	public static String columnChooserDialogErrorText$;

	/**
	 * The error texts are ordinary fields. They are ready as soon as anything touches the class,
	 * and the JVM guards class initialization, so a thread that reports an error sees the loaded
	 * value.
	 */
	public static String commonErrUnexpectedErrorText$;
	public static String commonErrUnknownErrTitle$;
	public static String commonErrUnknownErrText$;
	public static String commonErrUnknownLibraryDbErrText$;
	public static String commonErrUnknownLibraryDbErrTitle$;
	public static String commonErrUnknownErrOKButtonText$;
	public static String commonErrUnknownErrSaveLogButtonText$;

	/**
	 * Default names and tool tips here are bundle text like the rest. Changing a default shown to
	 * the user is an edit to the properties file, not to this class.
	 */
	public static String compoundDefaultBrateniaAuthorName$;
	public static String compoundDefaultDisplayName$;
	public static String compoundSetAllSetName$;
	public static String compoundSetAllToolTipText$;
	public static String compoundSetRendRefSetToolTipDesc$;
	public static String compoundQuickFilterFieldText$;
	public static String compoundQuickFilterFocusHotKey$;

	public static String copyGraphToClipboardActionName$;
	public static String copyGraphToClipboardDelayDialogText$;
	public static String copyGraphToClipboardErrorDialogText$;
	public static String copyGraphToClipboardErrorDialogTitle$;
	public static String copyGraphToClipboardSucceededStatusBarText$;
	public static String copyGraphToClipboardFailedStatusBarText$;

	public static String csTableSideBarName$;
	public static String delayDialogElapsedTimeText$;
	public static String delayDialogCancelButtonText$;
	public static String delayDialogStopButtonText$;

	public static String dualListSearchWatermarkText$;

	public static String expandSelectedRegionActionName$;

	/**
	 * Export status and result messages are kept apart per outcome, such as number exported,
	 * number missing, no compounds or empty name. Each outcome can then be worded and translated
	 * separately.
	 */
	public static String exportCompDelayDialogText$;
	public static String exportCompFailureDialogText$;
	public static String exportCompFailureDialogTitle$;
	public static String exportCompNumExportedFinishedDialogText$;
	public static String exportCompNumMissingFinishedDialogText$;
	public static String exportCompFinishedDialogTitle$;
	public static String exportCompDialogMissingWarnStatusMsg$;
	public static String exportCompDialogNoCompsStatusMsg$;
	public static String exportCompDialogEmptyNameStatusMsg$;
	public static String exportCompDialogOKStatusMsg$;
	public static String exportCompDialogPackNameLabelText$;
	public static String exportCompDialogTitle$;
	public static String exportCompFileChooserButtonText$;

	public static String exportGraphActionName$;
	public static String exportGraphDelayDialogText$;
	public static String exportGraphErrorDialogText$;
	public static String exportGraphErrorDialogTitle$;

	/**
	 * The graph export wizard's texts are grouped by page, from Wiz1 to Wiz4, with a title and a
	 * summary per page. A new page needs its own set of fields and keys following the same
	 * pattern.
	 */
	public static String exportGraphWizardTitle$;
	public static String exportGraphWiz1Title$;
	public static String exportGraphWiz1Summary$;
	public static String exportGraphWiz1DescriptionBorderTitle$;
	public static String exportGraphWiz1ShadeAreaCheckBoxText$;

	public static String exportGraphWiz2Title$;
	public static String exportGraphWiz2Summary$;
	public static String exportGraphWiz2DefaultSizeRadioText$;
	public static String exportGraphWiz2CustomSizeRadioText$;
	public static String exportGraphWiz2AspectRatioText$;
	public static String exportGraphWiz2WidthText$;
	public static String exportGraphWiz2HeightText$;
	public static String exportGraphWiz2PixelsText$;
	public static String exportGraphWiz2BadAspectRatioText$;

	public static String exportGraphWiz3Title$;
	public static String exportGraphWiz3Summary$;
	public static String exportGraphWiz3DefaultLineRadioText$;
	public static String exportGraphWiz3DiagramLineRadioText$;

	public static String exportGraphWiz4Title$;
	public static String exportGraphWiz4Summary$;
	public static String exportGraphWiz4OutputFilefieldText$;
	public static String exportGraphWiz4FileChooserTitle$;
	public static String exportGraphWiz4WillOverwriteInfoText$;

	/**
	 * Each image format has two fields, a display name and a description: ten fields for the five
	 * formats listed. Adding a format takes two new fields and two new keys.
	 */
	public static String exportGraphFormatPNGDisplayName$;
	public static String exportGraphFormatPNGDescription$;
	public static String exportGraphFormatGIFDisplayName$;
	public static String exportGraphFormatGIFDescription$;
	public static String exportGraphFormatSVGDisplayName$;
	public static String exportGraphFormatSVGDescription$;
	public static String exportGraphFormatPDFDisplayName$;
	public static String exportGraphFormatPDFDescription$;
	public static String exportGraphFormatEPSDisplayName$;
	public static String exportGraphFormatEPSDescription$;

	/**
	 * The expression editor's validation messages have one field per outcome, from well-formed
	 * through syntax error. Each outcome shown to the user therefore has its own key in the
	 * bundle.
	 */
	public static String expEditorTitleText$;
	public static String expEditorHeaderText$;
	public static String expEditorWellFormed$;
	public static String expEditorUndefined$;
	public static String expEditorUnknownVars$;
	public static String expEditorEmptyExpression$;
	public static String expEditorMissingTerm$;
	public static String expEditorUnmatchedBrackets$;
	public static String expEditorWrongNumArgs$;
	public static String expEditorUnterminatedComment$;
	public static String expEditorSyntaxError$;

	public static String extractTutorialActionName$;
	public static String extractTutorialDelayDialogMsg$;
	public static String extractTutorialErrorDialogTitle$;
	public static String extractTutorialErrorDialogMsg$;
	public static String extractTutorialFinishedDialogTitle$;
	public static String extractTutorialFinishedDialogMsg$;

	/**
	 * File filter labels are loaded as display text only. Nothing in this class ties a label to a
	 * file extension or pattern.
	 */
	public static String fileFilterCCA$;
	public static String fileFilterCNX$;
	public static String fileFilterCNXLIB$;
	public static String fileFilterCNXLIC$;
	public static String fileFilterCommaCSV$;
	public static String fileFilterConvertible$;
	public static String fileFilterCSV$;
	public static String fileFilterSpectrumData$;
	public static String fileFilterDirectory$;
	public static String fileFilterHTML$;
	public static String fileFilterTSV$;
	public static String fileFilterTXT$;
	public static String fileFilterXML$;
	public static String fileFilterXMP$;
	public static String fileFilterXLSX$;
	public static String fileFilterXMC$;
	public static String fileFilterXSS$;
	public static String fileFilterXCPD$;
	public static String fileFilterPACK$;

	public static String fileFieldChooserButtonToolTip$;
	public static String fileFieldFileToolTip$;

	/**
	 * The overwrite prompt is a text and a title pair, the same shape as the other confirmation
	 * dialogs in this class.
	 */
	public static String fileutilsOverwriteText$;
	public static String fileutilsOverwriteTitle$;

	public static String repairLibDirDialogTitle$;
	public static String repairLibDirExplanationText$;
	public static String repairLibDirDelayDialogText$;
	public static String repairLibDirSaveLogButtonText$;
	public static String repairLibDirSaveLogToolTipText$;
	public static String repairLibDirAcceptButtonText$;
	public static String repairLibDirAcceptToolTipText$;
	public static String repairLibDirCancelButtonText$;
	public static String repairLibDirCancelToolTipText$;
	public static String repairLibDirInitErrorText$;
	public static String repairLibDirInitErrorTitle$;

	/**
	 * Status-bar texts are stored unformatted, like every other entry. Any value or unit that
	 * appears in the shown message has to be substituted by the caller.
	 */
	public static String graphOverZoomedStatusBarText$;
	public static String graphAnimatedZoomFpsStatusBarText$;
	public static String graphSelectRegionStatusBarText$;
	public static String graphSetXScaleStatusBarText$;
	public static String graphSetYScaleStatusBarText$;
	public static String graphLocationStatusBarText$;
	public static String graphMagnetFreqStatusBarText$;
	public static String graphPHStatusBarText$;

	public static String graphOverviewActionName$;

	public static String helpMenuBarMenuName$;
	public static String helpMenuBarDefaultModuleName$;

	/**
	 * The file chooser has separate titles for choosing a directory, opening a file and saving a
	 * file. It also has separate error texts for a general failure and an invalid save file.
	 */
	public static String iFileChooserDirChooserTitle$;
	public static String iFileChooserDirChooserOKButtonText$;
	public static String iFileChooserDirChooserToolTip$;
	public static String iFileChooserOpenFileChooserTitle$;
	public static String iFileChooserSaveFileChooserTitle$;
	public static String iFileChooserErrorDialogText$;
	public static String iFileChooserErrorDialogInvalidSaveFileText$;
	public static String iFileChooserErrorDialogTitle$;

	public static String imageUtilsCopyrightString$;

	/**
	 * Input field status messages are split by failure kind, such as invalid, not a number, too
	 * low, too high, half filled or too small. Each kind can therefore be reported in its own
	 * words.
	 */
	public static String dateFieldCalToolTip$;
	public static String dateFieldToolTip$;
	public static String dateFieldInvalidStatusText$;
	public static String expFieldExpressionMenuText$;
	public static String numFieldInvalidStatusText$;
	public static String numFieldNotNumberStatusText$;
	public static String numFieldTooLowStatusText$;
	public static String numFieldTooHighStatusText$;
	public static String stringFieldIsNullStatusText$;
	public static String nrangeFieldInvalidStatusText$;
	public static String nrangeFieldTooSmallStatusText$;
	public static String nrangeFieldHalfFilledStatusText$;
	public static String drangeFieldHalfFilledStatusText$;

	public static String legendSideBarName$;
	public static String legendModuleCategoryName$;
	public static String legendEntryDescriptionText$;
	public static String legendSelectCheckboxToolTipText$;
	public static String legendColorPickerToolTipText$;
	public static String legendHideActionToolTipText$;
	public static String legendSpectrumDescriptionText$;

	public static String libraryUtilsRefSetUnknownVerString$;

	/**
	 * License feature names have one field per feature, seventeen in all. They are plain display
	 * strings, and this class holds no link between a name and any license check.
	 */
	public static String licenseFeatureDebugMode$;
	public static String licenseFeatureProfiler$;
	public static String licenseFeatureCustomizer$;
	public static String licenseFeatureSimulator$;
	public static String licenseFeatureLibMan$;
	public static String licenseFeatureProcessor$;
	public static String licenseFeatureCMXAuthoring$;
	public static String licenseFeatureLicMan$;
	public static String licenseFeatureBeta$;
	public static String licenseFeatureProfilerSave$;
	public static String licenseFeatureCustomizerSave$;
	public static String licenseFeatureSimulatorSave$;
	public static String licenseFeatureProcessorSave$;
	public static String licenseFeatureInternalUpdater$;
	public static String licenseFeatureProcBatchImport$;
	public static String licenseFeatureProfSpecBinning$;
	public static String licenseFeatureProfBatchProfile$;

	/**
	 * The six key descriptions are numbered One to Six in their names. A seventh needs both a
	 * field and a key written in the same form.
	 */
	public static String licenseKeyOneDescription$;
	public static String licenseKeyTwoDescription$;
	public static String licenseKeyThreeDescription$;
	public static String licenseKeyFourDescription$;
	public static String licenseKeyFiveDescription$;
	public static String licenseKeySixDescription$;

	public static String linkPopupMenuCopyActionName$;
	public static String linkPopupMenuOpenActionName$;

	/**
	 * Column header texts and their unit texts are separate fields, so a header and its unit can
	 * be translated independently.
	 */
	public static String lrtableStatusColumnHeaderText$;
	public static String lrtableNameColumnHeaderText$;
	public static String lrtableMagnetFreqHeaderText$;
	public static String lrtableMagnetFreqHeaderUnitText$;
	public static String lrtableValidPHHeaderText$;
	public static String lrtableCCIDHeaderText$;
	public static String lrtablePulseSeqHeaderText$;
	public static String lrtableMolWeightHeaderText$;
	public static String lrtableMolWeightHeaderUnitText$;
	public static String lrtableMolFormulaHeaderText$;
	public static String lrtableCommentHeaderText$;
	public static String lrtableModifiedHeaderText$;
	public static String lrtableUUIDHeaderText$;
	public static String lrtableTypeHeaderText$;
	public static String lrtableAuthorHeaderText$;
	/**
	 * The date and pH range entries are format text read from the bundle, not values. How they are
	 * applied is left entirely to the code that reads them.
	 */
	public static String lrtableDateFormat$;
	public static String lrtablePHRangeFormat$;

	public static String lrtableUnknownPulseSeqText$;
	public static String lrtableUnknownMolWeightText$;
	/**
	 * The field name is spelled lrtableUnknownMolForumlaText$, and binding matches it letter for
	 * letter. The bundle key must use that exact spelling, or the field gets the missing-message
	 * text.
	 */
	public static String lrtableUnknownMolForumlaText$;
	public static String lrtableUnknownCCIDText$;
	public static String lrtableCompoundMissingText$;
	public static String lrtableCopyToClipboardActionName$;

	public static String lrtableTrueRenderString$;
	public static String lrtableFalseRenderString$;
	public static String lrtablePeakTypeRenderString$;
	public static String lrtableRegionTypeRenderString$;
	public static String lrtableTypeToolTipText$;

	public static String lrtableTitleBarSearchText$;

	public static String menuBarViewMenuXScaleSubmenuText$;
	public static String menuBarViewMenuYScaleSubmenuText$;
	public static String menuBarViewMenuZoomSubmenuText$;

	/**
	 * The four external database names are display strings that match, one to one, the link names
	 * and URL entries grouped under the reference panel.
	 */
	public static String metaCompoundExtDbKeggName$;
	public static String metaCompoundExtDbChebiName$;
	public static String metaCompoundExtDbPubchemName$;
	public static String metaCompoundExtDbHmdbName$;

	/**
	 * Frame title pieces, including the separator, are separate entries. The separator is bundle
	 * text too, so the way the title is joined can change with the locale.
	 */
	public static String moduleFrameEvaluationEditionText$;
	public static String moduleFrameExpiryDaysLeftText$;
	public static String moduleFrameReadOnlyFlag$;
	public static String moduleFrameSaveNeededFlag$;
	public static String moduleFrameTitleTextSeparator$;

	public static String moduleStateDefaultUnbackedFilename$;

	public static String openDocumentCantSaveCancelText$;
	public static String openDocumentCantSaveCancelTitle$;
	public static String openDocumentCheckForSaveText$;
	public static String openDocumentCheckForSaveTitle$;
	public static String openDocumentOKStatusBarText$;
	public static String openDocumentCancelledStatusBarText$;
	public static String openDocumentCannotOpenText$;
	public static String openDocumentCannotOpenTitle$;

	/**
	 * Next and previous navigation each come as a name and hot-key pair, the same shape as the
	 * zoom and undo actions further down.
	 */
	public static String openProjectFileNextActionName$;
	public static String openProjectFileNextActionHotKey$;
	public static String openProjectFilePrevActionName$;
	public static String openProjectFilePrevActionHotKey$;

	public static String openPrefManActionName$;
	public static String openSampleFileActionName$;

	public static String overlayStatusLinesSpectrumArea$;

	/**
	 * Overlay messages cover each stage and failure separately: finding, overlaying, none chosen,
	 * too many (short and long forms) and a general problem.
	 */
	public static String addOverlayDelayDialogFindingText$;
	public static String addOverlayDelayDialogOverlayingText$;
	public static String addOverlayNoSpecsChosenDialogText$;
	public static String addOverlayNoSpecsChosenDialogTitleText$;
	public static String addOverlayTooManyShortDialogText$;
	public static String addOverlayTooManyLongDialogText$;
	public static String addOverlayTooManySpecsDialogTitleText$;
	public static String addOverlayProblemDialogText$;
	public static String addOverlayProblemDialogTitleText$;
	public static String addOverlayFileChooserButtonText$;
	public static String addOverlayFileChooserTitleText$;
	public static String addOverlayActionName$;
	public static String addOverlayActionHotkey$;
	public static String removeOverlaysActionName$;
	public static String stackOverlaysActionName$;

	public static String outOfMemoryDialogText$;
	public static String outOfMemoryDialogTitleText$;

	public static String overlayDialogTitleText$;
	public static String overlayDialogLabelText$;
	public static String overlayDialogSingleColorText$;
	public static String overlayDialogCycleColorText$;

	public static String legendOverlayCategoryName$;
	public static String legendRemoveOverlayToolTipText$;
	public static String legendRemoveAllOverlaysToolTipText$;
	public static String legendSingleColorAllOverlaysToolTipText$;
	public static String legendAutoColorAllOverlaysToolTipText$;

	/**
	 * The pH indicator names are loaded as display text. Nothing here links a name to any numeric
	 * data.
	 */
	public static String pHIndicatorCreatinine$;
	public static String pHIndicatorImidazole$;
	public static String pHIndicatorDFTMP$;

	public static String projectPanelNextButtonText$;
	public static String projectPanelPrevButtonText$;
	public static String projectPanelSideBarName$;
	public static String projectPanelOpenActionName$;
	public static String projectPanelOpenNewWinActionName$;
	public static String projectPanelExpandActionName$;
	public static String projectPanelCollapseActionName$;

	public static String quickFilterFieldTitleText$;
	public static String quickFilterAllQFTypeName$;

	public static String rangeFieldToConnectorText$;
	public static String rangeFieldAndConnectorText$;

	public static String redoZoomActionHotKey$;
	public static String redoZoomActionName$;

	/**
	 * Category headings for the reference panel come first. Link names, tool tips and URL strings
	 * follow as separate entries.
	 */
	public static String refPanelAdditionalInfoCategoryText$;
	public static String refPanelAltNamesCategoryText$;
	public static String refPanelCasCategoryText$;
	public static String refPanelCopyActionName$;
	public static String refPanelSideBarName$;
	public static String refPanelExtRefsCategoryText$;
	public static String refPanelExtRefsLinkToolTip$;
	public static String refPanelForumlaCategoryText$;
	public static String refPanelInchiCategoryText$;
	/**
	 * URL strings are read from the bundle exactly like display text. Changing a link target is
	 * therefore an edit to the properties file, and any part of a query is added by the caller.
	 */
	public static String refPanelInchiURLString$;
	public static String refPanelInchiLinkName$;
	public static String refPanelInchiLinkTooltip$;
	public static String refPanelIupacCategoryText$;
	public static String refPanelSmilesCategoryText$;
	public static String refPanelSmilesURLString$;
	public static String refPanelSmilesLinkName$;
	public static String refPanelSmilesLinkTooltip$;
	public static String refPanelWeightCategoryText$;
	public static String refPanelExtRefKeggLinkName$;
	public static String refPanelExtRefChebiLinkName$;
	public static String refPanelExtRefPubchemLinkName$;
	public static String refPanelExtRefHmdbLinkName$;
	/**
	 * There is one URL entry per external database, matching the four link names above and the
	 * four names under metaCompoundExtDb.
	 */
	public static String refPanelExtRefKeggUrl$;
	public static String refPanelExtRefChebiUrl$;
	public static String refPanelExtRefPubchemUrl$;
	public static String refPanelExtRefHmdbUrl$;

	public static String regionStatusLinesLengthHz$;
	public static String regionStatusLinesLengthPts$;
	public static String regionStatusLinesSpectrumArea$;

	public static String saveDocumentCannotSaveText$;
	public static String saveDocumentCannotSaveTitle$;
	public static String saveDocumentOKStatusBarText$;
	public static String saveDocumentCancelledStatusBarText$;
	public static String saveDocumentAutosaveStatusBarText$;

	/**
	 * Search operator labels have one field per operator, including range, known and unknown, and
	 * compound-set membership. Each operator's wording can change without touching the others.
	 */
	public static String searchFieldCompound$;
	public static String searchOpContains$;
	public static String searchOpDoesNotContain$;
	public static String searchOpIs$;
	public static String searchOpIsNot$;
	public static String searchOpStartsWith$;
	public static String searchOpEndsWith$;
	public static String searchOpIsUnspecified$;
	public static String searchOpIsGreaterThan$;
	public static String searchOpIsLessThan$;
	public static String searchOpIsAfter$;
	public static String searchOpIsBefore$;
	public static String searchOpContainsRange$;
	public static String searchOpDoesNotContainRange$;
	public static String searchOpInRange$;
	public static String searchOpIsKnown$;
	public static String searchOpIsUnknown$;
	public static String searchOpInCompoundSet$;
	public static String searchOpNotInCompoundSet$;

	public static String selectRegionActionHotKey$;
	public static String selectRegionDisableActionName$;
	public static String selectRegionEnableActionName$;

	public static String selectSnapshotDialogLabelText$;

	public static String setZoomActionName$;

	public static String showAboutDialogActionName$;

	public static String showLicManActionName$;

	public static String sideBarsSubMenuName$;
	public static String sideBarsSubMenuLeftLabelName$;
	public static String sideBarsSubMenuRightLabelName$;
	/**
	 * Side-bar modifier entries are raw strings, like the hot-key entries. This class does no
	 * parsing and no validation of them.
	 */
	public static String sideBarsLeftHotKeyModifiers$;
	public static String sideBarsRightHotKeyModifiers$;

	public static String smartCSCyclicErrorMsg$;
	public static String smartCSMissingErrorMsg$;

	/**
	 * The spectrum details dialog has a label field for each shown property. It has two OK button
	 * texts, one for the editable form and one for the non-editable form, and one text for a value
	 * that is not known.
	 */
	public static String spectrumDetailsDialogAcqDateLabelText$;
	public static String spectrumDetailsDialogCommentLabelText$;
	public static String spectrumDetailsDialogEditableOKButtonText$;
	public static String spectrumDetailsDialogNonEditableOKButtonText$;
	public static String spectrumDetailsDialogPHLabelText$;
	public static String spectrumDetailsDialogPulseSeqLabelText$;
	public static String spectrumDetailsDialogRecycleDelayLabelText$;
	public static String spectrumDetailsDialogShapeIndConcLabelText$;
	public static String spectrumDetailsDialogShapeIndLabelText$;
	public static String spectrumDetailsDialogSpecFreqLabelText$;
	public static String spectrumDetailsDialogSpectralWidthLabelText$;
	public static String spectrumDetailsDialogTempLabelText$;
	public static String spectrumDetailsDialogTitle$;
	public static String spectrumDetailsDialogTransientsLabelText$;
	public static String spectrumDetailsDialogFreqDomainLabelText$;
	public static String spectrumDetailsDialogTimeDomainLabelText$;
	/**
	 * The key must be spelled spectrumDetailsDialogUknownValueText$, exactly as the field is
	 * named, for the value to bind.
	 */
	public static String spectrumDetailsDialogUknownValueText$;

	public static String stackOverlaysDialogTitleText$;
	public static String stackOverlaysDialogStackText$;
	public static String stackOverlaysDialogDescText$;

	public static String subLegendSubLineLabelText$;
	public static String subLegendSubLineDescText$;

	public static String graphicsCrashDialogMessageText$;
	public static String graphicsCrashDialogTitleText$;
	public static String graphicsCrashDialogOkButtonText$;
	public static String graphicsCrashDialogCancelButtonText$;

	public static String unlicensedFeatureDialogTitle$;
	public static String unlicensedFeatureDialogText$;

	public static String libraryUtilsRefCompsName$;

	public static String textViewerDialogCloseButtonText$;

	public static String textPopupMenuCutItemText$;
	public static String textPopupMenuCopyItemText$;
	public static String textPopupMenuPasteItemText$;

	public static String toggleSideBarActionName$;
	public static String toggleSideBarActionToolTipText$;
	public static String toggleSideBarLeftText$;
	public static String toggleSideBarRightText$;
	public static String toggleStackSliderActionName$;

	public static String tutorialDialogTitleText$;
	public static String tutorialDialogDescLabelText$;

	/**
	 * Undo and redo each come as a name and hot-key pair. They are separate from the undo and redo
	 * zoom entries, which have keys of their own.
	 */
	public static String undoRedoUndoActionName$;
	public static String undoRedoUndoActionHotKey$;
	public static String undoRedoRedoActionName$;
	public static String undoRedoRedoActionHotKey$;

	public static String undoZoomActionHotKey$;
	public static String undoZoomActionName$;

	public static String userCompoundSetName$;

	/**
	 * Concentration unit labels include two micro-molar entries, one with Ascii in its name. They
	 * are distinct keys and load independently.
	 */
	public static String concUnitAsciiMicroMolar$;
	public static String concUnitMicroMolar$;
	public static String concUnitMilligramsPerDecilitre$;
	public static String concUnitMillimolar$;

	public static String updateRefCompsConfirmDialogText$;
	public static String updateRefCompsConfirmDialogTitle$;
	public static String updateRefCompsDelayDialogText$;
	public static String updateRefCompsErrorDialogText$;
	public static String updateRefCompsErrorDialogTitle$;

	/**
	 * Zoom steps have a name and a hot key for each direction on both axes: eight fields in total.
	 */
	public static String verticalZoomDecreaseActionHotKey$;
	public static String verticalZoomDecreaseActionName$;
	public static String verticalZoomIncreaseActionHotKey$;
	public static String verticalZoomIncreaseActionName$;
	public static String horizontalZoomDecreaseActionHotKey$;
	public static String horizontalZoomDecreaseActionName$;
	public static String horizontalZoomIncreaseActionHotKey$;
	public static String horizontalZoomIncreaseActionName$;

	public static String welcomeDialogDontShowCheckbox$;
	public static String welcomeDialogTitle$;
	public static String welcomeDialogYesButton$;
	public static String welcomeDialogNoButton$;
	public static String welcomeDialogOKButton$;

	/**
	 * Wizard button and abort-confirmation texts are shared entries, separate from the texts for
	 * any single wizard.
	 */
	public static String wizardCancelButtonText$;
	public static String wizardCannotAbortText$;
	public static String wizardCannotAbortTitle$;
	public static String wizardConfirmAbortText$;
	public static String wizardConfirmAbortTitle$;
	public static String wizardFinishButtonText$;
	public static String wizardNextButtonText$;
	public static String wizardPreviousButtonText$;

	/**
	 * The axis scale labels are three for the x scale and three for the y scale. Each is a
	 * separate key, even where two of them look alike, such as xScalePTS$ and yScalePTS$.
	 */
	public static String xScaleHZ$;
	public static String xScalePPM$;
	public static String xScalePTS$;

	public static String yScaleNI$;
	public static String yScalePTS$;
	public static String yScaleSI$;

	public static String zoomDialogTitle$;
	public static String zoomDialogXAxisBorderTitle$;
	public static String zoomDialogYAxisBorderTitle$;
	public static String zoomDialogMaxZoomRadioButtonText$;
	public static String zoomDialogRangeRadioButtonText$;

	public static String zoomOutFullyActionHotKey$;
	public static String zoomOutFullyActionName$;

	public static String zoomToClusterNextHotKey$;
	public static String zoomToClusterNextName$;
	public static String zoomToClusterPrevHotKey$;
	public static String zoomToClusterPrevName$;

	/**
	 * This field is bound from the bundle in the same way as every other field.
	 */
	public static String unitTestString$;

	/**
	 * The block runs once, the first time the class is initialized. That happens on the first read
	 * of any field, and the JVM guards it, so all threads see the loaded values. All fields are
	 * declared above it without initializers, so nothing overwrites what NLS assigns. Giving a
	 * field an initializer would interfere: one declared before this block would be replaced by
	 * the bundle value, and one declared after it would replace the bundle value.
	 */
	static
	{
		// NLS turns the dotted base name into a resource path ending in .properties and tries
		// locale-suffixed variants of that name before the base file. It uses the class passed in
		// both to find the fields to fill and to get the class loader that locates the resource.
		NLS.initializeMessages("messages.en_US.common-messages", CommonMessages.class);
	}

	/**
	 * The private constructor means no instance can be created, so the static fields are the only
	 * way to use this class.
	 */
	private CommonMessages() {}
}
