package bratenia.ccma.e.license.action.undo;

import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.command.Command;

import java.util.EnumSet;

/**
 * The undoable action for License Feature changes.
 */
public final class LicenseFeaturesChange extends LicenseChangeCommand
{
    // Constructors

    public LicenseFeaturesChange(final LicManApplication doc, final EnumSet featureSet)
    {
        this(doc, featureSet, false);
    }

    private LicenseFeaturesChange(final LicManApplication doc, final EnumSet featureSet, final boolean silent)
    {
        super(doc, featureSet, "changing license features", silent);

        // localize the short and long descriptions
        super.getInt(LicManMessages.changeLicenseFeatureUndoMenuName$);
        super.getLong(LicManMessages.changeLicenseFeatureRedoMenuName$);
    }

    // Instance methods

    @Override
    public Command getInverse()
    {
        // Restores the previous feature set through a new command.
        return new LicenseFeaturesChange(this.licenseDoc, (EnumSet) this.result, !isUseLongDescription());
    }

    // LicenseChangeCommand implementations

    protected EnumSet applyChange(final LicenseSettings lic, final EnumSet newValue)
    {
        EnumSet oldValue = lic.getLicFeatures();

        // don't change the License object unless we have different values - otherwise, dork with silence
        if (!newValue.equals(oldValue)) {
            // Equal sets leave the license untouched and the run is silenced.
            lic.setLicFeatures(newValue);
        }

        else {
            setSilent(true);
        }

        // Returned as is from the chart; undo reapplies this same set.
        return oldValue;
    }

    @Override
    protected Object applyChange(final LicenseSettings license, final Object newValue)
    {
        return applyChange(license, (EnumSet) newValue);
    }
}
