/*
 * Pairs an argument value with its ValueType and checks at construction that the value's Java
 * class fits that type, so a TypedValue can never carry, say, a Double labelled LONG. Instances
 * are immutable. Two instances are equal when their types are identical and their values are
 * equal.
 */
package bratenia.ccma.search.criteria;

import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.LongRange;

import java.util.Arrays;
import java.util.UUID;

/**
 * Type-safe value for an argument in a search criterion
 */
public final class TypedValue
{
    /**
     * A shared empty-string instance for operations that take no argument.
     */
    public static final TypedValue EMPTY = new TypedValue("", ValueType.EMPTY);

    private final Object          value;
    private final ValueType       type;


    /**
     * Creates a new TypedValue, requiring that the value and the type are compatible
     */
    public TypedValue(Object value, ValueType type)
    {
        // Nulls are refused first, so the instanceof checks and the later equals and hashCode can
        // rely on both fields being set.
        if ((value == null) || (type == null)) {
            throw new IllegalArgumentException("received null params!");
        }

        boolean isValid = false;

        switch (type) {
            case STRING:
                isValid = value instanceof String;
                break;
            case LONG:
                isValid = value instanceof Long;
                break;
            case DOUBLE:
                isValid = value instanceof Double;
                break;
            case DATE:
                isValid = value instanceof Long;
                break;
            case DATE_RANGE:
                isValid = value instanceof LongRange;
                break;
            case LONG_RANGE:
                isValid = value instanceof LongRange;
                break;
            case DOUBLE_RANGE:
                isValid = value instanceof DoubleRange;
                break;
            // COMPOUND throws its own message instead of falling through to the generic mismatch
            // error.
            case COMPOUND:
                throw new IllegalArgumentException("compound type cannot be an argument type");
            case COMPOUND_SET:
                isValid = value instanceof UUID;
                break;
            case EMPTY:
                isValid = value instanceof String;
                break;
            // Reached only by a constant without a case, which leaves isValid false and causes the
            // throw below.
            default:
                break;
        }

        if (!isValid) {
            throw new IllegalArgumentException("value does not match type: " + type);
        }

        this.value = value;
        this.type = type;
    }


    public final Object getValue()
    {
        return value;
    }


    public final ValueType getType()
    {
        return type;
    }


    @Override
    public boolean equals(Object object)
    {
        boolean equal = false;

        if (object instanceof TypedValue) {
            TypedValue second = (TypedValue)object;
            equal = true;
            // Enum constants are singletons, so comparing types with == is enough.
            equal &= type == second.type;
            if (equal) {
                // Arrays are compared element by element, because Object.equals on arrays checks
                // only identity.
                if (value instanceof Object[]) {
                    equal &= Arrays.equals((Object[])value, (Object[])second.value);
                } else {
                    equal &= value.equals(second.value);
                }
            }
        }

        return equal;
    }


    @Override
    public int hashCode()
    {
        // Combines the value's hash with its type's hash, so equal values of different types
        // usually hash differently.
        return value.hashCode() + type.hashCode();
    }
}
