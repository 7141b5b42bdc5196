package bratenia.ccma.csi.ui;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.workload.curve.Bump;
import bratenia.ccma.workload.curve.CompositeCurve;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.render.plot.ChangeNotifyingPlot;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor3.ProcessorPipeline;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.awt.geom.Point2D;

/**
 * CSI layer
 */
final class CsiDragTool extends ChangeNotifyingPlot
{
	private final CsiModule owner;
	/**
	 * Listeners are kept in fields so that removeListeners can remove exactly the instances that
	 * addListeners added.
	 */
	private StateListener spectrumListener;
	private CompositeCurve cachedModel;
	private GraphViewListener modelListener;
	private PrefListener csiListener;

	/**
	 * Create a new csi  layer.
	 *
	 * @param owner
	 *            The owner of this Calibration peak tool
	 */
	public CsiDragTool(CsiModule owner)
	{
		super(owner.getHost());
		Preconditions.checkNotNull(owner);

		this.owner = owner;
		// cachedModel must exist before createSampler can be called; the assert there relies on
		// this.
		rebuildModel(); // This should be done before 'addListeners' or 'setLineColor' is called

		// Set the default appearance

		this.setShowOutline(true);
		this.setFillLevel(StyledPlot.FillLevel.HEAVY_ALPHA);
		this.setFilled(true);

		// Drawing priority of this layer among the plots.
		this.setLayer(31);

		this.setLineColor(Prefs.getColor("processor.color.csi"));

		addListeners();
	}

	/*
	 * Install the listeners
	 */
	private void addListeners()
	{
		// Each listener below flushes the cached curve through flushModel, so the next
		// createSampler rebuilds it from the current target.
		final ProcessorPipeline model = owner.getHost().getProcessorPipeline();

		// 1. Changing graph pipeline
		modelListener = new EmptyGraphListener()
		{
			@Override
			public void onClose()
			{
				flushModel();
			}

			@Override
			public void onRangeChanged(ViewBox r)
			{
				flushModel();
			}
		};

		model.addListener(modelListener);

		// 2. Changing prefs
		csiListener = new PrefListener()
		{
			@Override
			public void prefChanged(String property)
			{
				setLineColor(Prefs.getColor("processor.color.csi"));
			}
		};
		Prefs.addListener(csiListener, "processor.color.csi");

		// 3. Changing spectrum
		spectrumListener = new StateListener()
		{
			@Override
			public void onStateChanged(ObservableState source, String property)
			{
				flushModel();
			}
		};

		// The listener is registered for the property name "spctrum", so it only fires when that
		// exact name is notified.
		owner.getHost().getProcessorState().addPropertyListener(spectrumListener, "spctrum");
	}

	/*
	 * Remove the previously installed listeners
	 */
	private void removeListeners()
	{
		Processor interaction = owner.getHost();
		ProcessorPipeline model = interaction.getProcessorPipeline();

		model.removeListener(modelListener);
		Prefs.removeListener(csiListener);

		interaction.getProcessorState().removeListener(spectrumListener);
	}

	/**
	 * Free the resources when the panel is closed.
	 */
	@Override
	public void dispose()
	{
		// Listeners are removed before the superclass disposes of the plot.
		removeListeners();
		super.dispose();
	}

	/**
	 * The curve of the calibration peak, rebuilt when dirty
	 */
	@Override
	public Curve createSampler(DoubleRange range)
	{
		if (cachedModel == null)
		{
			rebuildModel();
		}
		assert cachedModel != null;
		return this.cachedModel;
	}

	@Override
	public boolean isVisible()
	{
		FourierSpectrum sp = owner.getHost().getProcessorState().getSpectrum();
		CalibrationPeak calibrationPeak = (CalibrationPeak) owner.getTarget();
		CsiExpression units = calibrationPeak.getNucleus();

		// The layer is hidden when there is no spectrum, or when the nucleus is enabled.
		return super.isVisible() && sp != null && !units.isEnabled();
	}

	/**
	 * Apply a drag from p0 to p1 (screen coordinates) to the current Calibration Peak.
	 * <p>
	 * When <code>lastDrag</code> is not null, the drag distance is applied starting from that point instead. The
	 * change is final when <code>lastDrag</code> is null.
	 *
	 * @return the end point of the drag in data coordinates
	 */
	@Override
	public Object applyDrag(Point2D p0, Point2D p1, Object lastDrag)
	{
		SpectrumView graph = owner.getHost().getProcessorPipeline();

		Point2D mouseStart = new Point2D.Double(p0.getX(), p0.getY());
		Point2D mouseEnd = new Point2D.Double(p1.getX(), p1.getY());

		graph.screenToData(mouseStart);
		graph.screenToData(mouseEnd);

		// During a continuing drag the screen delta is re-applied from the previous data point, so
		// successive partial drags do not compound from the original start.
		if (lastDrag != null)
		{
			// Move the drag so that it starts at the point of the last drag

			double deltaX = mouseEnd.getX() - mouseStart.getX();
			double deltaY = mouseEnd.getY() - mouseStart.getY();

			mouseStart = (Point2D) lastDrag;

			// Now set mouse end point based on adjusted mouse start
			mouseEnd = new Point2D.Double(mouseStart.getX() + deltaX, mouseStart.getY() + deltaY);
		}

		// Now update our spectrum shape based on starting and ending mouse
		// points, which should all be in data coordinates at this point.

		CalibrationPeak scaled = CsiGeometry.dragScale(owner, mouseStart, mouseEnd);
		// The tolerance and linewidth come from dragRange and the position comes from dragScale;
		// both are computed against the same unchanged target.
		CalibrationPeak answer = CsiGeometry.dragRange(owner, mouseStart, mouseEnd).withPosition(scaled.getPosition());
		// The change is only committed as final when lastDrag is null.
		owner.applyChange(answer, lastDrag == null);

		// Return the previous point value
		return mouseEnd;
	}

	/*
	 * Flush cached model & refresh the display
	 */
	void flushModel()
	{
		cachedModel = null;
		refreshData();
		getFrame().repaint();
	}

	/*
	 * Create mathematical shape
	 */
	private void rebuildModel()
	{
		CalibrationPeak peak = (CalibrationPeak) owner.getTarget();
		ProcessorPipeline model = owner.getHost().getProcessorPipeline();

		double ampl0 = peak.getTolerance();
		double position0 = peak.getPosition();
		double linewidth0 = peak.getLinewidth();

		// The curve is built with the pipeline passed in, so createCapped can cap it against the
		// current view.
		Bump bump = Bump.createCapped(ampl0, position0, linewidth0, model);
		cachedModel = new CompositeCurve(bump);
	}
}
