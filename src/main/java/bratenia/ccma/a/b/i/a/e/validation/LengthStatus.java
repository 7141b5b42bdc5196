package bratenia.ccma.a.b.i.a.e.validation;

/**
 * LengthStatus lists the possible validation states of a field.
 * 
 */
public enum LengthStatus implements Validity {

    /** The value conforms to the rules */
    VALID(true), 
    /** The value is null and thus accepted */ 
    NULL(true), 
    /** The value is only partly filled in */
    HALF_FILLED(false),
    /** The value is invalid */
    INVALID(false),
    /** The value is too short */
    TOO_SHORT(false),
    /** The numerical value is higher than allowed */
    TOO_HIGH(false),
    /** The numerical value is lower than allowed */
    TOO_LOW(false);

    /**
     * Fixed per constant: only VALID and NULL are valid; every other state, including HALF_FILLED
     * and TOO_SHORT, fails.
     */
    private final boolean valid;

    private LengthStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
