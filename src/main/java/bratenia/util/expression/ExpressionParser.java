/*
 * Turns the text of an expression into an Expression by recursive descent, building a tree of Node
 * objects and then flattening it into prefix-order codes, constants and variable names. A single
 * cursor, pos, walks the lower-cased text; every parse method starts at pos and leaves it just
 * past what it consumed. skipBlanks is called before each token, so blanks and quoted comments may
 * stand anywhere between tokens. Operator and function names are looked up in the shared
 * OperatorRegistry, which the static block fills with the built-ins. Any error throws a Failure,
 * which parse turns into a null result and an error type.
 */
package bratenia.util.expression;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Parses the infix text of an expression into an {@link Expression}.
 * <p>
 * The language: numbers ("2", "0.5", "1e-3"), variables (names of letters, digits and "_",
 * starting with a letter; case does not matter), brackets, the binary operators "+", "-", "*",
 * "/" and "^" (power, grouping to the right), the unary "-" and "+", functions written as
 * name(arguments, ...) - the built-in pow, sqrt, exp, ln, log (base 10) and abs, and the
 * functions registered with {@link Expression#registerOperators} - and comments between single
 * quotes ('...'). "*" and "/" bind tighter than "+" and "-", a sign tighter than those, and "^"
 * tightest of all.
 */
final class ExpressionParser {

    /**
     * Thrown inside the parser to abandon a parse with an error type.
     */
    private static final class Failure extends Exception {
        final ParseErrorType type;

        Failure(ParseErrorType type) {
            // The message is the enum name, with no cause, no suppression and no stack trace, so
            // throwing stays cheap even though failures steer the parse.
            super(type.name(), null, false, false);
            this.type = type;
        }
    }

    /**
     * A node of the parsed tree: an operator with its arguments, a constant or a variable.
     */
    private static final class Node {
        /**
         * Exactly one form is used per node: op with args for an operator or call, variable for a
         * name, otherwise constant; emit tests them in that order.
         */
        NamedFunction op;
        List<Node> args;
        double constant;
        String variable;
    }

    /**
     * "+" and "-" each exist as a binary and a unary operator under one name; findOperator tells
     * them apart by type.
     */
    private static final NamedFunction PLUS = new NamedFunction("+", 10, NamedFunction.OperatorType.BINARY) {
        @Override
        public double evaluate(double... x) {
            return x[0] + x[1];
        }
    };
    private static final NamedFunction MINUS = new NamedFunction("-", 10, NamedFunction.OperatorType.BINARY) {
        @Override
        public double evaluate(double... x) {
            return x[0] - x[1];
        }
    };
    private static final NamedFunction TIMES = new NamedFunction("*", 20, NamedFunction.OperatorType.BINARY) {
        @Override
        public double evaluate(double... x) {
            return x[0] * x[1];
        }
    };
    private static final NamedFunction DIVIDE = new NamedFunction("/", 20, NamedFunction.OperatorType.BINARY) {
        @Override
        public double evaluate(double... x) {
            return x[0] / x[1];
        }
    };
    /**
     * Precedence 25 lies between "*" and "/" (20) and "^" (30), which places a sign between them.
     */
    private static final NamedFunction NEGATE = new NamedFunction("-", 25, NamedFunction.OperatorType.UNARY) {
        @Override
        public double evaluate(double... x) {
            return -x[0];
        }
    };
    private static final NamedFunction POSITIVE = new NamedFunction("+", 25, NamedFunction.OperatorType.UNARY) {
        @Override
        public double evaluate(double... x) {
            return x[0];
        }
    };
    private static final NamedFunction POWER = new NamedFunction("^", 30, NamedFunction.OperatorType.BINARY) {
        @Override
        public double evaluate(double... x) {
            return Math.pow(x[0], x[1]);
        }
    };

    /**
     * A built-in function of a fixed number of arguments.
     */
    private abstract static class Builtin extends NamedFunction {
        private final int argCount;

        /**
         * Precedence 0 and the two-argument constructor make every built-in a BRACKETED function.
         */
        Builtin(String name, int argCount) {
            super(name, 0);
            this.argCount = argCount;
        }

        @Override
        public boolean acceptsArgumentCount(int count) {
            return count == argCount;
        }
    }

    /**
     * Besides being registered, this list decides in parseCall which functions stay allowed when
     * user functions are not.
     */
    private static final List<NamedFunction> BUILTINS = Collections.unmodifiableList(Lists.newArrayList(
            PLUS, MINUS, TIMES, DIVIDE, NEGATE, POSITIVE, POWER,
            new Builtin("pow", 2) {
                @Override
                public double evaluate(double... x) {
                    return Math.pow(x[0], x[1]);
                }
            },
            new Builtin("sqrt", 1) {
                @Override
                public double evaluate(double... x) {
                    return Math.sqrt(x[0]);
                }
            },
            new Builtin("exp", 1) {
                @Override
                public double evaluate(double... x) {
                    return Math.exp(x[0]);
                }
            },
            new Builtin("ln", 1) {
                @Override
                public double evaluate(double... x) {
                    return Math.log(x[0]);
                }
            },
            new Builtin("log", 1) {
                @Override
                public double evaluate(double... x) {
                    return Math.log10(x[0]);
                }
            },
            new Builtin("abs", 1) {
                @Override
                public double evaluate(double... x) {
                    return Math.abs(x[0]);
                }
            }));

    private static final OperatorRegistry registry = OperatorRegistry.getInstance();

    static {
        // Runs once, when the class loads, so the registry holds the built-ins before any parse
        // and registry.indexOf can give them codes.
        registry.setOperators(BUILTINS);
    }

    private final String text;
    private final boolean allowUserFunctions;
    /**
     * Cursor into text; it only moves forward.
     */
    private int pos = 0;
    /**
     * A single buffer that the registry fills with candidate operators, reused by every lookup of
     * this parser.
     */
    private final List candidates = new ArrayList();

    private ExpressionParser(String text, boolean allowUserFunctions) {
        this.text = text;
        this.allowUserFunctions = allowUserFunctions;
    }

    /**
     * Parses an expression.
     *
     * @param infix the text
     * @param allowUserFunctions whether registered functions other than the built-in ones may
     *        be used
     * @param errorTypes if not null, its first element receives the kind of error when the text
     *        is no valid expression
     * @return the expression, or null if the text is no valid expression
     */
    static Expression parse(String infix, boolean allowUserFunctions, ParseErrorType[] errorTypes) {
        try {
            if (infix == null) {
                throw new Failure(ParseErrorType.EMPTY_EXPRESSION);
            }
            // Lower-casing with the root locale makes names case-insensitive and an exponent "E"
            // read as "e"; the Expression keeps the original text, trimmed.
            final ExpressionParser parser = new ExpressionParser(infix.toLowerCase(Locale.ROOT), allowUserFunctions);
            // False for text that holds only blanks and comments, such as "  'note' ".
            if (!parser.skipBlanks()) {
                throw new Failure(ParseErrorType.EMPTY_EXPRESSION);
            }
            final Node root = parser.parseExpression(0);
            // A complete expression followed by more text fails; a leftover ")" has no opening
            // partner, as in "1+2)".
            if (parser.skipBlanks()) {
                throw new Failure(parser.peek() == ')' ? ParseErrorType.UNMATCHED_BRACKETS : ParseErrorType.SYNTAX_ERROR);
            }
            final List<Integer> codes = Lists.newArrayList();
            final List<Double> constants = Lists.newArrayList();
            final List<String> variables = Lists.newArrayList();
            // Constants and variable names are gathered in the order they appear, and the marker
            // codes refer to them in that order.
            emit(root, codes, constants, variables);
            final int[] codeArray = new int[codes.size()];
            for (int i = 0; i < codeArray.length; i++) {
                codeArray[i] = codes.get(i);
            }
            final double[] constantArray = new double[constants.size()];
            for (int i = 0; i < constantArray.length; i++) {
                constantArray[i] = constants.get(i);
            }
            return new Expression(codeArray, constantArray, variables.toArray(new String[variables.size()]),
                    infix.trim());
        } catch (Failure failure) {
            // Only the first slot is written; a null or empty array just drops the error type.
            if (errorTypes != null && errorTypes.length > 0) {
                errorTypes[0] = failure.type;
            }
            return null;
        }
    }

    /**
     * Writes a tree in the prefix order of {@link Expression}'s codes.
     */
    private static void emit(Node node, List<Integer> codes, List<Double> constants, List<String> variables) {
        // For "2*x+1" the tree is +( *(2, x), 1 ), giving codes [index of +, 2, index of *, 2,
        // constant, variable, constant], constants [2, 1] and variables [x].
        if (node.op != null) {
            codes.add(registry.indexOf(node.op));
            codes.add(node.args.size());
            for (Node arg : node.args) {
                emit(arg, codes, constants, variables);
            }
        } else if (node.variable != null) {
            codes.add(Expression.variableMarker);
            variables.add(node.variable);
        } else {
            codes.add(Expression.constantMarker);
            constants.add(node.constant);
        }
    }

    /**
     * Parses operands joined by binary operators of at least the given precedence.
     */
    private Node parseExpression(int minPrecedence) throws Failure {
        // Precedence climbing. For "1-2-3" the right side is parsed with minimum 11, so the second
        // "-" (10) stops it and the loop builds (1-2)-3; "^" passes its own precedence, so "2^3^2"
        // becomes 2^(3^2).
        Node left = parseUnary();
        while (skipBlanks()) {
            final NamedFunction op = findOperator(NamedFunction.OperatorType.BINARY);
            // The operator is not consumed here, so a caller with a lower minimum can take it.
            if (op == null || op.getPrecedence() < minPrecedence) {
                break;
            }
            pos += op.getName().length();
            // "^" groups to the right, the others to the left
            final int next = (op == POWER) ? op.getPrecedence() : op.getPrecedence() + 1;
            left = operator(op, left, parseExpression(next));
        }
        return left;
    }

    private Node parseUnary() throws Failure {
        // Text that ends where an operand is due, as in "1+", is a missing term.
        if (!skipBlanks()) {
            throw new Failure(ParseErrorType.MISSING_TERM);
        }
        final NamedFunction op = findOperator(NamedFunction.OperatorType.UNARY);
        if (op != null) {
            pos += op.getName().length();
            // a sign binds tighter than "*" and "/", looser than "^": -2^2 is -(2^2)
            return operator(op, parseExpression(op.getPrecedence()));
        }
        return parsePrimary();
    }

    private Node parsePrimary() throws Failure {
        final char c = peek();
        if (c == '(') {
            pos++;
            // A bracket starts over at precedence 0, so any operator may appear inside.
            final Node inner = parseExpression(0);
            expectClose();
            return inner;
        } else if (Character.isDigit(c) || c == '.') {
            return parseNumber();
        } else if (Character.isLetter(c)) {
            final int start = pos;
            // A name starts with a letter and goes on with letters, digits and "_".
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            final String name = text.substring(start, pos);
            // Blanks and comments may stand between a name and its bracket; a name with no bracket
            // after it is a variable.
            if (skipBlanks() && peek() == '(') {
                return parseCall(name);
            }
            final Node node = new Node();
            node.variable = name;
            return node;
        } else if (c == ')' || c == ',' || isOperatorStart()) {
            throw new Failure(ParseErrorType.MISSING_TERM);
        }
        throw new Failure(ParseErrorType.SYNTAX_ERROR);
    }

    private Node parseCall(String name) throws Failure {
        NamedFunction function = null;
        // Keeps the last bracketed candidate whose name matches exactly.
        for (Object candidate : candidatesAt(pos - name.length())) {
            final NamedFunction op = (NamedFunction) candidate;
            if (op.getType() == NamedFunction.OperatorType.BRACKETED && op.getName().equals(name)) {
                function = op;
            }
        }
        // An unknown name, or a registered non-built-in one while user functions are off, is a
        // syntax error.
        if (function == null || (!allowUserFunctions && !BUILTINS.contains(function))) {
            throw new Failure(ParseErrorType.SYNTAX_ERROR);
        }
        pos++; // the opening bracket
        final List<Node> args = Lists.newArrayList();
        // "f()" yields no arguments; the count check below then decides whether that is allowed.
        if (skipBlanks() && peek() == ')') {
            pos++;
        } else {
            args.add(parseExpression(0));
            while (skipBlanks() && peek() == ',') {
                pos++;
                args.add(parseExpression(0));
            }
            expectClose();
        }
        // Each built-in takes an exact count, so "sqrt(1,2)" fails here.
        if (!function.acceptsArgumentCount(args.size())) {
            throw new Failure(ParseErrorType.WRONG_NUM_ARGS);
        }
        final Node node = new Node();
        node.op = function;
        node.args = args;
        return node;
    }

    private Node parseNumber() throws Failure {
        final int start = pos;
        // Digits and dots are taken greedily; "1.2.3" or a lone "." passes this scan and then
        // fails in parseDouble as a syntax error.
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        // An exponent counts only when digits follow "e" or its sign: "1e-3" is read whole, while
        // in "2e" the number ends before the "e".
        if (pos < text.length() && text.charAt(pos) == 'e') {
            int end = pos + 1;
            if (end < text.length() && (text.charAt(end) == '+' || text.charAt(end) == '-')) {
                end++;
            }
            if (end < text.length() && Character.isDigit(text.charAt(end))) {
                while (end < text.length() && Character.isDigit(text.charAt(end))) {
                    end++;
                }
                pos = end;
            }
        }
        final Node node = new Node();
        try {
            node.constant = Double.parseDouble(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw new Failure(ParseErrorType.SYNTAX_ERROR);
        }
        return node;
    }

    private void expectClose() throws Failure {
        // Running out of text means the bracket was never closed, as in "(1"; any other character,
        // as in "(1 2", is a syntax error.
        if (!skipBlanks() || peek() != ')') {
            throw new Failure(skipBlanks() ? ParseErrorType.SYNTAX_ERROR : ParseErrorType.UNMATCHED_BRACKETS);
        }
        pos++;
    }

    private static Node operator(NamedFunction op, Node... args) {
        final Node node = new Node();
        node.op = op;
        node.args = Lists.newArrayList(args);
        return node;
    }

    /**
     * @return the operator of the given type whose symbol starts at the position, the longest
     *         if several do; null if none
     */
    private NamedFunction findOperator(NamedFunction.OperatorType type) {
        // Returns the first candidate of the wanted type, in the order the registry supplied them.
        for (Object candidate : candidatesAt(pos)) {
            if (((NamedFunction) candidate).getType() == type) {
                return (NamedFunction) candidate;
            }
        }
        return null;
    }

    private boolean isOperatorStart() {
        // Only binary operators are checked; parsePrimary uses this to report a missing term
        // rather than a syntax error.
        return findOperator(NamedFunction.OperatorType.BINARY) != null;
    }

    private List candidatesAt(int start) {
        // The same list object is returned each time and handed to the registry again on the next
        // call, so callers must finish with it first.
        registry.collectCandidates(text, start, candidates);
        return candidates;
    }

    private char peek() {
        // Callers first make sure text is left by calling skipBlanks.
        return text.charAt(pos);
    }

    /**
     * Skips blanks and comments.
     *
     * @return true if text is left
     */
    private boolean skipBlanks() throws Failure {
        while (pos < text.length()) {
            if (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            } else if (text.charAt(pos) == '\'') {
                // A comment runs from a quote to the next quote; with no closing quote the parse
                // fails.
                final int end = text.indexOf('\'', pos + 1);
                if (end < 0) {
                    throw new Failure(ParseErrorType.UNTERMINATED_COMMENT);
                }
                pos = end + 1;
            } else {
                return true;
            }
        }
        return false;
    }
}
