/*
 * Reorders clusters by a permutation chosen in a dialog, as an undoable command. On the first run
 * the dialog supplies clusterOrder, where entry i is the current index of the cluster that should
 * end up at index i; cancelling the dialog makes the command silent. The permutation goes to a
 * peak compound through remapClusterIds or to a region compound through restoreClusterOrder. Both
 * copy the moving clusters at once, then defer the rewrite and the selection remap to the graphics
 * thread. getInverse builds the inverse permutation, so undo and redo replay without the dialog.
 */
package bratenia.ccma.b.b.actions;

import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.clusterids.ClusterIdDialog;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ManageClusterIdsAction extends SimpleCommand {
  private final CustomizerController document;
  /**
   * Null until the dialog is confirmed. Commands from getInverse receive it up front, and that is
   * what makes run skip the dialog.
   */
  private List                      clusterOrder = null;
  
  public ManageClusterIdsAction(CustomizerController document) {
    this(document, null, false);
  }
  
  private ManageClusterIdsAction(CustomizerController document,
                                 List clusterOrder,
                                 boolean useLongDescription) {
    super(false, true, useLongDescription);
    Preconditions.checkNotNull(document);
    getInt(Messages.manageClusterIDsUndoMenuName$);
    getLong(Messages.manageClusterIDsRedoMenuName$);
    this.document = document;
    this.clusterOrder = clusterOrder;
  }
  
  @Override
  public void run() {
    super.run();
    GraphicsThreads.checkGraphicsThread(false);
    final SelectionController controller = document.getCompoundNavigator();
    final AbstractCompound compound = controller.getCompound();
    Preconditions.checkNotNull(compound);
    // Recorded before the try, because the dialog branch sets clusterOrder and the finally block
    // must still know whether input was pushed.
    final boolean inputPushed = clusterOrder == null;
    try {
      if (clusterOrder == null) {
        controller.pushInput(getClass().getName());
        final ClusterIdDialog editor = new ClusterIdDialog(document.getCustomizerFrame(), compound);
        editor.show();
        if (editor.isCancelled()) {
          setSilent(true);
        } else {
          clusterOrder = (List)editor.getValue();
        }
      }
      if (!isSilent()) {
        // isPeak picks the compound kind that receives the permutation; each helper checks that
        // choice again against the controller.
        if (compound.isPeak())
          remapClusterIds();
        else
          restoreClusterOrder();
        
        controller.setModified(true);
        document.getStatusBar().setTextDelayed(Messages.manageClusterIDsStatusBarText$);
      }
    } finally {
      // Only pops the input that the dialog branch pushed, so a replay leaves the input stack alone.
      if (inputPushed) controller.popInput(getClass().getName());
    }
  }

  private void remapClusterIds() {
    Preconditions.checkNotNull(clusterOrder);
    final SelectionController controller = document.getCompoundNavigator();
    Preconditions.checkState(controller.isPeakCompound());
    final PeakCompound compound = controller.getPeakCompound();
    Preconditions.checkNotNull(compound);
    
    final Map changes = Maps.newHashMap();
    // Copies are taken for every position that changes before anything moves, so swaps read the
    // original data: for order [2,0,1] it copies clusters 2, 0 and 1 for positions 0, 1 and 2.
    for (int i = 0; i < clusterOrder.size(); i++) {
      final int from = ((Integer)clusterOrder.get(i)).intValue();
      if (i != from) changes.put(new Integer(i), compound.getClusterCopy(from));
    }
    // The rewrite runs later on the graphics thread, but changes is already filled, so it uses the
    // copies taken here.
    GraphicsThreads.invokeLater(new Runnable() {
      @Override
      public void run() {
        final Set selectedPeaks = controller.getSelectedPeaks();
        final Set selectedClusters = controller.getSelectedClusters();
        // Both selections are cleared while clusters are rewritten and rebuilt afterwards from the
        // sets captured just above.
        controller.setSelectedPeaks(null);
        controller.setSelectedClusters(null);
        
        for (Iterator i = changes.keySet().iterator(); i.hasNext();) {
          final int cluster = ((Integer)i.next()).intValue();
          // Each changed position is removed and refilled with the copy meant for it; positions
          // that keep their cluster are not touched.
          compound.removeCluster(cluster);
          compound.setCluster(cluster, changes.get(new Integer(cluster)));
        }
        
        final Set peaks = Sets.newHashSet();
        final Set clusters = Sets.newHashSet();
        for (Iterator i = selectedPeaks.iterator(); i.hasNext();) {
          final PeakIndex peak = (PeakIndex)i.next();
          final int cluster = peak.getClusterIndex();
          // indexOf maps an old cluster index to its new one: with order [2,0,1], a peak in old
          // cluster 0 moves to cluster 1 and keeps its peak position.
          final int newTo = clusterOrder.indexOf(cluster);
          if (cluster != newTo) {
            peaks.add(new PeakIndex(newTo, peak.getPeakIndex()));
          } else {
            peaks.add(peak);
          }
        }
        for (Iterator i = selectedClusters.iterator(); i.hasNext();) {
          final int oldClusterId = ((Integer)i.next()).intValue();
          final int newClusterId = clusterOrder.indexOf(oldClusterId);
          clusters.add(new Integer(newClusterId));
        }
        controller.setSelectedClusters(clusters);
        controller.setSelectedPeaks(peaks);
      };
    });
  }

  private void restoreClusterOrder() {
    Preconditions.checkNotNull(clusterOrder);
    final SelectionController controller = document.getCompoundNavigator();
    Preconditions.checkState(!controller.isPeakCompound());
    final RegionCompound compound = controller.getClusterCompound();
    Preconditions.checkNotNull(compound);
    
    final Map changes = Maps.newHashMap();
    for (int i = 0; i < clusterOrder.size(); i++) {
      final int from = ((Integer)clusterOrder.get(i)).intValue();
      // The same snapshot as in remapClusterIds, taken over the function pairs of the region
      // compound.
      if (i != from) changes.put(new Integer(i), compound.getFunctionPair(from));
    }
    GraphicsThreads.invokeLater(new Runnable() {
      @Override
      public void run() {
        final Set selectedClusters = controller.getSelectedClusters();
        // Only clusters are reselected afterwards; any peak selection is dropped.
        controller.setSelectedPeaks(null);
        controller.setSelectedClusters(null);
        
        for (Iterator i = changes.keySet().iterator(); i.hasNext();) {
          final int cluster = ((Integer)i.next()).intValue();
          compound.remove(cluster);
          compound.setValue(cluster, changes.get(new Integer(cluster)));
        }
        
        final Set clusters = Sets.newHashSet();
        for (Iterator i = selectedClusters.iterator(); i.hasNext();) {
          final int cluster = ((Integer)i.next()).intValue();
          final int newTo = clusterOrder.indexOf(cluster);
          clusters.add(new Integer(newTo));
        }
        controller.setSelectedClusters(clusters);
      };
    });
  }

  @Override
  public Command getInverse() {
    // Builds the inverse permutation, with entry i being the position of i in clusterOrder:
    // [2,0,1] gives [1,2,0], which moves each cluster back. clusterOrder must already be set, as
    // it is after a confirmed dialog or in a command built here.
    final List clusterOrder = new ArrayList(this.clusterOrder.size());
    for (int i = 0; i < this.clusterOrder.size(); i++)
      clusterOrder.add(i, new Integer(this.clusterOrder.indexOf(i)));

    return new ManageClusterIdsAction(document, clusterOrder, !isUseLongDescription());
  }
  
  public static class ManageClusterIdsMenuItem extends DelegatingAction {
    public ManageClusterIdsMenuItem(ActionListener delegate) {
      super(delegate);
      name = Messages.manageClusterIDsActionName$;
      actionCommandKey = "manage-cluster-ids-command";
      iconName = "/graphics/icons/customizer/24x24/manage.clusterids.png";
      applyPending();
    }
  }
}
