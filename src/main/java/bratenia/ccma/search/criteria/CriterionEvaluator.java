/*
 * Evaluates one search criterion against one compound. Each method asks the field for its value
 * through evaluate(meta, compound) and compares it with the typed argument in a way chosen by the
 * field and argument types. A null compound, field or argument throws IllegalArgumentException,
 * and a field/argument pairing a method does not handle throws UnsupportedOperationException.
 * Decimal fields are compared with a tolerance of half a unit in the last decimal place (four
 * places for molecular weight, two for magnet frequency and optimal pH), dates at start-of-day
 * granularity, and strings trimmed and case-insensitively. The negated methods invert their
 * positive counterpart, so they throw wherever it throws.
 */
package bratenia.ccma.search.criteria;

import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.util.DateUtils;
import bratenia.util.Strings;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.LongRange;

import java.util.UUID;

/**
 * Search operation implementations.
 * 
 * Some of the search operations require looking up information in the default compound set library 
 * in order to evaluate the search criterion.
 */
final class CriterionEvaluator {
	
	//prevent instantiation
	private CriterionEvaluator() {
		// Throwing here means no instance is ever created, even from inside the class, so every
		// call goes through the static methods.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Accepts only a field and argument of the same value type; otherwise it throws. The STRING
	 * and DATE checks come before the field-specific decimal branches, and anything not matched
	 * falls through to plain equals.
	 */
	static final boolean isEqual(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		boolean result = false;
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		// The field value is computed before the type check, so evaluate runs even when the method
		// then throws for a type mismatch.
		Object fieldValue = field.evaluate(meta, compound);
		// field and argument types must match
		if (field.getType() == value.getType()) {
			if (field.getType() == ValueType.STRING && value.getType() == ValueType.STRING) {
				String fieldString = (String) fieldValue;
				String valueString = (String) value.getValue();
				// Both sides are trimmed and case is ignored, so " Leucine" equals "leucine ".
				result = fieldString.trim().equalsIgnoreCase(valueString.trim());
			} else if (field.getType() == ValueType.DATE && value.getType() == ValueType.DATE) {
				// Two times match when they fall on the same day as computed by
				// DateUtils.startOfDay, whatever the time of day.
				result = (DateUtils.startOfDay((Long)fieldValue) == DateUtils.startOfDay((Long)value.getValue()));
			} else if (field == SearchField.MOLECULAR_WEIGHT) {
				//check rounding on this:
				double epsilon = Math.pow(10, -4) / 2.0; //since we have 4 decimal places, epsilon is 0.00005
				// With epsilon 0.00005, 180.15623 and 180.1562 differ by 0.00003 and are equal,
				// while 180.1563 and 180.1562 differ by 0.0001 and are not.
				result = Math.abs(((Double) fieldValue) - ((Double) value.getValue())) < epsilon;
			} else if (field == SearchField.MAGNET_FREQ) {
				//check rounding on this:
				double epsilon = Math.pow(10, -2) / 2.0; //since we have 2 decimal places, epsilon is 0.005
				// With epsilon 0.005, 400.004 equals 400.0 (difference 0.004), but 400.01 does
				// not.
				result = Math.abs(((Double) fieldValue) - ((Double) value.getValue())) < epsilon;			
			} else if (field == SearchField.OPTIMAL_PH) {
				//check rounding to 2 decimal places:
				double epsilon = Math.pow(10, -2) / 2.0;
				double lo1 = ((DoubleRange) fieldValue).getLower();
				double hi1 = ((DoubleRange) fieldValue).getUpper();
				double lo2 = ((DoubleRange) value.getValue()).getLower();
				double hi2 = ((DoubleRange) value.getValue()).getUpper();
				
				// Each bound is checked on its own, so field range 6.50–7.50 equals argument
				// 6.504–7.499 but not 6.51–7.50.
				result = Math.abs(lo1 - lo2) < epsilon && Math.abs(hi1 - hi2) < epsilon;
			} else {
				// Relies on equals of the boxed values, so the field value and the argument must
				// be of the same class (for example both Long) to match.
				result = fieldValue.equals(value.getValue());
			}
		} else {
			throw new UnsupportedOperationException("invalid search field/arg type");
		}
		return result;
	}
	
	/**
	 * True if field value contains argument.
	 */
	static boolean contains(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result = false;
		// Case-insensitive substring test on trimmed values, done by Strings.containsIgnoreCase.
		if (field.getType() == ValueType.STRING && value.getType() == ValueType.STRING) {
			String fieldString = (String) field.evaluate(meta, compound);
			String valueString = (String) value.getValue();
			result = Strings.containsIgnoreCase(fieldString.trim(), valueString.trim());
		} else if (field == SearchField.OPTIMAL_PH && value.getType() == ValueType.DOUBLE) {
			double epsilon = Math.pow(10, -2) / 2.0;
			DoubleRange range = (DoubleRange) field.evaluate(meta, compound);
			double lo = range.getLower() - epsilon;
			double hi = range.getUpper() + epsilon;
			double n = (Double) value.getValue();
			// The range is widened by 0.005 on each side and compared strictly: for range 6.5–7.5,
			// a value of 7.503 matches (below 7.505) but 7.51 does not.
			result = n > lo && n < hi;
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean doesNotContain(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		// Plain negation; unsupported field/argument pairs still throw rather than returning true.
		return !contains(meta, compound, field, value);
	}
	
	/**
	 * Unlike its siblings this takes no meta, since membership depends only on the compound key
	 * and the library.
	 */
	static boolean isInCompoundSet(final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result = false;
		if (field.getType() == ValueType.COMPOUND && value.getType() == ValueType.COMPOUND_SET) {
			UUID setId = (UUID) value.getValue();
			CompoundSetLibrary lib = SearchOperation.getDefaultHandler();
			// An unknown set id, or a set with a non-null filter, gives false; only sets without a
			// filter are checked for the compound as an explicit member.
			if (lib.containsSet(setId) && (lib.getSet(setId).getFilter() == null)) {
				result = lib.getSet(setId).containsMember(compound.getKey());
			}
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean isNotInCompoundSet(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		// The assert only runs with assertions enabled, and meta is not passed on.
		assert meta != null;
		// Because unknown and filtered sets give false above, this returns true for them.
		return !isInCompoundSet(compound, field, value);
		}
	
	static boolean isWithinRange(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result = false;
		if (field.getType() == ValueType.DOUBLE && value.getType() == ValueType.DOUBLE_RANGE) {
			double epsilon;
			// Among DOUBLE fields only MAGNET_FREQ and MOLECULAR_WEIGHT have a tolerance; any
			// other DOUBLE field throws.
			if (field == SearchField.MAGNET_FREQ)
				epsilon = Math.pow(10, -2) / 2.0;
			else if (field == SearchField.MOLECULAR_WEIGHT) {
				epsilon = Math.pow(10, -4) / 2.0;			
			} else
				throw new UnsupportedOperationException("invalid field/arg type");
				
			double val = (Double) field.evaluate(meta, compound);
			DoubleRange range = (DoubleRange) value.getValue();
			double lo = range.getLower() - epsilon;
			double hi = range.getUpper() + epsilon;
			// The argument range is widened by epsilon and compared strictly, so both ends are
			// included: for molecular weight and range 100.0–200.0 the open interval is (99.99995,
			// 200.00005), which holds 100.0 and 200.0.
			result = val > lo && val < hi;
		} else if (field == SearchField.OPTIMAL_PH && value.getType() == ValueType.DOUBLE_RANGE) {
			double epsilon = Math.pow(10, -2) / 2.0;
			DoubleRange range = (DoubleRange) field.evaluate(meta, compound);
			DoubleRange argRange = (DoubleRange) value.getValue();
			double lo = argRange.getLower() - epsilon;
			double hi = argRange.getUpper() + epsilon;
			// Both bounds of the compound's pH range must fall inside the widened argument range:
			// field 6.5–7.5 is within argument 6.0–8.0, while 5.9–7.5 is not.
			result = range.getLower() > lo && range.getLower() < hi && range.getUpper() > lo && range.getUpper() < hi;
		} else if (field.getType() == ValueType.LONG && value.getType() == ValueType.LONG_RANGE) {
			long val = (Long) field.evaluate(meta, compound);
			LongRange range = (LongRange) value.getValue();
			// Whether the ends count is decided by LongRange.contains.
			result = range.contains(val);
		} else if (field.getType() == ValueType.DATE && value.getType() == ValueType.DATE_RANGE) {
			LongRange range = (LongRange) value.getValue();
			long time = (Long) field.evaluate(meta, compound);
			// Only the field time is truncated to the start of its day; the range bounds are used
			// as given.
			result = range.contains(DateUtils.startOfDay(time));
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean isGreaterThan(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result = false;
		if (field.getType() == ValueType.DOUBLE && value.getType() == ValueType.DOUBLE) {
			double epsilon;
			if (field == SearchField.MOLECULAR_WEIGHT)
				 epsilon = Math.pow(10, -4) / 2.0;
			else if (field == SearchField.MAGNET_FREQ)
				epsilon = Math.pow(10, -2) / 2.0;
			else 
				throw new UnsupportedOperationException("invalid field/arg type");

			// Subtracting epsilon keeps values within tolerance from counting as greater:
			// molecular weight 100.00004 against 100.0 gives 99.99999, so the result is false.
			Number n1 = (Double) field.evaluate(meta, compound) - epsilon;
			Number n2 = (Number) value.getValue();
			result = n1.doubleValue() > n2.doubleValue();
		} else if (field.getType() == ValueType.LONG && value.getType() == ValueType.LONG) {
			Number n1 = (Long) field.evaluate(meta, compound);
			Number n2 = (Long) value.getValue();
			// Long values are compared exactly, with no tolerance.
			result = n1.longValue() > n2.longValue();
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean isLessThan(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result = false;
		if (field.getType() == ValueType.DOUBLE && value.getType() == ValueType.DOUBLE) {
			double epsilon;
			if (field == SearchField.MOLECULAR_WEIGHT)
				 epsilon = Math.pow(10, -4) / 2.0;
			else if (field == SearchField.MAGNET_FREQ)
				epsilon = Math.pow(10, -2) / 2.0;
			else 
				throw new UnsupportedOperationException("invalid field/arg type");
			
			// Mirror of isGreaterThan: adding epsilon means a value within tolerance of the
			// argument is not counted as less.
			Number n1 = (Double) field.evaluate(meta, compound) + epsilon;
			Number n2 = (Number) value.getValue();
			result = n1.doubleValue() < n2.doubleValue();
		} else if (field.getType() == ValueType.LONG && value.getType() == ValueType.LONG) {
			Number n1 = (Long) field.evaluate(meta, compound);
			Number n2 = (Long) value.getValue();
			result = n1.longValue() < n2.longValue();
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean startsWith(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result = false;
		if (field.getType() == ValueType.STRING && value.getType() == ValueType.STRING) {
			String fieldString = (String)field.evaluate(meta, compound);
			String valueString = (String) value.getValue();
			// Case-insensitive prefix test on the trimmed values.
			result = Strings.startsWithIgnoreCase(fieldString.trim(), valueString.trim());
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean endsWith(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result = false;
		if (field.getType() == ValueType.STRING && value.getType() == ValueType.STRING) {
			String fieldString = (String)field.evaluate(meta, compound);
			String valueString = (String) value.getValue();
			// Case-insensitive suffix test on the trimmed values.
			result = Strings.endsWithIgnoreCase(fieldString.trim(), valueString.trim());
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean isEmptyString(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result = false;
		// The EMPTY argument carries no value; only its type is checked.
		if (field.getType() == ValueType.STRING && value.getType() == ValueType.EMPTY) {
			String fieldString = (String) field.evaluate(meta, compound);
			// All three supported fields are compared to "" untrimmed, so a value of only spaces
			// is not empty; any other STRING field throws.
			if (field == SearchField.COMMENT)
				result = fieldString.equals(""); //don't trim this value since a comment of spaces still counts as non-empty
			else if (field == SearchField.PULSE_SEQ)
				result = fieldString.equals("");
			else if (field == SearchField.AUTHOR) 
				result = fieldString.equals("");
			else
				throw new UnsupportedOperationException("invalid field type");
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean isKnown(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result = false;
		// Each supported field has its own marker for unknown: CCID equal to the boxed -1L (so
		// evaluate must return a Long for the marker to be recognised), molecular weight NaN, and
		// molecular formula decided by whether meta is the MetaCompound.UNKNOWN instance rather
		// than by the compound.
		if (value.getType() == ValueType.EMPTY) { 
			if (field == SearchField.CCID) {
				// Value is -1 if unknown
				result = !field.evaluate(meta, compound).equals(-1L); 
			} else if (field == SearchField.MOLECULAR_WEIGHT) {
				// NaN value indicates that the molecular weight is unknown
				result = !((Double)field.evaluate(meta, compound)).isNaN();
			} else if (field == SearchField.MOLECULAR_FORMULA) {
				// If the meta value was set to something different than MetaCompound.UNKNOWN, then
				// the molecular formula is known
				result = (meta != MetaCompound.UNKNOWN);
			} else
				throw new UnsupportedOperationException("invalid field type");
		} else {
			throw new UnsupportedOperationException("invalid arg type");
		}
		return result;
	}
	
	static boolean isUnknown(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		// Negation of isKnown, so fields other than CCID, MOLECULAR_WEIGHT and MOLECULAR_FORMULA
		// throw here too.
		return !isKnown(meta, compound, field, value);
	}
	
	static boolean isAfter(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result;
		if (field.getType() == ValueType.DATE && value.getType() == ValueType.DATE) {
			long fieldValueTime = DateUtils.startOfDay((Long)field.evaluate(meta, compound));
			long testValueTime = DateUtils.startOfDay((Long)value.getValue());
			// Both times are truncated to the start of their day first, so a field time later on
			// the same day as the argument is not "after" it.
			result = (fieldValueTime > testValueTime);	
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean isBefore(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result;
		if (field.getType() == ValueType.DATE && value.getType() == ValueType.DATE) {
			long fieldValueTime = DateUtils.startOfDay((Long) field.evaluate(meta, compound));
			long testValueTime = DateUtils.startOfDay((Long) value.getValue());
			// Same day truncation as isAfter: two times on the same day are never "before" each
			// other.
			result = (fieldValueTime < testValueTime);
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean isOptimalPhInRange(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		if (compound == null || field == null || value == null)
			throw new IllegalArgumentException("received null argument");
		boolean result = false;
		if (field == SearchField.OPTIMAL_PH && value.getType() == ValueType.DOUBLE_RANGE) {
			double epsilon = Math.pow(10, -2) / 2.0;
			DoubleRange range = (DoubleRange) field.evaluate(meta, compound);
			DoubleRange argRange = (DoubleRange) value.getValue();
			double lo = range.getLower() - epsilon;
			double hi = range.getUpper() + epsilon;
			// The reverse of the OPTIMAL_PH branch of isWithinRange: here the argument range must
			// lie inside the compound's range widened by 0.005, so field 6.0–8.0 with argument
			// 6.5–7.0 gives true.
			result = argRange.getLower() > lo && argRange.getLower() < hi && argRange.getUpper() > lo && argRange.getUpper() < hi;
		} else {
			throw new UnsupportedOperationException("invalid field/arg type");
		}
		return result;
	}
	
	static boolean isNotOptimalPhInRange(final MetaCompound meta, final Compoundlet compound, final SearchField field, final TypedValue value) {
		// Plain negation; unsupported field/argument pairs still throw.
		return !isOptimalPhInRange(meta, compound, field, value);
	}
}
