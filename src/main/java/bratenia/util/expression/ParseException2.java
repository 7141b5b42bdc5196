package bratenia.util.expression;

/**
 * An exception which results from a parsing error (and can be discriminated from other types of
 * errors.)
 */
public final class ParseException2 extends Exception {

    /**
     * Thrown both for bad expressions and for failures while evaluating them.
     */
    public ParseException2(String message) {
        super(message);
    }

    public ParseException2(String message, Throwable cause) {
        super(message, cause);
    }

}
