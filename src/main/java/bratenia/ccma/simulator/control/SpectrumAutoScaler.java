/*
 * Keeps the simulator model's displayed spectrum in step with its spin system, magnetic frequency
 * and overlay stack. Listeners on model properties and on the overlay stack call refreshZoom,
 * which counts nesting in updateDepth around applyZoom. With no overlay, applyZoom builds a
 * default spectrum from a range and a peak scale computed once and then cached in lastRange and
 * lastScale. With an overlay, it copies that overlay's spectrum. The cache is reset when the
 * document's real file becomes null, so the next empty-stack refresh recomputes both.
 */
package bratenia.ccma.simulator.control;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.workload.curve.SetCurve;
import bratenia.ccma.overlay2.NoOpOverlayListener;
import bratenia.ccma.overlay2.OverlayListener;
import bratenia.ccma.overlay2.OverlayManager;
import bratenia.ccma.engine.simulation.analytic.ExerciseRecord;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.commands.edit.EditFrequencyCommand;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class SpectrumAutoScaler
{
	private final SimulatorController window;
    /**
     * Cached results of computeScale and computeRange, reused on later empty-stack refreshes until
     * a null document file clears them.
     */
    private Double lastScale = null;
    private DoubleRange lastRange = null;

    /**
     * Above zero only while refreshZoom is running; the "spctrum" assertion relies on this to tell
     * its own spectrum changes from others.
     */
    private int updateDepth = 0;

    private OverlayListener spectrumListener;
    private StateListener docListener;

    public SpectrumAutoScaler(SimulatorController window)
    {
        if (window == null) throw new IllegalArgumentException();

        this.window = window;

        registerListeners();

        // Posted to the graphics thread because applyZoom checks that it runs there.
        GraphicsThreads.runOnGraphicsThread(new Runnable()
            { @Override public void run() { refreshZoom(); } });
    }

    public void dispose()
    {
        unregisterListeners();
    }

    private void registerListeners()
    {
        final Simulator sim = window.getSimulationModel();

        docListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState source, String propertyName)
            {
                if ("sim".equals(propertyName) || "mag_frq".equals(propertyName))
                {
                    refreshZoom();
                }
                else if ("spctrum".equals(propertyName))
                {
                    // With assertions enabled, any "spctrum" notification that arrives outside
                    // refreshZoom fails here.
                    assert updateDepth > 0 : "bad party changed spectrum";
                }
                else if ("doc_real_file".equals(propertyName) && sim.getFile() == null)
                {
                    lastScale = null;
                    lastRange = null;
                }
            }
        };
        sim.addPropertyListener(docListener, "sim");
        sim.addPropertyListener(docListener, "spctrum");
        sim.addPropertyListener(docListener, "mag_frq");
        sim.addPropertyListener(docListener, "doc_real_file");

        spectrumListener = new NoOpOverlayListener()
        {
            @Override
            public void onAdded(int id, String name, FourierSpectrum spectrum, Path path)
            {
                refreshZoom();
            }

            @Override
            public void onRemoved(int id)
            {
                refreshZoom();
            }
        };

        window.getSimulationModel().getStack().addListener(spectrumListener);
    }

    private void unregisterListeners()
    {
        Simulator sim = window.getSimulationModel();
        sim.removeListener(docListener);
        sim.getStack().removeListener(spectrumListener);
    }

    private void refreshZoom()
    {
        // The counter is raised before and lowered in finally, so it returns to its previous value
        // even if applyZoom throws.
        updateDepth++;

        try { applyZoom(); }
        finally { updateDepth--; }
    }

	private void applyZoom()
	{
	    GraphicsThreads.checkGraphicsThread(true);

		Simulator sim = window.getSimulationModel();
		ValidatedSpinModel spins = sim.getSpinSystem();
		double freq = sim.getMagFrequency();

        if (spins == null)
        {
            // Without a spin system the spectrum is cleared and the stack is not consulted.
            sim.setSpectrum(null);
        }
        else
        {
    		OverlayManager overlays = sim.getStack();
    		int n = overlays.size();
    		FourierSpectrum spectrum = null;

    		if (n == 0)
    		{
    			// With no overlay, a default spectrum at the current frequency is first used only
    			// to compute range and scale.
    			spectrum = FourierSpectrum.createDefault(freq);

    			// Both values are recomputed together when either is missing, then reused.
    			if (lastScale == null || lastRange == null)
    			{
    				lastScale = computeScale(spins, spectrum);
    				lastRange = computeRange(spins, spectrum);
    			}

    			if (lastRange != null)
    			{
    				// The spectrum is rebuilt over the cached range, and the cached scale becomes
    				// the calibration peak's tolerance.
    				spectrum = FourierSpectrum.create(freq, lastRange);
    			}

    			if (lastScale != null)
    			{
    				spectrum.setCalibPeak(spectrum.getCalibPeak().withTolerance(lastScale));
    			}
    		}
    		else
    		{
    			// With assertions enabled, an overlay is only expected on a writable document, and
    			// at most one overlay is expected.
    			assert ! sim.isReadOnly();
                assert n == 1;
    			int overlay = overlays.sortedIds().first();
                // A new FourierSpectrum is built from the overlay's spectrum.
                spectrum = new FourierSpectrum(overlays.specOf(overlay));
    		}

    		FourierSpectrum oldSpectrum = sim.getSpectrum();
    		sim.setSpectrum(spectrum);

    		// Both flags use the negation of isReady. The frequency command below is submitted
    		// only when the old spectrum did not satisfy that condition, the new one does, and its
    		// frequency differs from the model's magnetic frequency.
    		boolean hadSpectrum = oldSpectrum != null && !oldSpectrum.isReady();
    		boolean hasSpectrum = !spectrum.isReady();
    		boolean changed =
    		    freq != sim.getSpectrum().getSpecFreq();

    		if (!hadSpectrum && hasSpectrum && changed)
    		{
    			EditFrequencyCommand fc = new EditFrequencyCommand(window, sim.getSpectrum().getSpecFreq());
    			// The model frequency is then set to the spectrum's own frequency through a
    			// submitted command.
    			window.submit(fc, true);
    		}
        }
	}

    private DoubleRange computeRange(final ValidatedSpinModel spinSystem, final FourierSpectrum spectrum)
	{
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spinSystem);

	    // Starting both bounds at 0 keeps 0 inside the range even when every signal center is on
	    // one side of it.
	    double max = 0;
	    double min = 0;

	    int z = spinSystem.getSpinSystemCount();
	    Map<ExerciseRecord, Double> records = new HashMap<ExerciseRecord, Double>();

	    // Simulates each spin system on the given spectrum; the map values are not read in this
	    // method.
	    for (int i = 0; i < z; i++)
	    {
            double ampInv = spectrum.widthPoint();
	        double amp = spinSystem.getIntensity(i);
	        ExerciseRecord e = spinSystem.simulateSpinSystem(i, spectrum);

	        records.put(e, amp * ampInv);
	    }

	    for (ExerciseRecord r : records.keySet())
	    {
	        int ni = r.getPeakCount();

	        for (int i = 0; i < ni; i++)
	        {
	            int nj = r.getSignalCount(i);

	            for (int j = 0; j < nj; j++)
	            {
	                // Signal centers are taken in points, the unit the later conversion starts
	                // from.
	                double y = r.getSignalCenter(i, j);

	                if (y < min) min = y;
	                if (y > max) max = y;
	            }
	        }
	    }

	    // Pads the span by 10% on each side; for centers 200 and 400 the bounds are 0 and 400, the
	    // pad is 40, giving -40 to 440.
	    double _r = (max - min) * 0.1;
	    double rlo = min - _r;
	    double rhi = max + _r;

        IntegerRange ptRange = spectrum.getPointRange();
        // The range is then widened to cover the spectrum's whole point range, so a point range of
        // 0 to 1023 turns -40 to 440 into -40 to 1023.
        double rlo2 = Math.min(rlo, ptRange.getLower());
        double rhi2 = Math.max(rhi, ptRange.getUpper());

        // Both ends are converted from points to ppm.
        DoubleRange range = new DoubleRange(
            spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, rlo2),
            spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, rhi2));

    	return range;
    }

    private Double computeScale(final ValidatedSpinModel spinSystem, final FourierSpectrum spectrum)
    {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spinSystem);

    	int z = spinSystem.getSpinSystemCount();
    	Map<ExerciseRecord, Double> records = new HashMap<ExerciseRecord, Double>();
        for (int i = 0; i < z; i++)
        {
            double ampInv = spectrum.widthPoint();
            double amp = spinSystem.getIntensity(i);
            ExerciseRecord e = spinSystem.simulateSpinSystem(i, spectrum);
            // Each simulated record is paired with the spin system's intensity times the
            // spectrum's widthPoint; SetCurve reads these pairs to find the highest value.
            records.put(e, amp * ampInv);
        }

        // Targets a peak height of 60% of the view: the calibration peak's area, which turns
        // intensities into drawn heights, times 0.6 times the vertical span, divided by the highest
        // simulated value.
        int percentNoFullScreen = 60;

        SetCurve p = new SetCurve(records, null);
        // For example, a tolerance of 2, a vertical span of 500 and a maximum of 50 give 2 × 0.6 ×
        // 500 / 50 = 12.
        double scale =
            spectrum.getCalibPeak().getTolerance() *
            (percentNoFullScreen / 100d) *
            spectrum.getVertSwap().length() /
            p.maxValue();

        // A zero, negative, infinite or NaN result, such as from a zero maximum, falls back to the
        // plain calibration peak area.
        boolean validScale = scale > 0 && !Double.isInfinite(scale) && !Double.isNaN(scale);
        if (!validScale) scale = spectrum.getCalibPeak().getTolerance();

        return scale;
    }
}
