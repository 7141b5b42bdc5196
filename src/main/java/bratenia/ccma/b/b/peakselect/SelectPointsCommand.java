/*
 * Makes a given set of peaks the peak selection, and changes the cluster selection only when some
 * peak belongs to a cluster that is not already selected.
 */
package bratenia.ccma.b.b.peakselect;

import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

public final class SelectPointsCommand
   extends SimpleCommand
{
   private final CustomizerController document;
   private final Set points;

   /** Constructor for a single peak. */
   public SelectPointsCommand(CustomizerController doc, PeakIndex value)
   {
      this(doc, Sets.newHashSet(new PeakIndex[]{value}));

      if (value == null)
      {
         throw new IllegalArgumentException();
      }
   }

   /** Constructor for a set of peaks. */
   public SelectPointsCommand(CustomizerController doc, Set set)
   {
      super(true, false);

      if ((doc == null) || (set == null))
      {
         throw new IllegalArgumentException();
      }
      else
      {
         document = doc;
         points = set;
      }
   }

   public void run()
   {
      super.run();
      GraphicsThreads.checkGraphicsThread(true);

      final SelectionController controller = document.getCompoundNavigator();
      final Set pointSet = Sets.newHashSet();
      final Set clusterSet = Sets.newTreeSet();
      final Set clusters = controller.getSelectedClusters();
      boolean pending = false;

      for (Iterator i = points.iterator(); i.hasNext();)
      {
         final PeakIndex point = (PeakIndex)i.next();
         final Integer index = point.getClusterIndex();

         pointSet.add(point);
         clusterSet.add(index);

         if (!clusters.contains(index))
         {
            pending = true;
         }
      }

      // When needed, the cluster selection is set to exactly the clusters of the given points:
      // with {0, 1} selected and points (1,2) and (3,0), cluster 3 is missing, so clusters become
      // {1, 3} and cluster 0 is dropped. If every point is in a selected cluster, clusters are not
      // touched.
      if (pending)
      {
         controller.setSelectedClusters(clusterSet);
      }

      // An empty points set leaves pending false, so clusters are not touched and the peak
      // selection is set to an empty set.
      controller.setSelectedPeaks(pointSet);
   }
}
