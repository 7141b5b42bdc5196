package bratenia.ccma.library;

import bratenia.util.Strings;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ParseErrorType;
import bratenia.util.log.Log;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A "data class" (mostly) containing compound data.
 */
public final class CompoundData
{
    // Sentinel values for fields that haven't been set yet; isValid() compares against them by identity.
    private static final String NULL_NAME = null;
    /**
     * Null sentinels compared by identity in isValid(); a field still holding its sentinel counts
     * as unset, so setters must never store null into these fields.
     */
    private static final Expression UNSET_CONC_EXPRESSION = null;

    /** Use this when you don't know the InChI for some compound. */
    public static final String UNKNOWN_INCHI = "";
    /** Use this when you don't know the SMILES for some compound. */
    public static final String UNKNOWN_SMILES = "";

    /**
     * -1 marks an unset CCID; setCCID rejects negatives, so once set it is never -1 again.
     */
    private long ccid = -1;
    private String name   = NULL_NAME;
    private String inchi  = UNKNOWN_INCHI;
    private String smiles = UNKNOWN_SMILES;
    /**
     * 0.0 marks an unset weight for isValid(), yet setMolecularWeight accepts 0.0, so an explicit
     * zero weight still reads as missing.
     */
    private double molecularWeight = 0.0;
    private Expression libraryConcExpnMM = UNSET_CONC_EXPRESSION;

    // convenient, way to represent all the transformations required for converting this compound from one ph to another
    // set of 1 set of transform-able compoundlets
    private final Set transformGroups = Sets.newHashSet();
    // when we're building transform groups, we build one at a time...
    private SortedSet currentTransformGroup = null;

    /** Make a new, only partially initialized compound data object. */
    public CompoundData()
    {
        // intentionally blank
    }

    /**
     * Make a copy of some CompoundData.
     *
     * @param   data    the CompoundData to be copied
     */
    public CompoundData(final CompoundData data)
    {
        // Copy constructor: scalar fields and the expression reference are shared, but each
        // transform group gets its own TreeSet so later merges in the copy don't touch the source.
        if (data == null) {
            throw new IllegalArgumentException("received null argument");
        }
        ccid           = data.ccid;
        name           = data.name;
        inchi          = data.inchi;
        smiles         = data.smiles;
        molecularWeight = data.molecularWeight;
        libraryConcExpnMM = data.libraryConcExpnMM;

        // transformGroups is freshly built and empty here; the clear keeps the copy exact even if
        // initialization changes.
        transformGroups.clear();
        for (Iterator clusterSetIterator = data.transformGroups.iterator(); clusterSetIterator.hasNext();) {
            final Set cluster = (Set) clusterSetIterator.next();
            // The source groups are unmodifiable views after closeCurrentTransformGroup, so they
            // are rewrapped in mutable TreeSets; currentTransformGroup is not copied, so an open
            // group in the source is lost.
            transformGroups.add(new TreeSet(cluster));
        }
    }

    /**
     * Check to see if various useful fields are filled in.
     *
     * @return  true if the data looks useable; complains via Log if it finds missing info
     */
    public boolean isValid()
    {
        // Checks every field instead of stopping at the first gap, so the log lists every missing
        // item in one pass.
        boolean everythingFound = true;
        if (ccid == -1) {
            Log.log(" * missing CCID");
            everythingFound = false;
        }
        // Identity test against the null sentinel; setName rejects null and blank names, so any
        // set name passes.
        if (name == NULL_NAME) {
            Log.log(" * missing display name");
            everythingFound = false;
        }
        // Exact comparison is deliberate: 0.0 is the unset marker, not a computed value.
        if (molecularWeight == 0.0) {
            Log.log(" * missing molecular weight");
            everythingFound = false;
        }
        if (libraryConcExpnMM == UNSET_CONC_EXPRESSION) {
            Log.log(" * missing library concentration ");
            everythingFound = false;
        }
        return everythingFound;
    }


    /**
     * Gets the CCID.
     *
     * @return the CCID
     */
    public long getCCID()
    {
        // Calling this before setCCID returns -1 when assertions are disabled; toString and
        // toDebugString call it too.
        assert ccid >= 0;
        return ccid;
    }

    /**
     * Sets the CCID as a long.
     *
     * @param ccid  the CCID
     *
     * @throws IllegalArgumentException if the given CCID is not valid
     */
    public void setCCID(final long ccid)
    {
        // 0 is a legal CCID here, unlike LibraryData.setLibraryID which requires > 0.
        if (ccid < 0) {
            throw new IllegalArgumentException("got bad CCID: " + ccid);
        }
        this.ccid = ccid;
    }

    /**
     * Sets the CCID from a string.
     *
     * @param ccidString    the string representation of the desired CCID
     *
     * @throws IllegalArgumentException if the string does not parse to a valid CCID
     */
    public void setCCID(final String ccidString)
    {
        try {
            // Range errors from the long overload propagate unchanged; only parse failures are
            // rewrapped. A null string also lands in the catch, since parseLong throws
            // NumberFormatException for null.
            setCCID(Long.parseLong(ccidString));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("can't parse CCID: " + ccidString);
        }
    }

    /**
     * Gets this compound's inchi string.
     *
     * @return the inchi, or {@link #UNKNOWN_INCHI} (never {@code null})
     */
    public String getInchi()
    {
        return inchi;
    }

    /**
     * Sets the InChI.
     * If {@code null} is passed in, {@link #UNKNOWN_INCHI} will be used.
     *
     * @param inchi the InChI
     */
    public void setInchi(final String inchi)
    {
        // Null is normalized so getInchi never returns null.
        if (inchi == null) {
            this.inchi = UNKNOWN_INCHI;
        } else {
            this.inchi = inchi;
        }
    }

    /**
     * Gets the SMILES.
     *
     * @return the SMILES, or {@link #UNKNOWN_SMILES} (never {@code null})
     */
    public String getSmiles()
    {
        return smiles;
    }

    /**
     * Sets the SMILES.
     * <p>
     * If {@code null} is passed in, {@link #UNKNOWN_SMILES} will be used.
     *
     * @param smiles the SMILES
     */
    public void setSmiles(String smiles)
    {
        // Same null normalization as setInchi, done by reassigning the parameter.
        if (smiles == null) {
            smiles = UNKNOWN_SMILES;
        }
        this.smiles = smiles;
    }

    /**
     * Gets the molecular weight.
     *
     * @return the molecular weight (never negative)
     */
    public double getMolecularWeight()
    {
        return molecularWeight;
    }

    /**
     * Sets the molecular weight.
     *
     * @param molecularWeight   the molecular weight
     *
     * @throws IllegalArgumentException if {@code molecularWeight < 0}, infinite or NaN
     */
    public void setMolecularWeight(final double molecularWeight)
    {
        // 0.0 passes here even though isValid() treats it as missing. getName() may still be null
        // in the message if the name isn't set yet.
        if (molecularWeight < 0.0 || Double.isInfinite(molecularWeight) || Double.isNaN(molecularWeight)) {
            throw new IllegalArgumentException("bad " + getName() + " molecular weight: " + molecularWeight);
        }
        this.molecularWeight = molecularWeight;
    }

    /**
     * Sets the molecular weight.
     *
     * @param molecularWeightString The molecularWeightString
     *
     * @throws IllegalArgumentException if the String can't be parsed as a double,
     *      or if the value is negative
     */
    public void setMolecularWeight(final String molecularWeightString)
    {
        try {
            // parseDouble accepts "NaN" and "Infinity"; those are rejected by the double overload,
            // not by this catch.
            setMolecularWeight(Double.parseDouble(molecularWeightString));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("can't parse " + getName() + " molecular weight: " + molecularWeightString);
        }
    }

    /**
     * Gets the expression for this Compound's library concentration.
     *
     * @return          the expression for this Compound's library concentration
     */
    public Expression getLibraryConcExpnMM()
    {
        return libraryConcExpnMM;
    }

    /**
     * Sets the expression for this Compound's library concentration.
     *
     * @param libraryConcExpnMM  the expression
     *
     * @throws IllegalArgumentException if the expression is {@code null}
     */
    public void setLibraryConcExpnMM(final Expression libraryConcExpnMM)
    {
        if (libraryConcExpnMM == null) {
            throw new IllegalArgumentException("library conc expression (" + getName() + ") can't be null");
        }
        this.libraryConcExpnMM = libraryConcExpnMM;
    }

    /**
     * Sets the expression for the conc, from a string.
     *
     * @param libraryConcString  the concentration
     *
     * @throws IllegalArgumentException if the String can't be compiled as an Expression
     */
    public void setLibraryConcExpnMM(final String libraryConcString)
    {
        // One-slot array used as an out-parameter so the parser can report why it failed; it is
        // only read when parsing returns null.
        final ParseErrorType[] errorType = new ParseErrorType[1];
        final Expression libraryConcExpnMM = Expression.parseWithOperators(libraryConcString, errorType);
        if (libraryConcExpnMM == null) {
            throw new IllegalArgumentException("couldn't compile " + getName() + " library conc expression: " + libraryConcString + ", because: " + errorType[0]);
        }
        // Delegates so the null check and assignment stay in one place.
        setLibraryConcExpnMM(libraryConcExpnMM);
    }

    /**
     * Gets this compound's name.
     * @return this compound's name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets this compound's name.
     *
     * @param name This compound's name.
     *
     * @throws IllegalArgumentException If name is null or empty
     */
    public void setName(final String name)
    {
        // Blank-only names are rejected but a name with surrounding spaces is stored untrimmed.
        if (name == null || "".equals(name.trim())) {
            throw new IllegalArgumentException("compound display name cannot be empty!");
        }
        this.name = name;
    }

    /**
     * Sets up to add compoundlets that form a valid transform group for this compound.
     * <p>
     * You MUST call closeCurrentTransformGroup after adding all the compoundlets.
     * They should all relate to this compound; we don't check for that.
     */
    private void startNewTransformGroup()
    {
        // Only one group can be open at a time; reaching here means close was skipped.
        if (currentTransformGroup != null) {
            throw new IllegalStateException("Called startNewTransformGroup twice without calling closeCurrentTransformGroup in between!");
        }
        currentTransformGroup = Sets.newTreeSet();
    }

    /**
     * Adds a cluster to the curently open transform group, opening a new one if none is open.
     * <p>
     * You can only add to the last transform group created.
     * You must close the group before you can start a new one.
     * The cluster must relate to this compound; we don't check for that.
     *
     * @param compoundletID A String form a number that identifies the canoncial compoundlet for this transform group
     *
     * @throws NullPointerException     if the cluster ID is {@code null}
     * @throws IllegalStateException    if the cluster ID can't be parsed
     * @throws IllegalArgumentException if the cluster ID is negative
     */
    public void addClusterToCurrentTransformGroup(final String compoundletID)
    {
        if (compoundletID == null) {
            throw new NullPointerException("can't add null cluster to transform group");
        }

        try {
            // Parses before opening a group, so an unparsable ID leaves no group open. Integer
            // parsing throws NumberFormatException, reported below as IllegalStateException.
            final Integer compoundletNumber = new Integer(compoundletID);
            if (currentTransformGroup == null) {
                // automatically set up the state we're ready to receive cluster ids (lets us cut init/add/close = 3 calls into 2)
                startNewTransformGroup();
            }
            assert currentTransformGroup != null;

            // The group is already open at this point, so a negative ID throws but leaves the open
            // group in place; the next add continues it.
            if (compoundletNumber.intValue() < 0) {
                throw new IllegalArgumentException(getName()+" can't have a negative transform group number: " + compoundletNumber);
            }
            // TreeSet keeps IDs sorted and drops duplicates, so adding "3" twice still leaves one
            // entry.
            currentTransformGroup.add(compoundletNumber);

        } catch (NumberFormatException ex) {
            throw new IllegalStateException("can't parse " + getName()+" " + " transform group number: " + compoundletID);
        }
    }

    /**
     * Sorta merges the just-completed transform group with existing set of stored transform groups.
     * <p>
     * This is a utility method to assist in creating a SortedSet of transform-compoundlet-groups from a series of
     * transform-compoundlet-pairs.  Some transform pairs may overlap, but, depending on data, may not, even though they ultimately
     * have to be grouped into one transform group.  Until we know all of the pairs to expect, we have no way of knowing if a new
     * pair should be in the old group or a new one.
     */
    public void closeCurrentTransformGroup()
    {
        if (currentTransformGroup == null) {
            throw new IllegalStateException("can't closeTransformGroup() without first calling startNewTransformGroup()!");
        }
        // A group of 0 or 1 IDs is discarded rather than stored, since it links nothing. Closing
        // still resets the open-group state below.
        if (currentTransformGroup.size() > 1) {
            final Set disjointTransformSets = Sets.newHashSet();

            // merge the disjoint groups and add them to the current if any elements are shared with current
            for (final Iterator transformSetIter = transformGroups.iterator(); transformSetIter.hasNext();) {
                final SortedSet transformSet = (SortedSet) transformSetIter.next();
                boolean containsCommonElement = false;
                for (final Iterator clusterIter = transformSet.iterator(); clusterIter.hasNext();) {
                    Integer clusterID = (Integer) clusterIter.next();
                    if (currentTransformGroup.contains(clusterID)) {
                        containsCommonElement = true;
                        break;
                    }
                }

                if (containsCommonElement) {
                    // Adding while iterating transformGroups is fine because only
                    // currentTransformGroup changes, not the set being iterated.
                    currentTransformGroup.addAll(transformSet);
                } else {
                    // Stored groups are wrapped read-only; later merges copy their elements out
                    // instead of changing them.
                    disjointTransformSets.add(Collections.unmodifiableSortedSet(transformSet));
                }
            }
            disjointTransformSets.add(Collections.unmodifiableSortedSet(currentTransformGroup));

            // Rebuilds the whole set: merged groups are absorbed into the new one and are not kept
            // separately.
            transformGroups.clear();
            transformGroups.addAll(disjointTransformSets);
        }
        // Cleared last so the next addCluster call opens a fresh group.
        currentTransformGroup = null;
    }

    /**
     * Gets the set of transform groups for this compound.
     * <p>
     * The outside Set is not modifiable.
     *
     * @return          the set of transform groups
     */
    private Set unmodifiableTransformGroups()
    {
        return Collections.unmodifiableSet(transformGroups);
    }

    /**
     * Gets the set of canonical Compoundlet IDs (Integers) for all compoundlets in the same transform group as some given compoundlet.
     * <p>
     * This method won't be super fast, but, then again, it wont't have to be called very often.
     *
     * @param  compoundletID    the clusterID we want to find cluster-mates-via-transformation for
     * @return the set of transform Compoundlets or <code>null</code> if there are no matches
     * @throws IllegalStateException if it finds that a compoundletID is in two transform groups
     */
    public SortedSet getTransformGroup(final Integer compoundletID)
    {
        // Null input and an unknown ID both yield null, not an empty set.
        SortedSet transformedClusters = null;
        if (compoundletID != null) {
            for (final Iterator sortedSetIterator = transformGroups.iterator(); sortedSetIterator.hasNext();) {
                final SortedSet transformGroup = (SortedSet) sortedSetIterator.next();
                for (final Iterator clusterIter = transformGroup.iterator(); clusterIter.hasNext();) {
                    final Integer currentCompoundletId = (Integer) clusterIter.next();
                    // Scans every group instead of returning early, so a disjointness violation
                    // shows up as an exception instead of being hidden.
                    if (currentCompoundletId.equals(compoundletID)) {
                        if (transformedClusters != null) {
                            throw new IllegalStateException("cluster is in two transform groups");
                        }
                        // Returns the stored read-only view, so callers can't change the group
                        // through it.
                        transformedClusters = transformGroup;
                    }
                }
            }
        }
        return transformedClusters;
    }

    /**
     * Returns a String representation of this compound data; not guaranteed
     * to be pretty, or to contain any particular information.
     *
     * @return The String representation.
     */
    public String toString()
    {
        // getCCID asserts that the CCID is set, so printing an unset compound fails when
        // assertions are on.
        return Strings.format("[CompoundData: %s (%d) ]",
                     getName(),
                     getCCID());
    }

    /**
     * Returns a String representation of this compound data.
     * Not supported for long-term data storage because the format may change.
     *
     * @return The String representation.
     */
    public String toDebugString()
    {
        final StringBuffer ret = new StringBuffer();
        ret.append("\n" + Strings.centerWithDashes(" COMPOUND DATA "));

        ret.append("\nname: " + getName() + " (cid: " + getCCID() + ")\n");
        ret.append("inchi: " + getInchi() + "\n");
        ret.append("smiles: " + getSmiles() + "\n" );
        ret.append("molecular weight: " + getMolecularWeight() + "\n" );
        ret.append("library conc: " + getLibraryConcExpnMM() + "\n" );

        // Iteration order follows the HashSet, so the group order in the output is not stable
        // between runs.
        for (final Iterator tfClusterIter = unmodifiableTransformGroups().iterator(); tfClusterIter.hasNext();) {
            ret.append("Transform Group: \n");
            final Set set = (Set) tfClusterIter.next();
            for (final Iterator clusterIter = set.iterator(); clusterIter.hasNext();) {
                final Integer clusterID = (Integer) clusterIter.next();
                ret.append(" --- " + clusterID + "\n");
            }
        }
        ret.append(Strings.centerWithDashes(null));
        return ret.toString();
    }
}
