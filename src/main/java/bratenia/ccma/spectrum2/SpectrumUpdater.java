/*
 * Keeps the selection controller's spectrum, and the current compound's spectrum, in step with the
 * compound and the overlay stack. Listeners for the compound property, overlay additions and
 * removals, and the compound's rate each call update. With no overlay, update builds a default
 * spectrum from the compound's rate and shapes it with a cached range and tolerance. With one
 * overlay, it copies that overlay's spectrum. updateDepth counts the updates in progress, so the
 * spectrum property listener can assert that spectrum changes come from here; dispose removes the
 * listeners registered by the constructor.
 */
package bratenia.ccma.spectrum2;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.workload.curve.WorkoutCurve;
import bratenia.ccma.overlay2.NoOpOverlayListener;
import bratenia.ccma.overlay2.OverlayListener;
import bratenia.ccma.overlay2.OverlayManager;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.compound.CompoundObserverAdapter;
import bratenia.ccma.b.toggle.FrequencyMismatchCheck;
import bratenia.ccma.compound2.CompoundObserver;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public final class SpectrumUpdater {
    private final CustomizerController document;
    private OverlayListener dataListener;
    private StateListener propertyListener;
    private CompoundObserver viewListener;
    /**
     * Tolerance and range for the overlay-free case; they survive compound changes and are cleared
     * only when the document's file property changes to no file.
     */
    private Double cachedScale = null;
    private DoubleRange cachedRange = null;
    /**
     * Above zero only while update is running; the try/finally in update lowers it again even
     * after an exception.
     */
    private int updateDepth = 0;

    public SpectrumUpdater(CustomizerController document) {
        if (document == null) throw new IllegalArgumentException();
        this.document = document;
        registerListeners();
        // The first update is queued onto the graphics thread, since recalculate checks that it
        // runs there.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            @Override
            public void run() { update(); }
        });
    }
    
    public void dispose() {
        unregisterListeners();
    }
    
    private void registerListeners() {
        final SelectionController selection = document.getCompoundNavigator();

        propertyListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState src, String property) {
                if ("compound".equals(property)) 
                    update();
                else if ("spctrum".equals(property)) {
                    // A spectrum change made outside update trips this assertion when assertions
                    // are enabled; otherwise nothing is needed, since update made the change
                    // itself.
                    assert updateDepth > 0 : "bad party changed spectrum";
                }
                else if ("doc_real_file".equals(property) && selection.getFile() == null) {
                    // Losing the file clears the cache, so the next overlay-free update recomputes
                    // the tolerance and range for the compound that is current then.
                    cachedScale = null;
                    cachedRange = null;
                }
            }
        };
        selection.addPropertyListener(propertyListener, "compound");
        selection.addPropertyListener(propertyListener, "spctrum");
        selection.addPropertyListener(propertyListener, "doc_real_file");
        
        dataListener = new NoOpOverlayListener() {
            @Override
            public void onAdded(int fileId, String name, FourierSpectrum spec, Path file) {
                update();
            }
            
            @Override
            public void onRemoved(int fileId) {
                update();
            }
        };
        document.getCompoundNavigator().getStack().addListener(dataListener);
        
        // Of the compound's own changes only its rate sets the spectrum; peak and cluster edits
        // must not rebuild it in the middle of a multi-step edit.
        viewListener = new CompoundObserverAdapter() {
            @Override
            public void rateChanged() {
                update();
            }
        };
        selection.getListenerHub().addListener(viewListener, false);
    }
    
    private void unregisterListeners() {
        final SelectionController selection = document.getCompoundNavigator();
        
        // Each listener is removed from the same source it was added to in registerListeners.
        selection.removeListener(propertyListener);
        selection.getStack().removeListener(dataListener);
        selection.getListenerHub().removeListener(viewListener);
    }

    private void update() {
        updateDepth++;
        try {
            recalculate();
        } finally {
            updateDepth--;
        }
    }
    
    private void recalculate() {
        GraphicsThreads.checkGraphicsThread(true);

        final SelectionController selection = document.getCompoundNavigator();
        final Compound compound = selection.getCompound();
        // With no compound the spectrum is cleared and all compound-specific steps are skipped.
        if (compound == null) { 
            selection.setSpectrum((FourierSpectrum) null); 
            return;
        } 
        
        final OverlayManager overlays = selection.getStack();
        final int size = overlays.size();
        
        FourierSpectrum newSpec = null;
        if (size == 0) {
            // Create a default Fourier Spectrum
            double rate = compound.getRate();
            newSpec = FourierSpectrum.createDefault(rate);
            
            // scale and range are computed once and cached until the document file is cleared
            if ( cachedScale == null || cachedRange == null ) {
                // Scale and range are computed against the default spectrum, before any cached
                // range has been applied to it.
                if (compound.isPeak()) {
                    cachedScale = computeScale((PeakCompound) compound, newSpec);
                    cachedRange = computeRange((PeakCompound) compound, newSpec);
                } else {
                    cachedScale = computeFixedScale((RegionCompound) compound, newSpec);
                    cachedRange = computeBandRange((RegionCompound) compound, newSpec);
                }
            }
            
            if (cachedRange != null)
                newSpec = FourierSpectrum.create(rate, cachedRange);

            // The tolerance is set after any range rebuild, so it lands on the final spectrum
            // object.
            if (cachedScale != null)
                newSpec.setCalibPeak(newSpec.getCalibPeak().withTolerance(cachedScale));
        } else {
            // Use the spectrum of the single overlay
            assert !selection.isSliderVisible();
            // The overlay branch assumes exactly one overlay and a hidden slider, and takes the
            // first id from sortedIds.
            assert size == 1;
            int id = overlays.sortedIds().first();
            newSpec = new FourierSpectrum(overlays.specOf(id));
        }

        FourierSpectrum oldSpec = selection.getSpectrum();
        // The mismatch check is submitted only when the new spectrum is not ready and the old one
        // is either absent or ready. For example, going from a ready spectrum to an unready one
        // submits it, but an unready spectrum following another unready one does not.
        if (!(oldSpec != null && !oldSpec.isReady() || newSpec.isReady())) {
            FrequencyMismatchCheck cmd = new FrequencyMismatchCheck(document);
            document.submit(cmd, false);
        }
        // The navigator and the compound both receive the same new spectrum object.
        selection.setSpectrum(newSpec);
        if (compound.isPeak()) 
            ((PeakCompound) compound).setSpectrum(newSpec);
        else
            ((RegionCompound) compound).setSpectrum(newSpec);
    }
    
    private DoubleRange computeRange(PeakCompound compound, FourierSpectrum spec) {
        Preconditions.checkNotNull(spec);
        Preconditions.checkNotNull(compound);
        
        // work on a copy so the input compound is left unchanged
        PeakCompound copy = new PeakCompound(compound);
        copy.setSpectrum(spec);
        copy.setBaseline(copy.getDefaultBaseline());

        // min and max start at 0 rather than at the first peak, so the range always includes point
        // 0; with no peaks both stay 0.
        double min = 0;
        double max = 0;
        for (int g = 0, sizeG = copy.size(); g < sizeG; g++) {
            for (int p = 0, sizeP = copy.getPeakCount(g); p < sizeP; p++) {
                double pts = spec.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, copy.valueAt(g, p));
                if (pts < min) min = pts;
                if (pts > max) max = pts;
            }
        }

        // A tenth of the span is added on each side: peaks at points 100 and 300 give min 0, max
        // 300 and margin 30, so -30 to 330 before the correction below.
        double margin = (max - min) * 0.1;
        double loPts = min - margin;
        double hiPts = max + margin;

        IntegerRange pointRange = spec.getPointRange();
        // The result is also widened to the spectrum's whole point range; with a point range of 0
        // to 1023, the example above becomes -30 to 1023 before converting back to ppm.
        double loCorrected = Math.min(loPts, pointRange.getLower());
        double hiCorrected = Math.max(hiPts, pointRange.getUpper());

        return new DoubleRange(spec.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, loCorrected),
                               spec.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, hiCorrected));
    }

    private DoubleRange computeBandRange(RegionCompound compound, FourierSpectrum spec) {
        double min = 0;
        double max = 0;
        for (int g = 0, sizeG = compound.size(); g < sizeG; g++) {
            DoubleRange r = compound.rangeAt(g);
            // Each region's upper ppm bound is converted into loPts and its lower bound into
            // hiPts; loPts can only lower min and hiPts can only raise max.
            double loPts = spec.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, r.getUpper());
            double hiPts = spec.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, r.getLower());
            if (loPts < min) min = loPts;
            if (hiPts > max) max = hiPts;
        }

        // Margin and correction follow computeRange; an empty compound gives a zero margin and
        // just the spectrum's point range.
        double margin = (max - min) * 0.1;
        double loPts = min - margin;
        double hiPts = max + margin;

        IntegerRange pointRange = spec.getPointRange();
        double loCorrected = Math.min(loPts, pointRange.getLower());
        double hiCorrected = Math.max(hiPts, pointRange.getUpper());

        return new DoubleRange(spec.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, loCorrected),
                               spec.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, hiCorrected));
    }
    
    /**
     * Scale puts the compound's highest drawn point at 60% of the view: 0.6 × the calibration
     * peak's tolerance (which turns amplitudes into drawn heights) × the vertical span ÷ the
     * curve's maximum. If that result is non-positive, infinite or NaN, the current tolerance is
     * returned instead. For example, a tolerance of 2, a span of 500 and a maximum of 1000 give 0.6.
     */
    private Double computeScale(PeakCompound compound, FourierSpectrum spec) {
        Preconditions.checkNotNull(spec);
        Preconditions.checkNotNull(compound);

        // work on a copy so the input compound is left unchanged
        PeakCompound copy = new PeakCompound(compound);
        copy.setSpectrum(spec);
        copy.setBaseline(copy.getDefaultBaseline());
        
        WorkoutCurve curve = new WorkoutCurve(copy, spec, null, true);
        double newPivot = spec.getCalibPeak().getTolerance();

        // A curve maximum of 0 makes this infinite or NaN, which the check below rejects.
        final double scale = 0.6 * newPivot * spec.getVertSwap().length() / curve.maxValue();
        if (scale > 0 && !Double.isInfinite(scale) && !Double.isNaN(scale)) {
            newPivot = scale;
        }
        
        return newPivot;
    }
    
    /**
     * Region compounds keep the spectrum's current tolerance. The compound is checked but not used.
     */
    private Double computeFixedScale(RegionCompound compound, FourierSpectrum spec) {
        Preconditions.checkNotNull(compound);
        
        return spec.getCalibPeak().getTolerance();
    }
}
