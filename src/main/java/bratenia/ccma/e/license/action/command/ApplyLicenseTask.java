/*
 * Closes the license document, treating every close as needing a save whose save step is a
 * non-silent SaveLicenseCommand. The save prompt is skipped while the license settings are still
 * at their defaults, and the close itself resets those settings.
 */
package bratenia.ccma.e.license.action.command;

import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.CloseCommand;
import bratenia.ccma.licman.LicManApplication;
import bratenia.util.command.Command;

/**
 * Closes the license document.
 */
public final class ApplyLicenseTask extends CloseCommand
{
    // Constructors

    public ApplyLicenseTask(final AutosaveController ctl, final boolean quitting)
    {
        super(ctl, quitting);
    }

    // Instance methods: CloseCommand abstract methods

    @Override
    protected void doClose()
    {
        // Resets the settings object returned by getChart, the same one the save and change
        // commands read and write.
        getLicenseDoc().getChart().reset();
    }

    @Override
    protected boolean needsSave()
    {
        // Returns true whatever the modified flag says; promptForSave below decides whether the
        // user is actually asked.
        return true;
    }

    @Override
    protected Command createSaveCommand()
    {
        return new SaveLicenseCommand(getLicenseDoc(), false);
    }

    @Override
    protected void promptForSave()
    {
        // Default settings skip the prompt entirely.
        if (!getLicenseDoc().getChart().isDefault()) {
            super.promptForSave();
        }
    }

    // Instance methods: other

    protected LicManApplication getLicenseDoc()
    {
        // The cast holds for the constructions in these files, which always pass a
        // LicManApplication.
        return (LicManApplication) super.getController();
    }

    @Override
    protected AutosaveController getController()
    {
        return getLicenseDoc();
    }
}
