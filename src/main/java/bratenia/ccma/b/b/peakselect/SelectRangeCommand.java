/*
 * Turns two cluster indices into a value range and selects every cluster that falls inside it, by
 * running a SelectIndicesCommand through the document's task runner, which also adds the peaks of
 * peak clusters.
 */
package bratenia.ccma.b.b.peakselect;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

public final class SelectRangeCommand
   extends SimpleCommand
{
   private final CustomizerController document;
   private final int lowIndex;
   private final int highIndex;

   /** The constructor. */
   public SelectRangeCommand(CustomizerController doc, int low, int high)
   {
      super(true, false);

      Preconditions.checkNotNull(doc);
      // Both indices must be zero or more; they are not checked against the compound's size here.
      Preconditions.checkArgument(low > -1);
      Preconditions.checkArgument(high > -1);

      document = doc;
      lowIndex = low;
      highIndex = high;
   }

   public void run()
   {
      super.run();
      GraphicsThreads.checkGraphicsThread(true);

      final Compound compound = document.getCompoundNavigator().getCompound();
      Preconditions.checkNotNull(compound);

      final Set indices = Sets.newTreeSet();
      final DoubleRange range;
      final int clusterCount;

      if (compound.isPeak())
      {
         final PeakCompound peaks = (PeakCompound)compound;
         // For peak compounds the range spans the midpoints of the two end clusters: with
         // midpoints 1.0, 2.5, 4.0 and 5.0, low 0 and high 2 give 1.0 to 4.0, selecting clusters
         // 0, 1 and 2 but not 3.
         final double lowVal = peaks.midpoint(lowIndex);
         final double highVal = peaks.midpoint(highIndex);

         range = new DoubleRange(lowVal, highVal);
         clusterCount = compound.size();

         for (int i = 0; i < clusterCount; i++)
         {
            if (range.contains(peaks.midpoint(i)))
            {
               indices.add(new Integer(i));
            }
         }
      }
      else   // Compound.isRegion()
      {
         final RegionCompound regions = (RegionCompound)compound;

         // For regions the range is the union of the two end ranges, and a cluster is kept only
         // when its whole range lies within that union.
         range = regions.rangeAt(lowIndex).unionWith(regions.rangeAt(highIndex));
         clusterCount = compound.size();

         for (int i = 0; i < clusterCount; i++)
         {
            if (range.encloses((Range)regions.rangeAt(i)))
            {
               indices.add(new Integer(i));
            }
         }
      }

      final SelectIndicesCommand select = new SelectIndicesCommand(document, indices);
      document.getTaskRunner().execute(select);
   }
}
