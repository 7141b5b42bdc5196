/*
 * A command that toggles an entire cluster entry, identified by the int index, in the selection.
 * For a peak compound, every peak of that cluster follows the cluster, being selected or
 * deselected with it. For other compounds the peak count stays 0, so only the cluster set changes.
 * Both sets are written back in a single setSelection call.
 */
package bratenia.ccma.b.toggle;

import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class PeakSelectionToggle extends SimpleCommand
{
    private final CustomizerController builder;
    private final int peakIndex;
    
    public PeakSelectionToggle(CustomizerController builder, int peakIndex)
    {
        super(true,false);
        
        Preconditions.checkNotNull(builder);
        
        SelectionController cn = builder.getCompoundNavigator();
        Compound c = cn.getCompound();
        Preconditions.checkNotNull(c);
        // The index must be valid for the compound present when the command is built.
        Preconditions.checkArgument(c.isValidIndex(peakIndex));
        
        this.builder = builder;
        this.peakIndex = peakIndex;
    }
    
    @Override
    public void run()
    {
        super.run();
        
        GraphicsThreads.checkGraphicsThread(true);
        
        SelectionController cn = builder.getCompoundNavigator();
        Compound c = cn.getCompound();
        if (c == null)
        {
            setSilent(true);
            return;
        }
        
        SortedSet<Integer> oldSelection1 = new TreeSet<>(cn.getSelectedClusters());
        Set<PeakIndex> oldSelection2 = new HashSet<>(cn.getSelectedPeaks());
        // Stays 0 unless the compound is a peak compound, so the loops below do nothing for other
        // compounds.
        int count = 0;
        if (c.isPeak())
        {
            PeakCompound pc = (PeakCompound)c;
            count = pc.getPeakCount(peakIndex);
        }
        
        // For example, index 4 with two peaks: if 4 is selected, 4, (4,0) and (4,1) are removed;
        // otherwise all three are added.
        if (oldSelection1.contains(peakIndex))
        {
            oldSelection1.remove(peakIndex);
            for (int i = 0; i < count; ++i)
            {
                PeakIndex pi = new PeakIndex(peakIndex, i);
                oldSelection2.remove(pi);
            }
        }
        else
        {
            oldSelection1.add(peakIndex);
            for (int i = 0; i < count; ++i)
            {
                PeakIndex pi = new PeakIndex(peakIndex, i);
                oldSelection2.add(pi);
            }
        }
        cn.setSelection(oldSelection1, oldSelection2);
    }

}
