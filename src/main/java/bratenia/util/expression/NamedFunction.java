package bratenia.util.expression;

/**
 * An operator or function of the expression language, known by its name. Operators are unary
 * (written before their operand, "-x") or binary (written between their operands, "x*y"), and
 * bind by their precedence; functions are bracketed (written as name(arguments)).
 */
public abstract class NamedFunction {

    /**
     * How an operator is written.
     */
    public static enum OperatorType {
        UNARY, BINARY, BRACKETED
    }

    private final String name;
    private final int precedence;
    private final OperatorType type;

    /**
     * Creates a bracketed function.
     *
     * @param name the name, as written before the brackets
     * @param precedence the binding strength; it has no effect on a bracketed function
     */
    public NamedFunction(String name, int precedence) {
        // The type is fixed at BRACKETED, so every argument count is accepted unless a subclass
        // overrides acceptsArgumentCount, and the precedence is kept but never used for binding.
        this(name, precedence, OperatorType.BRACKETED);
    }

    /**
     * Creates an operator or function.
     *
     * @param name the name or symbol
     * @param precedence the binding strength: higher binds tighter
     * @param type how it is written
     */
    public NamedFunction(String name, int precedence, OperatorType type) {
        this.name = name;
        this.precedence = precedence;
        this.type = type;
    }

    public final String getName() {
        return name;
    }

    public final int getPrecedence() {
        return precedence;
    }

    public final OperatorType getType() {
        return type;
    }

    /**
     * Computes the value for the given argument values.
     */
    public abstract double evaluate(double... args);

    /**
     * @return whether the function takes the given number of arguments: one for a unary
     *         operator, two for a binary one, any number for a bracketed function unless it
     *         says otherwise
     */
    public boolean acceptsArgumentCount(int count) {
        // A unary operator takes exactly one argument and a binary one exactly two. A bracketed
        // function falls to the default and accepts any count, zero included.
        switch (type) {
            case UNARY:
                return count == 1;
            case BINARY:
                return count == 2;
            default:
                return true;
        }
    }

    /**
     * Same as {@link #evaluate(double...)}; expressions call this.
     */
    public final double apply(double[] args) {
        // The array goes to the varargs method as it is, so evaluate sees the caller's array, not
        // a repacked copy.
        return evaluate(args);
    }

    @Override
    public String toString() {
        return name;
    }
}
