/*
 * An undoable command that sets the licensee name. applyChange writes the new name only when it
 * differs from the stored one and marks the command silent otherwise, so an unchanged name never
 * dirties the document. It returns the previous name, which the base class keeps as result and
 * getInverse uses to build a command restoring it.
 */
package bratenia.ccma.e.license.action.undo;

import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.command.Command;

/**
 * The undoable action for Licensee changes.
 */
public final class LicenseeChange extends LicenseChangeCommand
{
    // Constructors

    public LicenseeChange(final LicManApplication doc, final String name)
    {
        this(doc, name, false);
    }

    private LicenseeChange(final LicManApplication doc, final String name, final boolean silent)
    {
        super(doc, name, "changing licensee", silent);

        // localize the short and long descriptions
        super.getInt(LicManMessages.changeLicenseeUndoMenuName$);
        super.getLong(LicManMessages.changeLicenseeRedoMenuName$);
    }

    @Override
    public Command getInverse()
    {
        // The inverse's value is the previous licensee from result, so run must come first.
        return new LicenseeChange(this.licenseDoc, (String) this.result, !isUseLongDescription());
    }

    // LicenseChangeCommand implementations

    protected String applyChange(final LicenseSettings lic, final String newValue)
    {
        // newValue is never null because the base constructor rejects a null value, so the equals
        // call below cannot throw.
        final String oldValue = lic.getLicensee();

        // don't change the License object unless we have different values - otherwise, dork with silence
        if (!newValue.equals(oldValue)) {
            lic.setLicensee(newValue);
        }

        else {
            setSilent(true);
        }

        // Returned even when unchanged, so the inverse then writes back the same name.
        return oldValue;
    }

    @Override
    protected Object applyChange(final LicenseSettings licSettings, final Object value)
    {
        return applyChange(licSettings, (String) value);
    }
}
