/*
 * Holds the editable state of one metacompound document: CCID, name, molecular weight type,
 * formula, a map of optional fields keyed by IdentifierKind, and a flag asking for a custom
 * reference card folder. loadFrom copies a read MetaCompound into these fields and keeps the
 * original object. toCompound builds a new MetaCompound from the fields and takes the values that
 * have no field here from that kept object. Each setter applies its change through runOnUiThread
 * and notifies listeners under a property name only when the value differs. isDefault reports
 * whether the values reset restores still hold; the card-folder flag is neither reset nor checked.
 */
package bratenia.ccma.metacompound.model;

import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.compound3.RefEditor;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Document-Model class for a MetaCompound.
 */
public final class MetaCompoundModel extends DocumentState
{
    public static enum IdentifierKind
    {
        IUPAC,
        CAS,
        INCHI,
        SMILES,
        STRUCTURE
    }

    private static final Long NO_CCID = null;
    private static final MolecularWeight DEFAULT_WEIGHT_TYPE = MolecularWeight.UNKNOWN;
    /**
     * Every instance starts with this shared map. setOptFields always installs a fresh map and
     * getOptFields hands out a copy, so nothing in this class writes into the shared one.
     */
    private static final Map EMPTY_OPT_FIELDS = new HashMap();

    /** CCID of the metacompound */
    private Long ccid = NO_CCID;

    /** Display name of the metacompound */
    private String name = "";

    /** Molecular Weight Type of the metacompound */
    private MolecularWeight weightType = DEFAULT_WEIGHT_TYPE;

    /** Chemical formula of the metacompound */
    private String formula = "";

    /** Various optional fields for the metacompound, such as inchi */
    private Map optFields = EMPTY_OPT_FIELDS;

    /** Flags whether or not we should create a custom refcard directory */
    private boolean ensureCardfolder = false;

    /** Loaded metacompound referenced to carry fields that we do not currently support through the UI */
    private bratenia.ccma.metacompound.MetaCompound loadedCompound = null;

    /**
     * Constructor.
     * 
     * @param parent - the editor that owns this document state
     */
    public MetaCompoundModel(RefEditor parent)
    {
        super(parent);
    }

    @Override
    public void reset()
    {
        super.reset();
        setCcid(NO_CCID);
        setName("");
        setWeightType(DEFAULT_WEIGHT_TYPE);
        setFormula("");
        setOptFields(EMPTY_OPT_FIELDS);
        loadedCompound = null;
        setFile(null);
    }

    /**
     * Map equality means any empty optional-field map counts as default, not only the shared
     * constant.
     */
    public boolean isDefault()
    {
        // CHECKSTYLE OFF: BooleanExpressionComplexity
        return GuiUtils.safeEquals(ccid, NO_CCID) &&
               GuiUtils.safeEquals(name, "") &&
               GuiUtils.safeEquals(weightType, DEFAULT_WEIGHT_TYPE) &&
               GuiUtils.safeEquals(formula, "") &&
               GuiUtils.safeEquals(optFields, EMPTY_OPT_FIELDS) &&
               loadedCompound == null;
        // CHECKSTYLE ON: BooleanExpressionComplexity
    }

    public void loadFrom(bratenia.ccma.metacompound.MetaCompound compound, Path loadedFile)
    {
        Preconditions.checkNotNull(compound);

        // Keep a reference to the loaded metacompound to carry fields that an Editor does not currently support
        loadedCompound = compound;

        setCcid(Long.valueOf(compound.getCcid()));
        setName(compound.getName());
        setWeightType(compound.getClassification());
        setFormula(compound.getFormula());

        final Map fields = new HashMap();
        // The compound's common name is stored under IUPAC, its IUPAC name under CAS, its note
        // under INCHI and its keywords under SMILES. toCompound reads these same keys back into
        // its create arguments, so a change to this pairing must be matched there.
        fields.put(IdentifierKind.IUPAC, compound.getCommonName());
        fields.put(IdentifierKind.CAS, compound.getIupacName());
        fields.put(IdentifierKind.INCHI, compound.getNote());
        fields.put(IdentifierKind.SMILES, compound.getKeywords());

        Path structPath = null;
        String fileName = compound.getStructureFile();
        // A relative structure path is resolved against the loaded file's folder, but only when
        // the loaded file path is absolute. For example, data/x.mol loaded from /lab/a.xmc becomes
        // /lab/data/x.mol. A blank name is stored as is and then dropped by setOptFields.
        if (! Strings.isBlank(fileName)) {
            structPath = Paths.get(fileName);
            if (!structPath.isAbsolute() && loadedFile.isAbsolute()) {
                structPath = loadedFile.getParent().resolve(structPath);
            }
            fileName = structPath.toString();
        }

        fields.put(IdentifierKind.STRUCTURE, fileName);
        setOptFields(fields);
    }

    public bratenia.ccma.metacompound.MetaCompound toCompound(Path toFile)
    {
        // This reverses loadFrom. An absolute structure path is made relative to the target file's
        // folder only when PathUtil.commonAncestor of the two paths equals that folder. Otherwise,
        // or when the target is null or relative, the stored path is kept unchanged.
        String structFile = (String)optFields.get(IdentifierKind.STRUCTURE);
        if (!Strings.isBlank(structFile) && toFile != null && toFile.isAbsolute()) {
            Path subPath = Paths.get(structFile);
            if (subPath.isAbsolute()) {
                Path commonPath = PathUtil.commonAncestor(Sets.newHashSet(subPath, toFile));
                if (commonPath != null && commonPath.equals(toFile.getParent())) {
                    structFile = toFile.getParent().relativize(subPath).toString();
                }
            }
        }

        bratenia.ccma.metacompound.MetaCompound newCompound;
        // Without a loaded compound, the arguments this model cannot edit are passed as null. With
        // one, its synonyms, annotations, external IDs, description and properties are carried
        // over, so editing a loaded file keeps data the editor does not show.
        if (loadedCompound == null) {
            newCompound = bratenia.ccma.metacompound.MetaCompound.create(getCcid(), getName(),
                                                (String)optFields.get(IdentifierKind.IUPAC), null, structFile,
                                                getFormula(), getWeightType(),
                                                (String)optFields.get(IdentifierKind.CAS), null, null, null,
                                                (String)optFields.get(IdentifierKind.INCHI),
                                                (String)optFields.get(IdentifierKind.SMILES), null, false);
        }
        else {
            newCompound = bratenia.ccma.metacompound.MetaCompound.create(getCcid(), getName(),
                                                (String)optFields.get(IdentifierKind.IUPAC),
                                                loadedCompound.getSynonyms(), structFile,
                                                getFormula(), getWeightType(),
                                                (String)optFields.get(IdentifierKind.CAS),
                                                loadedCompound.getAnnotations(),
                                                loadedCompound.getExternalIds(),
                                                loadedCompound.getDescription(),
                                                (String)optFields.get(IdentifierKind.INCHI),
                                                (String)optFields.get(IdentifierKind.SMILES),
                                                loadedCompound.getProperties(), false);
        }
        return newCompound;
    }

    public Long getCcid()
    {
        return ccid;
    }

    public void setCcid(final Long ccid)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The comparison runs inside the runnable, so setting an equal value fires no ccid
                // notification. Unlike the name, weight type and formula setters, this one accepts
                // null.
                if (! GuiUtils.safeEquals(ccid, MetaCompoundModel.this.ccid)) {
                    MetaCompoundModel.this.ccid = ccid;
                    notifyListeners("ccid");
                }
            }
        });
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        // Null is rejected on the calling thread, before runOnUiThread is called; the empty string
        // serves as the reset value instead.
        Preconditions.checkNotNull(name);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (! GuiUtils.safeEquals(name, MetaCompoundModel.this.name)) {
                    MetaCompoundModel.this.name = name;
                    notifyListeners("com_name");
                }
            }
        });
    }

    public MolecularWeight getWeightType()
    {
        return weightType;
    }

    public void setWeightType(final MolecularWeight weightType)
    {
        Preconditions.checkNotNull(weightType);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (! GuiUtils.safeEquals(weightType, MetaCompoundModel.this.weightType)) {
                    MetaCompoundModel.this.weightType = weightType;
                    notifyListeners("mol_weight");
                }
            }
        });
    }

    public String getFormula()
    {
        return formula;
    }

    public void setFormula(final String formula)
    {
        Preconditions.checkNotNull(formula);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (! GuiUtils.safeEquals(formula, MetaCompoundModel.this.formula)) {
                    MetaCompoundModel.this.formula = formula;
                    notifyListeners("mol_formula");
                }
            }
        });
    }

    public Map getOptFields()
    {
        // Callers get a copy, so edits to the returned map reach the model only through
        // setOptFields.
        return new HashMap(optFields);
    }

    public void setOptFields(Map fields)
    {
        // Entries with blank values are dropped and the result is a fresh map; a null argument
        // yields an empty map. For example, {IUPAC: "x", CAS: ""} is stored as {IUPAC: "x"}.
        // Values must be Strings for the filter to read them.
        final Map filtered = new HashMap();
        if (fields != null) {
            filtered.putAll(Maps.filterEntries(fields, new Predicate<Map.Entry<IdentifierKind, String>>() {
                public boolean apply(Map.Entry<IdentifierKind, String> entry) {
                    return !Strings.isBlank(entry.getValue());
                }}));
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The maps are compared with equals, so an equal map in a different instance
                // leaves the field and the listeners untouched.
                if (! filtered.equals(MetaCompoundModel.this.optFields)) {
                    MetaCompoundModel.this.optFields = filtered;
                    notifyListeners("opt_fields");
                }
            }
        });
    }

    public boolean isEnsureCardfolder()
    {
        return ensureCardfolder;
    }

    public void setEnsureCardfolder(final boolean ensure)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (MetaCompoundModel.this.ensureCardfolder != ensure) {
                    MetaCompoundModel.this.ensureCardfolder = ensure;
                    notifyListeners("ensure_cardfolder");
                }
            }
        });
    }
}
