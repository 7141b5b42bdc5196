/*
 * Selects the clusters and peaks that fall inside the range the data view reports for ppm units,
 * then hides the navigator and resets the axis selection. Peak clusters are matched by their
 * individual peak values and region clusters by the midpoint of their range. When no compound is
 * loaded the command goes silent and nothing changes.
 */
package bratenia.ccma.b.b.peakselect;

import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.b.interaction.Axis;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Sets;

import java.util.Set;

public final class SelectPpmRangeCommand extends SimpleCommand
{
   private final CustomizerController document;

   /** The constructor. */
   public SelectPpmRangeCommand(CustomizerController doc)
   {
      super(true, false);

      if (doc == null)
      {
         throw new IllegalArgumentException();
      }
      else
      {
         document = doc;
      }
   }

   public void run()
   {
      super.run();
      GraphicsThreads.checkGraphicsThread(true);

      final SelectionController controller = document.getCompoundNavigator();
      final Axis axis = document.getDataView();
      final DoubleRange bounds = axis.toPixelRange(FrequencyUnit.PPM);
      final Set clusters = Sets.newTreeSet();
      final Set peaks = Sets.newHashSet();
      final AbstractCompound compound = controller.getCompound();
      // Whole clusters are selected unless peaks are individually selectable
      final boolean areClustersForced = !(controller.isPeakCompound() && (controller.getSelectMode() != SelectionController.SelectMode.CLUSTER));
      int clusterIndex;

      if (compound == null)
      {
         setSilent(true);
      }
      else
      {
         for (clusterIndex = 0; clusterIndex < compound.size(); clusterIndex++)
         {
            if (compound.isPeak())
            {
               final PeakCompound peakCompound = (PeakCompound)compound;
               final int peakCount = ((AbstractPeakCompound)peakCompound).getPeakCount(clusterIndex);
               final Set cluster = Sets.newHashSet();

               for (int pointIndex = 0; pointIndex < peakCount; pointIndex++)
               {
                  if (bounds.contains(peakCompound.valueAt(clusterIndex, pointIndex)))
                  {
                     cluster.add(new PeakIndex(clusterIndex, pointIndex));
                  }
               }

               // A cluster counts as hit when at least one of its peaks lies in bounds; with
               // clusters forced, all of its peaks are then added, so a cluster of three peaks
               // with one inside yields all three, otherwise only that one peak.
               if (cluster.size() > 0)
               {
                  if (areClustersForced)
                  {
                     for (int pointIndex = 0; pointIndex < peakCount; pointIndex++)
                     {
                        cluster.add(new PeakIndex(clusterIndex, pointIndex));
                     }
                  }

                  clusters.add(clusterIndex);
                  peaks.addAll(cluster);
               }
            }
            else   // Compound.isRegion()
            {
               final DoubleRange range = ((RegionCompound)compound).rangeAt(clusterIndex);

               // A region is tested only by its centre, so a range from 1.0 to 3.0 is selected
               // when bounds contain 2.0, even if part of the range lies outside.
               if (bounds.contains((range.getUpper().doubleValue() + range.getLower().doubleValue()) / 2.0))
               {
                  clusters.add(clusterIndex);
               }
            }
         }

         // Both sets are computed in full before either is applied, clusters first and then peaks.
         controller.setSelectedClusters(clusters);
         controller.setSelectedPeaks(peaks);
         controller.setShowNavigator(false);
         // The axis selection is reset with a null range and unit once the selection has been
         // taken from it.
         axis.setSelection((DoubleRange)null, (FrequencyUnit)null);
      }
   }
}
