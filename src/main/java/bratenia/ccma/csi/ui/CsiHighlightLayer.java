package bratenia.ccma.csi.ui;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.ui.handles.ArrowHandle;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.processor.Processor;

import com.google.common.base.Preconditions;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Layer which renders a drag handle for the CSI calibration peak.
 */
final class CsiHighlightLayer extends ArrowHandle {
	/**
	 * Module that owns this layer.
	 */
	private final CsiModule owner;

	/**
	 * True if the bounds need to be recomputed before painting.
	 */
	private boolean dirty = true;

	/**
	 * listener for any changes made to the processor state
	 */
	private StateListener spectrumListener;

	/**
	 * Listener for changes to the spectrum view.
	 */
	private GraphViewListener scaleListener;

	/**
	 * PrefListener for the arrow colour.
	 */
	private PrefListener colorListener;

	/**
	 * Construct a new CSI handle.
	 *
	 * @param module Module associated with this handle
	 */
	public CsiHighlightLayer(final CsiModule module) {
		super(module.getHost());
		Preconditions.checkNotNull(module);
		owner = module;
		setLayer(41);
		setColor(Prefs.getColor("processor.color.csi"));
		registerListeners();
	}

	/**
	 * Register all listeners for this handle.
	 */
	private void registerListeners() {
		colorListener = new PrefListener() {
            @Override
            public void prefChanged(final String key) {
                setColor(Prefs.getColor("processor.color.csi"));
            }
        };

        Prefs.addListener(colorListener, "processor.color.csi");

		scaleListener = new EmptyGraphListener() {
            @Override
            public void onClose() {
                rebuildShapes();
            }

            @Override
            public void onRangeChanged(final ViewBox box) {
                rebuildShapes();
            }
        };

		// Redraws on view range changes and on close, because the handle's bounds depend on the
		// screen transform.
		owner.getHost().getProcessorPipeline().addListener(scaleListener);

		spectrumListener = new StateListener() {
            @Override
            public void onStateChanged(final ObservableState state, final String key) {
                rebuildShapes();
            }
        };

		// Only changes reported under the "spctrum" key trigger a rebuild. The key must match the
		// one the processor state fires exactly.
		owner.getHost().getProcessorState().addPropertyListener(spectrumListener,
                "spctrum");
	}

	/**
	 * Reverses the actions of {@link #registerListeners()}.
	 */
	private void unregisterListeners() {
		final Processor processor = owner.getHost();
        Prefs.removeListener(colorListener);
		processor.getProcessorPipeline().removeListener(scaleListener);
		processor.getProcessorState().removeListener(spectrumListener);
	}


	/**
	 * Removes the listeners registered by this handle.
	 */
	public void release() {
		// Call it when discarding the layer so that the preference and state sources stop
		// referring to it.
		unregisterListeners();
	}

	@Override
	public boolean isVisible() {
		final FourierSpectrum spectrum = owner.getHost().getProcessorState().getSpectrum();
		final CalibrationPeak calib = (CalibrationPeak) owner.getTarget();
		final CsiExpression csi = calib.getNucleus();
		// Hidden when there is no spectrum or when the CSI reports enabled, matching the controls
		// the panel disables in that case.
		return super.isVisible() && spectrum != null && !csi.isEnabled();
	}

	/**
	 * Paint this handle to the given graphics context.
	 *
	 * @param g the graphics context to draw on
	 */
	@Override
	public void paint(final Graphics2D g) {
		// update shapes if dirty
		if (dirty) {
			// Bounds are recomputed lazily, at most once per rebuildShapes, rather than on every
			// listener event.
			updateBounds();
		}

		super.paint(g);
	}

	/**
	 * Move the CSI to follow a drag of the handle.
	 * @param startX	screen x where the drag started
	 * @param currX		current screen x
	 * @param snap		snap
	 * @param userObject	null to record the change as a new edit
	 * @return {@link Boolean#TRUE}
	 */
	@Override
	protected Object moveHandle(final double startX,
								final double currX,
								final boolean snap,
								final Object userObject) {
		final SpectrumView transform = owner.getHost().getProcessorPipeline();
		// Screen x values are mapped to data points so that CsiGeometry works in the same units as
		// the stored position.
		final double startPts = transform.toDataX(startX, true);
		final double currPts = transform.toDataX(currX, true);
		final Point2D.Double start = new Point2D.Double(startPts, Double.NaN);	// height is irrelevant here
		final Point2D.Double end = new Point2D.Double(currPts, Double.NaN);
		// A null userObject starts a new undoable edit, while a non-null one marks a continuing
		// drag.
		owner.applyChange(CsiGeometry.dragOffset(owner, start, end, snap), userObject == null);
		return true;
	}

	/**
	 * Rebuild all the shapes drawn by this handle, and trigger a repaint.
	 */
	void rebuildShapes() {
		dirty = true;
		invalidate();
		getCanvas().repaint();
	}

	/**
	 * Update the bounds of the handle from the calibration parameters.
	 */
	private void updateBounds() {
		final CalibrationPeak calib = (CalibrationPeak) owner.getTarget();
		final SpectrumView transform = owner.getHost().getProcessorPipeline();

		final double centre = calib.getPosition();
		final double width = calib.getLinewidth();
		final double tolerance = calib.getTolerance();

		// The handle spans the centre plus or minus one linewidth in points. For example, centre
		// 100 and width 5 give 95 to 105 before padding.
		final double left = centre - 1.0 * width;
		final double right = centre + 1.0 * width;
		final double xLeft = transform.toScreenX(left, true);
		final double xRight = transform.toScreenX(right, true);
		// Pad 24 screen units on either side.
		final double startX = transform.toDataX(xLeft-24.0, true);
		final double endX = transform.toDataX(xRight+24.0, true);
		// The rectangle's height is the calibration tolerance.
		setBounds(new Rectangle2D.Double(startX, 0, endX - startX, tolerance));
		dirty = false;
	}


}
