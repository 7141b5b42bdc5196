package bratenia.ccma.license2;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.LabelProvider;

/**
 * The level of a license key. The features each level grants are listed by
 * {@link LicenseFeature#featuresFor(LicenseKeyLevel)}.
 */

public enum LicenseKeyLevel implements LabelProvider {

    /**
     * Each number is unique and starts from one; fromString looks a level up by this number.
     */
    ONE               (1, CommonMessages.licenseKeyOneDescription$),

    TWO               (2, CommonMessages.licenseKeyTwoDescription$),

    THREE             (3, CommonMessages.licenseKeyThreeDescription$),

    FOUR               (4, CommonMessages.licenseKeyFourDescription$),

    FIVE               (5, CommonMessages.licenseKeyFiveDescription$),

    SIX               (6, CommonMessages.licenseKeySixDescription$);

    /** A Constructor. */
    private LicenseKeyLevel(final int num, final String desc) {
        this.number = num;
        this.description = desc;
    }

    /** @return the Number of this LicenseKey. */
    public int getNumber() {
        return number;
    }

    /** @return the Number of this LicenseKey that is shown to the end user. */
    public String getNumberString() {
        return Integer.toString(number);
    }

    /** @return the description of this LicenseKey. */
    @Override
    public String getLabel() {
        return description;
    }

    /**
     * Finds the corresponding Level of a String representing a number.
     *
     * @param num the string representing the actual number.
     * @return the License Key Level the string represents.
     */
    public static LicenseKeyLevel fromString(final String num) {
        LicenseKeyLevel rval = null;
        // A null argument throws here. Whitespace around the number is trimmed, so " 3 " finds
        // THREE.
        final String numStr = num.trim();
        for (final LicenseKeyLevel l : LicenseKeyLevel.values()) {
            // Matching is by exact decimal text, so "03" or "3.0" match no level.
            if (l.getNumberString().equals(numStr)) {
                rval = l;
                break;
            }
        }
        // Returns null when no level has the number.
        return rval;
    }

    /** the number that represents this LicenseKeyLevel, starting from one. */
    private final int number;

    /** the description of this level. */
    private final String description;
}
