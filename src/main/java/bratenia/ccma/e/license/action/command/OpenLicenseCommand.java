package bratenia.ccma.e.license.action.command;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.OpenCommand;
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
import bratenia.util.command.Command;

import com.google.common.collect.ImmutableMap;

import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.JFileChooser;

/**
 * Implements the "open license" command.
 */
public class OpenLicenseCommand extends OpenCommand
{
    // Static factory methods

    public static OpenLicenseCommand create(final LicManApplication licManDoc)
    {
        // The "new.license" flag makes chooseFile skip the file dialog and openDocument reset the
        // chart.
        return new OpenLicenseCommand(licManDoc, new LaunchParams(ImmutableMap.<String, Object>of("new.license",
                true)));
    }

    // Constructors

    public OpenLicenseCommand(final AutosaveController ctl, final LaunchParams params)
    {
        super(ctl, params);
    }

    // Instance methods: OpenCommand abstract methods

    @Override
    protected ConfirmingFileChooser createFileChooser()
    {
        final ConfirmingFileChooser chooser = FileChooser.openFileChooser(getApp().getSavePersister());

        // init
        chooser.setDialogTitle(LicManMessages.openLicenseFileChooserTitle$);
        // Only files can be chosen; directories are never returned as a license.
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // set the native filter (if applicable)
        chooser.addChoosableFilter(FileChooser.cnxLicFilter);

        // set the fallback filter
        ((PathFileChooser) chooser).setFilter(FileChooser.cnxLicFilter);

        // Both the native and the fallback filter restrict choices to license files.
        return chooser;
    }

    @Override
    protected void promptSaveBeforeOpen()
    {
        // No save prompt when the current license is still default, so opening over a blank
        // license is quiet.
        if (!getApp().getChart().isDefault()) {
            super.promptSaveBeforeOpen();
        }
    }

    @Override
    protected Command createCloseCommand()
    {
        // False here means the close is part of an open, not of quitting the application.
        return new ApplyLicenseTask(getApp(), false);
    }

    @Override
    protected String getFileName()
    {
        // A new license has no file to load, so no delay dialog text is given.
        return getParams().isNewLicense() ? null : LicManMessages.openLicenseDelayDialogText$;
    }

    @Override
    protected Command createSaveCommand()
    {
        return new SaveLicenseCommand(getApp(), false);
    }

    @Override
    protected Path chooseFile()
    {
        // if the license is new, then use the "virtual" file path
        if (getParams().isNewLicense()) {
            // VIRTUAL_FILE_PATH marks a document with no real file; LicenseFileSync later swaps it
            // for a name built from the licensee.
            return VIRTUAL_FILE_PATH;
        }

        // otherwise, allow the user to choose a file to open
        return super.chooseFile();
    }

    @Override
    protected boolean openDocument(final Path file)
    {
        boolean result = false;
        final LicenseSettings doc = getApp().getChart();

        // if it's a new license, create a fresh instance
        if (getParams().isNewLicense()) {
            // The existing chart is reused; reset clears it in place, not by replacement.
            doc.reset();
            result = true;
        }

        // otherwise, read the license from the user-chosen file
        else {
            final LicenseConverter licConverter = new LicenseConverter();
            // The read result is cast to License; a read that returns null counts as a failed
            // open.
            final License lic = (License) licConverter.read(file);

            result = (lic != null);

            if (result) {
                // The chart is changed only after a successful read, so a failed open leaves the
                // old license in place.
                doc.setLicense(lic);
            }
        }

        return result;
    }

    @Override
    protected void updateDocumentState(final Path path)
    {
        if (getParams().isNewLicense()) {
            // reset the state of the new license
            final LicenseSettings doc = getApp().getChart();

            // A new license starts editable and unmodified, so closing it straight away does not
            // prompt to save.
            doc.setReadOnly(false);
            doc.setModified(false);
            doc.setReadOnly(false);
        }

        // otherwise the superclass impl is fine
        else {
            // Opened files take their read-only and modified state from the superclass.
            super.updateDocumentState(path);
        }
    }

    // Instance methods: other

    protected LaunchParams getParams()
    {
        // Valid only when the constructor got LaunchParams, which its signature requires.
        return (LaunchParams) super.getFileSource();
    }

    protected LicManApplication getApp()
    {
        return (LicManApplication) super.getController();
    }

    @Override
    protected AutosaveController getController()
    {
        return getApp();
    }

    @Override
    protected LaunchParams getFileSource()
    {
        return getParams();
    }

    // Nested types

    /**
     * The New License action.
     */
    public static class NewLicenseAction extends DelegatingAction
    {
        public NewLicenseAction(final ActionListener listener)
        {
            super(listener);

            // initialize the action properties
            super.name = LicManMessages.openLicenseNewActionName$;
            super.actionCommandKey = "new-license-command";
            super.iconName = "/graphics/icons/common/24x24/new.png";
            super.acceleratorKey = GuiUtils.getKeyStroke(LicManMessages.openLicenseNewActionHotKey$);

            applyPending();
        }
    }

    /**
     * The Open License action.
     */
    public static class OpenLicenseAction extends DelegatingAction
    {
        public OpenLicenseAction(final ActionListener listener)
        {
            super(listener);

            // initialize the action properties
            super.name = LicManMessages.openLicenseOpenActionName$;
            // This key must match the command the listener handles; it is spelled "licence" here,
            // unlike the others.
            super.actionCommandKey = "open-licence-command";
            super.iconName = "/graphics/icons/common/24x24/open.png";
            super.acceleratorKey = GuiUtils.getKeyStroke(LicManMessages.openLicenseOpenActionHotKey$);

            // Applies the properties above; must stay last in the constructor.
            applyPending();
        }
    }
}
