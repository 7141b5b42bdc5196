package bratenia.ccma.a.b.i.a.e.validation;

/**
 * BinaryStatus lists the possible validation states of a field.
 * 
 */
public enum BinaryStatus implements Validity {

    /** The value conforms to the rules */
    VALID(true), 
    /** The value doesn't conform to the rules */
    INVALID(false);

    /**
     * Fixed per constant, so only VALID reports valid; there is no null state here.
     */
    private final boolean valid;

    BinaryStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
