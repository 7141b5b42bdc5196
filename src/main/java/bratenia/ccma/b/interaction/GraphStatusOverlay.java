/*
 * Builds the status overlay drawn on the graph. Each update writes up to four label lines: the
 * selected clusters, the selected peaks, the selection's center in ppm, and a highlighted
 * phase-sensitive note. It also supplies an extra status string with the aggregate area of the
 * peak compound over the visible x range. The constructor registers listeners on the selection
 * controller, for selection, compound and spectrum properties, and on its listener hub, for peak
 * and cluster edits. Every such event invalidates the panel and repaints the canvas. dispose
 * detaches both listeners before the superclass disposes.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.overlay2.OverlayStatusPanel;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.PeakIndex;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.desktop.SpectrumHelper;
import bratenia.ccma.customizer.CustomizerConstants;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound2.CompoundObserver;
import bratenia.ccma.customizer.compound.CompoundObserverAdapter;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;

/**
 * Status panel for the customizer graph whose label lines are rebuilt in onUpdate from the current
 * state of the host's selection controller.
 */
final class GraphStatusOverlay extends OverlayStatusPanel
{
    private final CustomizerController host;
    /**
     * Formats center values for the center line; the unit symbol is passed to the message
     * separately as ppmUnit.
     */
    private NumberFormat numberFormat = new UnitDecimalFormat(FrequencyUnit.PPM);
    private final String ppmUnit = FrequencyUnit.PPM.getSymbol();
    /**
     * Both listeners are kept in fields so removeListeners can detach the same instances that
     * installListeners registered.
     */
    private StateListener selectionListener;
    private CompoundObserver dataListener;

    @SuppressWarnings("boxing")
    GraphStatusOverlay(CustomizerController host)
    {
        super(host);
        this.host = host;
        // Listeners go in before overlay mode is set, so changes made from here on trigger a
        // repaint.
        installListeners();
        setOverlayMode(true);
    }

    @Override
    public void dispose()
    {
        removeListeners();
        super.dispose();
    }

    private final void installListeners()
    {
        // Detaches whatever is already installed first, so calling this again does not leave a
        // second copy of each listener registered.
        removeListeners();
        final SelectionController selection = host.getCompoundNavigator();
        selectionListener = new StateListener()
        {
            @SuppressWarnings("boxing")
            @Override
            public void onStateChanged(ObservableState source, String property)
            {
                // Reacts only to the four property names registered below; the names must match
                // the registration strings exactly, including "spctrum".
                if ("sel_clusters".equals(property) ||
                    "sel_peaks".equals(property) ||
                    "compound".equals(property) ||
                    "spctrum".equals(property))
                {
                    // Every change invalidates the panel and then repaints the canvas, the same
                    // pair used by each data callback below.
                    invalidate();
                    getCanvas().repaint();
                }
            }
        };

        selection.addPropertyListener(selectionListener, "sel_clusters");
        selection.addPropertyListener(selectionListener, "sel_peaks");
        selection.addPropertyListener(selectionListener, "compound");
        selection.addPropertyListener(selectionListener, "spctrum");

        // Overrides only the edits that can change a status line: cluster and peak toggles, peak
        // height, width and position, and the cluster boundary functions.
        dataListener = new CompoundObserverAdapter()
        {
            @Override
            public void onClusterToggled(int index, boolean enabled)
            {
                invalidate();
                getCanvas().repaint();
            }

            @Override
            public void onPeakHeightChanged(int cluster, int peak)
            {
                invalidate();
                getCanvas().repaint();
            }

            @Override
            public void onPeakWidthChanged(int cluster, int peak)
            {
                invalidate();
                getCanvas().repaint();
            }

            @Override
            public void onPeakPositionChanged(int cluster, int peak)
            {
                invalidate();
                getCanvas().repaint();
            }

            @SuppressWarnings("boxing")
            @Override
            public void onFunctionsChange(int cluster, Expression lowerFunction, Expression upperFunction)
            {
                invalidate();
                getCanvas().repaint();
            }

            @Override
            public void onPeakToggled(int to, int po, boolean a)
            {
                invalidate();
                getCanvas().repaint();
            }
        };
        selection.getListenerHub().addListener(dataListener, false);
    }

    private final void removeListeners()
    {
        final SelectionController selection = host.getCompoundNavigator();
        // Removes the exact instances held in the fields, from the controller and from its
        // listener hub.
        selection.removeListener(selectionListener);
        selection.getListenerHub().removeListener(dataListener);
    }

    @Override
    protected String getExtraStatus()
    {
        // Stays null, meaning no extra status, unless a peak compound, a spectrum and a pixel
        // range are all available.
        String status = null;
        final SelectionController selection = host.getCompoundNavigator();
        final PeakCompound peaks = selection.getPeakCompound();
        final FourierSpectrum spectrum = selection.getSpectrum();
        // Pixel range of the data view in points, over which the peak compound is aggregated
        // against the spectrum.
        final DoubleRange xScale = host.getDataView().toPixelRange(FrequencyUnit.PTS);
        if (peaks != null && spectrum != null && xScale != null)
        {
            final double sum = peaks.aggregate(xScale, spectrum).getValue();
            status = Messages.printf(Messages.graphStatusLinesCompLineAreaText$, formatValue(sum));
        }
        return status;
    }

    @Override
    @SuppressWarnings("boxing")
    protected void onUpdate()
    {
        // The line index is threaded through each add method, and each returns the next free
        // index, so a skipped line leaves no gap. For example, with one cluster selected but no
        // peak compound, the cluster line is 0, the peak line is skipped and the center line, if
        // regions exist, becomes 1.
        int line = 0;
        line = addClusterLine(line);
        line = addPeakLine(line);
        line = addCenterLine(line);
        line = addPhSensitiveLine(line);
    }

    @SuppressWarnings({"boxing", "fallthrough"})
    private int addClusterLine(int line)
    {
        final SelectionController selection = host.getCompoundNavigator();
        final Compound compound = selection.getCompound();
        final SortedSet<Integer> clusters = selection.getSelectedClusters();
        final int selectedClusterCount = clusters.size();
        // Requires a non-empty compound and at least one selected cluster; otherwise no cluster
        // line is written.
        if (compound != null && compound.size() > 0 && selectedClusterCount > 0)
        {
            final boolean showIds = Prefs.getBoolean("platform.clusterids.show");
            String text;
            // Exactly one selected cluster with the cluster-id preference on shows that cluster's
            // id. Every other case falls through to the count text. For example, 3 selected gives
            // the plural form with 3, and 1 selected with the preference off gives the singular
            // form with 1.
            switch (selectedClusterCount)
            {
                case 1:
                    if (showIds)
                    {
                        text = Messages.printf(Messages.graphStatusLinesClusterIDText$, clusters.first());
                        break;
                    }
                    // fall through
                default:
                    text = Messages.printf(Messages.pluralize(Messages.graphStatusLinesClustersText$,
                                                              selectedClusterCount != 1),
                                           selectedClusterCount);
                    break;
            }
            setLabel(text, line++);
        }
        return line;
    }

    @SuppressWarnings("boxing")
    private int addPeakLine(int line)
    {
        final SelectionController selection = host.getCompoundNavigator();
        // Peak details
        final PeakCompound peaks = selection.getPeakCompound();
        final int selectedClusterCount = selection.getSelectedClusters().size();
        // The peak line appears whenever clusters are selected in a non-empty peak compound, even
        // with no peaks selected; 0 then takes the plural form, because 0 != 1.
        if (peaks != null && peaks.size() > 0 && selectedClusterCount > 0)
        {
            final Set<PeakIndex> peakIds = selection.getSelectedPeaks();
            final int selectedPeakCount = peakIds.size();
            final String peakText = Messages.printf(
                    Messages.pluralize(Messages.graphStatusLinesPeaksText$, selectedPeakCount != 1), selectedPeakCount);
            setLabel(peakText, line++);
        }
        return line;
    }

    @SuppressWarnings({"boxing", "cast"})
    private int addCenterLine(int line)
    {
        final SelectionController selection = host.getCompoundNavigator();
        final SortedSet<Integer> clusters = selection.getSelectedClusters();
        final int selectedClusterCount = clusters.size();
        final Set<PeakIndex> peakIds = selection.getSelectedPeaks();
        final int selectedPeakCount = peakIds.size();
        final PeakCompound  peaks = selection.getPeakCompound();
        final RegionCompound regions = selection.getClusterCompound();
        // A peak selection takes precedence: the region branch is used only when no selected peaks
        // are available.
        final boolean validPeakSelection = selectedClusterCount > 0 && selectedPeakCount > 0 && peaks != null &&
                                            peaks.size() > 0;
        final boolean validRegionSelection = selectedClusterCount > 0 && regions != null && regions.size() > 0;
        if (validPeakSelection || validRegionSelection)
        {
            boolean plural;
            double value;
            if (validPeakSelection)
            {
                // Singular only when one cluster is selected and its selected peaks are all of its
                // peaks. For example, a cluster with 3 peaks and 3 selected is singular, and 2
                // selected is plural.
                plural = (selectedClusterCount != 1 ||
                          selectedPeakCount != ((AbstractPeakCompound) peaks).getPeakCount(clusters.first()));
                assert selectedPeakCount != 0;
                // Center comes from the SpectrumHelper summary computed over just the selected
                // peaks.
                value = SpectrumHelper.computeSummary(peaks, selection.getSpectrum(), peakIds).center;
            }
            else
            {
                assert selectedClusterCount != 0;
                plural = selectedClusterCount != 1;
                // Maps each selected cluster index to its region range, so Range.span can combine
                // them.
                final Collection<DoubleRange> ranges = Collections2.transform(clusters, new Function<Integer, DoubleRange>()
                {
                    @Override
                    public DoubleRange apply(Integer index)
                    {
                        return regions.rangeAt(index);
                    }
                });
                final DoubleRange range = Range.span(ranges);
                // Midpoint of the spanned range; for example, lower 1.0 and upper 4.0 give 2.5.
                value = (range.getLower()+range.getUpper()) / 2.0;
            }
            final String text = numberFormat.format(value);
            final String centerText =
                    Messages.printf(Messages.pluralize(Messages.graphStatusLinesCenterText$, plural), text, ppmUnit);
            setLabel(centerText, line++);
        }
        return line;
    }

    @SuppressWarnings("boxing")
    private int addPhSensitiveLine(int line)
    {
        final SelectionController selection = host.getCompoundNavigator();
        final Compound compound = selection.getCompound();
        final SortedSet<Integer> clusters = selection.getSelectedClusters();
        final int selectedClusterCount = clusters.size();
        // Only a single selected cluster that SpectrumHelper reports as phased gets this line,
        // drawn in the highlight color.
        if (compound != null && compound.size() > 0 && selectedClusterCount > 0 &&
            selectedClusterCount == 1 && SpectrumHelper.isPhased(compound, clusters.first()))
        {
            setLabel(Messages.graphStatusLinesPhSensitiveText$, CustomizerConstants.HIGHLIGHT_COLOR, line++);
        }
        return line;
    }
}
