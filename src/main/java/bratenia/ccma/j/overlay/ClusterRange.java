package bratenia.ccma.j.overlay;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.cluster.navigator.ClusterAdapter;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.ResultCache;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.range.DoubleRange;

/**
 * Keeps track of data needed to display one navigation indicator.
 */
public class ClusterRange extends ClusterAdapter
{
    /**
     * Constructor
     *
     * @param model simulator view
     * @param spinIndex spin system index
     * @param peakIndex peak index
     */
    public ClusterRange(final SimulatorController model, final int spinIndex, final int peakIndex)
    {
        super(new ClusterKey(spinIndex, peakIndex));
        // Validated after the super call, because super must come first; ClusterKey already
        // rejects negative indices.
        if (model == null || spinIndex < 0 || peakIndex < 0)
            throw new IllegalArgumentException();
        this.model = model;
        this.spinIndex = spinIndex;
        clusterIndex = peakIndex;
    }


    /**
     * @return the center of this peak, in points
     */
    @Override
    public double getMz()
    {
        final Simulator cModel = model.getSimulationModel();
        final ValidatedSpinModel spinSystem = cModel.getSpinSystem();
        final FourierSpectrum spectrum = cModel.getSpectrum();
        final double ppm = spinSystem.getCenterPpm(spinIndex, clusterIndex);
        // The peak centre is stored in ppm and converted to spectrum points for the navigator.
        return spectrum.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppm);
    }


    /**
     * @return the range of points covered by this peak
     */
    @Override
    public DoubleRange getMzRange()
    {
        // Multiplier applied to each line width
        final double k = 3;

        // Fraction of the range added as padding
        final double kFactor = 0.10;

        final Simulator cModel = model.getSimulationModel();
        final ValidatedSpinModel spinSystem = cModel.getSpinSystem();
        final FourierSpectrum spectrum = cModel.getSpectrum();
        final ResultCache tracker = cModel.getSpinTracker();

        assert spectrum != null && spinSystem != null;

        // Stays at FULL_RANGE if no spin in the cluster has any cached line.
        DoubleRange result = DoubleRange.FULL_RANGE;

        // Find extent of all peaks
        final ExerciseRecord record = tracker.getCachedEntry(spinIndex);
        double end = Double.NEGATIVE_INFINITY;
        double start = Double.POSITIVE_INFINITY;
        // Start and end are not reset per spin, so the range grows to cover all spins of this
        // peak.
        for (final int j : spinSystem.getSpinIndices(spinIndex, new int[]{clusterIndex}))
        {
            final double w = record.getPeakWidth(j) * k;
            final int count = record.getSignalCount(j);
            for (int i = 0; i < count; ++i)
            {
                final double mz = record.getSignalCenter(j, i);
                start = Math.min(start, mz - w);
                end = Math.max(end, mz + w);
            }

            // Still infinite means no line has been found yet, so the padding step is skipped.
            if (!Double.isInfinite(start))
            {
                final double spinStart = start - (end - start) * kFactor;
                // The end padding uses the span after the start was already padded, so it is
                // slightly larger; for example start 100 and end 200 give 90 and 220.
                final double spinEnd = end + (end - spinStart) * kFactor;
                final double paddedStart = Math.max(0, spinStart);
                // Clipped to valid point indices, 0 to numPoints - 1.
                final double paddedEnd = Math.min(spinEnd, spectrum.getNumPoints() - 1);
                result = new DoubleRange(paddedStart, paddedEnd);
            }
        }

        return result;
    }

    /** Data model */
    private final SimulatorController model;

    /** Spin system index */
    private final int spinIndex;

    /** Peak index within a spin system */
    private final int clusterIndex;
}
