/*
 * Selects a given set of cluster indices in the current compound, adds every peak of each chosen
 * cluster when the compound is a peak compound, and passes both sets to the controller in one
 * setSelection call. The single-index constructor wraps its argument in a one-element sorted set
 * and delegates to the set constructor.
 */
package bratenia.ccma.b.b.peakselect;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

public final class SelectIndicesCommand
   extends SimpleCommand
{
   private final CustomizerController document;
   private final Set indices;

   /** Constructor selecting a single cluster index. */
   public SelectIndicesCommand(CustomizerController doc, int index)
   {
      this(doc, indexSet(index));
   }

   /** Constructor selecting a set of cluster indices. */
   public SelectIndicesCommand(CustomizerController doc, Set coll)
   {
      super(true, false);

      Preconditions.checkNotNull(doc);

      document = doc;
      indices = coll;
   }

   public void run()
   {
      super.run();
      GraphicsThreads.checkGraphicsThread(true);

      final SelectionController controller = document.getCompoundNavigator();
      // A tree set keeps the cluster indices in ascending order whatever order the caller's set
      // uses.
      final Set clusterSet = Sets.newTreeSet();
      final Set peakSet = Sets.newHashSet();
      final Compound compound = controller.getCompound();
      // Running without a loaded compound fails here with a NullPointerException.
      Preconditions.checkNotNull(compound);

      for (Iterator i = indices.iterator(); i.hasNext();)
      {
         // Each element of indices must be an Integer; for a peak compound, index 2 with four
         // peaks adds (2,0) through (2,3), while a region compound adds only the index.
         final Integer index = (Integer)i.next();

         clusterSet.add(index);

         if (compound.isPeak())
         {
            final int pointCount = ((AbstractPeakCompound)(PeakCompound)compound).getPeakCount(index.intValue());

            for (int j = 0; j < pointCount; j++)
            {
               peakSet.add(new PeakIndex(index, j));
            }
         }
      }

      controller.setSelection(clusterSet, peakSet);
   }

   private static final Set indexSet(int index)
   {
      final Set set = Sets.newTreeSet();

      set.add(new Integer(index));

      return set;
   }
}
