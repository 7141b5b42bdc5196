/*
 * A command that adds or removes one peak in the selection while keeping the cluster selection in
 * step with it. A cluster stays selected as long as at least one of its peaks is selected. The
 * constructor checks its arguments eagerly with Preconditions, including that the peak belongs to
 * the current peak compound. run edits copies of both selection sets and writes them back through
 * the navigator.
 */
package bratenia.ccma.b.toggle;

import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class ItemSelectionToggle extends SimpleCommand
{
    private final CustomizerController builder;
    private final PeakIndex item;
    
    public ItemSelectionToggle(CustomizerController builder, PeakIndex item)
    {
        super(true, false);
        
        Preconditions.checkNotNull(builder);
        Preconditions.checkNotNull(item);
        
        PeakCompound c = builder.getCompoundNavigator().getPeakCompound();
        Preconditions.checkNotNull(c);
        // The item must belong to the peak compound present when the command is built.
        Preconditions.checkArgument(c.hasPeak(item));
        
        this.builder = builder;
        this.item = item;
    }
    
    @Override
    public void run()
    {
        super.run();
        
        GraphicsThreads.checkGraphicsThread(true);
        
        SelectionController cn = builder.getCompoundNavigator();
        PeakCompound c = cn.getPeakCompound();
        // The compound may be gone by the time the command runs; the command then goes silent.
        if (c == null)
        {
            setSilent(true);
            return;
        }
        
        // Edits are made on copies and written back only at the end.
        SortedSet<Integer> oldSelection1 = new TreeSet<Integer>(cn.getSelectedClusters());
        Set<PeakIndex> oldSelection2 = new HashSet<PeakIndex>(cn.getSelectedPeaks());
        int clusterIndex = item.getClusterIndex();
        // The number of peaks in the item's cluster; it bounds the scan for peaks that remain
        // selected.
        int count = c.getPeakCount(clusterIndex);
        if (oldSelection2.contains(item))
        {
            // remove this peak from the selection
            // if all peaks for the cluster are deselected, then remove it
            // as well
            oldSelection2.remove(item);
            boolean clear = true;
            // Stops at the first peak that is still selected. For example, if cluster 2 has peaks
            // 0 and 1 selected, removing (2,1) leaves (2,0), so cluster 2 stays; removing (2,0)
            // afterwards clears cluster 2.
            for (int i = 0; i < count && clear; ++i)
            {
                PeakIndex pi = new PeakIndex(clusterIndex, i);
                if (oldSelection2.contains(pi)) 
                {
                    clear = false;
                }
            }
            if (clear)
            {
                oldSelection1.remove(clusterIndex);
            }
        }
        else
        {
            oldSelection2.add(item);
            if (!oldSelection1.contains(clusterIndex)) 
            {
                oldSelection1.add(clusterIndex);
            }
        }
        // Clusters are written before peaks, in two separate calls.
        cn.setSelectedClusters(oldSelection1);
        cn.setSelectedPeaks(oldSelection2);
    }

}
