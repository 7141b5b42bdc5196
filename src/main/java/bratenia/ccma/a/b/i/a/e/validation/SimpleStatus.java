package bratenia.ccma.a.b.i.a.e.validation;

/**
 * SimpleStatus lists the possible validation states of a field.
 * 
 */
public enum SimpleStatus implements Validity {

    /** The value conforms to the rules */
    VALID(true), 
    /** The value is null and thus accepted */ 
    NULL(true), 
    /** The value doesn't conform to the rules */
    INVALID(false);

    /**
     * Fixed per constant: VALID and NULL count as valid, INVALID does not.
     */
    private final boolean valid;

    private SimpleStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
