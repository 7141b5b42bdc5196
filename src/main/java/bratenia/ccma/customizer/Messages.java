/*
 * Holds the module's user-visible text as public static String fields filled from a properties
 * bundle. When the class is first initialized, its static block calls Eclipse NLS, which assigns
 * each field the value of the bundle key with exactly the same name, trailing "$" included. Other
 * classes, such as MainMenuBar, read the fields directly. The JVM guarantees the text is loaded
 * before any such read, because reading a static field from outside triggers class initialization
 * first. Nothing here formats, checks or caches the text beyond that one load.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.desktop.PluralText;

import org.eclipse.osgi.util.NLS;

/**
 * Language-specific text strings for the Customizer.
 * <p>
 * We use Eclipse string externalization to help build
 * different language versions of the Customizer. The actual strings are
 * in a language-specific properties file (messages.en_US.customizer-messages).
 */
@SuppressWarnings({"PMD.LongVariable"})
public final class Messages extends PluralText {

	// Redo and Undo fields come in pairs here, so adding another pair means adding both fields and
	// both keys. A key missing from the bundle leaves NLS's missing-message text in its field
	// rather than null.
	public static String addPeakRedoMenuName$;
	public static String addPeakUndoMenuName$;
	public static String addRegionClusterRedoMenuName$;
	public static String addRegionClusterUndoMenuName$;
	public static String adjustPeaksRedoMenuName$;
	public static String adjustPeaksUndoMenuName$;
	public static String adjustPeakCentersRedoMenuName$;
	public static String adjustPeakCentersUndoMenuName$;
	public static String adjustPeakHeightsRedoMenuName$;
	public static String adjustPeakHeightsUndoMenuName$;
	public static String adjustPeakWidthsRedoMenuName$;
	public static String adjustPeakWidthsUndoMenuName$;
	public static String adjustRegionClusterRedoMenuName$;
	public static String adjustRegionClusterUndoMenuName$;
	
	// NLS matches keys by field name only, so declaration order and these blank-line groupings
	// have no effect on loading.
	public static String authorDialogLabelText$;
	public static String authorDialogTitleText$;
	public static String authorDialogBadAuthorText$;

	// These fields are public and not final, so any code can overwrite them after loading. Because
	// a static field has only one copy per class loader, every later reader sees the change.
	public static String adjustTransformWindowsRedoMenuName$; 
	public static String adjustTransformWindowsUndoMenuName$; 
	public static String clearTransformWindowsRedoMenuName$;  
	public static String clearTransformWindowsUndoMenuName$;  
	public static String clearAllTransformWindowsActionName$;
	public static String clearSelectedTransformWindowsActionName$;
	public static String defaultTransformWindowsRedoMenuName$;
	public static String defaultTransformWindowsUndoMenuName$;
	public static String defaultTransformWindowsSelectedActionName$;
	public static String defaultTransformWindowsAllActionName$;
	public static String adjustTransformClearAllStatusBarMsg$;
	public static String adjustTransformClearStatusBarMsg$;
	public static String adjustTransformAdjustStatusBarMsg$;

	// Each value is plain text exactly as written in the bundle. This class performs no
	// placeholder substitution; that is left to whatever code reads the field.
	public static String centerPanelFrequencyWarningText$;
	public static String centerPanelSelectionLabelText$;
	public static String centerPanelPeakCenterLabelText$;
	public static String centerPanelPeakWidthLabelText$;
	public static String centerPanelPeakAmpLabelText$;
	public static String centerPanelPeakAreaLabelText$;
	public static String centerPanelRegionUpperLabelText$;
	public static String centerPanelRegionLowerLabelText$;
	public static String centerPanelRegionCenterLabelText$;
	public static String centerPanelRegionWidthLabelText$;
	public static String centerPanelEditButtonText$;
	// The value is not checked here for length or content; it is loaded like any other text.
	public static String centerPanelEditButtonMnemonic$;
	public static String centerPanelVariousWidthText$;

	// Hot key fields are Strings too and are loaded the same way as names. Nothing here parses
	// them, so a malformed value is not caught at load time.
	public static String closeCompoundFileActionName$;
	public static String closeCompoundFileActionHotKey$;

	public static String clusterNavPhSensitiveText$;
	public static String clusterNavNotPhSensitiveText$;
	
	public static String exitCustomizerActionName$;

	// Renaming any field breaks its link to the bundle unless the matching key in the properties
	// file is renamed to the same text.
	public static String compoundDetailsRedoMenuName$;
	public static String compoundDetailsUndoMenuName$;
	public static String compoundDetailsActionName$;
	public static String compoundDetailsTitleText$;
	public static String compoundDetailsGeneralTabTitleText$;
	public static String compoundDetailsAdvancedTabTitleText$;
	public static String compoundDetailsCommentTabTitleText$;
	public static String compoundDetailsNameLabelText$;
	public static String compoundDetailsAuthorLabelText$;
	public static String compoundDetailsUUIDLabelText$;
	public static String compoundDetailsGenerateButtonText$;
	public static String compoundDetailsTypeLabelText$;
	public static String compoundDetailsFrequencyLabelText$;
	public static String compoundDetailsConcentrationLabelText$;
	public static String compoundDetailsLastSaveLabelText$;
	// This field is held as plain text; no check of its content happens in this class.
	public static String compoundDetailsLastSaveDateFormat$;
	public static String compoundDetailsCCIDLabelText$;
	public static String compoundDetailsPHRangeLabelText$;
	public static String compoundDetailsPulseSequenceLabelText$;
	public static String compoundDetailsNameDescription$;
	public static String compoundDetailsAuthorDescription$;
	public static String compoundDetailsUUIDDescription$;
	public static String compoundDetailsTypeDescription$;
	public static String compoundDetailsFrequencyDescription$;
	public static String compoundDetailsConcentrationDescription$;
	public static String compoundDetailsLastSaveDescription$;
	public static String compoundDetailsCCIDDescription$;
	public static String compoundDetailsValidPHDescription$;
	public static String compoundDetailsPulseSequenceDescription$;

	// Field names act as case-sensitive keys, so a bundle key that differs from a field only in
	// letter case is treated as a separate key.
	public static String compoundDetailsBadNameText$;
	public static String compoundDetailsBadUUIDText$;
	public static String compoundDetailsBrateniaIDStatus$;
	public static String compoundDetailsDefaultNameText$;
	public static String compoundDetailsNameChangedDialogText$;
	public static String compoundDetailsNameChangedDialogTitle$;

	public static String compoundLinePopupSelectClusterMenuName$;
	public static String compoundLinePopupSelectPeakMenuName$;
	
	public static String customizerFrameCompTypeTitleFlag$;

	// The texts for this group are loaded together with all the others in the single
	// initialization pass; there is no lazy loading per group.
	public static String editPeaksDialogTitleText$;
	public static String editPeaksDialogSelectionLabelText$;
	public static String editPeaksDialogCenterLabelText$;
	public static String editPeaksDialogAmplitudeLabelText$;
	public static String editPeaksDialogWidthLabelText$;
	public static String editPeaksDialogSameWidthStatusText$;
	public static String editPeaksDialogAmpTooHighText$;
	public static String editPeaksDialogAmpTooLowText$;
	public static String editPeaksDialogCenterTooHighText$;
	public static String editPeaksDialogCenterTooLowText$;
	public static String editPeaksDialogWidthTooHighText$;
	public static String editPeaksDialogWidthTooLowText$;
	public static String editPeaksDialogNoVarsText$;

	// The name, hot key and tool tip of one action are separate fields, so each can change in the
	// bundle without affecting the others.
	public static String editPeaksActionName$;
	public static String editPeaksActionHotKey$;
	public static String editPeaksActionToolTip$;

	public static String editRegionClustersActionName$;
	public static String editRegionClustersActionHotKey$;
	public static String editRegionClustersActionToolTip$;
	public static String editRegionClustersDialogTitleText$;
	public static String editRegionClustersDialogUpperLabel$;
	public static String editRegionClustersDialogLowerLabel$;
	public static String editRegionClustersDialogCenterLabel$;
	public static String editRegionClustersDialogSelectionLabel$;

	public static String editTransformWindowActionName$; 
	public static String editTransformWindowActionHotKey$;

	// This is the largest group in the class, but its fields still come from the same single
	// bundle as every other field.
	public static String phSensitivitiesRedoMenuName$;
	public static String phSensitivitiesUndoMenuName$;
	public static String phSensitivitiesActionName$;
	public static String phSensitivitiesActionHotKey$;
	public static String phSensitivitiesCenterExpn$;
	public static String phSensitivitiesXformExpn$;
	public static String phSensitivitiesDialogTitleText$;
	public static String phSensitivitiesSetPointsButtonText$;
	public static String phSensitivitiesSetPointsButtonTooltip$;
	public static String phSensitivitiesOptimizeButtonText$;
	public static String phSensitivitiesOptimizeButtonTooltip$;
	public static String phSensitivitiesSnapCheckBoxText$;
	public static String phSensitivitiesSnapCheckBoxTooltip$;
	public static String phSensitivitiesAcceptButtonText$;
	public static String phSensitivitiesCancelButtonText$;
	public static String phSensitivitiesMorePointsStatus$;
	public static String phSensitivitiesOptimizeNowStatus$;
	public static String phSensitivitiesAcceptNowStatus$;
	public static String phSensitivitiesNoOverlayStatus$;
	public static String phSensitivitiesReadingPointsDelayText$;
	public static String phSensitivitiesOptimizingDelayText$;
	public static String phSensitivitiesCantReadPointsText$;
	public static String phSensitivitiesRegionsNotAllowedText$;
	public static String phSensitivitiesBadPhRangeText$;
	public static String phSensitivitiesBadNumClustersText$;
	public static String phSensitivitiesWarningDialogTitle$;
	public static String phSensitivitiesFileChooserTitle$;
	public static String phSensitivitiesFileChooserApprove$;
	public static String phSensitivitiesChartTitleText$;
	public static String phSensitivitiesCenterLineTitle$;
	public static String phSensitivitiesXformLinesTitle$;
	public static String phSensitivitiesOrigCenterTitle$;
	public static String phSensitivitiesDataPointsTitle$;
	public static String phSensitivitiesClusterTabText$;
	public static String phSensitivitiesXAxisTitle$;
	public static String phSensitivitiesYAxisTitle$;

	public static String phcFinderClusterCenterExpnText$;
	public static String phcFinderXformBoundExpnText$;

	// Title and Text fields are separate keys, so either can be changed in the bundle alone.
	public static String generateClusterRedoMenuName$;
	public static String generateClusterUndoMenuName$;
	public static String generateClusterActionName$;
	public static String generateClusterActionHotKey$;
	public static String generateClusterDelayDialogText$;
	public static String generateClusterMaxPeaksText$;
	public static String generateClusterMaxPeaksTitle$;
	public static String generateClusterNoPeaksText$;
	public static String generateClusterNoPeaksTitle$;
	public static String generateClusterTooWideText$;
	public static String generateClusterTooWideTitle$;

	public static String graphPopupMenuAddPeakItemName$;
	// The bundle key must carry this field's exact spelling, because NLS looks up the field name
	// as it stands.
	public static String graphPopupMenyAddRegionClusterItemName$;

	public static String graphStatusLinesClusterIDText$;	
	public static String graphStatusLinesClustersText$;	
	public static String graphStatusLinesPeaksText$;	
	public static String graphStatusLinesCenterText$;	
	public static String graphStatusLinesCompLineAreaText$;
	public static String graphStatusLinesPhSensitiveText$;	
	
	public static String groupPeaksRedoMenuName$;
	public static String groupPeaksUndoMenuName$;
	public static String groupPeaksActionName$;
	public static String groupPeaksShortActionName$;
	public static String groupPeaksActionHotKey$;

	public static String importCompoundFileActionName$;
	public static String importCompoundFileFileChooserTitle$;
	public static String importCompoundFileFileChooserOKButtonText$;
	public static String importCompoundFileFileDialogChooserTitle$;
	public static String importCompoundFileFileDialogChooserOKButtonText$;
	public static String importCompoundFileFileDialogChooserFilterText$;
	public static String importCompoundFileEnvDialogTitle$;
	public static String importCompoundFileEnvDialogText$;
	public static String importCompoundFileEnvDialogSpectrumRadioButtonText$;
	public static String importCompoundFileEnvDialogDefaultRadioButtonText$;
	public static String importCompoundFileSimulatingText$;
	public static String importCompoundFileSnapshotDialogTitle$;
	public static String importCompoundFileSnapshotDialogOKButtonText$;

	public static String legendPeakCompoundLineDescText$;
	public static String legendRegionCompoundLineDescText$;
	public static String legendCompoundLineLabel$;
	public static String legendSelectionLineDescText$;
	public static String legendSelectionLineLabel$;

	public static String manageClusterIDsActionName$;
	public static String manageClusterIDsDialogLabelText$;
	public static String manageClusterIDsDialogTitle$;
	public static String manageClusterIDsListCellPeakText$;
	public static String manageClusterIDsListCellRegionText$;
	public static String manageClusterIDsListCellText$;
	public static String manageClusterIDsListCellWasText$;
	public static String manageClusterIDsRedoMenuName$;
	public static String manageClusterIDsUndoMenuName$;
	public static String manageClusterIDsStatusBarText$;

	// All eight menuBar fields are read by MainMenuBar. The compound menu name is read only when
	// that submenu is first created, and the debug menu name only in debug mode.
	public static String menuBarFileMenuName$;
	public static String menuBarFileMenuExportSubmenuName$;
	public static String menuBarEditMenuName$;
	public static String menuBarViewMenuName$;
	public static String menuBarCompoundMenuName$;
	public static String menuBarTransformWindowMenuName$;
	public static String menuBarToolsMenuName$;
	public static String menuBarDebugMenuName$;

	// Adding a field without a bundle entry still compiles; the gap shows only at run time, as
	// missing-message text in the UI.
	public static String openCompoundFileDelayDialogText$;
	public static String openCompoundFileFileChooserTitle$;
	public static String openCompoundFileOpenActionHotKey$;
	public static String openCompoundFileOpenActionName$;
	public static String openCompoundFileRecentActionName$;
	public static String openCompoundFileNewPeakBasedActionHotKey$;
	public static String openCompoundFileNewPeakBasedActionName$;
	public static String openCompoundFileNewRegionBasedActionHotKey$;
	public static String openCompoundFileNewRegionBasedActionName$;

	public static String optimizePeaksRedoMenuName$;
	public static String optimizePeaksUndoMenuName$;
	public static String optimizePeaksActionName$;
	public static String optimizePeaksShortActionName$;
	public static String optimizePeaksActionHotKey$;
	public static String optimizePeaksDelayDialogText$;
	public static String optimizePeaksMaxPeaksText$;
	public static String optimizePeaksMaxPeaksTitle$;
	public static String optimizePeaksBadOptimizationText$;
	public static String optimizePeaksBadOptimizationTitle$;

	public static String peakBrowserPanelClustersLabelText$;
	public static String peakBrowserPanelPeaksLabelText$;

	public static String regionBrowserPanelClustersLabelText$;
	public static String regionBrowserPanelClusterCellText$;

	public static String removePeaksRedoMenuName$;
	public static String removePeaksUndoMenuName$;
	public static String removePeaksActionName$;
	public static String removePeaksActionHotKey$;

	// A bundle key with no matching field here is not bound to anything, so removing a field
	// leaves its key unused.
	public static String removeRegionClustersActionName$;
	public static String removeRegionClustersRedoMenuName$;
	public static String removeRegionClustersUndoMenuName$;
	public static String removeRegionClustersActionHotKey$;

	public static String saveCompoundFileFileChooserTitle$;
	public static String saveCompoundFileDelayDialogText$;
	public static String saveCompoundFileSaveActionHotKey$;
	public static String saveCompoundFileSaveActionName$;
	public static String saveCompoundFileSaveAsActionName$;
	public static String saveCompoundFileAskDetailsDialogTitle$;
	public static String saveCompoundFileAskDetailsDialogText$;

	public static String selectAllActionName$;
  	public static String selectAllPeaksActionHotKey$;
	public static String selectRegionSelectActionName$;

	// Class initialization runs under the JVM's initialization lock, so threads that first touch
	// these fields at the same time all see the loaded values.
	public static String statusBarPeaksText$;
	public static String statusBarClustersText$;

	public static String toggleAddPeakModeOnActionName$;
	public static String toggleAddPeakModeOffActionName$;
	public static String toggleAddRegionModeOnActionName$;
	public static String toggleAddRegionModeOffActionName$;
	public static String toggleAddModeActionHotKey$;
	public static String toggleAddPeakModeIntroduceTitle$;
	public static String toggleAddPeakModeIntroduceText$;
	public static String toggleAddRegionModeIntroduceTitle$;
	public static String toggleAddRegionModeIntroduceText$;
	public static String toggleClusterNavigatorActionName$;
	public static String toggleOverlayDelayDialogText$;
	public static String toggleOverlayMismatchedFrequencyTitle$;
	public static String toggleOverlayMismatchedFrequencyText$;
	public static String toggleSelectionModeActionName$;
	public static String toggleSelectionModeActionHotKey$;
	public static String toggleSelectionModeClusterStatusBarText$;
	public static String toggleSelectionModePeakStatusBarText$;

	public static String transformWindowDialogTitleText$;
	public static String transformWindowDialogCenterText$;
	public static String transformWindowDialogNoWindowLabelText$;
	public static String transformWindowDialogLimitLabelText$;
	public static String transformWindowDialogAndText$;
	public static String transformWindowDialogCenterNotIncludedText$;


	public static String unitTestString$;

	// The static block below passes a dotted base name together with this class. NLS treats that
	// name as a classpath resource path and looks for locale-specific variants before the base
	// file.
	public static String welcomeDialogMainText$;
	public static String welcomeDialogSampleText$;

	static {
		/* Initialize resource bundle. */
		NLS.initializeMessages("messages.en_US.customizer-messages", Messages.class); //$NON-NLS-1$
	}

	// The private constructor and the final modifier together prevent instances and subclasses.
	// Every member is static, so no instance is ever needed.
	private Messages() {
		// not allowed
	}

}
