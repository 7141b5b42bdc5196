/*
 * Wraps one Expression as a function of pH. The constructor copies any given variables into the
 * instance's own sorted map, and each evaluate call writes the pH into that map under "ph" and
 * evaluates the expression with it.
 */
package bratenia.ccma.b.c.sensitivitychart;

import bratenia.util.expression.Expression;
import bratenia.util.expression.ExpressionParseException;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.SortedMap;

class FormulaFunction implements UnivariateFunction {

   protected final Expression function;
   private final SortedMap variables = Maps.newTreeMap();

   public FormulaFunction(final Expression function, final Map variables) {
      if (function == null) { throw new IllegalArgumentException(); }
      this.function = function;
      if (variables != null) {
         this.variables.putAll(variables);
      }
   }

   public double evaluate(final double ph) {
      variables.put("ph", ph);
      double k = Double.NaN;
      try {
         k = function.evaluateWith(variables);
      }
      catch (final Exception x) {
         // Any evaluation failure, checked or not, is rethrown unchecked, so callers of evaluate
         // need no throws clause.
         throw new RuntimeException("missing variables!", x);
      }
      return k;
   }
}
