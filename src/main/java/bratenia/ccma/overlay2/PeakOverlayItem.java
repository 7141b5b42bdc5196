package bratenia.ccma.overlay2;

import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.overlay.command.StackListener;
import bratenia.ccma.graph.view.ListenerRegistry;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.workload.curve.SampledFunction;
import bratenia.ccma.render.plot.AbstractSpectrumPlot;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Plot item that draws an overlay spectrum aligned with the current spectrum.
 */
public final class PeakOverlayItem extends AbstractSpectrumPlot
{
	private final OverlayContext owner;
	private final int overlayIndex;

	private final PeakTransform transform = new PeakTransform();

	private OverlayListener overlayListener;
	private StackListener peakListener;
	private StateListener spectrumListener;
	private AcquisitionSettings.Listener calibListener;

	/**
	 * Constructs a PeakOverlayItem.
	 *
	 * @param owner the overlay context that this item belongs to
	 * @param overlayIndex the index of the overlay to draw
	 */
	public PeakOverlayItem(OverlayContext owner, int overlayIndex)
	{
		super(owner);
		// An index of -1 is not a valid overlay index and is rejected in debug builds.
		assert (overlayIndex != -1);
		this.owner = owner;
		this.overlayIndex = overlayIndex;

		registerListeners();
		updateTransform();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose()
	{
		unregisterListeners();
		super.dispose();
	}

	/**
	 * Register the listeners whose changes require the transform to be refreshed. This includes reacting to changes
	 * in overlays and changes in peak values.
	 */
	private void registerListeners()
	{
		// Detaching first means that calling this twice never leaves duplicate listeners attached.
		unregisterListeners();

		// Watches for new or removed overlays
		overlayListener = new OverlayListener()
		{
			@Override
			public void onAdded(int index, String dirFileName, FourierSpectrum spectrum, Path tspSnapshotPath)
			{
				// Only events for this item's own index cause a refresh; other overlays are
				// ignored.
				if (index == overlayIndex) updateTransform();
			}

			@Override
			public void onRemoved(int index)
			{
				if (index == overlayIndex) updateTransform();
			}
		};
		owner.getStackSlider().getStack().addListener(overlayListener);

		// Watches the peak value, which is added to the plotted values
		peakListener = new StackListener()
		{
			@Override
			public void onTotalChanged(double total)
			{}

			@Override
			public void onValueChanged(int index, double value)
			{
				if (index == overlayIndex) updateTransform();
			}
		};
		owner.getStackSlider().getStackHandler().addListener(peakListener);

		// Watch the acquisition settings that affect the transform
		calibListener = new AcquisitionSettings.Listener()
		{
			@Override
			public void onSettingChanged(AcquisitionSettings component, String flags)
			{
				updateTransform();
			}
		};
		ListenerRegistry registry = owner.getStackSlider().getListenerRegistry();
		// Each of these settings goes into the scale factor, offset or phase ratio, so any change
		// requires recomputing the transform.
		registry.addListener(calibListener, "calibpeak");
		registry.addListener(calibListener, "ph");
		registry.addListener(calibListener, "specfreq");
		registry.addListener(calibListener, "dpts");
		registry.addListener(calibListener, "specwidth");

		spectrumListener = new StateListener()
		{
			@Override
			public void onStateChanged(ObservableState state, String flags)
			{
				updateTransform();
			}
		};
		owner.getStackSlider().addPropertyListener(spectrumListener, "spctrum");
	}

	private void unregisterListeners()
	{
		StackSlider stackSlider = owner.getStackSlider();
		stackSlider.getStack().removeListener(overlayListener);
		stackSlider.getStackHandler().removeListener(peakListener);
		// A null flag removes the calibration listener for all of the flags it was registered
		// with.
		stackSlider.getListenerRegistry().removeListener(calibListener, null);
		stackSlider.removeListener(spectrumListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDepth()
	{
		return 25;
	}

	/**
	 * {@inheritDoc}
	 *
	 * The item is visible both if the parent is and if the overlay exists
	 */
	@Override
	public boolean isVisible()
	{
		// The item disappears as soon as its overlay leaves the stack, even before it is disposed.
		return super.isVisible() && owner.getStackSlider().getStack().contains(overlayIndex);
	}

	/**
	 * Refreshes the transform from the current overlay and spectrum, and repaints
	 */
	private void updateTransform()
	{
		FourierSpectrum overlay = null;
		FourierSpectrum spec = null;
		double peak = 0;

		OverlayManager stack = owner.getStackSlider().getStack();
		// If the overlay is gone, update receives nulls and the sampler is cleared instead of
		// keeping stale samples.
		if (stack.contains(overlayIndex))
		{
			overlay = stack.specOf(overlayIndex);
			spec = owner.getStackSlider().getSpectrum();
			peak = owner.getStackSlider().getStackHandler().getValue(overlayIndex);
		}
		transform.update(overlay, spec, peak);

		refreshData();
		getCanvas().repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Curve createSampler(DoubleRange xRange)
	{
		assert (transform != null);
		return transform;
	}

	// Maps the overlay's samples onto the axis of the current spectrum
	private class PeakTransform extends SampledFunction
	{
		private double scaleFactor;
		private double offset;
		private double ratio;

		private double baseline;

		PeakTransform()
		{
			super(null);
		}

		/**
		 * Updates the current state of the sampler.
		 *
		 * @param overlay the overlay being displayed in the slider, or null
		 * @param spec the spectrum being displayed in the slider, or null
		 * @param peak the value added to every sample, not negative
		 */
		public void update(FourierSpectrum overlay, FourierSpectrum spec, double peak)
		{
			Preconditions.checkArgument(peak >= 0);

			if ((overlay != null) && (spec != null))
			{
				setSamples(overlay.getFrequencyData());
				// Converts a point index on the current spectrum into a point index on the
				// overlay. For example, equal frequencies and widths with 32768 overlay points and
				// 16384 spectrum points give a factor of 2.
				scaleFactor = spec.getSpecWidth() / overlay.getSpecWidth() * (overlay.getSpecFreq() / spec.getSpecFreq())
								* ((double) overlay.getNumPoints() / spec.getNumPoints());
				// Chosen so that the current spectrum's origin point maps onto the overlay's
				// origin point.
				offset = overlay.originPoint() - (scaleFactor * spec.originPoint());
				// Scales the overlay's intensities to the vertical range length of the current
				// spectrum.
				ratio = spec.getVertSwap().length() / overlay.getVertSwap().length();
			}
			else
			{
				setSamples(null);
				// Identity mapping while there are no samples; ratio keeps its last value.
				scaleFactor = 1;
				offset = 0;
			}
			baseline = peak;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public double evaluate(double offset)
		{
			// Maps x to the overlay index, reads the overlay sample there, scales it, then lifts
			// it by the peak baseline. For example, with scale 2, offset 10 and x 5, the overlay
			// is read at point 20.
			return (ratio * super.evaluate(scaleFactor * offset + this.offset)) + baseline;
		}
	}
}
