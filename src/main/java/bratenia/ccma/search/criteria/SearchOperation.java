/*
 * Lists the comparisons a search criterion can apply, each with a persisted key and a display
 * label. Every constant's matches method hands its MetaCompound, Compoundlet, SearchField and
 * TypedValue argument to one static CriterionEvaluator method, so the comparison logic lives
 * there, not here. forName restores a constant from its stored key. The nested ValueType converts
 * argument text to typed objects and back, mostly through ArgParser. A static CompoundSetLibrary
 * handler is shared by all constants and falls back to the library-wide compound sets when it has
 * not been set.
 */
package bratenia.ccma.search.criteria;

import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.swing.LabelProvider;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.LongRange;

import java.util.EnumSet;
import java.util.UUID;

/**
 * Operations for evaluating an argument within a criterion in a search
 */
public enum SearchOperation
    implements LabelProvider
{
    /**
     * Each constant's key is the string that forName matches; all nineteen keys are distinct.
     */
    CONTAINS(
        "contains", CommonMessages.searchOpContains$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.contains(metaCompound, spectrum, field, value);
        }
    },
    DOES_NOT_CONTAIN(
        "does_not_contain", CommonMessages.searchOpDoesNotContain$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.doesNotContain(metaCompound, spectrum, field, value);
        }
    },
    IS(
        "is", CommonMessages.searchOpIs$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isEqual(metaCompound, spectrum, field, value);
        }
    },
    /**
     * Negates the result of isEqual, so for the same inputs IS_NOT is always the exact complement
     * of IS.
     */
    IS_NOT(
        "is_not", CommonMessages.searchOpIsNot$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return !CriterionEvaluator.isEqual(metaCompound, spectrum, field, value);
        }
    },
    STARTS_WITH(
        "starts_with", CommonMessages.searchOpStartsWith$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.startsWith(metaCompound, spectrum, field, value);
        }
    },
    ENDS_WITH(
        "ends_with", CommonMessages.searchOpEndsWith$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.endsWith(metaCompound, spectrum, field, value);
        }
    },
    /**
     * Delegates to isEmptyString; the argument value is passed along even though the name suggests
     * no argument is needed.
     */
    IS_UNSPECIFIED(
        "is_unspecified", CommonMessages.searchOpIsUnspecified$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isEmptyString(metaCompound, spectrum, field, value);
        }
    },
    IS_GREATER_THAN(
        "is_greater_than", CommonMessages.searchOpIsGreaterThan$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isGreaterThan(metaCompound, spectrum, field, value);
        }
    },
    IS_LESS_THAN(
        "is_less_than", CommonMessages.searchOpIsLessThan$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isLessThan(metaCompound, spectrum, field, value);
        }
    },
    IS_AFTER(
        "is_after", CommonMessages.searchOpIsAfter$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isAfter(metaCompound, spectrum, field, value);
        }
    },
    IS_BEFORE(
        "is_before", CommonMessages.searchOpIsBefore$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isBefore(metaCompound, spectrum, field, value);
        }
    },
    /**
     * Both range-containment operations call pH-specific evaluator methods, whatever field is
     * passed.
     */
    CONTAINS_RANGE(
        "contains_range", CommonMessages.searchOpContainsRange$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isOptimalPhInRange(metaCompound, spectrum, field, value);
        }
    },
    DOES_NOT_CONTAIN_RANGE(
        "does_not_contain_range", CommonMessages.searchOpDoesNotContainRange$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isNotOptimalPhInRange(metaCompound, spectrum, field, value);
        }
    },
    /**
     * Delegates to isWithinRange, which is separate from the two pH containment checks above.
     */
    IN_RANGE(
        "in_range", CommonMessages.searchOpInRange$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isWithinRange(metaCompound, spectrum, field, value);
        }
    },
    /**
     * IS_KNOWN and IS_UNKNOWN call two separate evaluator methods rather than one negating the
     * other.
     */
    IS_KNOWN(
        "is_known", CommonMessages.searchOpIsKnown$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isKnown(metaCompound, spectrum, field, value);
        }
    },
    IS_UNKNOWN(
        "is_unknown", CommonMessages.searchOpIsUnknown$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isUnknown(metaCompound, spectrum, field, value);
        }
    },
    IN_COMPOUND_SET(
        "in_comp_set", CommonMessages.searchOpInCompoundSet$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            // The assertion runs only when assertions are enabled with -ea. metaCompound is not
            // passed to the evaluator here, whereas NOT_IN_COMPOUND_SET below passes all four
            // arguments.
            assert metaCompound != null;
            return CriterionEvaluator.isInCompoundSet(spectrum, field, value);
        }
    },
    NOT_IN_COMPOUND_SET(
        "not_in_comp_set", CommonMessages.searchOpNotInCompoundSet$)
    {
        @Override
        boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value)
        {
            return CriterionEvaluator.isNotInCompoundSet(metaCompound, spectrum, field, value);
        }
    };

    private String                        key;
    private String                        headerText;
    /**
     * Static, so one handler is shared by every constant; null means getDefaultHandler falls back
     * to CompoundLibrary.getCompoundSets().
     */
    private static CompoundSetLibrary defaultHandler = null;


    SearchOperation(String key, String headerText)
    {
        this.key = key;
        this.headerText = headerText;
    }


    /**
     * Same lookup as SearchField.forName: the input is trimmed and compared case-sensitively in
     * declaration order. For example, "in_range " gives IN_RANGE, and an unknown key throws
     * IllegalArgumentException.
     */
    public static SearchOperation forName(String key)
    {
        SearchOperation operation = null;

        for (SearchOperation op : EnumSet.allOf(SearchOperation.class)) {
            if (key.trim().equals(op.key)) {
                operation = op;
                break;
            }
        }

        if (operation == null) {
            throw new IllegalArgumentException("Could not parse string to operation: " + key);
        }

        return operation;
    }


    static CompoundSetLibrary getDefaultHandler()
    {
        // The null check runs on every call, so while no handler is set, each call asks
        // CompoundLibrary for its compound sets again.
        return defaultHandler == null? CompoundLibrary.getCompoundSets(): defaultHandler;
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
     * Checks whether the specified Compoundlet matches the specified criteria
     * 
     * @param metaCompound
     *            the meta compound
     * 
     * @param spectrum
     *            the spectrum
     * 
     * @param field
     *            the field
     * 
     * @param value
     *            the value
     * 
     * @return <code>true</code> if the Compoundlet matches; <code>false</code> otherwise
     */
    abstract boolean matches(MetaCompound metaCompound, Compoundlet spectrum, SearchField field, TypedValue value);

    /**
     * Type of value used in a {@link SearchOperation} within a search criterion
     */
    public enum ValueType
    {
        /**
         * parse trims surrounding whitespace, so " abc " is stored as "abc". format casts to
         * String, so a value of any other class throws ClassCastException.
         */
        STRING(
            "string")
        {
            @Override
            public Object parse(String stringValue)
            {
                return stringValue.trim();
            }


            @Override
            public String format(Object value)
            {
                return (String)value;
            }
        },
        LONG(
            "long")
        {
            @Override
            public Object parse(String stringValue)
            {
                // Parsing is left to ArgParser. format unboxes a Long, so a value of another class
                // throws ClassCastException.
                return ArgParser.parseLong(stringValue);
            }


            @Override
            public String format(Object value)
            {
                return Long.toString((Long)value);
            }
        },
        DOUBLE(
            "double")
        {
            @Override
            public Object parse(String stringValue)
            {
                // format casts to Double and uses Double.toString, so 2.0 is written as "2.0".
                return ArgParser.parseDouble(stringValue);
            }


            @Override
            public String format(Object value)
            {
                return Double.toString((Double)value);
            }
        },
        /**
         * Holds a plain long and uses exactly the same parse and format as LONG; only the key and
         * the constant differ.
         */
        DATE(
            "date")
        {
            @Override
            public Object parse(String stringValue)
            {
                return ArgParser.parseLong(stringValue);
            }


            @Override
            public String format(Object value)
            {
                return Long.toString((Long)value);
            }
        },
        DATE_RANGE(
            "date_range")
        {
            @Override
            public Object parse(String stringValue)
            {
                // Passes itself so that ArgParser knows which kind of range to build. format casts
                // to LongRange, the same class LONG_RANGE uses.
                return ArgParser.parseRange(stringValue, this);
            }


            @Override
            public String format(Object value)
            {
                return ArgParser.formatRange((LongRange)value);
            }
        },
        LONG_RANGE(
            "long_range")
        {
            @Override
            public Object parse(String stringValue)
            {
                return ArgParser.parseRange(stringValue, this);
            }


            @Override
            public String format(Object value)
            {
                return ArgParser.formatRange((LongRange)value);
            }
        },
        DOUBLE_RANGE(
            "double_range")
        {
            @Override
            public Object parse(String stringValue)
            {
                return ArgParser.parseRange(stringValue, this);
            }


            @Override
            public String format(Object value)
            {
                // Unlike the two long-range types, this one formats a DoubleRange; OPTIMAL_PH uses
                // this type.
                return ArgParser.formatRange((DoubleRange)value);
            }
        },
        /**
         * Both methods always throw, and TypedValue also refuses this type, so a COMPOUND value
         * never goes through text conversion.
         */
        COMPOUND(
            "compound")
        {
            @Override
            public Object parse(String stringValue)
            {
                throw new UnsupportedOperationException("compound type does not require persistence");
            }


            @Override
            public String format(Object value)
            {
                throw new UnsupportedOperationException("compound type does not require persistence");
            }
        },
        COMPOUND_SET(
            "compound_set")
        {
            @Override
            public Object parse(String stringValue)
            {
                return ArgParser.parseUuid(stringValue);
            }


            @Override
            public String format(Object value)
            {
                // Written in the standard hyphenated UUID form; parsing is done by
                // ArgParser.parseUuid.
                return ((UUID)value).toString();
            }
        },
        EMPTY(
            "empty")
        {
            @Override
            public Object parse(String stringValue)
            {
                // Returns the text untrimmed, unlike STRING; TypedValue.EMPTY holds an empty
                // string of this type.
                return stringValue;
            }


            @Override
            public String format(Object value)
            {
                return (String)value;
            }
        };

        private String key;


        ValueType(String key)
        {
            this.key = key;
        }


        /**
         * Trimmed, case-sensitive key lookup; "date_range" gives DATE_RANGE, and an unmatched key
         * throws IllegalArgumentException.
         */
        public static ValueType forName(String key)
        {
            ValueType type = null;

            for (ValueType v : EnumSet.allOf(ValueType.class)) {
                if (key.trim().equals(v.key)) {
                    type = v;
                    break;
                }
            }

            if (type == null) {
                throw new IllegalArgumentException("Could not parse string to type: " + key);
            }

            return type;
        }


        public String getKey()
        {
            return key;
        }


        /**
         * Each constant defines its own conversion; COMPOUND throws UnsupportedOperationException.
         */
        public abstract Object parse(String stringValue);


        /**
         * Every implementation except COMPOUND casts value to its type's class first, so a value
         * of the wrong class throws ClassCastException, and a null value for LONG, DOUBLE or DATE
         * throws NullPointerException during unboxing.
         */
        public abstract String format(Object value);
    }
}
