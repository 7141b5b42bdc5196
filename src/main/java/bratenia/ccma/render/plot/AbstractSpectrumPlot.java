package bratenia.ccma.render.plot;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.panel.BoundComponent;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.workload.curve.Curve;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.util.range.DoubleRange;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Spectrum curve plot whose path is rebuilt lazily: a non-null range marks the path stale and null
 * marks it clean.
 */
public abstract class AbstractSpectrumPlot extends BoundComponent {

	//--------------------------------- FIELDS -------------------------------------------

	private final GeneralPath path = new GeneralPath();
	/**
	 * Starts non-null so the first createPath call builds the path.
	 */
	private DoubleRange range = DoubleRange.FULL_RANGE;
	
	private GraphViewListener graphListener;
	private StateListener spectrumListener;

	//--------------------------------- CONSTRUCTORS -------------------------------------

	protected AbstractSpectrumPlot(final GraphViewBase model) {
		super(model);
		// Runs during construction, before subclass fields are assigned, so subclass state cannot
		// be used by the listeners.
		registerListeners();
	}//end AbstractSpectrumPlot()

	//--------------------------------- INHERITED METHODS --------------------------------

	@Override
	public void dispose() {
		// Detaches both listeners before the parent disposes.
		unregisterListeners();
		super.dispose();
	}//end dispose()

	//--------------------------------- PUBLIC METHODS -----------------------------------

	public final DoubleRange sampleRange(double x1, double x2) {
		// Equal bounds are accepted; only a reversed interval is rejected.
		if (x1 > x2) throw new IllegalArgumentException();
		
		Curve sampler = createSampler(DoubleRange.FULL_RANGE);
		double[] xs = new double[2], ys = new double[2];
		// The sampler writes two points into xs and ys; their y values become the returned range.
		sampler.range(x1, x2, xs, ys);
		return new DoubleRange(ys[0], ys[1]);
	}//end sampleRange()

	public abstract Curve createSampler(DoubleRange range);

	//--------------------------------- PRIVATE/PACKAGE METHODS --------------------------

	private void registerListeners() {
		// Removes any earlier listeners first so registering twice leaves a single copy of each.
		unregisterListeners();
		SpectrumView dataSet = getDataSet();
		GraphSettings chart = getChart();
		graphListener = new EmptyGraphListener() {
			@Override
			public void onClose() {
				refreshData();
				getCanvas().repaint();
			}//end onClose()
			@Override
			public void onRangeChanged(ViewBox ignore) {
				refreshData();
				getCanvas().repaint();
			}//end onRangeChanged()
		};//end new GraphViewListener()
		dataSet.addListener(graphListener);
		spectrumListener = new StateListener() {
			@Override
			public void onStateChanged(ObservableState state, String property) {
				// Only this one property name marks the path stale; other chart changes are
				// ignored.
				if ("spctrum".equals(property)) {
					refreshData();
					getCanvas().repaint();
				}//end if
			}//end onStateChanged()
		};//end new StateListener()
		chart.addPropertyListener(spectrumListener, "spctrum");
	}//end registerListeners()

	private void unregisterListeners() {
		getDataSet().removeListener(graphListener);
		getChart().removeListener(spectrumListener);
	}//end unregisterListeners()

	public boolean isStale() {
		// True means the cached path is stale and must be rebuilt before use.
		return range != null;
	}//end isStale()

	/** The cached path of the plot; it is rebuilt from the data when stale. */
	protected final GeneralPath getCache() {
		return path;
	}//end getCache()

	public void refreshData() {
		range = DoubleRange.FULL_RANGE;
	}//end refreshData()

	@Override final GeneralPath createPath() {
		if (isStale()) {
			rebuildPath();
		}//end if
		return path;
	}//end createPath()

	/*
	 * Implementation here uses an abstract createSampler(DoubleRange) method to perform most of the
	 * heavy lifting. Child classes can create their own samplers for their domains using or ignoring
	 * the range, see the FrequencyPlot implementation.
	 * 
	 * When this method is called it performs the full refresh and marks the range clean.
	 */
	private void rebuildPath() {
		path.reset();
		Curve sampler = null;
		Rectangle2D dataBounds =  null;
		DoubleRange domain = null;
		SpectrumView dataSet = getDataSet();
		ViewBox displayRange = dataSet.getZoomController().getCurrentZoom();
		FourierSpectrum spectrum = getModel().getChartSettings().getSpectrum();
		Rectangle bounds = dataSet.getPlotBounds();
		if (spectrum != null) dataBounds = dataSet.getDataBounds();
		if (dataBounds != null) {
			// The range is only null after a rebuild, and this method only runs when it is
			// non-null.
			assert(range != null): "rebuilding clean graph??!?";
			domain = new DoubleRange(dataBounds.getMinX(), dataBounds.getMaxX()).intersectWith(range);
		}//end if
		if (domain != null) sampler = createSampler(domain);
		// Any missing input leaves an empty path and still marks it clean, so nothing is retried
		// until another event.
		if ((spectrum == null) || (bounds == null) || bounds.isEmpty() || (sampler == null) ||
			(dataBounds == null) || (displayRange == null)) {
			path.reset();
			range = null;
			return;
		}//end if
		final double width = bounds.getWidth();
		final double height = bounds.getHeight();
		final Point location = bounds.getLocation();
		// Ten pixels of margin on each side keep clamped points just outside the visible area.
		final double minX = location.x - 10;
		final double maxX = location.x + width + 10;
		final double minY = location.y - 10;
		final double maxY = location.y + height + 10;
		final double dminY = dataBounds.getMinY();
		final double dHeight = dataBounds.getHeight();
		final double dWidth = dataBounds.getWidth();
		final double dMinX = dataBounds.getMinX();
		if (sampler.isEmpty()) {
			path.reset();
			// Flat line at the screen y of data value zero, e.g. dminY -2, dHeight 10, height 100
			// gives top at location.y + 80.
			final double top = location.y + ((1 + (dminY / dHeight )) * height);
			path.moveTo(location.x, top);
			path.lineTo(location.x + width, top);
			range = null;
			return;
		}//end if
		//Sample the curve one step at a time across the visible range, plus one step on either side.
		double startX = dataBounds.getMinX();
		double endX = dataBounds.getMaxX();
		final double xScale = (endX - startX) / width;
		final double dXStep = dataSet.getXScale();
		final double dMinStep = 1d;
		// Step is at least one data unit, or one pixel's worth when scale is below one: scale 0.25
		// gives a step of 1, scale 4 gives 4.
		final double dMaxStep = 1d / dXStep;
		final double dStep = dXStep * Math.max(dMinStep, dMaxStep);
		final double[] dx = new double[2];
		final double[] dy = new double[2];
		double lastY = Double.POSITIVE_INFINITY;
		double px = Double.POSITIVE_INFINITY;
		double py = Double.POSITIVE_INFINITY;
		// One extra step before and after the visible range so the curve enters and leaves past
		// the edges.
		double sampleP = startX - dStep;
		double maxP = endX + dStep;
		boolean first = true;
		while (sampleP <= maxP) {
			first = path.getCurrentPoint() == null;
			sampler.range(sampleP, sampleP + dStep, dx, dy);
			assert((dx[0] <= dx[1])): "extrema points out of order";
			for (int n = 0; n < dx.length; n++) {
				double nx = (((dx[n] - dMinX) / dWidth) * width) + location.x;
				double ny = ((1 - ((dy[n] - dminY) / dHeight )) * height) + location.y;
				nx = Math.min(maxX, Math.max(minX, nx));
				ny = Math.max(minY, Math.min(maxY, ny));
				if (first) {
					// Starts five pixels left of the first point so the line begins beyond the
					// edge.
					path.moveTo(nx- 5, ny);
					lastY = ny;
					first = false;
					px = nx;
					py = ny;
				}//end if
				//Only add points once the y value has moved by more than 0.3 pixels.
				if (Math.abs(lastY - ny) > 0.3) {
					// The previous point is added first so flat runs skipped earlier end where the
					// change begins.
					path.lineTo(px, py);
					path.lineTo(nx, ny);
					lastY = ny;
				}//end if
				px = nx;
				py = ny;
			}//end for
			sampleP += dStep;
		}//end while
		// Both still infinite means no sample was taken, so no closing segment is drawn.
		if ((px != Double.POSITIVE_INFINITY) && (py != Double.POSITIVE_INFINITY)) {
			path.lineTo(px, py);
			if (isShowOutline() || !FillLevel.NONE.equals(getFillLevel())) {
				// Closes the shape down to the zero line and back so it can be filled or outlined.
				path.lineTo(maxX, py);
				final double y0 = location.y + ((1 + (dminY / dHeight )) * height);
				path.lineTo(maxX, y0);
				path.lineTo(minX, y0);
				// Uses the y of the last sample's first point, not the first sample of the curve.
				final double y = location.y + ((1 - ((dy[0] - dminY) / dHeight)) * height);
				path.lineTo(minX, y);
				path.closePath();
			}//endif
		}//end if
		range = null;
	}//end rebuildPath()
}//end AbstractSpectrumPlot
