/*
 * Selects every cluster of the current compound and, for a peak compound, every peak in each
 * cluster, then hands both sets to the selection controller in one setSelection call. A nested
 * action binds the command to a menu entry with its name, command key, hot key and icon.
 */
package bratenia.ccma.b.b.peakselect;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Set;

/**
 * A Command that selects all clusters and their peaks in the current compound.
 */
public final class SelectAllPeaksCommand extends SimpleCommand
{
   private final CustomizerController document;

   /** The constructor. */
   public SelectAllPeaksCommand(CustomizerController doc)
   {
      super(true, false);

      Preconditions.checkNotNull(doc);
      document = doc;
   }

   public void run()
   {
      super.run();
      GraphicsThreads.checkGraphicsThread(true);

      final SelectionController controller = document.getCompoundNavigator();
      final Compound compound = controller.getCompound();
      // Cluster indices go into a sorted tree set and PeakIndex values into a hash set; when the
      // compound is null or neither the peak nor the region kind, both stay empty and setSelection
      // receives two empty sets.
      final Set intSet = Sets.newTreeSet();
      final Set peakSet = Sets.newHashSet();

      if ((compound != null) && compound.isPeak())
      {
         final PeakCompound peaks = (PeakCompound)compound;
         final int clusterCount = peaks.size();

         for (int i = 0; i < clusterCount; i++)
         {
            intSet.add(i);
         }

         // For example, two clusters holding three and one peaks give clusters {0, 1} and peaks
         // (0,0), (0,1), (0,2) and (1,0).
         for (Iterator i = intSet.iterator(); i.hasNext();)
         {
            final Integer j = (Integer)i.next();
            final int peakCount = ((AbstractPeakCompound)peaks).getPeakCount(j);

            for (int k = 0; k < peakCount; k++)
            {
               peakSet.add(new PeakIndex(j, k));
            }
         }
      }
      else if ((compound != null) && compound.isRegion())
      {
         // Region compounds have no peaks here, so only cluster indices are collected and the peak
         // set passed on stays empty.
         final RegionCompound regions = (RegionCompound)compound;
         final int clusterCount = regions.size();

         for (int i = 0; i < clusterCount; i++)
         {
            intSet.add(i);
         }
      }

      controller.setSelection(intSet, peakSet);
   }

   /** An Action object to execute this Command from the menu. */
   public static class SelectAllPeaksAction
      extends DelegatingAction
   {
      /** The constructor. */
      public SelectAllPeaksAction(ActionListener delegate)
      {
         super(delegate);

         name = Messages.selectAllActionName$;
         actionCommandKey = "select-all-peaks-command";
         acceleratorKey = GuiUtils.getKeyStroke(Messages.selectAllPeaksActionHotKey$);
         iconName = "/graphics/icons/common/24x24/select.all.png";

         applyPending();
      }
   }
}
