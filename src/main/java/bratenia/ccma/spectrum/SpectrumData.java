package bratenia.ccma.spectrum;

import bratenia.math.ComplexNumber;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.util.range.DoubleRange;

public abstract class SpectrumData extends AcquisitionSettings {
    private double[]        frequencyData;
    private ComplexNumber[] timeData;

    SpectrumData() {
        this.frequencyData = null;
        this.timeData = null;
    }

    /**
     * super(src) has already rejected a null source, so this check never fires after a successful
     * super call.
     */
    SpectrumData(AcquisitionSettings src) {
        super(src);
        if (src == null) {
            throw new IllegalArgumentException();
        }
        this.frequencyData = null;
        this.timeData = null;
    }

    public double[] getFrequencyData() {
        return this.frequencyData;
    }

    /**
     * Set the frequency data for a Spectrum. If the data is changed, the vertSwp will be changed to match the max and
     * min values in the frequency data
     */
    public void setFrequencyData(double[] frequencyData) {
        // The arrays are compared by reference. Passing the same array after changing its contents
        // sends nothing; call fireFrequencyDataChanged instead.
        if (this.frequencyData != frequencyData) {
            DoubleRange vertSwp = null;
            if (frequencyData == null) {
                // Clearing the data resets the vertical range to [0, 1].
                vertSwp = new DoubleRange(0.0, 1.0);
            } else {
                vertSwp = PeakUtils.rangeOf(frequencyData, -1, -1);
            }
            this.frequencyData = frequencyData;
            // The vertical range is updated before the data event fires, so listeners of
            // "freqdata" see a range that matches the new data.
            this.setVertSwap(vertSwp);
            this.fireFrequencyDataChanged();
        }
    }

    /** Same as {@link #getFrequencyData()}: the real part of the spectrum. */
    public double[] getRealPart() {
        return getFrequencyData();
    }

    public void fireFrequencyDataChanged() {
        this.notifyListeners("freqdata");
    }

    public ComplexNumber[] getTimeData() {
        return this.timeData;
    }

    public void setTimeData(ComplexNumber[] timeData) {
        // Unlike setFrequencyData, this always notifies, even when the same array is passed again.
        this.timeData = timeData;
        this.fireTimeDataChanged();
    }

    public void fireTimeDataChanged() {
        this.notifyListeners("timedata");
    }

    /** Same as {@link #recalculate(boolean, boolean)}. */
    public void process(boolean timeDomain, boolean frequencyDomain) {
        recalculate(timeDomain, frequencyDomain);
    }

    /** Same as {@link #recalculate(boolean, boolean)}. */
    public void initialize(boolean timeDomain, boolean frequencyDomain) {
        recalculate(timeDomain, frequencyDomain);
    }

    /** Same as {@link #recalculate(boolean, boolean)}. */
    public void configure(boolean timeDomain, boolean frequencyDomain) {
        recalculate(timeDomain, frequencyDomain);
    }

    /**
     * Rebuilds the requested data from the readout FID; the data of a domain that is not requested is cleared.
     */
    public void recalculate(boolean timeDomain, boolean frequencyDomain) {
        ComplexNumber[] timeResult = null;
        if (timeDomain || frequencyDomain) {
            timeResult = this.getReadoutFid().copySamples();
            int numPoints = this.getNumPoints();
            // The point count must be at least the FID length. For example, a 16000-sample FID
            // with 16384 points is padded with 384 zeros.
            assert numPoints >= timeResult.length;
            if (numPoints > timeResult.length) {
                timeResult = FidTransforms.zeroPadFid(timeResult, numPoints);
            }
            // The frequency result below is computed from this transformed array, so the order of
            // these steps matters.
            FidTransforms.transformInPlace(timeResult);
        }

        double[] frequencyResult = null;
        if (frequencyDomain) {
            frequencyResult = this.getEffHist().processSpectra(timeResult);
            assert frequencyResult.length == this.getNumPoints();
        }

        if (timeDomain) {
            this.setTimeData(timeResult);
        } else {
            // A domain that was not requested is cleared, which still notifies its listeners.
            this.setTimeData(null);
        }

        if (frequencyDomain) {
            this.setFrequencyData(frequencyResult);
        } else {
            this.setFrequencyData(null);
        }
    }
}
