/*
 * Holds, for each cluster, a primary, secondary and tertiary Expression in three parallel lists
 * that share an index, along with a non-null DoubleRange model. Clusters can be added with
 * addCluster only while the set is unsnapped. snap builds shifted copies of every formula in three
 * more parallel lists, and the getters return those copies until unsnap discards them. The
 * originals are never altered, so snap and unsnap can alternate. snap requires the compound passed
 * in to have exactly as many clusters as this set.
 */
package bratenia.ccma.b.c.sensitivitychart;

import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ExpressionParseException;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**

ClusterSet - the primary, secondary and tertiary functions of each cluster together with the range model;
  the functions can be snapped to a pH value.
*/
public final class ClusterSet {

   /**
    * The constructor rejects null for this range, and nothing here reads it except its getter.
    */
   private final DoubleRange model;

   /**
    * True only between a successful snap and the next unsnap; while it is false the three snapped
    * lists stay empty.
    */
   private boolean snapped = false;
   /**
    * addCluster grows the three original lists together, so index i in each one refers to the same
    * cluster.
    */
   private final List primaryFunctions = Lists.newLinkedList();
   private final List secondaryFunctions = Lists.newLinkedList();
   private final List tertiaryFunctions = Lists.newLinkedList();
   /**
    * snap fills these in the same order as the originals, so index i again refers to cluster i.
    */
   private final List snappedPrimaryFunctions = Lists.newLinkedList();
   private final List snappedSecondaryFunctions = Lists.newLinkedList();
   private final List snappedTertiaryFunctions = Lists.newLinkedList();

   ClusterSet(final DoubleRange model) {
      if (model == null) { throw new IllegalArgumentException(); }
      this.model = model;
   }

   /*
    * Snaps to a pH value - shifts each cluster's three formulas by the difference between the
    * compound's K value of that cluster and the primary formula evaluated at the pH; the shifted
    * formulas are kept in separate lists.
   */
   void snap(final PeakCompound potential, final PHValue ph) {
      if (snapped) { throw new IllegalStateException("already snapped"); }
      if (potential.size() != getClusterCount()) { throw new IllegalArgumentException("wrong number of clusters"); }
      assert (snappedPrimaryFunctions.isEmpty());
      assert (snappedSecondaryFunctions.isEmpty());
      assert (snappedTertiaryFunctions.isEmpty());
      // Each primary formula is evaluated with a map that carries only the ph entry.
      @SuppressWarnings("unchecked")
	final Map variables = Maps.newTreeMap(); // use a treemap
      variables.put("ph", new Double(ph.getValue()));
      // Locale.ROOT keeps the decimal separator a period whatever the default locale is, so the
      // appended text does not depend on where the program runs.
      final DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
      // Fixed 7-digit formatting keeps the appended constant within fractional-digit precision.
      format.setMinimumFractionDigits(7);
      format.setMaximumFractionDigits(7);
      try {
         final int clusters = primaryFunctions.size();
         for (int i = 0; i < clusters; ++i) {
            // we need the k value of the cluster
            final double peakKValue = potential.midpoint(i);
            // we need the difference
            final double function1 = ((Expression) primaryFunctions.get(i)).evaluateWith(variables);
            // Worked case: a K value of 5.0 against a primary result of 5.25 gives a difference of
            // -0.25, spacer " - " and augment " - 0.2500000", so a primary formula f becomes "f -
            // 0.2500000". The same augment is appended to the secondary and tertiary formulas, so
            // all three formulas of a cluster shift by one amount.
            final double difference = peakKValue - function1;
            final String spacer = (difference < 0D) ? " - " : " + ";
            final String augment = spacer + format.format(Math.abs(difference)); // add difference to adjust peak
            // we need to change each of our formulas to a new expression
            snappedPrimaryFunctions.add(Expression.parse(((Expression) primaryFunctions.get(i)).getInfix() + augment)); // append peak
            snappedSecondaryFunctions.add(Expression.parse(((Expression) secondaryFunctions.get(i)).getInfix() + augment)); // append peak
            snappedTertiaryFunctions.add(Expression.parse(((Expression) tertiaryFunctions.get(i)).getInfix() + augment)); // append peak
         }
      }
      catch (final Exception x) {
         // Any failure, including a parse error on the rebuilt text, empties the partly filled
         // snapped lists so the set stays unsnapped and consistent, then rethrows unchecked.
         snappedPrimaryFunctions.clear();
         snappedSecondaryFunctions.clear();
         snappedTertiaryFunctions.clear();
         throw new RuntimeException(x);
      }
      // This is set only after every cluster has succeeded, so a snap that throws leaves snapped
      // false.
      snapped = true;
   }

   void unsnap() {
      if (!snapped) { throw new IllegalStateException("already unsnapped"); }
      snappedPrimaryFunctions.clear();
      snappedSecondaryFunctions.clear();
      snappedTertiaryFunctions.clear();
      snapped = false;
   }

   boolean isSnapped() {
      assert (snapped || snappedPrimaryFunctions.isEmpty());
      return snapped;
   }

   void addCluster(final Expression primary, final Expression secondary, final Expression tertiary) {
      if ((primary == null) || (secondary == null) || (tertiary == null)) { throw new IllegalArgumentException(); }
      // Adding is refused while snapped because the snapped lists would otherwise fall one cluster
      // behind the originals.
      if (isSnapped()) { throw new RuntimeException("You cannot add clusters when snapped"); }
      primaryFunctions.add(primary);
      secondaryFunctions.add(secondary);
      tertiaryFunctions.add(tertiary);
   }

   /**
    * Both branches report the size of the original list; after a successful snap the snapped lists
    * have that same length.
    */
   public int getClusterCount() {
      int count = 0;
      if (isSnapped()) {
         assert ((snappedPrimaryFunctions.size() == snappedSecondaryFunctions.size()) && (snappedSecondaryFunctions.size() == snappedTertiaryFunctions.size()));
         count = primaryFunctions.size();
      }
      else {
         assert ((primaryFunctions.size() == secondaryFunctions.size()) && (secondaryFunctions.size() == tertiaryFunctions.size()));
         count = primaryFunctions.size();
      }
      return count;
   }

   public DoubleRange getModel() { return model; }

   /**
    * The three getters return the shifted formula while snapped and the original otherwise; an
    * index outside 0 to getClusterCount()-1 makes List.get throw IndexOutOfBoundsException.
    */
   public Expression getPrimaryFunction(final int cluster) {
      Expression expr;
      if (isSnapped()) {
         expr = (Expression) snappedPrimaryFunctions.get(cluster);
      }
      else {
         expr = (Expression) primaryFunctions.get(cluster);
      }
      return expr;
   }

   public Expression getSecondaryFunction(final int cluster) {
      Expression expr;
      if (isSnapped()) {
         expr = (Expression) snappedSecondaryFunctions.get(cluster);
      }
      else {
         expr = (Expression) secondaryFunctions.get(cluster);
      }
      return expr;
   }

   public Expression getTertiaryFunction(final int cluster) {
      Expression expr;
      if (isSnapped()) {
         expr = (Expression) snappedTertiaryFunctions.get(cluster);
      }
      else {
         expr = (Expression) tertiaryFunctions.get(cluster);
      }
      return expr;
   }

   @Override
   public String toString() {
      // With three clusters after snap this gives "[ClusterSet: 3 clusters, snapped]".
      return "[" + ClusterSet.class.getSimpleName() + ": " + getClusterCount() + " clusters" + (snapped ? ", snapped]" : "]");
   }
}
