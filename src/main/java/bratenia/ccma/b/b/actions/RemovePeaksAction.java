/*
 * Deletes the selected peaks from a peak compound as an undoable command and puts them back on
 * undo. create captures the selection in sorted order. removePeaks moves the selection to a
 * neighbouring peak, saves each peak's values, removes the peaks, widens cluster bounds that no
 * longer hold the cluster midpoint and deletes clusters left empty, keeping what each step
 * changed. restorePeaks reverses those steps in the opposite order. getInverse passes the saved
 * data to a new command with the long-description flag flipped, and run uses that flag to choose
 * between the two. The command from create also suppresses the remove hotkey until its run ends.
 */
package bratenia.ccma.b.b.actions;

import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.ui.KeyStrokeSuppressor;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.peakbrowser.PeakEntryComparator;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.KeyStroke;

public final class RemovePeaksAction extends SimpleCommand {
  private static final KeyStroke removeHotKey = GuiUtils.getKeyStroke(Messages.removePeaksActionHotKey$);
  private final CustomizerController document;
  /**
   * Sorted peak indices to remove, shared unchanged by every inverse.
   */
  private final List                peaks;
  /**
   * Values of each removed peak, stored by the same list position as in peaks.
   */
  private List                      savedIds;
  /**
   * Ascending indices of clusters the removal left empty, paired by position with the copies of
   * those clusters in emptyClusterValues.
   */
  private List                      emptyClusterIds;
  private List                      emptyClusterValues;
  /**
   * Old floor and ceiling expressions of each cluster whose bounds the removal widened, keyed by
   * cluster index.
   */
  private Map                       clusterRanges;
  /**
   * True only for the command built by create; only that command suppresses the hotkey and moves
   * the selection.
   */
  private final boolean             initial;
  
  private RemovePeaksAction(CustomizerController document,
                            List peaks,
                            List savedIds,
                            List emptyClusterIds,
                            List emptyClusterValues,
                            Map clusterRanges,
                            boolean initial,
                            boolean longDescription) {
    super(true, true, longDescription);
    Preconditions.checkNotNull(document);
    Preconditions.checkNotNull(document.getCompoundNavigator().getPeakCompound());
    Preconditions.checkNotNull(peaks);
    getInt(Messages.removePeaksUndoMenuName$);
    getLong(Messages.removePeaksRedoMenuName$);
    this.document = document;
    this.peaks = peaks;
    this.savedIds = savedIds;
    this.emptyClusterIds = emptyClusterIds;
    this.emptyClusterValues = emptyClusterValues;
    this.clusterRanges = clusterRanges;
    this.initial = initial;
    // The matching unsuppress is in the finally block of run, so it also happens when run throws.
    if (initial) KeyStrokeSuppressor.suppressKeyStroke(removeHotKey);
  }
  
  public static final RemovePeaksAction create(CustomizerController document) {
    Preconditions.checkNotNull(document);
    final SelectionController controller = document.getCompoundNavigator();
    final List selectedPeaks = new ArrayList(controller.getSelectedPeaks());
    // Sorting gives cluster-then-position order, so savedIds and the restore loop follow that
    // order.
    Collections.sort(selectedPeaks);
    return new RemovePeaksAction(document, selectedPeaks, null, null, null, null, true, false);
  }
  
  @Override
  public Command getInverse() {
    // initial is false here, so undo and redo neither suppress the hotkey nor move the selection.
    return new RemovePeaksAction(document, peaks, savedIds, emptyClusterIds, emptyClusterValues, clusterRanges, false, !isUseLongDescription());
  }

  @Override
  public void run() {
    super.run();
    try {
      GraphicsThreads.checkGraphicsThread(true);
      
      final SelectionController controller = document.getCompoundNavigator();
      if (isUseLongDescription()) {
        restorePeaks();
        if (!isSilent()) {
          controller.setModified(true);
        }
      } else {
        removePeaks();
        if (!isSilent()) {
          controller.setModified(true);
        }
      }
    } finally {
      KeyStrokeSuppressor.unsuppressKeyStroke(removeHotKey);
    }
  }
  
  private final void removePeaks() {
    final PeakCompound compound = document.getCompoundNavigator().getPeakCompound();
    if (compound == null) return;
    // An empty selection still goes through the steps below, but the command turns silent, so run
    // does not mark the document modified.
    if (peaks.isEmpty()) setSilent(true);
    
    savedIds = Lists.newArrayList();
    emptyClusterIds = Lists.newArrayList();
    emptyClusterValues = Lists.newArrayList();

    // Prematurely update selection.
    updateSelection();
    
    // Values are read before removal, while the indices still name these peaks; restorePeaks
    // writes entry i back to peaks.get(i).
    for (Iterator i = peaks.iterator(); i.hasNext();) {
      final PeakIndex peak = (PeakIndex)i.next();
      savedIds.add(compound.getPeakValues(peak.getClusterIndex(), peak.getPeakIndex()));
    }
    compound.removePeaks((PeakIndex[])peaks.toArray(new PeakIndex[0]));
    
    // Widen cluster ranges that no longer contain the cluster position.
    clusterRanges = collectClusterRanges(compound, peaks);
    
    // Collect empty clusters.
    for (Iterator i = new GroupPeaksAction.PeakIterator(peaks); i.hasNext();) {
      final Integer clusterId = (Integer)i.next();
      // A cluster is recorded only if the removal took all its peaks. Its copy is taken while its
      // index still points at it, before the removal loop below.
      if (((AbstractPeakCompound)compound).getPeakCount(clusterId.intValue()) == 0) {
        emptyClusterIds.add(clusterId);
        emptyClusterValues.add(compound.getClusterCopy(clusterId.intValue()));
      }
    }
    
    // Must iterate backwards since IDs are positional
    // and the set is ordered by increasing ID number.
    for (int i = emptyClusterIds.size()-1; i >= 0; i--) {
      // For example, with empty clusters 1 and 3, cluster 3 goes first, so index 1 still names the
      // right cluster.
      compound.removeCluster(((Integer)emptyClusterIds.get(i)).intValue());
    }
    
    for (int i = 0; i < compound.size(); i++) {
      // Checked only when assertions are enabled: every remaining cluster must still hold a peak.
      assert(((AbstractPeakCompound)compound).getPeakCount(i) > 0) : "Empty cluster exists!";
    }
  }
  
  private final void restorePeaks() {
    final PeakCompound compound = document.getCompoundNavigator().getPeakCompound();
    if (compound == null) return;
    // Undo needs the data of an earlier removal; while that removal has not run, these fields are
    // null and the call fails here.
    if (peaks == null || savedIds == null || emptyClusterIds == null || emptyClusterValues == null || clusterRanges == null) {
      throw new IllegalStateException();
    }
    // Empty clusters come back first, in ascending order, each at its old index because the lower
    // ones are already back. This puts the cluster indices used below in the same layout as at
    // removal time.
    for (int i = 0; i < emptyClusterIds.size(); i++) {
      compound.setCluster(((Integer)emptyClusterIds.get(i)).intValue(), emptyClusterValues.get(i));
    }
    
    // Bounds are restored by cluster index in that same restored layout.
    for (Iterator i = clusterRanges.keySet().iterator(); i.hasNext();) {
      final Integer clusterId = (Integer)i.next();
      final Expression[] ranges = (Expression[])clusterRanges.get(clusterId);
      compound.setClusterFloor(clusterId.intValue(), ranges[0]);
      compound.setClusterCeiling(clusterId.intValue(), ranges[1]);
    }
      
    // Peaks go back in ascending order, entry i to its recorded cluster and position.
    for (int i = 0; i < peaks.size(); i++) {
      final PeakIndex peak = (PeakIndex)peaks.get(i);
      compound.setPeakValues(peak.getClusterIndex(), peak.getPeakIndex(), savedIds.get(i));
    }
    
    // The saved data is dropped; the next removal records it afresh.
    savedIds = null;
    emptyClusterIds = null;
    emptyClusterValues = null;
    clusterRanges = null;
  }

  private void updateSelection() {
    // Runs only on the first removal and before the compound changes, because it looks up the
    // peaks next to the removed ones.
    if (initial && !peaks.isEmpty()) {
      final SelectionController controller = document.getCompoundNavigator();
      final PeakCompound compound = controller.getPeakCompound();
      final Set selectedClusters = controller.getSelectedClusters();

      // Initialize sets for calculations.
      PeakEntryComparator comparator = new PeakEntryComparator(compound);
      NavigableSet pending = new TreeSet(comparator);
      pending.addAll(peaks);
      // Every peak of the compound, ordered by the same comparator as pending; this local hides
      // the field of the same name.
      NavigableSet peaks = new TreeSet(comparator);
      for (int i = 0; i < compound.size(); i++) {
        for (int j = 0; j < ((AbstractPeakCompound)compound).getPeakCount(i); j++) {
          PeakIndex index = new PeakIndex(i, j);
          assert(compound.hasPeak(index));
          peaks.add(index);
        }
      }
      // Collect some position data first.
      PeakIndex first = (PeakIndex)peaks.lower((PeakIndex)pending.first());
      PeakIndex last = (PeakIndex)peaks.higher((PeakIndex)pending.last());
      // first is the peak just before the earliest removed peak and last is the peak just after
      // the latest one; either is null at the ends.
      PeakIndex newSelection = null;
      // Order of preference: the following peak if its cluster is selected, then the preceding
      // peak if its cluster is selected, then the following peak, and finally the lowest-ordered
      // peak of the preceding peak's cluster.
      if (last != null && selectedClusters.contains(new Integer(last.getClusterIndex()))) {
        newSelection = last;
      } else if (first != null && selectedClusters.contains(new Integer(first.getClusterIndex()))) {
        newSelection = first;
      } else if (last != null) {
        newSelection = last;
      } else if (first != null) {
        newSelection = (PeakIndex)peaks.ceiling(new PeakIndex(first.getClusterIndex(), 0));
      }

      if (newSelection != null) {
        controller.setSelectedPeaks(Sets.newHashSet(new PeakIndex[] { newSelection }));
        // If the new peak's cluster is not selected already, the cluster selection is replaced by
        // that cluster alone.
        if (!selectedClusters.contains(new Integer(newSelection.getClusterIndex()))) {
          controller.setSelectedClusters(Sets.newHashSet(new Integer[] { Integer.valueOf(newSelection.getClusterIndex()) }));
        }
      }
    }
  }
  
  /**
   * Package-level so GroupPeaksAction can reuse it. For each distinct cluster of the given peaks,
   * it tests whether the cluster midpoint lies in the cluster's range. If not, it saves the old
   * floor and ceiling as a two-element array and moves the bound the midpoint crossed onto the
   * midpoint: for a range of 10 to 20, a midpoint of 8 sets the floor to 8 and a midpoint of 25
   * sets the ceiling to 25.
   */
  static Map collectClusterRanges(PeakCompound compound, Collection peaks) {
    final Map clusterRanges = Maps.newHashMap();
    for (Iterator i = new GroupPeaksAction.PeakIterator(peaks); i.hasNext();) {
      final Integer clusterId = (Integer)i.next();
      // Skips indices that no longer name a cluster, and clusters with no peaks left.
      if (!compound.isValidIndex(clusterId.intValue())) continue;
      if (((AbstractPeakCompound)compound).getPeakCount(clusterId.intValue()) <= 0) continue;
      
      final DoubleRange range = compound.rangeAt(clusterId.intValue());
      final double position = compound.midpoint(clusterId.intValue());
      if (!range.contains(position)) {
        clusterRanges.put(clusterId, 
                          new Expression[] { 
                              ((AbstractPeakCompound)compound).getClusterFloor(clusterId.intValue()), 
                              ((AbstractPeakCompound)compound).getClusterCeiling(clusterId.intValue()) 
                          });
        if (position < range.getLower()) {
          compound.setClusterFloor(clusterId.intValue(), Expression.fromNumber(Double.valueOf(position)));
        } else {
          compound.setClusterCeiling(clusterId.intValue(), Expression.fromNumber(Double.valueOf(position)));
        }
      }
    }
    // Holds only the clusters whose bounds changed, and is empty when none did.
    return clusterRanges;
  }

  public static class RemovePeaksMenuItem extends DelegatingAction {
    public RemovePeaksMenuItem(ActionListener delegate) {
      super(delegate);
      name = Messages.removePeaksActionName$;
      actionCommandKey = "remove-peaks-command";
      iconName = "/graphics/icons/customizer/24x24/remove.peak.png";
      acceleratorKey = removeHotKey;
      applyPending();
    }
  }
}
