/*
 * Declares one public static String per message key of the Reference editor's catalog. When the
 * class is first loaded, Eclipse NLS assigns each field the text of the catalog entry with the
 * same name, so callers read the fields directly.
 */
package bratenia.ccma.metacompound;

import org.eclipse.osgi.util.NLS;

import bratenia.ccma.desktop.PluralText;

/**
 * Static message slots of the Reference editor, filled from its message catalog when the class
 * loads; names ending in $ are keys.
 */
public class Messages extends PluralText
{
    /**
     * Static initializers run in textual order, so the fields below must keep no initializers, or
     * they would overwrite what NLS set here.
     */
    static
    {
        // The bundle name is a resource path. NLS matches entries to fields by exact name, so
        // renaming a field without renaming its key leaves that field unmatched.
        NLS.initializeMessages("messages.en_US.metacompound-messages", Messages.class);
    }

    /**
     * Each field name, including the trailing $, must equal its catalog key.
     */
    public static String mCompPanelBrateniaIDStatus$;
    public static String mCompPanelCasLabelText$;
    public static String mCompPanelCcidLabelText$;
    public static String mCompPanelFormulaLabelText$;
    public static String mCompPanelInchiLabelText$;
    public static String mCompPanelIupacLabelText$;
    public static String mCompPanelMatchesCustomStatus$;
    public static String mCompPanelMatchesNoneStatus$;
    public static String mCompPanelNameLabelText$;
    public static String mCompPanelOptInfoBorderTitle$;
    public static String mCompPanelOverridesSystemStatus$;
    public static String mCompPanelReqInfoBorderTitle$;
    public static String mCompPanelRequireMissingStatus$;
    public static String mCompPanelSavedImageOutsideStatus$;
    public static String mCompPanelSavedOutsideStatus$;
    public static String mCompPanelSmilesLabelText$;
    public static String mCompPanelStructureChooserFilterDesc$;
    public static String mCompPanelStructureChooserTitle$;
    public static String mCompPanelStructureMissingStatus$;
    public static String mCompPanelWeightLabelText$;
    public static String openMetaCompoundDelayDialogText$;
    public static String openMetaCompoundFileChooserTitle$;
    public static String openMetaCompoundNewActionHotKey$;
    public static String openMetaCompoundNewActionName$;
    public static String openMetaCompoundOpenActionHotKey$;
    public static String openMetaCompoundOpenActionName$;
    public static String saveMetaCompoundDelayDialogText$;
    public static String saveMetaCompoundFileChooserTitle$;
    public static String saveMetaCompoundIntroduceText$;
    public static String saveMetaCompoundIntroduceTitle$;
    public static String saveMetaCompoundSaveActionHotKey$;
    public static String saveMetaCompoundSaveActionName$;
    public static String saveMetaCompoundSaveAsActionName$;
    public static String refEditorFileMenuName$;
}
