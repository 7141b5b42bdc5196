/*
 * Appends one cluster to the region compound of the current document and, as its own inverse,
 * removes the last cluster again. In region mode the new region has zero width at the threshold. A
 * RegionClusterEdit that follows while the navigator is in adding mode can be merged in. The
 * merged edit runs right after the append and is then replaced by one that records the region's
 * resulting bounds. getInverse carries that edit forward, so a redo reapplies those bounds.
 */
package bratenia.ccma.b.b.actions;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.edit.undo.RegionClusterEdit;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

public final class AddRegionClusterCommand extends SimpleCommand {
    private final CustomizerController document;
    private final boolean regionMode;
    private final double threshold;
    /**
     * Holds the merged RegionClusterEdit, which run later swaps for an edit built from the
     * region's final values.
     */
    private Command pendingCommand;
    
    public AddRegionClusterCommand(CustomizerController document, double threshold, boolean isRegionMode) {
        // The threshold arrives in points and is stored in ppm; getInverse uses the private
        // constructor so the stored value is not converted twice.
        this(document, convertToPpm(document.getCompoundNavigator().getSpectrum(), threshold), isRegionMode, null, false);
    }
    
    private AddRegionClusterCommand(CustomizerController document, double threshold, boolean isRegionMode, Command command, boolean useLongDescription) {
        super(true, true, useLongDescription);
        Preconditions.checkNotNull(document);

        this.document = document;
        regionMode = isRegionMode;
        getInt(Messages.addRegionClusterUndoMenuName$);
        getLong(Messages.addRegionClusterRedoMenuName$);
        this.threshold = threshold;
        this.pendingCommand = command;
    }

    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);
     
        final SelectionController selection = document.getCompoundNavigator();
        final RegionCompound comp = selection.getClusterCompound();
        
        if (!isUseLongDescription()) {
            Expression high = Expression.fromNumber(threshold);
            Expression low;
            
            // Outside region mode the cluster reaches 0.02 ppm below the threshold, e.g. a
            // threshold of 1.50 gives low 1.48 and high 1.50.
            if (regionMode)
                low = high;
            else
                low = Expression.fromNumber(threshold - 0.02);
                
            comp.append(low, high);
            // The appended cluster is the last one, so its index is the size minus one.
            selection.setSelectedClusters(ImmutableSet.of(comp.size() - 1));

            if (regionMode && pendingCommand != null) {
                pendingCommand.run();
                
                // replace the merged edit with one holding the bounds of the last region
                int regionCount = comp.size() - 1;
                Expression lower = comp.getLower(regionCount);
                Expression upper = comp.getUpper(regionCount);
                ImmutableMap<Integer, Expression[]> map = ImmutableMap.of(regionCount, new Expression[]{lower, upper});
                pendingCommand = RegionClusterEdit.createFromValues(document, map, true);
            }
        } 
        else {
            // Undo removes whatever cluster is last, which assumes the one appended by the forward
            // run is still at the end.
            comp.remove(comp.size() - 1);
        }
        
        selection.setModified(true);
    }

    @Override
    public boolean mergeWith(Command command) {
        // Merging happens only in region mode and only while the navigator reports adding mode;
        // any other command is refused and stays separate.
        boolean merge = regionMode && command instanceof RegionClusterEdit && document.getCompoundNavigator().isAddingMode();
        if (merge)
            pendingCommand = command;
        return merge;
    }
    
    @Override
    public Command getInverse() {
        return new AddRegionClusterCommand(document, threshold, regionMode, pendingCommand, !isUseLongDescription());
    }

    private static double convertToPpm(FourierSpectrum spec, double value) {
        return spec.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, value);
    }
}
