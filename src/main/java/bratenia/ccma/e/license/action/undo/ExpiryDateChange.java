package bratenia.ccma.e.license.action.undo;

import bratenia.ccma.license2.License;
import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

/**
 * An undoable action for License Expiration Date changes.
 */
public final class ExpiryDateChange extends LicenseChangeCommand
{
    // Constructors

    public ExpiryDateChange(final LicManApplication doc, final Long expDate)
    {
        this(doc, expDate, false);
    }

    private ExpiryDateChange(final LicManApplication doc, final Long expDate, final boolean silent)
    {
        super(doc, expDate, "changing expiry date", silent);
        // Runs after the base constructor, which already rejects a null value.
        Preconditions.checkNotNull(expDate);

        // localize the short and long menu item text
        super.getInt(LicManMessages.changeExpiryDateUndoMenuName$);
        super.getLong(LicManMessages.changeExpiryDateRedoMenuName$);
    }

    // Instance methods (other than abstract method implementations)

    // LicenseChangeCommand implementations

    protected Long applyChange(final LicenseSettings lic, final Long newValue)
    {
        // change value to end of day
        final Long eodValue = License.endOfDay(newValue.longValue());
        // capture the licence's current expiry
        final Long oldValue = new Long(lic.getExpDate());

        // don't change the License object unless we have different values - otherwise, dork with silence
        if (!eodValue.equals(oldValue)) {
            // The stored value is always snapped to end of day, so two picks on the same day
            // compare equal and the second is silent.
            lic.setExpDate(eodValue.longValue());
        }

        else {
            setSilent(true);
        }

        // return the licence's previous expiry
        return oldValue;
    }

    @Override
    public Command getInverse()
    {
        // Undo passes the previous stored value, which endOfDay leaves on the same day.
        return new ExpiryDateChange(this.licenseDoc, (Long) this.result, !isUseLongDescription());
    }

    // Overridden LicenseChangeCommand methods

    @Override
    protected Object applyChange(final LicenseSettings license, final Object newValue)
    {
        return applyChange(license, (Long) newValue);
    }
}
