/*
 * An undoable command that sets the activation key. applyChange writes the new key only when it
 * differs from the current one and marks the command silent otherwise. It returns the previous
 * key, which the base class keeps in result and getInverse uses to build the restoring command.
 */
package bratenia.ccma.e.license.action.undo;

import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.command.Command;

/**
 * The undoable action for Activation Key changes.
 */
public class ActivationKeyChange extends LicenseChangeCommand
{
    // Constructors

    public ActivationKeyChange(final LicManApplication doc, final String value)
    {
        this(doc, value, false);
    }

    private ActivationKeyChange(final LicManApplication doc, final String value, final boolean silent)
    {
        // The English description is logged by the base run method when the command is not silent.
        super(doc, value, "changing activation key", silent);

        // localize the short and long descriptions
        super.getInt(LicManMessages.changeActivationKeyUndoMenuName$);
        super.getLong(LicManMessages.changeActivationKeyRedoMenuName$);
    }

    @Override
    public Command getInverse()
    {
        // Uses result, so the inverse makes sense only after run has stored the previous key.
        return new ActivationKeyChange(this.licenseDoc, (String) this.result, !isUseLongDescription());
    }

    // LicenseChangeCommand implementations

    protected String applyChange(final LicenseSettings lic, final String newValue)
    {
        // newValue is never null because the base constructor rejects a null value, so the equals
        // call below cannot throw.
        final String oldValue = lic.getActKey();

        // don't change the License object unless we have different values - otherwise, dork with silence
        if (!newValue.equals(oldValue)) {
            lic.setActKey(newValue);
        }
        else {
            // An equal key changes nothing, and being silent keeps run from setting the modified
            // flag or logging.
            setSilent(true);
        }

        // The old key is returned even when nothing changed, so the inverse then restores the same
        // value.
        return oldValue;
    }

    @Override
    protected Object applyChange(final LicenseSettings licSettings, final Object value)
    {
        return applyChange(licSettings, (String) value);
    }
}
