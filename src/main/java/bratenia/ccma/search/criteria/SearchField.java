/*
 * Maps each searchable attribute to a persisted key, a display label, the ValueType its argument
 * uses, and a rule that pulls the attribute's value out of a Compoundlet or its MetaCompound.
 * forName turns a stored key back into a constant, and getType tells callers which ValueType
 * parses and formats that constant's argument. Each constant overrides the package-private
 * evaluate, so only code in this package reads values through it. Only MOLECULAR_WEIGHT and
 * MOLECULAR_FORMULA use the MetaCompound; every other constant reads the Compoundlet alone.
 */
package bratenia.ccma.search.criteria;

import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.LabelProvider;
import bratenia.ccma.search.criteria.SearchOperation.ValueType;

import java.util.EnumSet;

/**
 * Field to be evaluated with a {@link SearchOperation} and {@link TypedValue}
 */
public enum SearchField
    implements LabelProvider
{
    /**
     * Each constant passes its key, its label and its argument type, in that order, to the
     * constructor below.
     */
    NAME(
        "name", CommonMessages.lrtableNameColumnHeaderText$,
        ValueType.STRING)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            return spectrum.getName();
        }
    },
    /**
     * The value comes from getBounds, and the DOUBLE_RANGE type means arguments for this field are
     * parsed as ranges of doubles.
     */
    OPTIMAL_PH(
        "optimal_ph", CommonMessages.lrtableValidPHHeaderText$,
        ValueType.DOUBLE_RANGE)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            return spectrum.getBounds();
        }
    },
    /**
     * The value is read from getDescription, not from a getter with a matching name.
     */
    AUTHOR(
        "author", CommonMessages.lrtableAuthorHeaderText$,
        ValueType.STRING)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            return spectrum.getDescription();
        }
    },
    /**
     * The value is read from the Compoundlet's getLabel.
     */
    COMMENT(
        "comment", CommonMessages.lrtableCommentHeaderText$,
        ValueType.STRING)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            return spectrum.getLabel();
        }
    },
    PULSE_SEQ(
        "pulse_sequence", CommonMessages.lrtablePulseSeqHeaderText$,
        ValueType.STRING)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            return spectrum.getSummary();
        }
    },
    /**
     * The key is date_modified and the value is getTime; DATE arguments are parsed as longs, just
     * like LONG.
     */
    VERSION(
        "date_modified", CommonMessages.lrtableModifiedHeaderText$,
        ValueType.DATE)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            return spectrum.getTime();
        }
    },
    /**
     * The value is getRevision, compared as a LONG.
     */
    CCID(
        "compound_id", CommonMessages.lrtableCCIDHeaderText$,
        ValueType.LONG)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            return spectrum.getRevision();
        }
    },
    TYPE(
        "type", CommonMessages.lrtableTypeHeaderText$,
        ValueType.STRING)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            // The value is derived from isPeak, so string operations on this field only ever see
            // "peak" or "region".
            return spectrum.isPeak() ? "peak" : "region";
        }
    },
    COMPOUND(
        "compound", CommonMessages.searchFieldCompound$,
        ValueType.COMPOUND)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            // Returns the whole Compoundlet rather than one of its attributes; TypedValue refuses
            // COMPOUND as an argument type.
            return spectrum;
        }
    },
    MAGNET_FREQ(
        "magnet_freq", CommonMessages.lrtableMagnetFreqHeaderText$,
        ValueType.DOUBLE)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            return spectrum.getRate();
        }
    },
    MOLECULAR_WEIGHT(
        "molecular_weight", CommonMessages.lrtableMolWeightHeaderText$,
        ValueType.DOUBLE)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            MolecularWeight mw = metaCompound.getClassification();
            // An unknown weight becomes Double.NaN rather than a number, so code reading this
            // field must allow for NaN.
            return mw.isUnknown() ? Double.NaN : mw.getValue();
        }
    },
    MOLECULAR_FORMULA(
        "molecular_formula", CommonMessages.lrtableMolFormulaHeaderText$,
        ValueType.STRING)
    {
        @Override
        Object evaluate(MetaCompound metaCompound, Compoundlet spectrum)
        {
            // The UNKNOWN sentinel is matched by identity and gives an empty string, so getFormula
            // is only called on a real MetaCompound.
            return metaCompound == MetaCompound.UNKNOWN ? "" : metaCompound.getFormula();
        }
    };

    /**
     * The key is the text that forName matches; all twelve keys differ from one another.
     */
    private String    key;
    private String    headerText;
    /**
     * Chooses the ValueType used to parse and format this field's argument.
     */
    private ValueType type;


    SearchField(String key, String headerText, ValueType type)
    {
        this.key = key;
        this.headerText = headerText;
        this.type = type;
    }


    /**
     * Returns the constant whose key equals the trimmed input, checking constants in declaration
     * order. For example, " author " matches AUTHOR. The match is case-sensitive, so "Author"
     * throws IllegalArgumentException, and a null key throws NullPointerException at trim.
     */
    public static SearchField forName(String key)
    {
        SearchField field = null;

        for (SearchField f : EnumSet.allOf(SearchField.class)) {
            if (key.trim().equals(f.key)) {
                field = f;
                break;
            }
        }

        if (field == null) {
            throw new IllegalArgumentException("Could not parse string to field: " + key);
        }

        return field;
    }


    public String getKey()
    {
        return key;
    }


    /**
     * Returns the label for displaying this instance to the user
     * 
     * @return the label
     */
    @Override
    public String getLabel()
    {
        return headerText;
    }


    /**
     * Callers use this to pick the ValueType for this field's argument; VERSION, for example,
     * gives DATE.
     */
    public ValueType getType()
    {
        return type;
    }


    /**
     * Returns the value of this field for the specified {@link Compoundlet}.
     * <p>
     * {@link MetaCompound} may be {@link MetaCompound#UNKNOWN}.
     * 
     * @param metaCompound
     *            the meta compound
     * 
     * @param spo
     *            the spo to evaluate
     * 
     * @return the value
     */
    abstract Object evaluate(MetaCompound metaCompound, Compoundlet spo);
}
