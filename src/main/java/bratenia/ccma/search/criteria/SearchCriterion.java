package bratenia.ccma.search.criteria;

import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.metacompound.MetaCompound;

/**
 * The smallest unit for compound searching: a test applied to a particular field. 
 * A criterion always has 3 parts: a field, an operator, and an argument. For example:
 * <ul>
 * <li>for "Name" field, apply "contains" operator with "leucin" argument</li>
 * <li>for "Version" field, apply "is after" operator with some date as an argument</li>
 * <li>for "Author" field, apply "does not contain" operator with "@" as an argument</li>
 * <li>for "Molecular Weight" field, apply "greater than" operator with a decimal number as an argument.</li>
 * </ul>
 * SearchField enum lists all of the possible fields that can be searched. Each field has a default search
 * operation, and a set of valid operations that may be applied. In addition, each search operation that 
 * applies to each field has a specific argument type. So the correct set of operations, and the argument 
 * to be used with that operation, will depend on the Field being searched.
 */
public final class SearchCriterion {
	private SearchField field;
	private SearchOperation operator;
	private TypedValue arg;
	
	/**
	 * Package-private so that criteria are built through CriterionFactory.create, which checks the
	 * operator against the field and the argument type against the pair; this constructor only
	 * rejects nulls.
	 */
	SearchCriterion(final SearchField field, final SearchOperation operator, final TypedValue arg) {
		if (field == null || operator == null || arg == null) {
			throw new IllegalArgumentException("received null params!");
		}
		this.field = field;
		this.operator = operator;
		this.arg = arg;
	}
	
	/**
	 * Delegates to the operator, so the result depends only on the operator's implementation for
	 * this field and argument.
	 */
	public boolean matches(final MetaCompound meta, final Compoundlet compound) {
		return operator.matches(meta, compound, field, arg);
	}

	public SearchField getField() {
		return field;
	}

	public SearchOperation getOperator() {
		return operator;
	}

	public TypedValue getArg() {
		return arg;
	}	
	
	@Override
	public boolean equals(final Object o) {
		// Enums compare by identity; the argument compares by value. Any non-criterion, including
		// null, gives false.
		boolean result = true;
		if (o instanceof SearchCriterion) {
			SearchCriterion other = (SearchCriterion) o;
			result &= field == other.field;
			result &= operator == other.operator;
			result &= arg.equals(other.arg);
		}
		else {
			result = false;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Sum of the three hashes, consistent with equals since equal criteria share field,
		// operator and an equal argument.
		return field.hashCode() + operator.hashCode() + arg.hashCode();
	}
}
