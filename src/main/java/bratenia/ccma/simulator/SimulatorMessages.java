/*
 * Holds the simulator's localized texts as public static String fields, which the class
 * initializer fills from a message bundle through Eclipse NLS. It inherits the formatting helpers
 * used in this package, such as printf, singular and plural, from PluralText. Callers read a field
 * directly, for example menuBarFileMenuName$, and pass format texts to printf with their
 * arguments. All state is in these static fields, set once at class initialization, so the first
 * read of any field triggers the load.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.desktop.PluralText;

import org.eclipse.osgi.util.NLS;

/** This class supports the I18N for the simulator. Plural translations included. */
public final class SimulatorMessages extends PluralText
{

    /**
     * NLS.initializeMessages reads the named bundle and, by reflection, assigns each key's value
     * to the static field of the same name. It runs once, when the class is initialized, so every
     * field is filled before any caller can read it. NLS reports a field whose key the bundle
     * lacks and fills it with a placeholder. Renaming a field without renaming its key therefore
     * changes what users see.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages("messages.en_US.simulator-messages", SimulatorMessages.class);
    }

    /**
     * The private constructor keeps this a holder of static texts only.
     */
    private SimulatorMessages()
    {
        // Do not instantiate
    }

    /**
     * Each field is matched to a bundle key by its exact name, including the trailing $. The
     * fields must stay public, static and not final for NLS to assign them.
     */
    public static String addSpinDefinitionRedoMenuName$;

    public static String addSpinDefinitionUndoMenuName$;

    public static String addSpinSystemActionName$;

    public static String addSpinSystemRedoMenuName$;

    public static String addSpinSystemUndoMenuName$;

    public static String addJModifierActionName$;

    public static String addJModifierActionToolTip$;

    public static String addJModifierActionHotKey$;

    public static String addJModifierRedoMenuName$;

    public static String addJModifierUndoMenuName$;

    public static String adjustCentersRedoMenuName$;

    public static String adjustCentersUndoMenuName$;

    public static String adjustCentersAndScalingFactorRedoMenuName$;

    public static String adjustCentersAndScalingFactorUndoMenuName$;

    public static String adjustScalingFactorRedoMenuName$;

    public static String adjustScalingFactorUndoMenuName$;

    public static String adjustWidthRedoMenuName$;

    public static String adjustWidthUndoMenuName$;

    public static String allTabLabelText$;

    public static String allTabContentText$;

    public static String allTabContentEmptyText$;

    public static String closeSimulationActionHotKey$;

    public static String closeSimulationActionName$;

    public static String exitSimulatorActionName$;

    public static String clusterNavigatorTitle$;

    public static String clusterNavHoverTitle$;

    public static String clusterNavSpinSysHoverTitle$;

    public static String definitionTabCenterLabelText$;

    public static String definitionTabJumpToolTip$;

    public static String definitionTabJModifiersLabelText$;

    public static String definitionTabProtonsLabelText$;

    public static String definitionTabTitleLabelText$;

    public static String definitionTabWidthLabelText$;

    public static String definitionTabSplitText$;

    public static String definitionTabCouplingText$;

    public static String definitionTabPlainTabText$;

    public static String definitionTabHighlightTabText$;

    public static String definitionTabAddJModifierButtonText$;

    public static String definitionTabAddJModifierButtonMnemonic$;

    public static String definitionTabEditJModifierButtonText$;

    public static String definitionTabEditJModifierButtonMnemonic$;

    public static String definitionTabRemoveJModifierButtonText$;

    public static String definitionTabRemoveJModifierButtonMnemonic$;

    public static String detailPaneFreqLabelText$;

    public static String detailPanelNumTransitionsLabelText$;

    public static String detailPanelNumTransitionsContentText$;

    public static String detailPanelNumJModifiersLabelText$;

    public static String detailPaneNumSpinSysLabelText$;

    public static String detailPaneTitleLabelText$;

    public static String detailPaneBadFreqWarningText$;

    public static String detailPaneFreqLockedWarningText$;

    public static String editJModifierActionName$;

    public static String editJModifierActionToolTip$;

    public static String editJModifierRedoMenuName$;

    public static String editJModifierUndoMenuName$;

    public static String editFrequencyRedoMenuName$;

    public static String editFrequencyUndoMenuName$;

    public static String editJValueRedoMenuName$;

    public static String editJValueUndoMenuName$;

    public static String editProtonsRedoMenuName$;

    public static String editProtonsUndoMenuName$;

    public static String frequencySimLinePopupMenuSelectDefMenuItemName$;

    public static String statusBarSpinSysText$;

    public static String graphStatusLinesSpinSystemText$;

    public static String graphStatusLinesSpinDefsText$;

    public static String graphStatusLinesCenterText$;

    public static String graphStatusLinesSumlineAreaText$;

    public static String groupJModifierActionName$;

    public static String groupJModifierRedoMenuName$;

    public static String groupJModifierUndoMenuName$;

    public static String ungroupJModifierActionName$;

    public static String ungroupJModifierRedoMenuName$;

    public static String ungroupJModifierUndoMenuName$;

    public static String jModifierDialogAddTitle$;

    public static String jModifierDialogEditTitle$;

    public static String jModifierDialogJValueLabelText$;

    public static String jModifierDialogUncoupledRadioButtonText$;

    public static String jModifierDialogSplitCountLabelText$;

    public static String jModifierDialogCoupledRadioButtonText$;

    public static String jModifierDialogToLabelText$;

    public static String jModifierDialogUsingLabelText$;

    public static String jModifierDialogToComboBoxRendererText$;

    public static String jModifierDialogUsingComboBoxCurrentSplitText$;

    public static String jModifierDialogUsingComboBoxNewSplitText$;

    public static String jModifierDialogUsingComboBoxSplitText$;

    public static String jModifierListPopupAddJModifierText$;

    public static String jModifierListPopupEditJModifierText$;

    public static String jModifierListPopupRemoveJModifierText$;

    public static String jModifierListPopupUncoupleJModifierText$;

    public static String jModifierListPopupUngroupJModifierText$;

    public static String jModifierListPopupGroupJModifierText$;

    public static String jvaluesDraggerUndisplayableLabelText$;

    public static String jvaluesDraggerCouplingLabelText$;

    public static String jvaluesDraggerSplitLabelText$;

    public static String jvaluesDraggerHzValueText$;

    /**
     * The legend panel formats this text through printf with the spin count from getSpinCount(-1)
     * and shows it as the sim line entry's description.
     */
    public static String legendSimLineDescriptionText$;

    public static String legendSimLineLabel$;

    /**
     * The legend panel uses this text in two forms. It uses singular(...) when exactly one
     * definition is selected, formatted with that definition, and plural(...) otherwise, formatted
     * with the count. So three selected definitions give the plural text with 3, and an empty
     * selection also takes the plural form, with 0.
     */
    public static String legendSelectionLineDescriptionText$;

    public static String legendSelectionLineLabel$;

    /**
     * Read only when the menu bar builds its Debug menu, which happens only in debug mode.
     */
    public static String menuBarDebugMenuName$;

    public static String menuBarEditMenuName$;

    /**
     * The menuBar...MenuName$ fields each title one ColumnMenu that the menu bar builds: File,
     * Edit, Simulation, Tools and View.
     */
    public static String menuBarFileMenuName$;

    /**
     * Titles the export submenu under File, which is enabled only while a spin system exists.
     */
    public static String menuBarFileMenuExportSubmenuName$;

    public static String menuBarSimulationMenuName$;

    public static String menuBarToolsMenuName$;

    public static String menuBarViewMenuName$;

    public static String openSimulationNewActionHotKey$;

    public static String openSimulationNewActionName$;

    public static String openSimulationDefaultNewFilename$;

    public static String openSimulationFileDelayDialogText$;

    public static String openSimulationFileFileChooserTitle$;

    public static String openSimulationFileOpenActionHotKey$;

    public static String openSimulationFileOpenActionName$;

    public static String openSimulationFileOpenRecentActionName$;

    public static String reassignSpinDefRedoMenuName$;

    public static String reassignSpinDefUndoMenuName$;

    public static String reassignSpinDefActionName$;

    public static String reassignSpinDefPopupName$;

    public static String reassignSpinDefDlgTitle$;

    public static String reassignSpinDefDlgMainText$;

    public static String reassignSpinDefDlgNewDefText$;

    public static String reassignSpinDefDlgCoupledText$;

    public static String reassignSpinDefDlgSpinSysText$;

    public static String reassignSpinDefDlgBrokenCouplngsMsg$;

    public static String reassignSpinDefDlgOkProceedMsg$;

    public static String removeJModifierActionName$;

    public static String removeJModifierActionToolTip$;

    public static String removeJModifierRedoMenuName$;

    public static String removeJModifierUndoMenuName$;

    public static String removeSpinDefinitionActionName$;

    public static String removeSpinDefinitionPopupName$;

    public static String removeSpinDefinitionRedoMenuName$;

    public static String removeSpinDefinitionUndoMenuName$;

    public static String removeSpinDefinitionActionHotKey$;

    public static String removeSpinSystemActionName$;

    public static String removeSpinSystemRedoMenuName$;

    public static String removeSpinSystemUndoMenuName$;

    public static String saveSimulationFileDelayDialogText$;

    public static String saveSimulationFileFileChooserTitle$;

    public static String saveSimulationFileSaveActionHotKey$;

    public static String saveSimulationFileSaveActionName$;

    public static String saveSimulationFileSaveAsActionName$;

    public static String selectAllActionHotKey$;

    public static String selectAllActionName$;

    public static String simulationWarningTitle$;

    public static String simulationWarningText$;

    public static String simulationWarningShortText$;

    public static String simPanelSideBarName$;

    public static String spinSystemPanelNumSpinsLabelText$;

    public static String spinSystemPanelSpinSystemLabelText$;

    public static String toggleJValuesDraggerActionName$;

    public static String toggleSpinNavigatorActionName$;

    public static String toggleAddSpinDefModeOnActionName$;

    public static String toggleAddSpinDefModeOffActionName$;

    public static String toggleAddModeActionHotKey$;

    public static String toggleAddModeIntroduceTitle$;

    public static String toggleAddModeIntroduceText$;

    public static String uncoupleJModifierActionName$;

    public static String uncoupleJModifierRedoMenuName$;

    public static String uncoupleJModifierUndoMenuName$;

    /**
     * The menu bar sets both zoom-to-cluster names as the text of its accelerator items in the
     * zoom submenu, overriding the actions' own names.
     */
    public static String zoomToClusterNextName$;

    public static String zoomToClusterPrevName$;

    public static String unitTestString$;

    public static String welcomeDialogMainText$;

    public static String welcomeDialogSampleText$;
}
