package bratenia.ccma.cluster.navigator;

import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

import com.google.common.base.Preconditions;

/**
 * SpectrumClusterAdapter - class to adapt clusters associated to a graph view spectrum.
 */
public abstract class SpectrumClusterAdapter extends ClusterAdapter {

    private final ClusterKey clusterData;
    private final GraphViewBase context;

    /**
     * Creates a cluster adapter for the spectrum with the clusterData bounds.
     * 
     * @param context GraphViewBase on which spectrum operates
     * @param clusterData ClusterKey identifying a cluster
     */
    protected SpectrumClusterAdapter(GraphViewBase context, ClusterKey clusterData) {
        // The cluster index is the key, so adapters with the same index are equal whatever the
        // compound.
        super(clusterData.getIndex());

        Preconditions.checkNotNull(context);
        this.clusterData = clusterData;
        this.context = context;
    }

    /**
     * Return the peak compound or profile region for this cluster, depending on the implementation.
     * 
     * @return the cluster compound
     */
    protected abstract Compound getSeries();

    /** {@inheritDoc} */
    @Override
    public double getMz() {

        GraphSettings settings = context.getSettings();
        Compound compound = getSeries();
        int index = clusterData.getIndex();

        // get the mz ppm value
        double result;
        if (compound == null) {
            // we were deleted -- but don't crash or anything
            result = 0.0;
        } else {
            FourierSpectrum spectrum = settings.getSpectrum();
            double ppm;
            if (compound.isPeak()) {
                ppm = ((PeakCompound) compound).midpoint(index);
            } else {
                DoubleRange range = ((RegionCompound) compound).rangeAt(index);
                // Regions are placed at their midpoint; for example, 1.0..1.4 ppm gives 1.2.
                ppm = range.getLower() + range.length() / 2.0;
            }
            result = spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppm);
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public DoubleRange getMzRange() {

        // get current range for the view
        FourierSpectrum spectrum = context.getSettings().getSpectrum();
        Compound compound = getSeries();
        int index = clusterData.getIndex();

        // convert the series points zoom range to ppm
        DoubleRange result;
        if (compound == null) {
            // we were deleted -- but don't crash or anything
            result = null;
        } else {
            if (compound.isPeak()) {
                PeakCompound peak = (PeakCompound) compound;
                // spectral range in ppm
                DoubleRange rangeZoom = spectrum.convertRange(FrequencyUnit.PTS, FrequencyUnit.PPM,
                        new DoubleRange(0.0, spectrum.getNumPoints() - 1.0));
                double clusterPPM = peak.midpoint(index);
                DoubleRange clusterZoom = peak.rangeAt(index);
                // A cluster range reaching outside the spectrum is collapsed to the cluster's own
                // position.
                if (!rangeZoom.encloses((Range) clusterZoom)) {
                    // zoom to just the cluster ppm
                    clusterZoom = new DoubleRange(clusterPPM, clusterPPM);
                }

                // widen the zoom range by each peak of the cluster
                double minZoom = Math.min(clusterPPM, clusterZoom.getLower());
                double maxZoom = Math.max(clusterPPM, clusterZoom.getUpper());
                int peakCount = ((AbstractPeakCompound) peak).getPeakCount(index);
                for (int i = 0; i < peakCount; i++) {
                    double offset = peak.valueAt(index, i) - clusterPPM;
                    // The half-width is three times the peak scale, worked from the spectrum's
                    // point spacing and converted to ppm.
                    double ppmHalfWidth = spectrum.spanPoint() * peak.scaledAt(index, i) * 3 / spectrum.ppmPerPoint();
                    DoubleRange nextPeak = new DoubleRange( //
                            minZoom + offset - ppmHalfWidth, //
                            maxZoom + offset + ppmHalfWidth);

                    // Each peak moves the current range by its offset from the cluster value and
                    // widens it, then the result is merged in, so the zoom covers every peak.
                    clusterZoom = clusterZoom.unionWith(nextPeak);
                }

                result = spectrum.convertRange(FrequencyUnit.PPM, FrequencyUnit.PTS, clusterZoom);
            } else {
                assert compound.isRegion();
                DoubleRange rangeZoom = ((RegionCompound) compound).rangeAt(index);

                // add an appropriate amount of padding
                double padding = (rangeZoom.length() == 0.0) ? 0.5 : rangeZoom.length() * 2.0;
                rangeZoom = rangeZoom.expand(-1.0 * padding, padding);

                result = spectrum.convertRange( //
                        FrequencyUnit.PPM, FrequencyUnit.PTS, rangeZoom);
            }
        }

        return result;
    }
}
