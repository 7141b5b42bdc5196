package bratenia.ccma.e.license.action.undo;

import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseKeyLevel;
import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicManMessages;
import bratenia.ccma.licman.LicenseFeatureGroup;
import bratenia.ccma.license3.LicenseSettings;
import bratenia.util.command.Command;

import java.util.EnumSet;

/**
 * The undoable action for License Key changes.
 */
public final class LicenseKeyChange extends LicenseChangeCommand
{
    /**
     * Feature group to swap in when this change runs: null on the first run, later the group it
     * replaced, so undo and redo restore each other.
     */
    private ApplyFeatureGroupChange.FeatureGroupState savedGroup = null;

    // Constructors

    public LicenseKeyChange(final LicManApplication doc, final LicenseKeyLevel value)
    {
        this(doc, value, null, false);
    }

    private LicenseKeyChange(final LicManApplication doc, final LicenseKeyLevel value,
            final ApplyFeatureGroupChange.FeatureGroupState grp, final boolean silent)
    {
        super(doc, value, "changing license key", silent);

        // localize the short and long descriptions
        super.getInt(LicManMessages.changeLicenseVersionUndoMenuName$);
        super.getLong(LicManMessages.changeLicenseVersionRedoMenuName$);

        // save the passed Feature Group
        this.savedGroup = grp;
    }

    // Instance methods (other than abstract method implementations)

    protected LicenseKeyLevel applyChange(final LicenseSettings lic, final LicenseKeyLevel newValue)
    {
        final LicenseKeyLevel oldValue = lic.getLicKey();

        // don't change the License object unless we have different values - otherwise, dork with silence
        if (newValue != oldValue) {
            // Changing the key level also changes the edition and features, since a group valid
            // for one level may not fit another.
            lic.setLicKey(newValue);

            // if we don't have a saved Feature Group, figure out a default one
            if (this.savedGroup == null) {
                // Computed before the snapshot below while lic still holds the old edition and
                // features.
                final ApplyFeatureGroupChange.FeatureGroupState matchGroup = findMatchingGroup(oldValue, newValue,
                        lic.getEdition(), lic.getLicFeatures());

                // save the current Feature Group, then apply the new default
                this.savedGroup = new ApplyFeatureGroupChange.FeatureGroupState(lic);

                lic.setLicFeatures(matchGroup.getFeatures());
                lic.setEdition(matchGroup.getName());
            }

            // otherwise, use the saved Feature Group as is
            else {
                // swap the current and saved states
                final ApplyFeatureGroupChange.FeatureGroupState newFGS = new ApplyFeatureGroupChange.FeatureGroupState(
                        lic);

                lic.setLicFeatures(this.savedGroup.getFeatures());
                lic.setEdition(this.savedGroup.getName());
                // Swap: the group just replaced is kept so the inverse can bring it back.
                this.savedGroup = newFGS;
            }
        }

        else {
            // Same key level: nothing is touched, including the feature group.
            setSilent(true);
        }

        return oldValue;
    }

    private ApplyFeatureGroupChange.FeatureGroupState findMatchingGroup(final LicenseKeyLevel from,
            final LicenseKeyLevel to, final String edition, final EnumSet features)
    {
        // first, see if we exactly match a group in the "from" version
        LicenseFeatureGroup fg = null;
        final Iterable<LicenseFeatureGroup> fromFGs = (Iterable<LicenseFeatureGroup>) LicenseFeatureGroup
                .getGroupsForVersion(from);

        // No break, so on several exact matches the last one wins.
        for (final LicenseFeatureGroup lfg : fromFGs) {
            if (lfg.getDescription().equals(edition) && lfg.getFeatures().equals(features)) {
                fg = lfg;
            }
        }

        // exact match in "from" version: pick the closest Feature Group in the "to" version
        if (fg != null) {
            // Reset so the search below finds a group in the "to" level only.
            fg = null;
            final Iterable<LicenseFeatureGroup> toFGs = (Iterable<LicenseFeatureGroup>) LicenseFeatureGroup
                    .getGroupsForVersion(to);

            // look for an exact match of the Edition & Features in the "to" version
            for (final LicenseFeatureGroup lfg : toFGs) {
                // if we find exact match, stop immediately
                if (lfg.getDescription().equals(edition) && lfg.getFeatures().equals(features)) {
                    fg = lfg;
                    break;
                }

                // match on the Edition only - remember it and keep searching
                else if (lfg.getDescription().equals(edition)) {
                    // An edition-only match is kept but overwritten by any later edition match or
                    // an exact match.
                    fg = lfg;
                }
            }

            // no match for Features or Edition Group in "to" version: just use first in list
            if (fg == null) {
                // Assumes every key level has at least one group; an empty list throws
                // NoSuchElementException here.
                fg = (LicenseFeatureGroup) LicenseFeatureGroup.getGroupsForVersion(to).iterator().next();
            }

            return new ApplyFeatureGroupChange.FeatureGroupState(fg);
        }
        else {
            // no exact match in "from" version: keep Edition, scrub out bad Features, & return a synthetic Feature
            // Group
            features.retainAll(LicenseFeature.featuresFor(to));
            return new ApplyFeatureGroupChange.FeatureGroupState(edition, features);
        }
    }

    @Override
    public Command getInverse()
    {
        // Passes savedGroup so undo restores the exact prior group, not a freshly computed
        // default.
        return new LicenseKeyChange(this.licenseDoc, (LicenseKeyLevel) this.result, this.savedGroup,
                !isUseLongDescription());
    }

    // Overridden LicenseChangeCommand methods

    @Override
    protected Object applyChange(final LicenseSettings license, final Object newValue)
    {
        return applyChange(license, (LicenseKeyLevel) newValue);
    }
}
