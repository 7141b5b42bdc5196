/*
 * Plots the correction term as a filled, outlined curve in the processing tools color and turns a
 * drag into a change made through DragMath.dragLevel. The curve is a RangeHandles sampler built
 * from the module's current target. Range changes, closing and markDirty mark it stale, and paint
 * or createSampler rebuilds it on next use. Each drag step converts copies of the screen points to
 * data coordinates, and applyChange gets true only when there is no context.
 */
package bratenia.ccma.g.f.drag;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.render.plot.ChangeNotifyingPlot;
import bratenia.ccma.render.plot.StyledPlot;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.util.range.DoubleRange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Draws the filled curve of the satellite correction term being edited.
 */
final class ToolOverlay extends ChangeNotifyingPlot {
	private final ProcessingModule module;

	private RangeHandles renderer;
	private boolean dirty = true;

	private GraphViewListener repaintListener;
	private PrefListener colorListener;
	/**
	 * Creates the drawing component.
	 *
	 * @param module Processing tools module
	 */
	public ToolOverlay(ProcessingModule module) {
		super(module.getHost());
		this.module = module;
		// The renderer is built before the first paint, so createSampler never returns null.
		rebuildRenderer();
		updateColor();
		setLayer(36);
		setShowOutline(true);
		setFillLevel(StyledPlot.FillLevel.HEAVY_ALPHA);
		setFilled(true);
		addListeners();
	}
	@Override
	public void dispose() {
		removeListeners();
		super.dispose();
	}

	private final void addListeners() {
		repaintListener = new EmptyGraphListener() {
			@Override
			public void onClose() {
				markDirty();
			}
			@Override
			public void onRangeChanged(ViewBox viewBox) {
				markDirty();
			}
		};
		getDataSet().addListener(repaintListener);
		colorListener = new PrefListener() {
			@Override
			public void prefChanged(String pref) {
				if ("processor.color.processingtools".equals(pref))
					updateColor();
			}
		};
		Prefs.addListener(colorListener, "processor.color.processingtools");
	}
	private final void removeListeners() {
		getDataSet().removeListener(repaintListener);
		Prefs.removeListener(colorListener);
	}

	@Override
	public void paint(Graphics2D g2d) {
		if (dirty)
			rebuildRenderer();

		super.paint(g2d);
	}

	@Override
	public Curve createSampler(DoubleRange dataRange) {
		// The sampler is rebuilt here as well as in paint, because the base plot may ask for data
		// before painting.
		if (dirty)
			rebuildRenderer();

		return renderer;
	}

	/**
	 * Call when the model needs to be redrawn.
	 */
	void markDirty() {
		dirty = true;
		refreshData();
		getCanvas().repaint();
	}

	@Override
	public Object applyDrag(Point2D from, Point2D to, Object context) {
		SpectrumView view = module.getHost().getProcessorPipeline();
		Point2D fromValue = (Point2D) from.clone();
		view.screenToData(fromValue);
		Point2D toValue = (Point2D) to.clone();
		view.screenToData(toValue);
		SatelliteCorrectionTerm model = DragMath.dragLevel(module, fromValue, toValue);
		module.applyChange(model, context == null);
		// The returned value is non-null, so if it is passed back as context, later steps of the
		// drag send false to applyChange.
		return true;
	}

	/**
	 * Recreates the curve for the current model.
	 */
	private void rebuildRenderer() {
		renderer = new RangeHandles(getDataSet(), (SatelliteCorrectionTerm) module.getTarget());
		dirty = false;
	}

	private void updateColor() {
		int rgb = Prefs.getInt("processor.color.processingtools");
		setLineColor(new Color(rgb));
	}
}
