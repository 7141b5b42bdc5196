/*
 * Checks Expression parsing and evaluation: precedence and grouping, variables and functions, the
 * kind of error reported for bad text, and functions registered at run time.
 */
package bratenia.util.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ExpressionTest {

    /**
     * The one-slot array is an out parameter. The parser must return null and record the failure
     * kind in slot 0, which the helper hands back.
     */
    private static ParseErrorType error(String text) {
        final ParseErrorType[] errors = new ParseErrorType[1];
        assertNull(Expression.parseWithOperators(text, errors));
        return errors[0];
    }

    @Test
    void operatorsBindByPrecedence() {
        assertEquals(7.0, Expression.parse("1+2*3").evaluate());
        // Unary minus binds looser than ^, so the result is -(2^2) = -4.
        assertEquals(-4.0, Expression.parse("-2^2").evaluate());
        // Text in single quotes is a comment and is skipped along with the blank lines, leaving
        // 4/(2) = 2.
        assertEquals(2.0, Expression.parse("'** regenerated **'\n\n4/(2)").evaluate());
        // ^ groups to the right, 2^(3^2) = 2^9 = 512, where left grouping would give 64; / groups
        // to the left, (8/4)/2 = 1.
        assertEquals(512.0, Expression.parse("2^3^2").evaluate());
        assertEquals(1.0, Expression.parse("8/4/2").evaluate());
        // render shows the grouping the parser chose, with the spaces dropped.
        assertEquals("(1+(2*3))", Expression.parse("1 + 2 * 3").render());
        assertTrue(Double.isInfinite(Expression.POSITIVE_INFINITY.evaluate()));
    }

    @Test
    void variablesAndFunctionsAreEvaluated() throws ExpressionParseException {
        // PH is written in capitals but found as ph, so variable names match regardless of case.
        final Expression e = Expression.parse("8.23509 + pow(10,-3.5644)/(pow(10,-PH) + pow(10,-3.5644))*0.20938");
        assertTrue(e.hasVariable("ph"));
        // At ph = 3.5644 the two pow terms are equal, so the fraction is 1/2 and the value is
        // 8.23509 + 0.20938/2.
        assertEquals(8.23509 + 0.20938 / 2, e.evaluateWithVariable("ph", 3.5644), 1e-9);
        // Evaluating without a value for ph throws instead of returning a number.
        assertThrows(ExpressionParseException.class, () -> e.evaluate());
    }

    @Test
    void badTextGivesTheKindOfError() {
        assertEquals(ParseErrorType.EMPTY_EXPRESSION, error("  "));
        assertEquals(ParseErrorType.MISSING_TERM, error("1+"));
        assertEquals(ParseErrorType.UNMATCHED_BRACKETS, error("(1"));
        assertEquals(ParseErrorType.UNMATCHED_BRACKETS, error("1)"));
        // sqrt takes one argument; an unknown function name and two numbers with no operator
        // between them both count as syntax errors.
        assertEquals(ParseErrorType.WRONG_NUM_ARGS, error("sqrt(1,2)"));
        assertEquals(ParseErrorType.SYNTAX_ERROR, error("nosuchfn(1)"));
        assertEquals(ParseErrorType.SYNTAX_ERROR, error("1 2"));
        assertEquals(ParseErrorType.UNTERMINATED_COMMENT, error("1 ' open"));
    }

    @Test
    void registeredFunctionsNeedUserFunctionsAllowed() {
        // The registered function accepts exactly one argument and doubles it, so twice(3) gives
        // 6.
        Expression.registerOperators(Collections.singletonList(new NamedFunction("twice", 0) {
            @Override
            public double evaluate(double... x) {
                return 2 * x[0];
            }

            @Override
            public boolean acceptsArgumentCount(int count) {
                return count == 1;
            }
        }));
        assertEquals(6.0, Expression.parse("twice(3)").evaluate());
        final ParseErrorType[] errors = new ParseErrorType[1];
        // With false as the option, the same text no longer parses and is reported as a syntax
        // error.
        assertNull(Expression.parseWithOptions("twice(3)", false, errors));
        assertEquals(ParseErrorType.SYNTAX_ERROR, errors[0]);
    }
}
