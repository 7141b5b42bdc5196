package bratenia.util.expression;

/**
 * Indicates an error in a mathematical expression.
 */
public enum ParseErrorType {
    /**
     * The expression is empty.
     */
    EMPTY_EXPRESSION,
    /**
     * A value is missing.
     */
    MISSING_TERM,
    /**
     * There are too many or too few parentheses.
     */
    UNMATCHED_BRACKETS,
    /**
     * The number of arguments to a function is wrong.
     */
    WRONG_NUM_ARGS,
    /**
     * An invalid operator or function is used.
     */
    SYNTAX_ERROR,
    /**
     * Unterminated comment.
     */
    UNTERMINATED_COMMENT,;
}
