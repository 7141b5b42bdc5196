package bratenia.ccma.license2;

import bratenia.util.Strings;
import bratenia.util.log.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * This is an immutable representation of a single license. It contains a product, an owner, a key,
 * the issue and expiration dates and the level of the key. A {@link License} also lists the features it grants.
 */
public final class License {

    private final String product;
    private final String owner;
    private final String key;
    private final long issueDate;
    private final long expirationDate;
    private final LicenseKeyLevel level;
    private final EnumSet features;

    /**
     * Constructs a new {@link License}.
     *
     * @param product    the product, may not be blank
     * @param owner      the owner, may not be blank
     * @param key        the key, may not be blank
     * @param issueDate  the issue date, the current time if <code>null</code>, otherwise must be positive
     * @param expiration the expiration date, must be positive
     * @param level      the level of this License
     * @param features   the features granted, each must be included in the level
     * @return a new License object, or <code>null</code> if the arguments are invalid
     */
    public static License create(
        final String product,
        final String owner,
        final String key,
        Long issueDate,
        final long expiration,
        final LicenseKeyLevel level,
        final EnumSet features) {

        // The license is valid only if product, owner and key are non-blank, level and features
        // are given, at least one feature is granted and the expiration is positive.
        boolean valid = !(Strings.isBlank(product)
                        || Strings.isBlank(owner)
                        || Strings.isBlank(key)
                        || level == null
                        || features == null
                        || features.isEmpty()
                        || expiration <= 0);
        // Every feature is checked and logged even after one fails, so a single call reports all
        // features the level does not allow.
        for (Iterator it = features.iterator(); it.hasNext();) {
            final LicenseFeature feature = (LicenseFeature) it.next();
            if (!feature.isIncludedIn(level)) {
                valid = false;
                Log.log("ERROR: license key " + level + " cannot be " + "created with the feature: " + feature);
            }

        }
        // A null issue date means the license is issued now; a given value must be positive or the
        // license is rejected.
        if (issueDate == null) {
            issueDate = System.currentTimeMillis();
        }
        else if (issueDate <= 0) {
            valid = false;
        }
        // Validation runs to completion before returning null, so the log holds every offending
        // feature.
        if (!valid) {
            return null; }
        // The expiration is pushed to the last second of its day, so a license stays usable
        // through its whole final day.
        return new License(product, owner, key, issueDate, endOfDay(expiration), level, features);

    }

    /**
     * Moves a time to 23:59:59.000 of the same day in the default time zone. Long.MAX_VALUE passes
     * through unchanged and marks a license that never expires.
     */
    public static long endOfDay(final long time) {
        if (time == Long.MAX_VALUE) {
            return time;
        }
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A Constructor. */
    private License(final String product, final String owner, final String key,
                    final long date, final long exp, final LicenseKeyLevel level,
                    final EnumSet features) {
        this.product = product;
        this.owner = owner;
        this.key = key;
        this.issueDate = date;
        this.expirationDate = exp;
        this.level = level;
        // The feature set is copied so later changes to the caller's set do not alter this
        // immutable license.
        this.features = features.clone();
    }

    /** @return the product */
    public String getProduct() {
        return product;
    }

    /** @return the owner */
    public String getOwner() {
        return owner;
    }

    /** @return the key */
    public String getKey() {
        return key;
    }

    /** @return the issue date */
    public long getIssueDate() {
        return issueDate;
    }

    /** @return the expiration date */
    public long getExpirationDate() {
        return expirationDate;
    }

    /** @return the Level of this License. */
    public LicenseKeyLevel getLevel() {
        return level;
    }

    /** @return the set of features associated with this key */
    public EnumSet<LicenseFeature> getFeatures() {
        // A copy is returned so callers cannot change the features this license grants.
        return features.clone();
    }

    /** @return <code>true</code> if the feature is present. */
    public boolean hasFeature(final LicenseFeature feature) {
        return features.contains(feature);
    }

    /** @return this License as a String */
    @Override
    public String toString() {
        String exp = "";
        // A license that never expires prints no date.
        if (expirationDate != Long.MAX_VALUE) {
            final SimpleDateFormat format = new SimpleDateFormat("MMM d yyyy");
            final String date = format.format(new Date(expirationDate));
            exp = date + ", ";
        }
        // The owner is left out of this text.
        return "[ " + product + ", " + key + ", " + exp + level + ", " + features + " ]";
    }

    /** @param obj another object
     *  @return <code>true</code> if the objects are equal */
    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;
        if (obj instanceof License) {
            final License other = (License) obj;
            equal =
                owner.equals(other.owner)
                    && product.equals(other.product)
                    && key.equals(other.key)
                    && issueDate == other.issueDate
                    && expirationDate == other.expirationDate
                    && level == other.level
                    && features.equals(other.features);
        }
        return equal;
    }

    /** @return the hashcode of this License */
    @Override
    public int hashCode() {
        // The long dates are cast to int before multiplying, so only their low 32 bits feed the
        // hash.
        return owner.hashCode() + product.hashCode() + key.hashCode() + (int) issueDate * 33 + (int) expirationDate * 51
                        + level.hashCode() * 5 + features.hashCode();
    }

}
