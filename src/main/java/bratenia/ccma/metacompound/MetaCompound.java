package bratenia.ccma.metacompound;

import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.util.Strings;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <code>MetaCompound</code> encapsulates the most essential, "global" attributes of
 * a chemical compound (i.e., a chemical structure plus name-based metadata).
 */
public final class MetaCompound implements Comparable {

    /** <code>MetaCompound.UNKNOWN</code> represents an unknown metacompound */
    public static final MetaCompound UNKNOWN = MetaCompound.create(
        Long.valueOf(Long.MAX_VALUE), "*** unknown metacompound ***", null, null, null, "*** unknown forumla ***",
        MolecularWeight.UNKNOWN, null, null, null, null, null, null, null, true);

    /**
     * Creates a new <code>MetaCompound</code>.
     * @param ccid  the identifying <code>MetaCompound</code> id
     * @param name  the primary name of the compound
     * @param commonName the compound's common name
     * @param synonyms the compound's synonyms
     * @param struct  the compound structure file
     * @param formula  the chemical formula
     * @param classification  the compound's molecular weight classification
     * @param iupacName the compound's IUPAC name
     * @param annots  the compound's annotations
     * @param extRefs  the compound's external references
     * @param description the compound's description
     * @param note  the compound's free-form note
     * @param keywords the compound's keywords
     * @param properties the compound's properties
     * @param valid <code>true</code> if the metacompound is enabled
     * @return a new MetaCompound, or <code>null</code> if the arguments are invalid
     */
    public static MetaCompound create(final Long ccid, final String name, String commonName, final Set synonyms,
            String struct, final String formula, final MolecularWeight classification, String iupacName,
            final Set annots, final Map extRefs, String description, String note, String keywords, final Map properties,
                                                        boolean valid) {

        // ccid Long.MAX_VALUE is accepted with an unknown molecular weight; every other ccid needs
        // a known classification. Annotations also require a non-blank IUPAC name.
        boolean ok = ccid != null
                && ccid.longValue() > 0L
                && !Strings.isBlank(name)
                && !Strings.isBlank(formula)
                && classification != null
                && ((ccid.longValue() == Long.MAX_VALUE) || (classification != MolecularWeight.UNKNOWN))
                && !(Strings.isBlank(iupacName) && annots != null && !annots.isEmpty());

        // Blank optional strings become "" so the constructor can intern them and equals and
        // hashCode never meet null.
        if (Strings.isBlank(struct)) {
            struct = "";
        }

        if (Strings.isBlank(commonName)) {
            commonName = "";
        }

        if (Strings.isBlank(iupacName)) {
            iupacName = "";
        }

        if (Strings.isBlank(description)) {
            description = "";
        }

        if (Strings.isBlank(note)) {
            note = "";
        }

        if (Strings.isBlank(keywords)) {
            keywords = "";
        }

        // Invalid arguments yield null only after the defaults are set; those defaults are then
        // discarded.
        if (!ok) {
            return null; }
        return new MetaCompound(ccid, name, commonName, synonyms, struct, formula, classification, iupacName, annots,
            extRefs, description, note, keywords, properties, valid);
    }

    /** A Constructor. */
    private MetaCompound(final long ccid, final String name, final String commonName, final Set synonyms,
            final String struct, final String formula, final MolecularWeight classification, final String iupacName,
            final Set annots, final Map extRefs, final String description, final String note, final String keywords,
            final Map props,
            final boolean valid) {

        // The ccid Long is unboxed here; create has already rejected null.
        this.valid = valid;
        this.ccid = ccid;
        // Strings are interned so equal text shared by many compounds is held once.
        this.name = name.intern();
        this.commonName = commonName.intern();
        // Collections are copied into this object's own sets and maps, so the caller's collections
        // can change without affecting it. A null collection leaves the field empty.
        if (synonyms != null) {
            this.synonyms.addAll(synonyms);
        }
        this.structureFile = struct;
        this.formula = formula.intern();
        this.classification = classification;
        this.iupacName = iupacName.intern();
        if (annots != null) {
            this.annotations.addAll(annots);
        }
        if (extRefs != null) {
            this.externalIds.putAll(extRefs);
        }
        this.description = description.intern();
        this.note = note.intern();
        this.keywords = keywords.intern();
        if (props != null) {
            this.properties.putAll(props);
        }
    }

    /**
     * @return the identifying <code>MetaCompound</code> id
     */
    public long getCcid() {
        return ccid;
    }

    /**
     * @return the primary name of the <code>MetaCompound</code>
     */
    public String getName() {
        return name;
    }

    /**
     * @return the common name of the <code>MetaCompound</code>
     */
    public String getCommonName() {
        return commonName;
    }

    /**
     * @return the alternate names of the <code>MetaCompound</code>
     */
    public SortedSet getSynonyms() {
        // A new TreeSet is returned each call, sorted by natural order, so callers cannot change
        // the stored set.
        return new TreeSet(synonyms);
    }

    /**
     * @return the filename of the <code>MetaCompound</code> structure
     */
    public String getStructureFile() {
        return structureFile;
    }

    /**
     * @return the formula of the <code>MetaCompound</code>
     */
    public String getFormula() {
        return formula;
    }

    /**
     * @return the classification of the <code>MetaCompound</code>
     */
    public MolecularWeight getClassification() {
        return classification;
    }

    /**
     * @return the IUPAC name of the <code>MetaCompound</code>
     */
    public String getIupacName() {
        return iupacName;
    }

    /**
     * @return the annotations of the <code>MetaCompound</code>
     */
    public SortedSet getAnnotations() {
        return new TreeSet(annotations);
    }

    /**
     * @return the external references of the <code>MetaCompound</code>
     */
    public Map getExternalIds() {
        // A copy is returned so the stored references stay unchanged by callers.
        return new HashMap(externalIds);
    }

    /**
     * @return the properties of the <code>MetaCompound</code>
     */
    public Map getProperties() {
        return new HashMap(properties);
    }

    /** @return the free-form description of the <code>MetaCompound</code> */
    public String getDescription() {
        return description;
    }

    /** @return the free-form note for the <code>MetaCompound</code> */
    public String getNote() {
        return note;
    }

    /** @return the keywords for the <code>MetaCompound</code> */
    public String getKeywords() {
        return keywords;
    }

    /**
     * @return <code>true</code> if this metacompound is enabled.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Only ccid, name and structure file are shown.
     */
    @Override
    public String toString() {
        return "[ " + ccid + ", " + name + ", " + structureFile + " ]";
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;
        if (obj instanceof MetaCompound) {
            final MetaCompound mc = (MetaCompound) obj;
            // Every field counts toward equality, so two entries with the same ccid but different
            // content are unequal. The registry relies on this to find updated compounds.
            equal = ((ccid == mc.ccid)
                    && name.equals(mc.name)
                    && commonName.equals(mc.commonName)
                    && synonyms.equals(mc.synonyms)
                    && structureFile.equals(mc.structureFile)
                    && formula.equals(mc.formula)
                    && classification.equals(mc.classification)
                    && iupacName.equals(mc.iupacName)
                    && annotations.equals(mc.annotations)
                    && externalIds.equals(mc.externalIds)
                    && note.equals(mc.note)
                    && description.equals(mc.description)
                    && properties.equals(mc.properties)
                    && keywords.equals(mc.keywords)
                    && (valid == mc.valid));
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // The long ccid is cast to int first, so only its low 32 bits contribute to the hash.
        return (int) ccid * 3
                + name.hashCode() * 41
                + commonName.hashCode()
                + synonyms.hashCode()
                + structureFile.hashCode() * 7
                + formula.hashCode() * 13
                + classification.hashCode()
                + iupacName.hashCode()
                + annotations.hashCode()
                + externalIds.hashCode()
                + note.hashCode()
                + description.hashCode()
                + properties.hashCode()
                + keywords.hashCode()
                + ((valid) ? 3 : 7);
    }

    /**
     * Compares this metacompound by ccid, then by name.
     * @param obj  a reference to the other <code>MetaCompound</code>
     * @return -1 if ccid is less than other ccid, 1 if ccid is greater than the other ccid,
     *      otherwise the result of comparing the names
     */
    public int compareByCcid(final MetaCompound obj) {
        // Orders by ccid, then by name; two compounds equal here may still differ under equals.
        int rval = 0;
        if (ccid < obj.ccid) {
            rval = -1;
        }
        else if (ccid > obj.ccid) {
            rval = 1;
        }
        else {
            rval = name.compareTo(obj.name);
        }

        return rval;
    }

    /**
     * Compares this metacompound by ccid, then by name.
     * @param obj  another MetaCompound object
     * @return the result of {@link #compareByCcid(MetaCompound)}
     */
    @Override
    public int compareTo(final Object obj) {
        /* cast obj here and send it to the comparator */
        return compareByCcid((MetaCompound) obj);
    }

    /** the CCMA compound ID */
    private final long ccid;

    /** the primary compound name */
    private final String name;

    /** the compound's common name */
    private final String commonName;

    /** the alternate names for the compound */
    private final Set synonyms = Sets.newHashSet();

    /** the compound structure file */
    private final String structureFile;

    /** the compound's chemical formula */
    private final String formula;

    /** the compound's molecular weight classification */
    private final MolecularWeight classification;

    /** the IUPAC name of the compound */
    private final String iupacName;

    /** the set of compound annotations */
    private final Set annotations = Sets.newHashSet();

    /** a map of external reference ids */
    private final Map externalIds = Maps.newHashMap();

    /** the compound's properties */
    private final Map properties = Maps.newHashMap();

    /** a description of the compound */
    private final String description;

    /** a free-form note for the compound */
    private final String note;

    /** the keywords for the compound */
    private final String keywords;

    /**
     * determine whether metacompound is enabled.
     */
    private final boolean valid;
}
