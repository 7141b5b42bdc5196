/*
 * Writes the license settings to a file chosen by the user. createDataSource builds a save chooser
 * that starts at the given path and filters for license files. writeFile converts the settings
 * with toLicense(true), writes the result through LicenseConverter, and on success records the
 * license's issue date as the save date. getContext and getApp share one LicManApplication taken
 * from the superclass context. The nested Save and Save As actions only set their display
 * properties.
 */
package bratenia.ccma.e.license.action.command;

import bratenia.ccma.document.command.SaveTask;
import bratenia.ccma.a.c.prefman.PrefManContext;
import bratenia.ccma.license.LicenseConverter;
import bratenia.ccma.license2.License;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

import java.awt.event.ActionListener;
import java.nio.file.Path;

/**
 * Implements the "save license" command.
 */
public class SaveLicenseCommand extends SaveTask 
{
    // Constructors

    public SaveLicenseCommand(final LicManApplication doc, final boolean silent)
    {
        super(doc, silent);
    }

    // Instance methods: SaveTask abstract methods

    @Override
    protected ConfirmingFileChooser createDataSource(final Path file)
    {
        // The chooser is bound to the application's save persister.
        final ConfirmingFileChooser chooser = FileChooser.saveFileChooser(getApp().getSavePersister());

        // initialize the chooser
        chooser.setSelectedPath(file);
        chooser.setDialogTitle(LicManMessages.saveLicenseFileChooserTitle$);

        // set the native filter
        chooser.addChoosableFilter(FileChooser.cnxLicFilter);

        // set the fallback filter
        ((PathFileChooser) chooser).setFilter(FileChooser.cnxLicFilter);

        // Setting the filter both ways covers native choosers and the PathFileChooser fallback;
        // the cast assumes the chooser is a PathFileChooser.
        return chooser;
    }

    @Override
    protected String getWriterName()
    {
        return LicManMessages.saveLicenseDelayDialogText$;
    }

    @Override
    protected boolean canSave()
    {
        // Saving is never refused on the settings' state.
        return true;
    }


    @Override
    protected boolean writeFile(final Path file)
    {
        // convert the doc to a License instance
        GraphicsThreads.checkGraphicsThread(false);

        final LicManApplication licDoc = getApp();
        final LicenseSettings doc = licDoc.getChart();
        boolean result = false;
        // A null from toLicense means the settings cannot form a valid license.
        final License lic = doc.toLicense(true);

        if (lic != null) {
            final LicenseConverter converter = new LicenseConverter();

            // If the write fails, result stays false and the save date is left unchanged.
            result = converter.write(lic, file);

            if (result) {
                // The save date comes from the converted license's issue date, not from the time
                // of writing.
                doc.setSaveDate(lic.getIssueDate());
            }
        }
        else {
            // Throws an unchecked exception rather than returning false, so an invalid license
            // does not surface as an ordinary failed save.
            throw new IllegalStateException("ERROR: cannot save an invalid license!");
        }

        return result;
    }

    @Override
    protected PrefManContext getContext()
    {
        // The context is the application itself.
        return getApp();
    }

    // Instance methods: other

    protected LicManApplication getApp()
    {
        // Calls super.getContext instead of the override above, which calls getApp, so the two
        // methods do not recurse into each other.
        return (LicManApplication) super.getContext();
    }

    // Nested types

    /**
     * The Save License action.
     */
    public static class SaveLicenseAction extends DelegatingAction
    {
        public SaveLicenseAction(final ActionListener listener)
        {
            super(listener);

            // initialize the action properties
            super.name = LicManMessages.saveLicenseSaveActionName$;
            // Only Save has an accelerator; Save As gets none.
            super.acceleratorKey = GuiUtils.getKeyStroke(LicManMessages.saveLicenseSaveActionHotKey$);
            super.actionCommandKey = "save-license-command";
            super.iconName = "/graphics/icons/common/24x24/save.png";

            // applyPending runs last, after every property field has been assigned.
            applyPending();
        }
    }

    /**
     * The Save As License action.
     */
    public static class SaveAsLicenseAction extends DelegatingAction
    {
        public SaveAsLicenseAction(final ActionListener listener)
        {
            super(listener);

            // initialize the action properties
            super.name = LicManMessages.saveLicenseSaveAsActionName$;
            super.actionCommandKey = "save-as-license-command";
            super.iconName = "/graphics/icons/common/24x24/save.as.png";

            applyPending();
        }
    }
}
