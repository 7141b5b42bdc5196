/*
 * Evaluates every peak-height expression of one cluster of a peak compound at a given pH and
 * returns the midpoint between the lowest and highest result. The constructor collects the
 * expressions and a copy of the compound's variables. Before each round of evaluations, evaluate
 * puts the pH into that copy under "ph".
 */
package bratenia.ccma.b.c.sensitivitychart;

import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ExpressionParseException;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

class RangeMidpointFunction implements UnivariateFunction {

   private final List functions = Lists.newLinkedList();

   private final SortedMap variables = Maps.newTreeMap();

   public RangeMidpointFunction(final PeakCompound potential, final int cluster) {
      if ((potential == null) || (cluster < 0) || (cluster >= potential.size())) {
         throw new IllegalArgumentException();
      }
      else {
         // The compound must be an AbstractPeakCompound, because the peak count and heights are
         // read through that cast.
         final int peaks = ((AbstractPeakCompound) potential).getPeakCount(cluster);
         for (int p = 0; p < peaks; p++) {
            final Expression function = ((AbstractPeakCompound) potential).getPeakHeight(cluster, p);
            functions.add(function);
         }
         variables.putAll(potential.getVariables());
         // Rejecting an empty function list keeps evaluate from returning (+infinity +
         // -infinity)/2, which is NaN.
         if (variables.isEmpty() || functions.isEmpty()) {
            throw new IllegalStateException(); // at least one variable and at least one function!
         }
      }
   }

   public double evaluate(final double ph) {
      variables.put("ph", ph);
      double min = Double.POSITIVE_INFINITY;
      double max = Double.NEGATIVE_INFINITY;
      for (final Iterator i = functions.iterator(); i.hasNext();) {
         try {
            final Expression function = (Expression) i.next();
            final double value = function.evaluateWith(variables);
            min = Math.min(min, value);
            max = Math.max(max, value);
         }
         catch (final Exception x) {
            throw new RuntimeException("missing variables!", x);
         }
      }
      // For example, heights of 2, 6 and 3 at this pH give a min of 2 and a max of 6, so the
      // result is 4; a single peak returns its own height.
      return (min + max) / 2D;
   }
}
