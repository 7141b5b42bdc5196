package bratenia.util.expression;

import com.google.common.collect.Maps;

import lombok.SneakyThrows;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Map;

/**
 * An evaluatable numeric expression.
 *
 */
public final class Expression {

    /**
     * Special constant to mark variables in parse result arrays.
     */
    static final Integer variableMarker = -102;

    /**
     * Special constant to mark constants in parse result arrays.
     */
    static final Integer constantMarker = -103;

    /**
     * A decimal formatter for numbers.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat();

    /**
     * The same shared registry is used by every expression; its operator indexes are what
     * functionCodes store.
     */
    private static final OperatorRegistry operatorTable = OperatorRegistry.getInstance();

    static {
        // Enough digits for the full range of a double, so no value is rounded or cut.
        decimalFormat.setMaximumFractionDigits(340);
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumIntegerDigits(309);
        decimalFormat.setMinimumIntegerDigits(1);
        decimalFormat.setGroupingUsed(false);
    }

    /**
     * These parse through the registry, so it must be ready before this class is loaded.
     */
    public static final Expression ZERO = parse("0");
    public static final Expression ONE = parse("1");

    public static final Expression POSITIVE_INFINITY = parse("(1/0)");
    public static final Expression NEGATIVE_INFINITY = parse("(-1/0)");
    public static final Expression NOT_A_NUMBER = parse("0/0");
    public static final Expression UNITY = parse("1");
    public static final Expression ZERO_VALUE = parse("0");

    /**
     * Array of parsed token codes in prefix order: an operator index followed by its argument
     * count and then its arguments, or a constant or variable marker.
     */
    private final int[] functionCodes;

    /**
     * Array of constant values in order.
     */
    private final double[] constants;

    /**
     * Array of variable names in order.
     */
    private final String[] variableNames;

    /**
     * The original infix form representing the parsed expression, if known.
     */
    private String infixForm = null;

    // Evaluation members. Only used during evaluation.
    private int tokenIndex;
    /**
     * Cursors shared by evaluation and rendering; both methods change them, so one instance must
     * not be used by two threads at once.
     */
    private int constantIndex;
    private int variableIndex;

    Expression(int[] functionCodes, double[] constants, String[] variableNames, String infixForm) {
        if (functionCodes == null || functionCodes.length < 1) {
            throw new IllegalArgumentException("bad function list received");
        }

        this.functionCodes = functionCodes;
        this.constants = constants;
        this.variableNames = variableNames;
        // The infix text may be null, in which case it is rendered from the codes on demand.
        this.infixForm = (infixForm != null) ? infixForm : null;
    }

    /**
     * Converts a number to an expression. Infinite or NaN values are disallowed.
     *
     * @param number A number.
     * @return An Expression.
     */
    public static final Expression fromNumber(Number number) {
        // Infinity and NaN are rejected because their text cannot be parsed back as a number.
        if (Double.isInfinite(number.doubleValue())
                || Double.isNaN(number.doubleValue())) {
            throw new IllegalArgumentException();
        }

        return parse(Double.toString(number.doubleValue()));
    }

    public static final Expression parse(String infixExpression) {
        return parseWithOptions(infixExpression, true, null);
    }

    public static final Expression parseWithOperators(String infixExpression, ParseErrorType[] errorTypes) {
        return parseWithOptions(infixExpression, true, errorTypes);
    }

    public static final Expression parseWithOptions(String infixExpression,
            boolean allowUserFunctions, ParseErrorType[] errorTypes) {
        return ExpressionParser.parse(infixExpression, allowUserFunctions, errorTypes);
    }

    public double evaluate() {
        return evaluateWith((Map) null);
    }

    /**
     * Evaluates the expression. If the expression is constant, variables is ignored.
     *
     * @param variables A map of variable values indexed by name.
     * @return The result of the evaluation.
     */
    @SneakyThrows
    public double evaluateWith(Map variables) {
        try {
            // Starts at -1 because evaluateNode moves forward before reading a token.
            tokenIndex = -1;
            variableIndex = 0;
            constantIndex = 0;

            return evaluateNode(variables);
        } catch (ExpressionParseException pe) {
            // Parse errors pass through unchanged; any other failure is wrapped so callers see a
            // single exception type.
            throw pe;
        } catch (Throwable cause) {
            throw new ExpressionParseException("WARNING: unexpected error", cause);
        }
    }

    /**
     * Convenience method for evaluateWith.
     *
     * @param name The variable name, or null for none.
     * @param value The variable value.
     * @return Evaluated value
     */
    public double evaluateWithVariable(String name, double value) throws ExpressionParseException {
        Map map = null;
        if (name != null) {
            map = Maps.newTreeMap();
            map.put(name, value);
        }
        return evaluateWith(map);
    }

    /**
     * Convenience method for evaluateWith.
     *
     * @param nameOne The first variable name, or null for none.
     * @param valOne The first variable value.
     * @param nameTwo The second variable name, or null for none.
     * @param valTwo The second variable value.
     * @return Evaluated value
     */
    public double evaluateWithVariables(String nameOne, double valOne, String nameTwo, double valTwo) throws ExpressionParseException {
        Map map = null;
        if (nameOne != null) {
            map = Maps.newTreeMap();
            map.put(nameOne, valOne);
        }
        if (nameTwo != null) {
            if (map == null) {
                map = Maps.newTreeMap();
            }
            map.put(nameTwo, valTwo);
        }
        return evaluateWith(map);
    }

    /**
     * Evaluates the expression and throws a ExpressionParseException for invalid results.
     *
     * @param variables A map of variable values indexed by name.
     * @param acceptNaN True to accept NaN as a valid result.
     * @param acceptInfinity True to accept Infinity as a valid result.
     * @param acceptNegative True to accept negative values as a valid result.
     * @param acceptPositive True to accept positive values as a valid result.
     * @param acceptZero True to accept zero as a valid result.
     * @return The result of the evaluation.
     * @throws ExpressionParseException If the result is not accepted.
     */
    public double evaluateChecked(Map variables,
            boolean acceptNaN, boolean acceptInfinity,
            boolean acceptNegative, boolean acceptPositive,
            boolean acceptZero) throws ExpressionParseException {
        double result = evaluateWith(variables);
        if (!acceptNaN && Double.isNaN(result)) {
            throw new ExpressionParseException("Expression evaluated to NaN");
        } else if (!acceptInfinity && Double.isInfinite(result)) {
            throw new ExpressionParseException("Expression evaluated to Infinity");
        } else if (!acceptNegative && result < 0.0) {
            throw new ExpressionParseException("Expression resulted in a negative value");
        } else if (!acceptPositive && result > 0.0) {
            throw new ExpressionParseException("Expression resulted in a positive value");
        } else if (!acceptZero && result == 0.0) {
            throw new ExpressionParseException("Expression evaluated to zero");
        }
        return result;
    }

    private double evaluateNode(Map variables) throws ExpressionParseException {

        tokenIndex++;

        // Handle case where function code is a constant.
        if (functionCodes[tokenIndex] == constantMarker) {
            return constants[constantIndex++];
        } // Handle case where function code is a variable.
        else if (functionCodes[tokenIndex] == variableMarker) {
            String varname = variableNames[variableIndex++];
            // A variable missing from the map, or a null map, is an error rather than a default
            // value.
            if (variables != null && variables.containsKey(varname)) {
                return ((Number) variables.get(varname)).doubleValue();
            } else {
                throw new ExpressionParseException("Missing variable: " + varname);
            }
        }

        // The operator code is followed by its argument count; the arguments then come in prefix
        // order.
        NamedFunction operator = operatorTable.operatorAt(functionCodes[tokenIndex++]);
        int argCount = functionCodes[tokenIndex];

        NamedFunction function = operator;
        double[] args = new double[argCount];
        for (int i = 0; i < args.length; i++) {
            // Arguments are evaluated left to right, which keeps the constant and variable cursors
            // in step with the codes.
            args[i] = evaluateNode(variables);
        }

        return function.apply(args);
    }

    public String getInfix() {
        if (infixForm == null) {
            return render();
        } else {
            return infixForm;
        }
    }

    public String render() {
        StringBuffer buffer = new StringBuffer();
        this.tokenIndex = -1;
        variableIndex = 0;
        constantIndex = 0;
        renderNode(buffer, 0);
        return buffer.toString();
    }

    /**
     * Renders the function code at the current position into the given buffer.
     *
     * @return The number of characters inserted.
     */
    private int renderNode(StringBuffer buffer, int index) {
        // Starts as the negated length so that adding the final length gives the number of
        // characters inserted.
        int initialLength = buffer.length() * -1;

        tokenIndex++;

        if (functionCodes[tokenIndex] == constantMarker) {
            double value = constants[constantIndex++];
            // Whole values inside the long range are shown with no decimal part, for example 2.0
            // as 2.
            if (Math.round(value) == value
                    && value <= Long.MAX_VALUE && value >= Long.MIN_VALUE) {
                buffer.insert(index, (long) value);
            } else {
                buffer.insert(index, value);
            }
        } else if (functionCodes[tokenIndex] == variableMarker) {
            buffer.insert(index, variableNames[variableIndex++]);
        } else {
            NamedFunction function = operatorTable.operatorAt(functionCodes[tokenIndex++]);
            int argCount = functionCodes[tokenIndex];
            String opName = function.getName();
            int breaker = 0;
            switch (function.getType()) {
                case UNARY:
                    assert argCount == 1;
                    buffer.insert(index + breaker, opName);
                    breaker += opName.length();
                    // Each child is inserted right after what is already written, so breaker
                    // tracks the running offset.
                    breaker += renderNode(buffer, index + breaker);
                    break;
                case BINARY:
                    assert argCount == 2;
                    buffer.insert(index, "(");
                    breaker++;
                    breaker += renderNode(buffer, index + breaker);
                    buffer.insert(index + breaker, opName);
                    breaker += opName.length();
                    breaker += renderNode(buffer, index + breaker);
                    buffer.insert(index + breaker, ")");
                    break;
                case BRACKETED:
                    buffer.insert(index, opName);
                    breaker += opName.length();
                    buffer.insert(index + breaker, "(");
                    breaker++;
                    for (int i = 0; i < argCount; i++) {
                        breaker += renderNode(buffer, index + breaker);
                        if (i != argCount - 1) {
                            buffer.insert(index + breaker, ",");
                            breaker++;
                        }
                    }

                    buffer.insert(index + breaker, ")");
                    break;
                default:
            }
        }

        initialLength += buffer.length();
        assert initialLength >= 0;

        return initialLength;
    }

    /**
     * Is a variable used in this expression?
     *
     * @param var The name of a variable.
     * @return True if the variable is used.
     */
    public boolean hasVariable(String var) {
        // The name is lowercased before matching, so names are stored lowercase; a null name
        // throws here.
        var = var.toLowerCase();
        if (variableNames != null && var != null) {
            for (String variableName : variableNames) {
                if (var.equals(variableName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasVariables() {
        return variableNames != null && variableNames.length > 0;
    }

    /**
     * Get a copy of the variable names contained in this expression.
     *
     * @return A list of variable names. Empty if no variables are used.
     */
    public String[] getVariables() {
        if (variableNames == null) {
            return new String[0];
        } else {
            return variableNames.clone();
        }
    }

    /**
     * Evaluates without variables, wrapping any failure in a RuntimeException.
     *
     * @return The result of the evaluation.
     */
    public double evaluateSafe() {
        try {
            return evaluate();
        } catch (Exception e) {
            throw new RuntimeException("Does this expression use variables?", e);
        }
    }

    @Override
    public String toString() {
        return getInfix();
    }

    @Override
    public boolean equals(Object o) {
        boolean toReturn = false;
        if (o instanceof Expression) {
            final Expression other = (Expression) o;
            // Equality and hash both follow the infix text, so two expressions written differently
            // are unequal even when they compute the same value.
            toReturn = this.getInfix().equals(other.getInfix());
        }
        return toReturn;
    }

    @Override
    public int hashCode() {
        return getInfix().hashCode();
    }

    public static void registerOperators(Collection operators) {
        // Adds to the operators already registered; earlier indexes are kept.
        operatorTable.setOperators(operators);
    }

}
