/*
 * An undoable command that sets the license's edition string. applyChange writes the new edition
 * only when it differs from the current one and otherwise marks the command silent, which keeps
 * the document unmodified. The previous edition it returns becomes the base class's result, and
 * getInverse wraps that result in a command that puts the old edition back.
 */
package bratenia.ccma.e.license.action.undo;

import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.command.Command;

public final class EditionStringChange extends LicenseChangeCommand
{
    // Constructors

    public EditionStringChange(final LicManApplication doc, final String value)
    {
        this(doc, value, false);
    }

    private EditionStringChange(final LicManApplication doc, final String value, final boolean silent)
    {
        super(doc, value, "changing edition string", silent);

        // localize the short and long descriptions
        super.getInt(LicManMessages.changeEditionStringUndoMenuName$);
        super.getLong(LicManMessages.changeEditionStringRedoMenuName$);
    }

    @Override
    public Command getInverse()
    {
        // Requires run to have stored the previous edition in result first.
        return new EditionStringChange(this.licenseDoc, (String) this.result, !isUseLongDescription());
    }

    // LicenseChangeCommand implementations

    protected String applyChange(final LicenseSettings lic, final String newValue)
    {
        // newValue is never null because the base constructor rejects a null value, so the equals
        // call below cannot throw.
        final String oldValue = lic.getEdition();

        // don't change the License object unless we have different values - otherwise, dork with silence
        if (!newValue.equals(oldValue)) {
            lic.setEdition(newValue);
        }

        else {
            // Silent means run neither sets the modified flag nor logs the change.
            setSilent(true);
        }

        return oldValue;
    }

    @Override
    protected Object applyChange(final LicenseSettings licSettings, final Object value)
    {
        return applyChange(licSettings, (String) value);
    }
}
