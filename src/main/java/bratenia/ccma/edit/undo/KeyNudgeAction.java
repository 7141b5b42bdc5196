package bratenia.ccma.edit.undo;

import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.ui.handles.KeyNudge;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.SelectionController;

import java.awt.geom.Point2D;
import java.util.Set;

import javax.swing.KeyStroke;

/**
 * Translates key stroke actions into peak height and position movements or cluster range shifts.
 */
public final class KeyNudgeAction extends KeyNudge
{

    /**
     * The document to which key movements are being applied.
     */
    final CustomizerController document;

    /**
     * Creates a new key nudge action.
     *
     * @param data
     *            the document to which to apply the key stroke.
     * @param stroke
     *            the keys to register support for.
     */
    public KeyNudgeAction(final CustomizerController data, final KeyStroke stroke)
    {
        super(data, stroke);

        document = data;
    }

    /**
     * Changes the heights of the selected peaks.
     * <p>
     * This function has no effect when no peak compound is shown or no peaks are selected.
     *
     * @param percentHeight
     *            the vertical amount passed on to the height edit.
     */
    @Override
    protected void nudgeVertical(final double percentHeight)
    {
        final SelectionController selection = document.getCompoundNavigator();
        final PeakCompound data = selection.getPeakCompound();
        final Set peaks = selection.getSelectedPeaks();
        if (data != null && !peaks.isEmpty())
        {
            final SpectrumHelper.PointWeights normal = SpectrumHelper.computeNormalizedWeights(data, peaks);
            // The amount of change stays interactive only while nudges follow in quick succession.
            // The first nudge in a series is marked non-interactive.
            final AdjustPeakHeights height = AdjustPeakHeights.ofRatios(document, normal, percentHeight, !wasRecentlyNudged());
            document.submit(height, true);
        }
    }

    /**
     * Moves the selected peaks or shifts the selected cluster ranges horizontally.
     * <p>
     * If peaks are selected and a peak compound is shown, the peaks are moved. Otherwise, if clusters are selected
     * and a cluster compound is shown, the cluster ranges are shifted. Otherwise the action has no effect.
     * </p>
     *
     * @param xDelta
     *            the number of chart points by which to move the peaks or clusters.
     */
    @Override
    protected void nudgeHorizontal(final double xDelta)
    {
        final SelectionController selection = document.getCompoundNavigator();
        final PeakCompound peaks = selection.getPeakCompound();
        final RegionCompound clusters = selection.getClusterCompound();
        final Set selClusters = selection.getSelectedClusters();
        final Set selPeaks = selection.getSelectedPeaks();
        // the nudge is handled as a drag from x = 0 to x = xDelta
        final Point2D.Double from = new Point2D.Double(0, Double.NaN);
        final Point2D.Double to = new Point2D.Double(xDelta, Double.NaN);

        // Selected peaks take priority. Cluster ranges shift only when no peak is selected or no
        // peak compound is shown.
        if (!selPeaks.isEmpty() && peaks != null)
        {
            // Peaks are selected; they take priority over selected clusters.
            final AdjustPeakCenters edit = AdjustPeakCenters.ofRange(document, selPeaks, from, to, !wasRecentlyNudged());
            document.submit(edit, true);
        }
        else if (!selClusters.isEmpty() && clusters != null)
        {
            // Clusters are selected.

            final RegionClusterEdit edit = RegionClusterEdit.createOffset(document, selClusters, from, to, !wasRecentlyNudged());
            document.submit(edit, true);
        }
    }

}
