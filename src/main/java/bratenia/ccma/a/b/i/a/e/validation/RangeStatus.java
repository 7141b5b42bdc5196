package bratenia.ccma.a.b.i.a.e.validation;

/**
 * RangeStatus lists the possible validation states of a field.
 * 
 */
public enum RangeStatus implements Validity {

    /** The value conforms to the rules */
    VALID(true), 
    /** The value is null and thus accepted */ 
    NULL(true), 
    /** The value doesn't conform to the rules */
    INVALID(false),
    /** The numerical value is higher than allowed */
    TOO_HIGH(false),
    /** The numerical value is lower than allowed */
    TOO_LOW(false);

    /**
     * Fixed per constant: only VALID and NULL are valid; INVALID, TOO_HIGH and TOO_LOW are all
     * failures.
     */
    private final boolean valid;

    private RangeStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
