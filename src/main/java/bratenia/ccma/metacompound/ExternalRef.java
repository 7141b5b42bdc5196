package bratenia.ccma.metacompound;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.util.log.Log;

/**
 * Each external database has a fixed uid that identifies it in storage, so existing uids must not
 * be changed or reused.
 */
public enum ExternalRef {

    KEGG(CommonMessages.metaCompoundExtDbKeggName$, 10),

    CHEBI(CommonMessages.metaCompoundExtDbChebiName$, 20),

    PUBCHEM(CommonMessages.metaCompoundExtDbPubchemName$, 30),

    HMDB(CommonMessages.metaCompoundExtDbHmdbName$, 40);

    /**
     * A Constructor.
     *
     * @param dbName the Name of the database this represents.
     * @param uid the uid to be stored in the database
     */
    private ExternalRef(final String dbName, final int uid) {
        this.dbName = dbName;
        this.uid = uid;
    }

    /**
     * @return the name of the database this external reference represents.
     */
    public String getDbName() {
        return dbName;
    }

    /**
     * @return the uid used to store this external reference within the database.
     */
    public int getUid() {
        return uid;
    }

    /**
     * Finds the corresponding ExternalRef based upon its uid.
     *
     * @param num the uid as a string
     * @return the ExternalRef this uid represents, or <code>null</code> if there is none.
     */
    public static ExternalRef fromString(final String num) {
        ExternalRef rval = null;
        // -1 marks a failed parse and skips the lookup, because every real uid is positive.
        int uid = -1;

        try {
            // Null or non-numeric text throws NumberFormatException, which is logged and yields
            // null.
            uid = Integer.parseInt(num);
        }
        catch (final NumberFormatException e) {
            Log.logWithCause("WARNING: unable to parse ExternalRef:", e);
        }

        // A parsed negative value skips the lookup and returns null without a warning.
        if (uid >= 0) {
            for (final ExternalRef e : ExternalRef.values()) {
                if (e.uid == uid) {
                    rval = e;
                    break;
                }
            }
            // A number that names no database is logged and yields null.
            if (rval == null) {
                Log.log("WARNING: no parseable ExternalRef exists for uid: " + uid); }
        }
        return rval;
    }

    /** the name of the database this represents */
    private final String dbName;

    /** the uid to be stored in the database. */
    private final int uid;

}
