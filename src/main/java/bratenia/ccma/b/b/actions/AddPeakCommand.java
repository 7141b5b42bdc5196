/*
 * Adds one peak to a peak compound's cluster, or to a new cluster appended for it, and also acts
 * as its own undo. The forward command (long description off) appends the peak, widens the
 * cluster's floor or ceiling to cover the cluster's midpoint, and selects the peak. getInverse
 * returns a copy with that flag flipped, and the copy removes the recorded peak again. The peak's
 * three label expressions are built once in the constructor from the spectrum, so the forward and
 * inverse commands share them. selectedPeak and the saved cluster labels are filled in by run and
 * only then handed on by getInverse.
 */
package bratenia.ccma.b.b.actions;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.SelectionController;
import bratenia.math.NumericUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public final class AddPeakCommand extends SimpleCommand {
    private final CustomizerController document;
    private final int clusterIndex;
    private final Expression lowerBoundLabel;
    private final Expression upperBoundLabel;
    private final Expression tolerance;
    /**
     * Set by the forward run to the cluster and peak it created; the inverse needs it non-null to
     * know what to remove.
     */
    private PeakIndex selectedPeak;
    /**
     * Labels to restore when undoing an add to an existing cluster; they come from the forward
     * run's savedLower and savedUpper, and the forward path does not read them.
     */
    private Expression lowerText;
    private Expression upperText;
    /**
     * Labels captured by run before it changes a cluster; getInverse passes them on as the new
     * command's lowerText and upperText, so getInverse only has them after a run.
     */
    private Expression savedLower;
    private Expression savedUpper;
    
    /**
     * Public entry for a forward add with scale 1 and no selected peak; a clusterIndex of -1 asks
     * for a new cluster.
     */
    public AddPeakCommand(CustomizerController document, int clusterIndex, double pos, double width) {
        this(document, clusterIndex, pos, width, 1, null, false);
    }
    
    private AddPeakCommand(CustomizerController document, int clusterIndex, double offset, double width, 
                           double scale, PeakIndex selected, boolean useLongDescription) {
        super(true, true, useLongDescription);
        Preconditions.checkNotNull(document);

        // Offset, width and scale are clamped into their allowed ranges before the label
        // expressions are built.
        offset = ParameterRanges.offsetRange.clamp(offset);
        width = ParameterRanges.widthRange.clamp(width);
        scale = ParameterRanges.scaleRange.clamp(scale);
        
        getInt(Messages.addPeakUndoMenuName$);
        getLong(Messages.addPeakRedoMenuName$);

        // The spectrum is expected to be present, as it feeds both derived expressions below.
        FourierSpectrum spec = document.getCompoundNavigator().getSpectrum();
        assert spec != null;

        // The lower-bound label is the clamped offset as a literal, e.g. an offset of 3.5 becomes
        // the expression "3.5"; the tolerance and the upper-bound label depend on the spectrum and
        // the scale.
        lowerBoundLabel = Expression.parse(Double.toString(offset));
        tolerance = SpectrumHelper.buildRegenExpression(spec, scale);
        upperBoundLabel = SpectrumHelper.buildCombinedExpression(spec, width, scale);

        this.document = document;
        this.clusterIndex = clusterIndex;
        this.selectedPeak = selected;
    }

    /**
     * Used by getInverse: it takes the already built expressions as they are, so nothing is
     * clamped or recomputed.
     */
    private AddPeakCommand(CustomizerController document, int clusterIndex, Expression lowerBoundLabel, 
                           Expression upperBoundLabel, Expression tolerance, 
                           Expression lowerText, Expression upperText, 
                           PeakIndex selected, boolean useLongDescription) {
        super(true, true, useLongDescription);
        Preconditions.checkNotNull(document);

        getInt(Messages.addPeakUndoMenuName$);
        getLong(Messages.addPeakRedoMenuName$);
        this.document = document;
        this.clusterIndex = clusterIndex;
        this.lowerBoundLabel = lowerBoundLabel;
        this.upperBoundLabel = upperBoundLabel;
        this.tolerance = tolerance;
        this.selectedPeak = selected;
        this.lowerText = lowerText;
        this.upperText = upperText;
    }

    @Override
    public Command getInverse() {
        // Passing savedLower and savedUpper as lowerText and upperText lets an undo put back the
        // labels the forward run replaced.
        return new AddPeakCommand(document, clusterIndex, lowerBoundLabel, upperBoundLabel, tolerance,
                    savedLower, savedUpper, selectedPeak, !isUseLongDescription());
    }

    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);

        final SelectionController selection = document.getCompoundNavigator();
        final Compound active = selection.getCompound();
        
        // No compound, or a compound that is not a peak compound, makes the run silent, so it is
        // not marked as a change.
        if (active != null && active.isPeak() )  {
            final PeakCompound comp = (PeakCompound) active;
            
            // do nothing if bad cluster
            if (clusterIndex != -1 && comp.size() <= clusterIndex) {
                // Index -1 is the new-cluster case and skips this branch; any other index must be
                // below the cluster count, e.g. index 3 fails when there are only 3 clusters.
                Log.log("Invalid cluster " + clusterIndex);
                setSilent(true);
            }
            else if (isUseLongDescription()) {
                // undo add, removing selected
                assert selectedPeak != null;
                if (selectedPeak != null) {
                    int cluster = selectedPeak.getClusterIndex();
                    int peak = selectedPeak.getPeakIndex();
                    // Works on a copy of the selected peaks and writes it back only if the undone
                    // peak was actually among them.
                    Set<PeakIndex> peaks = new HashSet<PeakIndex>(selection.getSelectedPeaks());
                    if (peaks.remove(selectedPeak))
                        selection.setSelectedPeaks(peaks);

                    // save the cluster labels before removing the peak
                    savedLower = comp.getClusterFloor(cluster);
                    savedUpper = comp.getClusterCeiling(cluster);

                    comp.removePeak(cluster, peak);
        
                    if (clusterIndex == -1) { 
                        // the add created a new cluster, so remove it again
                        Set<Integer> clusters = new TreeSet<Integer>(selection.getSelectedClusters());
                        if (clusters.remove(cluster)) 
                            selection.setSelectedClusters(clusters);
                        // Removing the cluster relies on the undone peak being its only one, since
                        // the forward run created that cluster empty.
                        assert comp.getPeakCount(cluster) == 0;
                        comp.removeCluster(cluster);
                    }
                    else {
                        // restore the labels saved by an earlier run
                        if (lowerText != null)
                            comp.setClusterFloor(cluster, lowerText);
                        if (upperText != null)
                            comp.setClusterCeiling(cluster, upperText);
                    }
                }
            }
            else {
                int cluster = clusterIndex;
                Set<PeakIndex> peaks = Sets.newHashSet();
                // A new cluster's index is the cluster count before appendCluster, e.g. 4 for a
                // compound with clusters 0 to 3, and the peak selection becomes just the new peak;
                // adding to an existing cluster keeps the current peak selection as well.
                if (clusterIndex == -1) {
                    // add a new cluster
                    cluster = comp.size();
                    comp.appendCluster();
                }
                else {
                    savedLower = comp.getClusterFloor(cluster);
                    savedUpper = comp.getClusterCeiling(cluster);
                    peaks.addAll(selection.getSelectedPeaks());
                }

                // The peak count before the add is taken as the new peak's index, so addPeak is
                // expected to append it last; with 2 peaks present, the new one is index 2.
                int peak = comp.getPeakCount(cluster);
                comp.addPeak(cluster, upperBoundLabel, lowerBoundLabel, tolerance);
                double mid = comp.midpoint(cluster);

                // widen the cluster range so that it includes the midpoint
                DoubleRange range = comp.rangeAt(cluster);
                NumberFormat fmt = ParameterRanges.ppmSpinner.createFormat();
                // At most one side normally moves: a range of 1.0 to 2.0 with midpoint 2.3
                // rewrites only the ceiling. The floor uses roundDown and the ceiling roundUp at
                // the spinner's fraction digits, formatted with the spinner's format and parsed
                // back into an expression.
                if (range.getLower() > mid) {
                    comp.setClusterFloor(cluster, Expression.parse(fmt.format(
                        NumericUtils.roundDown(mid, ParameterRanges.ppmSpinner.getMaxFractionDigits()))));
                }
                if (range.getUpper() < mid) {
                    comp.setClusterCeiling(cluster, Expression.parse(fmt.format(
                        NumericUtils.roundUp(mid, ParameterRanges.ppmSpinner.getMaxFractionDigits()))));
                }
                
                selectedPeak = new PeakIndex(cluster, peak);

                Set<Integer> clusters = Sets.newTreeSet();
                clusters.add(cluster);
                peaks.add(selectedPeak);
                selection.setSelectedClusters(clusters);
                selection.setSelectedPeaks(peaks);
            }
            // A silent run, such as one with a bad cluster, leaves the document unmodified.
            if (!isSilent())
                selection.setModified(true);
        }
        else {
            setSilent(true);
        }
    }
}
