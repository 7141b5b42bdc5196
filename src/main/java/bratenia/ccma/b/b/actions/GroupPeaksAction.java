/*
 * Moves a set of selected peaks, taken from any clusters, into one newly appended cluster as an
 * undoable command, and can reverse that move. On its first run the command reads and sorts the
 * current peak selection. groupPeaks then records a copy of every source cluster, moves the peaks,
 * drops clusters left empty and selects the result. getInverse hands the same peaks and recorded
 * data to a new command with the long-description flag flipped, and run uses that flag to choose
 * between groupPeaks and the restoring performAction. PeakIterator turns peak indices into their
 * distinct cluster indices and is shared with RemovePeaksAction.
 */
package bratenia.ccma.b.b.actions;

import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;

public final class GroupPeaksAction extends SimpleCommand {
  private final CustomizerController document;
  /**
   * Sorted peak indices to group; null until the first run reads them from the selection, then
   * passed unchanged to every inverse.
   */
  private List                      selectedPeaks;
  /**
   * Ascending indices of the clusters the peaks came from, paired by list position with
   * clusterValues, which holds a copy of each such cluster taken before any peak moved.
   */
  private List                      clusterIds;
  private List                      clusterValues;
  /**
   * Indices of clusters removed because grouping emptied them; performAction checks it so it does
   * not remove them a second time.
   */
  private Set                       emptyClusters;
  /**
   * False for commands built by getInverse, so only the first grouping changes the selection.
   */
  private final boolean             refreshSelection;
  
  public GroupPeaksAction(CustomizerController document) {
    this (document, false, null, null, null, null, true);
  }
  
  private GroupPeaksAction(CustomizerController document,
                           boolean longDescription,
                           List selectedPeaks,
                           List clusterIds,
                           List clusterValues,
                           Set emptyClusters,
                           boolean refreshSelection) {
    super(true, true, longDescription);
    Preconditions.checkNotNull(document);
    Preconditions.checkNotNull(document.getCompoundNavigator().getPeakCompound());
    getInt(Messages.groupPeaksUndoMenuName$);
    getLong(Messages.groupPeaksRedoMenuName$);
    this.document = document;
    this.selectedPeaks = selectedPeaks;
    this.clusterIds = clusterIds;
    this.clusterValues = clusterValues;
    this.emptyClusters = emptyClusters;
    this.refreshSelection = refreshSelection;
  }
  
  @Override
  public void run() {
    super.run();
    GraphicsThreads.checkGraphicsThread(true);

    final SelectionController controller = document.getCompoundNavigator();
    final PeakCompound compound = controller.getPeakCompound();
    Preconditions.checkNotNull(compound);
    
    if (selectedPeaks == null) {
      final Set selectedPeaks = controller.getSelectedPeaks();
      if (selectedPeaks.isEmpty()) throw new IllegalStateException();
      final PeakIndex[] peaks = (PeakIndex[])selectedPeaks.toArray(new PeakIndex[0]);
      // Sorting gives cluster-then-position order, which the backward removal loop in groupPeaks
      // relies on.
      Arrays.sort(peaks);
      this.selectedPeaks = Arrays.asList(peaks);
      final Iterator iterator = new PeakIterator(this.selectedPeaks);
      Integer cluster = null;
      if (iterator.hasNext()) cluster = (Integer)iterator.next();
      // A selection that comes from a single cluster and covers all its peaks would only rebuild
      // that cluster, so it is refused: three selected peaks from a cluster of three throws, while
      // two of three are grouped.
      if (!iterator.hasNext() && this.selectedPeaks.size() == ((AbstractPeakCompound)compound).getPeakCount(cluster.intValue())) {
        throw new IllegalStateException("Peaks already grouped as cluster!");
      }
    }

    if (!isSilent()) {
      // The selection is cleared before the compound changes, because the old peak indices stop
      // matching once peaks move.
      controller.setSelection(null, null);
      if (isUseLongDescription()) {
        performAction();
      } else {
        groupPeaks();
      }
      controller.setModified(true);
    }
  }

  @Override
  public Command getInverse() {
    // Because selectedPeaks is already set, inverting twice gives a regroup that skips reading the
    // selection in run.
    return new GroupPeaksAction(document, !isUseLongDescription(), selectedPeaks, clusterIds, clusterValues, emptyClusters, false);
  }
  
  private final void groupPeaks() {
    final SelectionController controller = document.getCompoundNavigator();
    final PeakCompound compound = controller.getPeakCompound();
    Preconditions.checkNotNull(compound);

    // Save undo data.
    int newIndex = compound.size();
    // newIndex was read before appendCluster, so it is the index of the cluster appended at the
    // end.
    compound.appendCluster();
    clusterIds = Lists.newArrayList();
    clusterValues = Lists.newArrayList();
    // One entry for each distinct source cluster, copied before any peak moves, so the undo gets
    // the untouched clusters.
    for (Iterator i = new PeakIterator(selectedPeaks); i.hasNext();) {
      final Integer ID = (Integer)i.next();
      clusterIds.add(ID);
      clusterValues.add(compound.getClusterCopy(ID.intValue()));
    }
    
    // Walking the sorted list backwards removes higher positions first, so the positions of peaks
    // still to be moved from the same cluster stay valid.
    for (int i = selectedPeaks.size()-1; i >= 0; i--) {
      final PeakIndex peak = (PeakIndex)selectedPeaks.get(i);
      final Object values = compound.getPeakValues(peak.getClusterIndex(), peak.getPeakIndex());
      compound.removePeak(peak);
      // Each peak goes to position 0 of the new cluster; the selection below names positions 0 to
      // n-1 of it.
      compound.setPeakValues(newIndex, 0, values);
    }
    
    emptyClusters = Sets.newHashSet();
    // Scanning from the top keeps lower indices valid during removal. The appended cluster is last
    // and non-empty, so every empty cluster lies below it and each removal shifts it down by one:
    // with an old size of 5 and clusters 1 and 3 emptied, newIndex goes from 5 to 3.
    for (int i = compound.size()-1; i >= 0; i--) {
      if (((AbstractPeakCompound)compound).getPeakCount(i) == 0) {
        emptyClusters.add(new Integer(i));
        compound.removeCluster(i);
        newIndex--;
      }
    }
    
    if (refreshSelection) {
      final Set selection = Sets.newHashSet();
      for (int i = 0; i < selectedPeaks.size(); i++) {
        selection.add(new PeakIndex(newIndex, i));
      }
      controller.setSelectedPeaks(selection);
      controller.setSelectedClusters(Sets.newHashSet(new Integer[] { Integer.valueOf(newIndex) }));
    }

    // Called to widen the floor or ceiling of clusters, named by the peaks' recorded cluster
    // indices, whose midpoint lies outside their range; the returned map of old bounds is not
    // kept.
    RemovePeaksAction.collectClusterRanges(compound, selectedPeaks);
  }

  private final void performAction() {
    final PeakCompound compound = document.getCompoundNavigator().getPeakCompound();
    Preconditions.checkNotNull(compound);
    // Walks the saved clusters in ascending order. A cluster that still exists is removed before
    // its saved copy is set at that index, while one that grouping deleted is only set back.
    for (int i = 0; i < clusterIds.size(); i++) {
      final int ID = ((Integer)clusterIds.get(i)).intValue();
      if (!emptyClusters.contains(ID)) compound.removeCluster(ID);
      compound.setCluster(ID, clusterValues.get(i));
    }
    // With the source clusters back in place, the grouped cluster is the last one; removing it
    // completes the undo.
    compound.removeCluster(compound.size()-1);
    // The undo data is dropped; a later regroup records it afresh.
    clusterIds = null;
    clusterValues = null;
    emptyClusters = null;
  }
  
  /**
   * Yields each distinct cluster index of the given peaks once, in ascending order; for peaks
   * (2,0), (2,3) and (5,1) it yields 2, then 5.
   */
  public static class PeakIterator implements Iterator {
    private final NavigableSet peakIds = Sets.newTreeSet();
    /**
     * The last yielded cluster index. It starts one below the lowest cluster, so the first call
     * lands on that cluster.
     */
    private Integer current = -1;
    
    public PeakIterator(Collection peaks) {
      // A null collection is treated as empty, so hasNext is false from the start.
      if (peaks == null) peaks = Sets.newHashSet();
      peakIds.addAll(peaks);
      PeakIndex ceiling = (PeakIndex)peakIds.ceiling(new PeakIndex(0, 0));
      if (ceiling != null) current = ceiling.getClusterIndex()-1;
    }
    
    @Override
    public boolean hasNext() {
      // True while some peak lies in a cluster above current, since (n,0) is the lowest possible
      // index within cluster n.
      return peakIds.ceiling(new PeakIndex(current.intValue()+1, 0)) != null;
    }

    public Integer nextIndex() {
      if (!hasNext()) throw new NoSuchElementException();
      final Integer result = current;
      current = current.intValue()+1;
      // The ceiling skips clusters that have no peaks in the set: from current 2, with peaks only
      // in clusters 2 and 5, the search starts at (3,0) and lands on 5.
      PeakIndex ceiling = (PeakIndex)peakIds.ceiling(new PeakIndex(current, 0));
      if (ceiling == null) throw new NoSuchElementException();
      current = ceiling.getClusterIndex();
      return current;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
      return nextIndex();
    }
  }
  
  public static class GroupPeaksMenuItem extends DelegatingAction {
    public GroupPeaksMenuItem(ActionListener delegate) {
      super(delegate);
      name = Messages.groupPeaksActionName$;
      actionCommandKey = "group-peaks-command";
      iconName = "/graphics/icons/customizer/24x24/group.peaks.png";
      acceleratorKey = GuiUtils.getKeyStroke(Messages.groupPeaksActionHotKey$);
      // Called after all the fields above are assigned, so their values are in place when it runs.
      applyPending();
    }
  }
}
