/*
 * Replaces the part of a real spectrum lying in a window around a position with a model peak,
 * optionally with two sidebands, and returns the corrected real spectrum. Each instance is
 * immutable: the with-methods hand back this object when the value is unchanged, and otherwise a
 * new one that goes through the same constructor checks. Every apply method ends in applySpectrum,
 * which calls applyCorrection. The complex-input variants first reduce their input to a real array
 * with FidTransforms.phaseCorrectedReal, and applySpectrumToFid rebuilds a FID from the corrected
 * spectrum. In applyCorrection, the window, the model and the full spectrum are each run through
 * computeFid and an inverse FFT. They are then combined point by point and taken back with a
 * forward FFT.
 */
package bratenia.ccma.effects;

import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.math.ComplexNumber;
import bratenia.math.RadixTwoFft;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;

/**
 * A shim correction term applied in the frequency domain. A model peak, optionally with a pair of sidebands, replaces
 * the part of the spectrum within a window around the given position.
 */
public final class SatelliteCorrectionTerm extends Effect {
    
    /**
     * Centre of the model peak and of the window, in spectrum points.
     */
    private final        double  position;
    /**
     * Half-width of the window in points; indices from position - window to position + window,
     * both ends included, are treated as inside.
     */
    private final        double  window;
    private final        double  height;
    private final        double  width;
    private final        boolean sidebands;
    /**
     * Distance in points from the main peak to each sideband; the constructor requires it to be
     * below window.
     */
    private final        double  sidebandOffset;
    /**
     * Sideband height as a fraction of the main height, so a height of 2 with a ratio of 0.25
     * gives sidebands of 0.5.
     */
    private final        double  sidebandRatio;
    /**
     * Either 1 or 2. With 1 the model curve spans the whole spectrum, and with 2 it is cut back to
     * the window.
     */
    private final        int     order;

    
    public SatelliteCorrectionTerm() {
        // The arguments run position, height, width, window, which is not the field order. So this
        // is position 1, height 1, width 1, window 10, no sidebands, offset 1, ratio 1, order 1,
        // and window 10 > offset 1 passes the checks.
        this(+1.0, 1.0, 1.0, 10.0, false, 1.0, 1.0, 1);
    }

    public SatelliteCorrectionTerm(double position,
                                   double height,
                                   double width,
                                   double window,
                                   boolean sidebands,
                                   double sidebandOffset,
                                   double sidebandRatio,
                                   int order) {
        
        // Integer.MAX_VALUE is accepted and stored as order 2. Any other value except 1 or 2 fails
        // the following check with IllegalArgumentException.
        if (order == Integer.MAX_VALUE) {
            order = 2;
        }
        Preconditions.checkArgument(isValidOrder(order));
        
        Preconditions.checkArgument(!Double.isNaN(position));
        Preconditions.checkArgument(!Double.isInfinite(position));
        
        Preconditions.checkArgument(!Double.isNaN(window));
        Preconditions.checkArgument(!Double.isInfinite(window));
        // Strict, so with an offset of 1.0 a window of 1.0 is rejected while 1.01 is accepted.
        Preconditions.checkArgument(window > sidebandOffset);
        
        Preconditions.checkArgument(!Double.isNaN(height));
        Preconditions.checkArgument(!Double.isInfinite(height));
        Preconditions.checkArgument(height > 0.0);
        
        Preconditions.checkArgument(!Double.isNaN(width));
        Preconditions.checkArgument(!Double.isInfinite(width));
        Preconditions.checkArgument(width > 0.0);
        
        Preconditions.checkArgument(!Double.isNaN(sidebandOffset));
        Preconditions.checkArgument(!Double.isInfinite(sidebandOffset));
        Preconditions.checkArgument(sidebandOffset >= 0.0);
        
        Preconditions.checkArgument(!Double.isNaN(sidebandRatio));
        Preconditions.checkArgument(!Double.isInfinite(sidebandRatio));
        Preconditions.checkArgument(sidebandRatio >= 0.0);

        this.position = position;
        this.window = window;
        this.height = height;
        this.width = width;
        this.sidebands = sidebands;
        this.sidebandOffset = sidebandOffset;
        this.sidebandRatio = sidebandRatio;
        this.order = order;
    }
    
    public double getPosition() {
        return position;
    }
    
    public SatelliteCorrectionTerm withPosition(double position) {
        SatelliteCorrectionTerm result = this;
        // A NaN argument always differs, so it reaches the constructor and is rejected there
        // rather than returning this.
        if (getPosition() != position) {
            result = new SatelliteCorrectionTerm(position,
                                               getHeight(),
                                               getWidth(),
                                               getWindow(),
                                               isSidebands(),
                                               getSidebandOffset(),
                                               getSidebandRatio(),
                                               getOrder());
        }
        return result;
    }
    
    public double getHeight() {
        return height;
    }
    
    public SatelliteCorrectionTerm withHeight(double height) {
        SatelliteCorrectionTerm result = this;
        if (getHeight() != height) {
            result =  new SatelliteCorrectionTerm(getPosition(),
                                                height,
                                                getWidth(),
                                                getWindow(),
                                                isSidebands(),
                                                getSidebandOffset(),
                                                getSidebandRatio(),
                                                getOrder());
        }
        return result;
    }

    public double getWidth() {
        return width;
    }
    
    public SatelliteCorrectionTerm withWidth(double width) {
        SatelliteCorrectionTerm result = this;
        if (getWidth() != width) {
            result = new SatelliteCorrectionTerm(getPosition(),
                                               getHeight(),
                                               width,
                                               getWindow(),
                                               isSidebands(),
                                               getSidebandOffset(),
                                               getSidebandRatio(),
                                               getOrder());
        }
        return result;
    }
    
    public double getWindow() {
        return window;
    }
    
    public SatelliteCorrectionTerm withWindow(double window) {
        SatelliteCorrectionTerm result = this;
        // The new instance is checked again, so a window at or below the sideband offset throws
        // here.
        if (getWindow() != window) {
            result = new SatelliteCorrectionTerm(getPosition(),
                                               getHeight(),
                                               getWidth(),
                                               window,
                                               isSidebands(),
                                               getSidebandOffset(),
                                               getSidebandRatio(),
                                               getOrder());
        }
        return result;
    }

    public double getSidebandOffset() {
        return sidebandOffset;
    }
    
    public double getSidebandRatio() {
        return sidebandRatio;
    }
    
    public double getSidebandAmplitude() {
        // Height is positive and the ratio non-negative, so the product cannot be negative.
        assert height * sidebandRatio >= 0.0;
        return height * sidebandRatio;
    }
    
    public boolean isSidebands() {
        return sidebands;
    }
    
    public SatelliteCorrectionTerm withSidebands(boolean sidebands) {
        SatelliteCorrectionTerm result = this;
        if (isSidebands() != sidebands) {
            result = new SatelliteCorrectionTerm(getPosition(),
                                               getHeight(),
                                               getWidth(),
                                               getWindow(),
                                               sidebands,
                                               getSidebandOffset(),
                                               getSidebandRatio(),
                                               getOrder());
        }
        return result;
    }
    
    public int getOrder() {
        return order;
    }
    
    @Override
    public boolean isIdentity() {
        // Every term replaces part of the spectrum, so none is ever dropped from a history.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        boolean result =  false;
        if (o instanceof SatelliteCorrectionTerm) {
            SatelliteCorrectionTerm that = (SatelliteCorrectionTerm)o;
            // Doubles are compared with ==, so 0.0 and -0.0 match. NaN cannot reach the fields, so
            // equality is reflexive.
            result = position == that.getPosition() &&
                     window   == that.getWindow() &&
                     height   == that.getHeight() &&
                     width    == that.getWidth() &&
                     sidebands == that.isSidebands() &&
                     sidebandOffset == that.getSidebandOffset() &&
                     sidebandRatio == that.getSidebandRatio() &&
                     order == that.getOrder();
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        // Each field is scaled, truncated to int and summed. For the default term this is 1 + 3 +
        // 50 + 7 + 11 + 0 + 17 + 19 = 108. Equal terms hold equal fields and so give equal hashes.
        return order +
               (int)(position * 3) +
               (int)(window * 5) +
               (int)(height * 7) +
               (int)(width * 11) +
               (sidebands ? 13 : 0) +
               (int)(sidebandOffset * 17) +
               (int)(sidebandRatio * 19);
    }

    @Override
    public String toString() {
        return Strings.format("[Shim Correction at %.1f pts, peak width %.1f pts]",
                              new Object[] {getPosition(),
                                            getWidth()});
    }
    
    @Override
    public String describe() {
        return toString();
    }
    
    @Override
    double[] applySpectrum(double[] spectrum, boolean inPlace) {
        // A null spectrum is rejected with IllegalArgumentException before any copy is made.
        if (spectrum == null) {
            throw new IllegalArgumentException();
        }
        
        double[] copy = spectrum;
        // When not in place, the caller's array is copied, so it is never the one written with the
        // result.
        if (!inPlace) {
            copy = new double[spectrum.length];
            System.arraycopy(spectrum, 0, copy, 0, spectrum.length);
        }
        return applyCorrection(copy, inPlace);
    }
    
    @Override
    ComplexNumber[] applySpectrumToFid(double[] spectrum, boolean inPlace) {
        return FidTransforms.buildFidFromSpectrum(applySpectrum(spectrum, inPlace));
    }
    
    @Override
    double[] applyFidToSpectrum(ComplexNumber[] spectrum, boolean inPlace) {
        // Whatever inPlace the caller gave, true is passed on, so the real array built from the
        // input may be overwritten.
        return applySpectrum(FidTransforms.phaseCorrectedReal(spectrum), true);
    }
    
    @Override
    ComplexNumber[] applyFid(ComplexNumber[] spectrum, boolean inPlace) {
        // As in applyFidToSpectrum, the real array derived from the input is handed on with
        // inPlace true.
        return applySpectrumToFid(FidTransforms.phaseCorrectedReal(spectrum), true);
    }
    
    @Override
    Domain domain() {
        return Domain.FREQ;
    }
    
    /**
     * @param spectrum
     *            the spectrum to correct
     * @param inPlace
     *            whether or not <code>spectrum</code> may be overwritten with the result
     * @return the corrected spectrum
     */
    private final double[] applyCorrection(double[] spectrum, boolean inPlace) {
        Preconditions.checkNotNull(spectrum);
        
        double position = getPosition();
        double height = getHeight();
        double window = getWindow();
        double width = getWidth();
        
        boolean sidebands = isSidebands();
        double lowSideband = position - getSidebandOffset();
        double highSideband = position + getSidebandOffset();
        
        double[] filtered = new double[spectrum.length];
        // Filtered is the parts of the given spectrum within the window.
        for (int i = 0; i < filtered.length; i++) {
            // The int index is compared against double bounds. For a position of 100 and a window
            // of 10, indices 90 through 110 are kept, 21 points in all.
            if (i < position - window || i > position + window) {
                filtered[i] = 0;
            } else {
                filtered[i] = spectrum[i];
            }
        }
        
        ComplexNumber[] windowed = FidTransforms.computeFid(filtered, true);
        
        // Filtered gets reused for the model curve.
        Bump[] bumps = new Bump[] {Bump.create(height, position, width)};
        // The model is evaluated at every point, not only inside the window, before the optional
        // cut at the order check.
        CompositeCurve curve = new CompositeCurve(bumps);
        for (int i = 0; i < spectrum.length; i++) {
            filtered[i] = curve.evaluate(i);
        }
        if (sidebands) {
            double sidebandAmplitude = getSidebandAmplitude();
            // The single-element bumps array is reused, so each sideband curve is built and summed
            // in turn on top of the main peak.
            bumps[0] = Bump.create(sidebandAmplitude, lowSideband, width);
            CompositeCurve sideCurveLow = new CompositeCurve(bumps);
            for (int i = 0; i < spectrum.length; i++) {
                filtered[i] += sideCurveLow.evaluate(i);
            }
            
            bumps[0] = Bump.create(sidebandAmplitude, highSideband, width);
            CompositeCurve sideCurveHigh = new CompositeCurve(bumps);
            for (int i = 0; i < spectrum.length; i++) {
                filtered[i] += sideCurveHigh.evaluate(i);
            }
        }
        // For order 2 the model is zeroed outside the window, matching the extent of the windowed
        // data. For order 1 its tails stay in.
        if (getOrder() != 1) {
            for (int i = 0; i < filtered.length; i++) {
                if (i < position - window || i > position + window) {
                    filtered[i] = 0;
                }
            }
        }
        ComplexNumber[] filteredFid = FidTransforms.computeFid(filtered, true);
        
        // Filtered is no longer needed.
        filtered = null;
        // This makes sure the array later filled with the result is not the caller's when not in
        // place.
        if (!inPlace) {
            double[] original = spectrum;
            spectrum = new double[original.length];
            System.arraycopy(original, 0, spectrum, 0, spectrum.length);
        }
        
        ComplexNumber[] fid = FidTransforms.computeFid(spectrum, true);
        
        // The return values are ignored, so each array is transformed where it lies. All three
        // must go through the same transform for the point-by-point combination to line up.
        RadixTwoFft.inverse(fid);
        RadixTwoFft.inverse(windowed);
        RadixTwoFft.inverse(filteredFid);
        
        assert !FidTransforms.isIllFormed(filteredFid);
        assert !FidTransforms.isIllFormed(windowed);
        assert !FidTransforms.isIllFormed(fid);
        
        ComplexNumber[] corrected = new ComplexNumber[spectrum.length];
        // Where the windowed transform is zero, the original point is kept unchanged.
        for (int i = 0; i < spectrum.length; i++) {
            // An exact zero in the windowed transform would make the division undefined, so the
            // full-data point is passed through unchanged.
            if (windowed[i].getReal() == 0 && windowed[i].getImag() == 0) {
                corrected[i] = fid[i];
            } else {
                // The full data is scaled by the ratio of model to windowed data. For example,
                // model 2, windowed 4 and data 6 give 3. Where the model matches the windowed
                // data, the ratio is 1 and the point is kept.
                corrected[i] = filteredFid[i].divide(windowed[i]).multiply(fid[i]);
            }
        }
        
        // The forward transform brings the combined data back, and only the real parts are kept.
        // Any imaginary part is discarded.
        RadixTwoFft.forward(corrected);
        
        // The result is written into spectrum, which is the caller's array only when inPlace was
        // true.
        double[] result = spectrum;
        for (int i = 0; i < result.length; i++) {
            result[i] = corrected[i].getReal();
        }
        
        return result;
    }
    
    /**
     * Used by the constructor after Integer.MAX_VALUE has been turned into 2, so callers can test
     * an order before building a term.
     */
    public static final boolean isValidOrder(int order) {
        return order == 1 || order == 2;
    }
    
}
