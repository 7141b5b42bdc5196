/*
 * Each field takes the bundle entry whose key equals its name, trailing dollar sign included, so
 * renaming a field means renaming its key; Eclipse NLS fills a field with no matching key with a
 * missing-message placeholder instead of failing. The first read of any field, as in PrefMode or
 * PrefManWindow, runs the static initializer before the value is returned.
 */
package bratenia.ccma.modes;

import bratenia.ccma.desktop.PluralText;

import org.eclipse.osgi.util.NLS;

/**
 * {@code Messages} holds the localized strings of the preferences mode,
 * loaded from the {@code messages.en_US.prefman-messages} bundle
 * by {@code NLS.initializeMessages}.
 */
public class Messages extends PluralText
{
    public static String closePrefManCommandOKActionName$;
    public static String closePrefManCommandCancelActionName$;
    public static String closePrefManCommandApplyDelayDialogMsg$;
    public static String customizerFilePanelTitle$;
    public static String customizerGraphPanelTitle$;
    public static String customizerRecentFilesLabelText$;
    public static String customizerSelectlineLabel$;
    public static String customizerSublineCheckbox$;
    public static String customizerComplineCheckbox$;
    public static String customizerOverlayLinesLabel$;
    public static String customizerUseZoomCheckboxText$;
    public static String fileLocPanelDirChooserTitle$;
    public static String fileLocPanelLastDirChoiceText$;
    public static String fileLocPanelStandardDirChoiceText$;
    public static String fileLocPanelTitle$;
    public static String generalAdvancedButtonText$;
    public static String generalWelcomeButtonText$;
    /**
     * Used as the display name of PrefMode.GENERAL, whose constructor throws if it is null or
     * blank.
     */
    public static String generalModeDisplayName$;
    public static String generalPrefsPanelAnimatedZoomLabelText$;
    public static String generalUpdatesAutoButtonText$;
    public static String generalUpdatesCheckButtonText$;
    public static String generalUpdatesPanelTitle$;
    public static String generalZoomingPanelTitle$;
    public static String generalZoomboxColorLabelText$;
    public static String libmanRefLocationPanelTitle$;
    public static String libmanRefLocationDirChooserTitle$;
    public static String modePanelEmptyLabelText$;
    public static String prefOverrideDialogTitle$;
    public static String prefOverrideDialogHeaderText$;
    public static String prefOverrideDialogOkStatusText$;
    /**
     * Shown by PrefManWindow.showSelectedPanel with OK severity when the model has unsaved changes
     * and no condition.
     */
    public static String applyChangesStatusText$;
    public static String processorFilePanelTitle$;
    public static String processorGraphPanelTitle$;
    public static String processorRecentFilesLabelText$;
    public static String processorSpectrumCheckboxText$;
    public static String processorUseZoomCheckboxText$;
    public static String processorCSILineLabel$;
    public static String processorOverlayLinesLabel$;
    public static String processorProcessingToolsLabel$;
    public static String profilerFilePanelTitle$;
    public static String profilerGraphPanelTitle$;
    public static String profilerOverlayLinesLabel$;
    public static String profilerRecentFilesLabelText$;
    public static String profilerSpectrumCheckboxText$;
    public static String profilerSublineCheckbox$;
    public static String profilerSumlineCheckbox$;
    public static String profilerUseZoomCheckboxText$;
    public static String profilerSelectionLineLabel$;
    public static String simulatorFilePanelTitle$;
    public static String simulatorGraphPanelTitle$;
    public static String simulatorRecentFilesLabelText$;
    public static String simulatorOverlayLinesLabel$;
    public static String simulatorSelectlineLabel$;
    public static String simulatorSublineCheckbox$;
    public static String simulatorSimlineCheckbox$;
    public static String simulatorUseZoomCheckboxText$;
    public static String unitTestString$;

    static{ NLS.initializeMessages("messages.en_US.prefman-messages", Messages.class); }

    /**
     * No instances are created; every value lives in the static fields.
     */
    private Messages() {}

}
