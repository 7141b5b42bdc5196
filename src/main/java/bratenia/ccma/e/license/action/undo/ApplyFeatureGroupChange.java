/*
 * An undoable command that applies a feature group (an edition name plus a feature EnumSet) to the
 * license settings in one step. The public constructor snapshots the chosen LicenseFeatureGroup as
 * a FeatureGroupState. applyChange snapshots the current settings the same way, writes both fields
 * only when the snapshots differ, and returns the old snapshot, which getInverse uses to restore
 * it. FeatureGroupState copies its set when built and when read, so a snapshot cannot change after
 * capture.
 */
package bratenia.ccma.e.license.action.undo;

import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.licman.LicenseFeatureGroup;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.command.Command;

import java.util.EnumSet;

/**
 * The Apply command for Feature Group state changes.
 */
public final class ApplyFeatureGroupChange extends LicenseChangeCommand
{
    public ApplyFeatureGroupChange(final LicManApplication doc, final LicenseFeatureGroup grp)
    {
        this(doc, new FeatureGroupState(grp), false);
    }

    private ApplyFeatureGroupChange(final LicManApplication doc, final FeatureGroupState grp, final boolean silent)
    {
        super(doc, grp, "applying feature group", silent);

        // localize the short and long menu item text
        super.getInt(LicManMessages.applyFeatureGroupUndoMenuName$);
        super.getLong(LicManMessages.applyFeatureGroupRedoMenuName$);
    }

    // Instance methods (other than abstract method implementations)

    protected FeatureGroupState applyChange(final LicenseSettings lic, final FeatureGroupState newValue)
    {
        // The snapshot is taken before any write, so it holds the values in force before this
        // command.
        final FeatureGroupState oldValue = new FeatureGroupState(lic);

        // don't change the License object unless we have different values - otherwise, dork with silence
        if (!oldValue.equals(newValue)) {
            lic.setEdition(newValue.name);
            lic.setLicFeatures(newValue.features);
        }

        else {
            // Identical snapshots leave the settings untouched and keep run from marking the
            // document modified.
            setSilent(true);
        }

        return oldValue;
    }

    @Override
    public Command getInverse()
    {
        // The inverse carries the snapshot captured before the change, so undo restores both the
        // edition and the features together.
        return new ApplyFeatureGroupChange(this.licenseDoc, (FeatureGroupState) this.result, !isUseLongDescription());
    }

    // Overridden LicenseChangeCommand methods

    @Override
    protected Object applyChange(final LicenseSettings license, final Object newValue)
    {
        return applyChange(license, (FeatureGroupState) newValue);
    }

    // Nested types

    static class FeatureGroupState
    {
        private final String name;
        private final EnumSet features;

        // Constructors

        FeatureGroupState(final String str, final EnumSet fset)
        {
            // Both parts are required because equals and hashCode dereference them without null
            // checks.
            if (str == null || fset == null) {
                throw new IllegalArgumentException();
            }

            this.name = str;
            // The set is cloned, so later changes to the caller's set do not alter this snapshot.
            this.features = fset.clone();
        }

        FeatureGroupState(final LicenseFeatureGroup lfg)
        {
            this(lfg.getDescription(), lfg.getFeatures());
        }

        FeatureGroupState(final LicenseSettings lic)
        {
            this(lic.getEdition(), lic.getLicFeatures());
        }

        // Instance methods

        String getName()
        {
            return this.name;
        }

        EnumSet getFeatures()
        {
            // don't allow state object to be hacked externally
            return this.features.clone();
        }

        // Overridden Object methods

        @Override
        public boolean equals(final Object o)
        {
            boolean result = false;

            if (o instanceof FeatureGroupState) {
                final FeatureGroupState fgs = (FeatureGroupState) o;

                // Both name and feature set must match; the same features under a different
                // edition count as a different state.
                result = (this.name.equals(fgs.name) && this.features.equals(fgs.features));
            }

            return result;
        }

        @Override
        public int hashCode()
        {
            // Consistent with equals: equal states have equal names and equal sets, so their
            // hashes match.
            return (this.name.hashCode() * 3 + this.features.hashCode());
        }
    }
}
