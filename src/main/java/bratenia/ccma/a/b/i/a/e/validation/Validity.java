package bratenia.ccma.a.b.i.a.e.validation;

/**
 * Validity is the base definition of a validation state.
 * 
 */
public interface Validity {

    /**
     * Whether this validation state counts as valid.
     * 
     * @return true if valid, false otherwise.
     */
    boolean isValid();
}
