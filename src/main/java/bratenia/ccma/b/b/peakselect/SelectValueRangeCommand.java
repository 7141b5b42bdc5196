/*
 * Selects every peak, in any cluster, whose value lies between the magnitudes of two given peaks,
 * by running a SelectPointsCommand through the task runner; that command also adds the clusters of
 * the chosen peaks to the cluster selection when any of them is not yet selected.
 */
package bratenia.ccma.b.b.peakselect;

import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

public final class SelectValueRangeCommand
   extends SimpleCommand
{
   private final CustomizerController document;
   private final PeakIndex first;
   private final PeakIndex second;

   /** The constructor. */
   public SelectValueRangeCommand(CustomizerController doc, PeakIndex firstIndex, PeakIndex secondIndex)
   {
      super(true, false);

      Preconditions.checkNotNull(doc);
      Preconditions.checkNotNull(firstIndex);
      Preconditions.checkNotNull(secondIndex);
      // The document must already hold a peak compound when the command is built, and run checks
      // it again before use.
      Preconditions.checkNotNull(doc.getCompoundNavigator().getPeakCompound());

      document = doc;
      first = firstIndex;
      second = secondIndex;
   }

   public void run()
   {
      super.run();
      GraphicsThreads.checkGraphicsThread(true);

      final PeakCompound peaks = document.getCompoundNavigator().getPeakCompound();
      Preconditions.checkNotNull(peaks);

      final double firstVal = peaks.getPeakMagnitude(first);
      final double secondVal = peaks.getPeakMagnitude(second);
      // The two magnitudes set the bounds, and each peak's valueAt result is tested against them;
      // for magnitudes 2.0 and 3.5, a peak with value 2.8 is collected whichever cluster it sits
      // in.
      final DoubleRange range = new DoubleRange(firstVal, secondVal);

      final Set collector = Sets.newHashSet();
      final int clusterCount = peaks.size();

      for (int i = 0; i < clusterCount; i++)
      {
         final int pointCount = ((AbstractPeakCompound)peaks).getPeakCount(i);

         for (int j = 0; j < pointCount; j++)
         {
            if (range.contains(peaks.valueAt(i, j)))
            {
               collector.add(new PeakIndex(i, j));
            }
         }
      }

      final SelectPointsCommand command = new SelectPointsCommand(document, collector);
      document.getTaskRunner().execute(command);
   }
}
