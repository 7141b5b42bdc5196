package bratenia.util.expression;

/**
 * An exception which results from a parsing error (and can be discriminated from other types of
 * errors.)
 */
public final class ExpressionParseException extends Exception {

    /**
     * Thrown both for bad expressions and for failures while evaluating them.
     */
    public ExpressionParseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace stays with the message.
     */
    public ExpressionParseException(String message, Throwable cause) {
        super(message, cause);
    }

}
