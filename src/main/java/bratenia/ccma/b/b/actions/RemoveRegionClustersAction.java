/*
 * Removes the selected clusters of a region compound as an undoable command and restores them on
 * undo. regions maps each cluster index to its saved function pair; the values are null before a
 * removal and hold the removed pairs after it. run removes clusters when the long-description flag
 * is off and restores them when it is on. getInverse hands the current map to a new command with
 * that flag flipped. The command built by create also suppresses the remove hotkey until its run
 * ends and moves the selection to the next cluster.
 */
package bratenia.ccma.b.b.actions;

import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.ui.KeyStrokeSuppressor;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.peakbrowser.PeakIndexComparator;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.KeyStroke;

public final class RemoveRegionClustersAction extends SimpleCommand {
  private static final KeyStroke removeHotKey = GuiUtils.getKeyStroke(Messages.removeRegionClustersActionHotKey$);
  /**
   * Sorted by cluster index; the restore loop in run relies on this ascending order.
   */
  private final SortedMap       regions = new TreeMap();
  private final CustomizerController document;
  private final boolean               initial;
  
  public static RemoveRegionClustersAction create(CustomizerController document) {
    Preconditions.checkNotNull(document);
    final SelectionController controller = document.getCompoundNavigator();
    final Map regions = new HashMap();
    for (Iterator i = controller.getSelectedClusters().iterator(); i.hasNext();) {
      regions.put(i.next(), null);
    }
    Preconditions.checkArgument(!regions.isEmpty());
    return new RemoveRegionClustersAction(document, regions, true, false);
  }
  
  private RemoveRegionClustersAction(CustomizerController document, Map regions, boolean initial, boolean longDescription) {
    super(true, true, longDescription);
    Preconditions.checkNotNull(document);
    this.document = document;
    // The entries are copied into this command's own map, so clearing it in run leaves the
    // caller's map untouched.
    this.regions.putAll(regions);
    this.initial = initial;
    // Plural menu texts for any count other than one.
    final boolean hasMultipleRegions = this.regions.size() != 1;
    getInt(Messages.pluralize(Messages.removeRegionClustersUndoMenuName$, hasMultipleRegions));
    getLong(Messages.pluralize(Messages.removeRegionClustersRedoMenuName$, hasMultipleRegions));
    if (initial) KeyStrokeSuppressor.suppressKeyStroke(removeHotKey);
  }

  @Override
  public void run() {
    super.run();
    try {
      GraphicsThreads.checkGraphicsThread(true);
      final SelectionController controller = document.getCompoundNavigator();
      Preconditions.checkState(!controller.isPeakCompound());
      final RegionCompound compound = controller.getClusterCompound();
      
      if (!isUseLongDescription()) {
        // The selection moves first, while the indices still name the clusters being removed.
        selectNextCluster();
        // Removal runs from the highest index down so lower indices stay valid: for clusters 1 and
        // 3, removing 1 first would shift 3 to 2.
        final Set indices = new TreeSet(Collections.reverseOrder());
        indices.addAll(regions.keySet());
        regions.clear();
        for (Iterator i = indices.iterator(); i.hasNext();) {
          final Integer index = (Integer)i.next();
          // Each pair is saved just before its cluster is removed, so the inverse can put it back.
          regions.put(index, compound.getFunctionPair(index.intValue()));
          compound.remove(index.intValue());
        }
      } else {
        final Map to = new TreeMap(regions);
        regions.clear();
        // Clusters return in ascending order so each lands at its old index. The entries are reset
        // to null so the inverse removes the clusters and saves them again.
        for (Iterator i = to.keySet().iterator(); i.hasNext();) {
          final Integer index = (Integer)i.next();
          regions.put(index, null);
          compound.setValue(index.intValue(), to.get(index));
        }
      }

      if (!isSilent()) {
        controller.setModified(true);
      }
    } finally {
      KeyStrokeSuppressor.unsuppressKeyStroke(removeHotKey);
    }
  }

  private void selectNextCluster() {
    if (initial) {
      final SelectionController controller = document.getCompoundNavigator();
      final RegionCompound compound = controller.getClusterCompound();
      
      // Initialize sets for calculations.
      PeakIndexComparator comparator = new PeakIndexComparator(compound);
      TreeSet pending = new TreeSet(comparator);
      pending.addAll(controller.getSelectedClusters());
      TreeSet entries = new TreeSet(comparator);
      for (int i = 0; i < compound.size(); i++) {
        entries.add(new Integer(i));
      }
      Integer firstPending = null;
      if (!pending.isEmpty()) {
        // Picks the cluster that follows the last selected one in the comparator's order; when
        // none follows, the selection stays as it is.
        firstPending = (Integer)entries.higher((Integer)pending.last());
        if (firstPending != null) {
          Set newSelection = Sets.newHashSet();
          newSelection.add(firstPending);
          controller.setSelectedClusters(newSelection);
        }
      }
    }
  }
  
  @Override
  public Command getInverse() {
    // initial is false, so undo and redo neither suppress the hotkey nor change the selection
    // first.
    return new RemoveRegionClustersAction(document, regions, false, !isUseLongDescription());
  }

  public static class RemoveRegionClustersMenuItem extends DelegatingAction {
    public RemoveRegionClustersMenuItem(ActionListener delegate) {
      super(delegate);
      name = Messages.removeRegionClustersActionName$;
      actionCommandKey = "remove-regioncluster-command";
      iconName = "/graphics/icons/customizer/24x24/remove.region.png";
      acceleratorKey = removeHotKey;
      applyPending();
    }
  }
}
