package bratenia.ccma.a.b.i.a.e.validation;

/**
 * BoundsStatus lists the possible validation states of a field.
 * 
 */
public enum BoundsStatus implements Validity {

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
     * Fixed per constant: VALID and NULL are valid, while INVALID, TOO_HIGH and TOO_LOW all fail.
     */
    private final boolean valid;

    private BoundsStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
