/*
 * Replaces the peak heights, cluster floors and cluster ceilings of the current peak compound with
 * sensitivity expressions, and its bounds with a new range. The first run shows a dialog whose
 * result loadResult turns into per-peak center expressions and per-cluster lower and upper
 * expressions. applyExpressions then installs them on the graphics thread. Each application swaps
 * the stored maps and range with the values it overwrote, so getInverse can build a command that
 * restores them, and that command's own inverse reapplies the new ones. A nested action binds the
 * command to a menu entry.
 */
package bratenia.ccma.b.b.sensitivity;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.c.sensitivitychart.ClusterSet;
import bratenia.ccma.b.c.sensitivitychart.PhSensitivityDialog;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ExpressionParseException;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A Command that applies pH sensitivity functions to the clusters of the current peak compound.
 */
public final class PhSensitivitiesCommand extends SimpleCommand
{
   private final CustomizerController document;
   /**
    * Before an application these hold the values to install; afterwards they hold the values that
    * were replaced. Center expressions are keyed by peak, lower and upper ones by cluster index.
    */
   private Map centerExpressions = null;   // Map<PeakIndex, Expression>
   private Map lowerExpressions = null;   // Map<Integer, Expression>
   private Map upperExpressions = null;   // Map<Integer, Expression>
   /**
    * Bounds to set on the compound, swapped with the old bounds in the same way as the maps.
    */
   private DoubleRange range = null;

   /** The constructor. */
   public PhSensitivitiesCommand(CustomizerController doc)
   {
      this(doc, null, null, null, null, false);
   }

   private PhSensitivitiesCommand(CustomizerController doc,
                                  Map centerXprns,
                                  Map lowerXprns,
                                  Map upperXprns,
                                  DoubleRange newRange,
                                  boolean longDescription)
   {
      super(false, true, longDescription);

      Preconditions.checkNotNull(doc);

      // The four values must be all null, which makes run ask the dialog for them, or all
      // non-null, as getInverse supplies them; any mix is rejected.
      boolean allNull = (centerXprns == null) &&
                        (lowerXprns == null) &&
                        (upperXprns == null) &&
                        (newRange == null);

      boolean allNonNull = (centerXprns != null) &&
                           (lowerXprns != null) &&
                           (upperXprns != null) &&
                           (newRange != null);

      if (!allNull && !allNonNull)
      {
         throw new IllegalArgumentException();
      }

      document = doc;
      centerExpressions = centerXprns;
      lowerExpressions = lowerXprns;
      upperExpressions = upperXprns;
      range = newRange;

      getInt(Messages.phSensitivitiesUndoMenuName$);
      getLong(Messages.phSensitivitiesRedoMenuName$);
   }

   public void run()
   {
      super.run();
      // run is checked with false, whereas applyExpressions checks true; the dialog is shown here
      // and the compound is changed only inside the Runnable posted to the graphics thread.
      GraphicsThreads.checkGraphicsThread(false);

      // Without stored expressions (first execution) the user supplies them through the dialog
      if ((centerExpressions == null) ||
          (lowerExpressions == null) ||
          (upperExpressions == null) ||
          (range == null))
      {
         final PhSensitivityDialog dialog = new PhSensitivityDialog(document);
         dialog.show();

         if (dialog.isCancelled())
         {
            setSilent(true);
         }
         else
         {
            loadResult((ClusterSet)dialog.getValue());
         }
      }

      // A cancelled dialog makes the command silent, so nothing is posted and the compound is left
      // as it was.
      if (!isSilent())
      {
         GraphicsThreads.runOnGraphicsThread(new Runnable()
            {
               public void run()
               {
                  applyExpressions();
               }
            }
         );
      }
   }

   private void loadResult(final ClusterSet result)
   {
      // Locale.ROOT fixes '.' as the decimal separator so the formatted numbers parse as
      // expressions under any default locale; with seven fraction digits 0.05 prints as 0.0500000
      // and -0.05 as -0.0500000.
      final DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
      df.setMinimumFractionDigits(7);
      df.setMaximumFractionDigits(7);

      final Compound compound = document.getCompoundNavigator().getCompound();

      if ((compound != null) && compound.isPeak())
      {
         final PeakCompound peaks = (PeakCompound)compound;

         centerExpressions = Maps.newHashMap();

         // Clusters are counted from the dialog result, not from the compound, and every peak of
         // each cluster gets its own center expression.
         for (int i = 0; i < result.getClusterCount(); i++)
         {
            final Expression expn = result.getPrimaryFunction(i);
            final double value = peaks.midpoint(i);
            final int peakCount = ((AbstractPeakCompound)peaks).getPeakCount(i);

            for (int j = 0; j < peakCount; j++)
            {
               final PeakIndex peakIndex = new PeakIndex(i, j);
               // delta is the peak's offset from its cluster midpoint: a peak at 7.25 in a cluster
               // with midpoint 7.20 gives 0.05, which is formatted together with the cluster's
               // primary function infix through the message pattern.
               final double delta = peaks.getPeakMagnitude(peakIndex) - value;
               final String infix =
                  Strings.format(Messages.phSensitivitiesCenterExpn$, new Object[]{expn.getInfix(), df.format(delta)});

               final Expression parsed = Expression.parse(infix);
               // formatExpression rewrites the trailing constant of the parsed expression with the
               // same seven-digit format.
               final Expression center = formatExpression(parsed, df);

               assert center != null;

               centerExpressions.put(peakIndex, center);
            }
         }

         lowerExpressions = Maps.newHashMap();
         upperExpressions = Maps.newHashMap();

         for (int i = 0; i < result.getClusterCount(); i++)
         {
            // Lower and upper expressions come from the secondary and tertiary functions, each
            // wrapped by the same transform pattern, one pair per cluster.
            final Expression lower = Expression.parse(Strings.format(Messages.phSensitivitiesXformExpn$,
                                                                     new Object[]{result.getSecondaryFunction(i).getInfix()}));
            final Expression upper = Expression.parse(Strings.format(Messages.phSensitivitiesXformExpn$,
                                                                     new Object[]{result.getTertiaryFunction(i).getInfix()}));

            assert (lower != null) && (upper != null);

            lowerExpressions.put(i, lower);
            upperExpressions.put(i, upper);
         }

         range = result.getModel();
         assert range != null;
      }
      else
      {
         // Only a peak compound can receive these expressions; anything else, including no
         // compound, throws.
         throw new IllegalStateException();
      }
   }

   private void applyExpressions()
   {
      GraphicsThreads.checkGraphicsThread(true);
      assert (centerExpressions != null) &&
             (lowerExpressions != null) &&
             (upperExpressions != null) &&
             (range != null);

      final Compound compound = document.getCompoundNavigator().getCompound();

      if ((compound != null) && compound.isPeak())
      {
         final PeakCompound peaks = (PeakCompound)compound;
         final Map newCenters = Maps.newHashMap();

         for (Iterator i = centerExpressions.entrySet().iterator(); i.hasNext();)
         {
            final Map.Entry entry = (Map.Entry)i.next();
            final PeakIndex peakIndex = (PeakIndex)entry.getKey();
            final int clusterIndex = peakIndex.getClusterIndex();
            final int peakIndexIndex = peakIndex.getPeakIndex();
            final Expression center = (Expression)entry.getValue();

            assert center != null;

            // The current height is stored before the new one is set, so after the loop newCenters
            // holds exactly the heights this pass replaced.
            newCenters.put(peakIndex, ((AbstractPeakCompound)peaks).getPeakHeight(clusterIndex, peakIndexIndex));
            peaks.setPeakHeight(clusterIndex, peakIndexIndex, center);
         }

         final Map newLowers = Maps.newHashMap();

         for (Iterator i = lowerExpressions.entrySet().iterator(); i.hasNext();)
         {
            final Map.Entry entry = (Map.Entry)i.next();
            final Integer clusterIndex = (Integer)entry.getKey();
            final Expression lower = (Expression)entry.getValue();

            assert lower != null;

            newLowers.put(clusterIndex, ((AbstractPeakCompound)peaks).getClusterFloor(clusterIndex));
            peaks.setClusterFloor(clusterIndex.intValue(), lower);
         }

         final Map newUppers = Maps.newHashMap();

         for (Iterator i = upperExpressions.entrySet().iterator(); i.hasNext();)
         {
            final Map.Entry entry = (Map.Entry)i.next();
            final Integer clusterIndex = (Integer)entry.getKey();
            final Expression upper = (Expression)entry.getValue();

            assert upper != null;

            newUppers.put(clusterIndex, ((AbstractPeakCompound)peaks).getClusterCeiling(clusterIndex));
            peaks.setClusterCeiling(clusterIndex.intValue(), upper);
         }

         // Swapping the fields for the old values turns this command's state into undo data:
         // applying it again restores the heights, floors, ceilings and bounds.
         final DoubleRange oldRange = peaks.getBounds();
         peaks.setBounds(range);

         centerExpressions = newCenters;
         lowerExpressions = newLowers;
         upperExpressions = newUppers;
         range = oldRange;

         document.getCompoundNavigator().setModified(true);
      }
      else
      {
         throw new IllegalStateException();
      }
   }

   // Rewrites the constant term after the last ')' as " + value" or " - value" using the given format.
   private static Expression formatExpression(final Expression expression, DecimalFormat df)
   {
      if ((expression == null) || (df == null))
      {
         throw new IllegalArgumentException();
      }

      Expression result = expression;
      String infix = expression.getInfix();
      int index = infix.lastIndexOf(')');

      if (index != -1)
      {
         // NEGATIVE_INFINITY marks that no constant was found; since the check below tests for
         // either infinity, a constant that evaluates to an infinite value also leaves the
         // expression unchanged.
         double delta = Double.NEGATIVE_INFINITY;
         index++;

         // Only text of at least two characters after the last ')' is parsed, and it is evaluated
         // only when it holds no variables, so "f(x) + 0.05" yields 0.05, while trailing text
         // containing a variable is left alone.
         if (index < (infix.length() - 1))
         {
            Expression temp = Expression.parse(infix.substring(index, infix.length()));

            if ((temp != null) && !temp.hasVariables())
            {
               try
               {
                  delta = temp.evaluateChecked(null, false, false, true, true, true);
               }
               catch (ExpressionParseException e)
               {
                  delta = Double.NEGATIVE_INFINITY;
               }
            }
         }

         if (!Double.isInfinite(delta))
         {
            // The constant is rebuilt with its sign as the operator and its absolute value
            // formatted, so a constant of -0.05 becomes "f(x) - 0.0500000"; if parse returns null
            // for that text, the original expression is returned.
            Expression temp =
               Expression.parse(infix.substring(0, index) + (delta < 0 ? " - " : " + ") +
                                df.format(Math.abs(delta)));

            if (temp != null)
            {
               result = temp;
            }
         }
      }

      return result;
   }

   /** {@inheritDoc} */
   @Override
   public Command getInverse()
   {
      // getInverse is valid only after a non-silent run, when the fields hold the replaced values;
      // the inverse reuses them and flips the long-description flag.
      assert !isSilent();
      assert (centerExpressions != null) &&
             (lowerExpressions != null) &&
             (upperExpressions != null) &&
             (range != null);

      return new PhSensitivitiesCommand(
                    document, centerExpressions, lowerExpressions, upperExpressions, range, !isUseLongDescription());
   }

   /** An Action object to execute this Command from the menu. */
   public static class PhSensitivitiesAction
      extends DelegatingAction
   {
      /** The constructor. */
      public PhSensitivitiesAction(ActionListener delegate)
      {
         super(delegate);

         name = Messages.phSensitivitiesActionName$;
         actionCommandKey = "ph-sensitivities-command";
         acceleratorKey = GuiUtils.getKeyStroke(Messages.phSensitivitiesActionHotKey$);
         iconName = "/graphics/icons/customizer/24x24/ph.sensitivities.png";

         applyPending();
      }
   }
}
