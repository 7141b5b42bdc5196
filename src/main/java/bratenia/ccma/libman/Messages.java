/*
 * Holds the library manager's user-visible strings as public static fields that Eclipse NLS fills
 * from the libman message bundle. The plural and formatting helpers come from PluralText. Class
 * loading runs the static initializer, so the first read of any field, such as a menu name during
 * menu building, loads the whole catalog.
 */
package bratenia.ccma.libman;

import org.eclipse.osgi.util.NLS;

import bratenia.ccma.desktop.PluralText;

public class Messages extends PluralText
{
    // init catalog
    static
    {
        // NLS assigns each public static String field from the bundle key with the same name,
        // including the trailing $. Renaming a field therefore needs the matching key renamed in
        // the bundle.
        NLS.initializeMessages("messages.en_US.libman-messages", Messages.class);
    }

    // ------------------------------------------------------------------------
    // message slots
    // ------------------------------------------------------------------------

    public static String addCompsActionName$;
    /**
     * Strings under the addComps prefix.
     */
    public static String addCompsCancelledStatusBarText$;
    public static String addCompsCustomImportDelayTxt$;
    public static String addCompsRefCompsDelayTxt$;
    public static String addCompsSourceFailedMsg$;
    public static String addCompsAddedCompsMsg$;
    public static String addCompsReplacedMsg$;
    public static String addCompsRemovedMsg$;
    public static String addImportCompsSetCreatedMsg$;
    public static String addCompsSuccessDialogTitle$;
    public static String addCompsRefCompsDialogMsg$;
    public static String addCompsRefCompsDialogAndTxt$;
    public static String addCompsWarningDialogTitle$;
    public static String addCompsWizardTitle$;
    /**
     * Wizard step strings are grouped by step prefix (Wiz1, Wiz1b, Wiz2a, Wiz2b), and each group
     * holds its own title and summary.
     */
    public static String addCompsWiz1Title$;
    public static String addCompsWiz1Summary$;
    public static String addCompsWiz1BrateniaCompsRadioButton$;
    public static String addCompsWiz1BrateniaCompsLabelText$;
    public static String addCompsWiz1OtherImportsLabelText$;
    public static String addCompsWiz1OtherImportsRadioButton$;
    public static String addCompsWiz1NoSourcesTxt$;
    public static String addCompsWiz1NoCompoundsFoundTxt$;
    public static String addCompsWiz1NumCompsFoundTxt$;
    public static String addCompsWiz1DelayTxt$;
    public static String addCompsWiz1ChooserTitle$;
    public static String addCompsWiz1ChooserButtonTxt$;
    public static String addCompsWiz1ChooserAllFilterDesc$;
    public static String addCompsWiz1ChooserLegacyFilterDesc$;
    public static String addCompsWiz1UnknownSealedPackDialogMsg$;
    public static String addCompsWiz1UnknownSealedPackDialogTitle$;
    public static String addCompsWiz1UnknownSealedPackErrorMsg$;
    public static String addCompsWiz1bTitle$;
    public static String addCompsWiz1bSummary$;
    public static String addCompsWiz1bMergeReplaceLabelTxt$;
    public static String addCompsWiz1bMergeChoice$;
    public static String addCompsWiz1bReplaceChoice$;
    public static String addCompsWiz2aTitle$;
    public static String addCompsWiz2aSummary$;
    public static String addCompsWiz2aRefCompsLabel$;
    public static String addCompsWiz2aRefCompsTooManyWarning$;
    /**
     * The capital A in this name must match its bundle key exactly, because NLS matches keys by
     * name.
     */
    public static String addCompsWiz2ARefCompsRemovalWarning$;
    public static String addCompsWiz2aRefCompsAllInstalledInfo$;
    public static String addCompsWiz2bTitle$;
    public static String addCompsWiz2bSummary$;
    public static String addCompsWiz2bDescripText$;
    public static String addCompsWiz2bAddCompSetCheckbox$;
    public static String addCompsWiz2bCompPackTxt$;
    public static String addCompsWiz2bCompPackNameTxt$;
    public static String addCompsWiz2bLooseXCPDFilesTxt$;
    public static String addCompsWiz2bCompSetName$;
    public static String addCompsWiz2bCompSetNameTimestamp$;
    public static String addCompsWiz2bLegacySourcesTxt$;
    public static String addCompsWiz2bMissingSetNameTxt$;
    /**
     * Argument panel strings.
     */
    public static String argPanelMHzUnitText$;
    public static String csArgPanelUnknownSetName$;
    /**
     * Strings under the editCS and editSmartCS prefixes, including action names, hot keys and
     * undo/redo menu names.
     */
    public static String editCSAddedStatusMsg$;
    public static String editCSRemovedStatusMsg$;
    public static String editCSAlreadyContainsStatusMsg$;
    public static String editCSAddActionName$;
    public static String editCSAddToUndoMenuName$;
    public static String editCSAddToRedoMenuName$;
    public static String editSmartCSActionName$;
    public static String editSmartCSContextActionName$;
    public static String editSmartCSActionHotKey$;
    public static String editSmartCSUndoMenuName$;
    public static String editSmartCSRedoMenuName$;
    /**
     * The first entry here titles the export submenu inside the selected-compounds submenu of the
     * Library menu.
     */
    public static String exportCompExportFromSetMenuName$;
    public static String exportCompPackActionName$;
    public static String exportCompFilesActionName$;
    public static String exportCompDelayDialogText$;
    public static String exportCompNumSkippedFinishedDialogText$;
    public static String exportCompNumFailedFinishedDialogText$;
    public static String exportCompFinishedDialogTitle$;
    public static String exportCompUnknownPackName$;
    /**
     * Titles of the menu bar's top-level menus and of the selected-compounds submenu, read while
     * the menus are built.
     */
    public static String menuBarFileMenuName$;
    public static String menuBarEditMenuName$;
    public static String menuBarViewMenuName$;
    public static String menuBarLibraryMenuName$;
    public static String menuBarToolsMenuName$;
    public static String menuBarSelCompsSubMenuName$;
    public static String menuBarDebugMenuName$;
    /**
     * Strings under the newCS and newSmartCS prefixes.
     */
    public static String newCSRedoMenuName$;
    public static String newCSUndoMenuName$;
    public static String newCSDefaultCSName$;
    public static String newCSHotKey$;
    public static String newCSActionName$;
    public static String newSmartCSActionName$;
    public static String newSmartCSActionHotKey$;
    public static String newSmartCSUndoMenuName$;
    public static String newSmartCSRedoMenuName$;
    /**
     * Name of the exit action, which is added to the File menu only when not on Mac.
     */
    public static String exitLibManActionName$;
    /**
     * Strings under the removal and remove prefixes: dialog buttons, confirmations, status
     * messages and undo/redo menu names.
     */
    public static String removalDialogOKButtonText$;
    public static String removalDialogCancelButtonText$;
    public static String removeActionName$;
    public static String removeSelectedActionHotKey$;
    public static String removeSelectedActionName$;
    public static String removeUndoMenuName$;
    public static String removeRedoMenuName$;
    public static String removeCompsDelayText$;
    public static String removeCompsFromSetConfirmDialogText$;
    public static String removeCompsFromLibraryChoiceText$;
    public static String removeSetCompsFromLibraryChoiceText$;
    public static String removeCompSetActionName$;
    public static String removeCanceledStatusBarText$;
    public static String removeCompsFromLibraryConfirmDialogText$;
    public static String removeCompsFromLibraryConfirmDialogTitle$;
    public static String removeCompoundSetDialogText$;
    public static String removeCompSetConfirmDialogText$;
    /**
     * The spelling Tilte is part of the key name and has to stay in step with the bundle.
     */
    public static String removeCompSetConfirmDialogTilte$;
    public static String removeCompsFromLibraryStatusMsg$;
    public static String removeCompsFromSetStatusMsg$;
    public static String removeCompsFromSetUndoStatusMsg$;
    public static String removeCompSetStatusMsg$;
    public static String removeCompSetUndoStatusMsg$;
    public static String removeCombinedStatusMsg$;
    /**
     * Strings under the rename prefix.
     */
    public static String renameCSUndoMenuName$;
    public static String renameCSRedoMenuName$;
    /**
     * Rule panel button labels.
     */
    public static String rulePanelAddButtonText$;
    public static String rulePanelRemoveButtonText$;
    /**
     * Select-all and send-to-builder action names and hot keys.
     */
    public static String selectAllActionName$;
    public static String selectAllActionHotKey$;
    public static String sendToCompoundBuilderActionName$;
    public static String sendToCompoundBuilderActionHotKey$;
    public static String sendToCompoundBuilderErrorDialogTitle$;
    public static String sendToCompoundBuilderErrorDialogText$;
    /**
     * The spelling Acton is part of the key name and has to stay in step with the bundle.
     */
    public static String showRefEditorActonName$;
    /**
     * Smart set dialog strings.
     */
    public static String smartCSDialogDefaultCSName$;
    public static String smartCSDialogNameLabel$;
    public static String smartCSDialogMatchAllChoice$;
    public static String smartCSDialogMatchAnyChoice$;
    public static String smartCSDialogMHzText$;
    public static String smartCSDialogOKStatusText$;
    public static String smartCSDialogRestrictFreqCheckbox$;
    public static String smartCSDialogTitle$;
    public static String startRenameCSHotKey$;
    public static String startRenameCSActionName$;
    public static String startRenameCSContextActionName$;
    /**
     * Status bar formats. The compounds format takes the visible count and is pluralized. The
     * hidden format takes the previous text and the hidden count, and the selected format takes
     * the previous text and the selected count.
     */
    public static String statusBarCompoundsText$;
    public static String statusBarHiddenCompoundsText$;
    public static String statusBarSelectedCompoundsText$;
    public static String updateRefCompsActionName$;
    /**
     * Filled from the bundle like the other fields.
     */
    public static String unitTestString$;
    public static String welcomeDialogMainText$;

    // ------------------------------------------------------------------------
    // ctor
    // ------------------------------------------------------------------------

    // prevent instantiation
    private Messages()
    {
    }
}
