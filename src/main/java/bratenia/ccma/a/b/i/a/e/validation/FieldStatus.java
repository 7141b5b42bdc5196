package bratenia.ccma.a.b.i.a.e.validation;

/**
 * FieldStatus lists the possible validation states of a field.
 * 
 */
public enum FieldStatus implements Validity {

    /** The value conforms to the rules */
    VALID(true), 
    /** The value is null and thus accepted */ 
    NULL(true), 
    /** The value is only partly filled in */
    HALF_FILLED(false),
    /** The value doesn't conform to the rules */
    INVALID(false);

    /**
     * Fixed per constant, so VALID and NULL report valid while HALF_FILLED and INVALID never do.
     */
    private final boolean valid;

    private FieldStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
