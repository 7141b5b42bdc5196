/*
 * Empties the current cluster and peak selection of the document's selection controller, checking
 * first that it runs on the graphics thread. When no compound is loaded, or both selections are
 * already empty, the command only marks itself silent and changes nothing.
 */
package bratenia.ccma.b.b.peakselect;

import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import java.util.Set;

/**
 * A Command that clears the cluster and peak selection.
 */
public final class ClearSelectionCommand extends SimpleCommand
{
   private final CustomizerController document;

   /** The constructor. */
   public ClearSelectionCommand(CustomizerController doc)
   {
      super(true, false);

      // A null document is rejected at construction, so run can use it without a check.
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

      if (controller.getCompound() == null)
      {
         setSilent(true);
      }
      else
      {
         final Set clusters = controller.getSelectedClusters();
         final Set peaks = controller.getSelectedPeaks();

         if (clusters.isEmpty() && peaks.isEmpty())
         {
            setSilent(true);
         }
         else
         {
            // Both selections are cleared by passing null, peaks first and then clusters.
            controller.setSelectedPeaks(null);
            controller.setSelectedClusters(null);
         }
      }
   }
}
