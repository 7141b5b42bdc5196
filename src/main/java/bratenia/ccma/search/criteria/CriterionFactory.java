package bratenia.ccma.search.criteria;

import bratenia.ccma.search.criteria.SearchOperation.ValueType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Methods that create search criteria for a specific search field, operator, and
 * argument triplet.
 */
public class CriterionFactory {
	//prevent instantiation
	private CriterionFactory() {
		// Throws even from reflection, keeping this a static-only utility.
		throw new UnsupportedOperationException();
	}

	/**
	 * Get set of valid operators for a field. Operators that do not take an
	 * argument (IS_UNSPECIFIED, IS_KNOWN, IS_UNKNOWN) are included in the
	 * returned operator set as well.
	 */
	public static Set getValidOperators(final SearchField field) {
		if (field == null) {
			throw new IllegalArgumentException("received null field!");
		}
		EnumSet set = null;
		switch(field) {
		case NAME:
			set = EnumSet.of(SearchOperation.CONTAINS, 
					SearchOperation.DOES_NOT_CONTAIN,
					SearchOperation.IS, 
					SearchOperation.IS_NOT,
					SearchOperation.STARTS_WITH, 
					SearchOperation.ENDS_WITH);
			break;
		case COMMENT:
		case AUTHOR:
		case PULSE_SEQ:
			set = EnumSet.of(SearchOperation.CONTAINS, 
					SearchOperation.DOES_NOT_CONTAIN,
					SearchOperation.IS, 
					SearchOperation.IS_NOT, 
					SearchOperation.STARTS_WITH, 
					SearchOperation.ENDS_WITH,
					SearchOperation.IS_UNSPECIFIED);
			break;
		case MAGNET_FREQ:
			set = EnumSet.of(SearchOperation.IS, 
					SearchOperation.IS_NOT, 
					SearchOperation.IS_GREATER_THAN, 
					SearchOperation.IS_LESS_THAN,
					SearchOperation.IN_RANGE);
			break;
		case OPTIMAL_PH:
			// OPTIMAL_PH holds a range: CONTAINS takes a single pH value, while the range
			// operators take a range argument.
			set = EnumSet.of(SearchOperation.CONTAINS, 
					SearchOperation.DOES_NOT_CONTAIN,
					SearchOperation.IS, 
					SearchOperation.IS_NOT, 
					SearchOperation.CONTAINS_RANGE, 
					SearchOperation.DOES_NOT_CONTAIN_RANGE, 
					SearchOperation.IN_RANGE);
			break;
		case CCID:
		case MOLECULAR_WEIGHT:
			set = EnumSet.of(SearchOperation.IS, 
					SearchOperation.IS_NOT, 
					SearchOperation.IS_GREATER_THAN, 
					SearchOperation.IS_LESS_THAN,
					SearchOperation.IN_RANGE,
					SearchOperation.IS_KNOWN,
					SearchOperation.IS_UNKNOWN);
			break;
		case MOLECULAR_FORMULA:
			set = EnumSet.of(SearchOperation.CONTAINS, 
					SearchOperation.DOES_NOT_CONTAIN,
					SearchOperation.IS, 
					SearchOperation.IS_NOT, 
					SearchOperation.STARTS_WITH, 
					SearchOperation.ENDS_WITH,
					SearchOperation.IS_UNKNOWN);
			break;
		case VERSION:
			set = EnumSet.of(SearchOperation.IS, 
					SearchOperation.IS_NOT, 
					SearchOperation.IS_AFTER, 
					SearchOperation.IS_BEFORE,
					SearchOperation.IN_RANGE);
			break;
		case COMPOUND:
			set = EnumSet.of(SearchOperation.IN_COMPOUND_SET, SearchOperation.NOT_IN_COMPOUND_SET);
			break;
		case TYPE:
			set = EnumSet.of(SearchOperation.IS, SearchOperation.IS_NOT);
	}
		assert(set != null);
		return set;
	}
	
	/**
	 * Get default operator for field. If multiple operators apply to a field, rather
	 * than expecting the caller to specify which operator should be used by default,
	 * this method defines it.
	 */
	public static SearchOperation getDefaultOperator(final SearchField field) {
		if (field == null) {
			throw new IllegalArgumentException("received null field!");
		}
		SearchOperation operator = null;
		switch(field) {
		case NAME:
		case COMMENT:
		case AUTHOR:
		case MOLECULAR_FORMULA:
		case PULSE_SEQ:
			operator = SearchOperation.CONTAINS;
			break;
		case MAGNET_FREQ:
		case OPTIMAL_PH:
		case CCID:
		case MOLECULAR_WEIGHT:
		case VERSION:
		case TYPE:
			operator = SearchOperation.IS;
			break;
		case COMPOUND:
			operator = SearchOperation.IN_COMPOUND_SET;
			break;
		}
		assert(operator != null);
		return operator;
	}
	
	/**
	 * Create a search criterion.
	 * @return A SearchCriterion that can be used to perform a compound search.
	 */
	public static SearchCriterion create(final SearchField field, final SearchOperation operator, TypedValue value) {
		if (field == null || operator == null || value == null) {
			throw new IllegalArgumentException("received null params!");
		}
		// Validation order: operator must be valid for the field, then the argument type must
		// equal the one getArgType derives for the pair.
		Set validOperators = getValidOperators(field);
		if (!validOperators.contains(operator)) {
			throw new IllegalArgumentException(operator + " does not apply to field: " + field);
		}
		ValueType argType = getArgType(field, operator);
		if (argType == null || argType != value.getType()) {
			throw new IllegalArgumentException(value.getType() + " argument type is not valid for: " + field + " - " + operator);
		}
		// Argument-less operators get the shared EMPTY value, so equal criteria compare equal
		// whatever EMPTY value the caller passed.
		if (argType == ValueType.EMPTY)
			value = TypedValue.EMPTY;
		return new SearchCriterion(field, operator, value);
	}
	
	/**
	 * Get the argument type for a field, operator pair. This method defines the relationship
	 * between the operators that apply to a field and the arg type to be used with each
     * operator for that field.
	 */
	public static ValueType getArgType(final SearchField field, final SearchOperation operator) {
		ValueType argType = null;
		ValueType fieldType = field.getType();
		switch(operator) {
		case IS:
		case IS_NOT:
			// COMPOUND fields are matched only by compound-set membership, never by IS or IS_NOT.
			if (fieldType != ValueType.COMPOUND)
				argType = field.getType();
			break;
		case CONTAINS:
		case DOES_NOT_CONTAIN:
			if (fieldType == ValueType.STRING)
				argType = ValueType.STRING;
			else if (fieldType == ValueType.DOUBLE_RANGE)
				argType = ValueType.DOUBLE;
			break;
		case STARTS_WITH:
		case ENDS_WITH:
			if (fieldType == ValueType.STRING)
				argType = ValueType.STRING;
			break;
		case IS_UNSPECIFIED:
		case IS_KNOWN:
		case IS_UNKNOWN:
			argType = ValueType.EMPTY;
			break;
		case IS_GREATER_THAN:
		case IS_LESS_THAN:
			if (fieldType == ValueType.DOUBLE)
				argType = ValueType.DOUBLE;
			else if (fieldType == ValueType.LONG)
				argType = ValueType.LONG;
			break;
		case IN_RANGE:
			if (fieldType == ValueType.DOUBLE)
				argType = ValueType.DOUBLE_RANGE;
			else if (fieldType == ValueType.LONG)
				argType = ValueType.LONG_RANGE;
			else if (fieldType == ValueType.DATE)
				argType = ValueType.DATE_RANGE;
			else if (fieldType == ValueType.DOUBLE_RANGE)
				argType = ValueType.DOUBLE_RANGE;
			break;
		case IS_AFTER:
		case IS_BEFORE:
			if (fieldType == ValueType.DATE)
				argType = ValueType.DATE;
			break;
		case CONTAINS_RANGE:
		case DOES_NOT_CONTAIN_RANGE:
			if (fieldType == ValueType.DOUBLE_RANGE)
				argType = ValueType.DOUBLE_RANGE;
			break;
		case IN_COMPOUND_SET:
		case NOT_IN_COMPOUND_SET:
			if (fieldType == ValueType.COMPOUND)
				argType = ValueType.COMPOUND_SET;
			break;
		}
		return argType;
	}
}
