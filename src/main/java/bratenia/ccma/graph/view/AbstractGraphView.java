/*
 * Base panel for plotting spectra. It derives a data rectangle from the series a subclass
 * supplies, subtracts margins from the drawing area to get the plot rectangle, and maps
 * coordinates between the two. recomputeBounds must run whenever the series change, because
 * getDataBounds, the conversion methods and the scale getters all read the stored dataBounds. The
 * vertical axis is flipped in both conversions so larger data values appear higher on screen.
 */
package bratenia.ccma.graph.view;

import bratenia.ccma.canvas.interaction.FocusablePanel;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.GuiUtils;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public abstract class AbstractGraphView extends FocusablePanel
{
	/**
	 * Fallback data rectangle, a unit square at the origin, used when the computed bounds would be
	 * empty.
	 */
	private static final Rectangle2D DEFAULT_BOUNDS = new Rectangle2D.Double(0, 0, 1, 1);
	
	private Rectangle2D dataBounds = DEFAULT_BOUNDS;
	
	/**
	 * When true, recomputeBounds uses the raw vertical range of the series without the
	 * zero-anchoring and padding applied otherwise.
	 */
	protected boolean inverted = false;
	
	private int marginTop = 0;
	private int marginBottom = 0;
	private int marginLeft = 0;
	private int marginRight = 0;
	
	public AbstractGraphView()
	{
		super();
	}
	
	/**
	 * recomputeBounds treats the elements as FourierSpectrum, with the first as the base whose
	 * units the others are converted into; a null or empty list yields the default zero ranges.
	 */
	protected abstract List getSeries();
	
	protected void recomputeBounds()
	{
		List<FourierSpectrum> series = null;
		series = getSeries();
		
		// Both ranges start at (0, 0) before any union, so the origin stays inside them.
		DoubleRange yRange = new DoubleRange(0, 0);
		DoubleRange xRange = new DoubleRange(0, 0);
		
		if (series != null && !series.isEmpty())
		{
			FourierSpectrum base = series.get(0);
			assert base != null;
			
			yRange = yRange.unionWith(base.getVertSwap());
			// Horizontal extent is in point indices, so a 1024-point base spans 0 to 1023.
			xRange = xRange.unionWith(new DoubleRange(0, base.getNumPoints() - 1));
			
			for (int i = 1; i < series.size(); ++i)
			{
				FourierSpectrum s = series.get(i);
				if (s == null) continue;
				
				// Each further spectrum's vertical and horizontal extents are converted into the
				// base spectrum's point units so all series share one coordinate system; null
				// entries are skipped.
				DoubleRange alignedRatioRange = s.getVertSwap();
				
				double lo = base.convertUnitFromSpectrum(IntensityUnit.PTS, s, alignedRatioRange.getLower());
				double hi = base.convertUnitFromSpectrum(IntensityUnit.PTS, s, alignedRatioRange.getUpper());
				
				yRange = yRange.unionWith(new DoubleRange(lo, hi));
				
				lo = base.convertFromSpectrum(FrequencyUnit.PTS, s, 0.0D);
				hi = base.convertFromSpectrum(FrequencyUnit.PTS, s, s.getNumPoints() - 1);
				
				xRange = xRange.unionWith(new DoubleRange(lo, hi));
			}
			
			// Infinite results from the conversions collapse both ranges back to (0, 0).
			if (yRange.isInfinite() || xRange.isInfinite())
			{
				yRange = new DoubleRange(0, 0);
				xRange = yRange;
			}
		}
		
		double xMinVal = xRange.getLower(), xMaxVal = xRange.getUpper();
		
		double yMaxVal;
		double yMinVal;
		
		if (inverted)
		{
			yMaxVal = yRange.getUpper();
			yMinVal = yRange.getLower();
		}
		else
		{
			double min = yRange.getLower();
			double max = yRange.getUpper();
			
			double range = max - min;
			// A flat range is widened to 1 so the padding below has a nonzero scale.
			if (range == 0) range = 1.0;
			
			// Keep zero inside the vertical range and add some padding
			if (max <= 0) max = range / 1000;
			if (min >= 0) min = range / -1000;
			
			// Worked example: data 0 to 200 gives range 200 and min forced to -0.2, so yMax =
			// max(14, 214) = 214 and yMin = min(-10, -0.21) = -10; the top gains 7% and the bottom
			// at least 5% of the range below zero.
			yMaxVal = Math.max(range * 0.07, max * 1.07);
			yMinVal = Math.min(range * 0.05 * -1, min * 1.05);
		}
		
		// The +1 makes the width a point count rather than an index span, so 0..1023 yields 1024
		// and a single point still has width 1.
		double xSize = (xMaxVal - xMinVal) + 1;
		double ySize = yMaxVal - yMinVal;
		
		assert xMinVal <= xMaxVal : "assertion 1";
		assert yMinVal <= yMaxVal : "assertion 2";
		
		assert yMaxVal > 0.0 : "assertion 3";
		assert yMinVal < 0.0 : "assertion 4";
		assert xSize > 0.0;
		assert ySize > 0.0;
		
		Rectangle2D bounds = new Rectangle2D.Double(xMinVal, yMinVal, xSize, ySize);
		Rectangle2D oldBounds = dataBounds;
		
		if (bounds.isEmpty()) dataBounds = DEFAULT_BOUNDS;
		else
		{
			dataBounds = bounds;
		}
		
		// Repaint only when the computed rectangle differs from the previous one.
		if (!GuiUtils.safeEquals(bounds, oldBounds))
		{
			this.repaint();
		}
	}
	
	public Rectangle2D getDataBounds()
	{
		assert dataBounds != null : "this variable should never be null";
		assert !dataBounds.isEmpty() : "empty space not allowed";
		
		// A clone is returned so callers cannot alter the stored bounds.
		return (Rectangle2D) dataBounds.clone();
	}
	
	public void setMargins(int top, int left, int bottom, int right)
	{
		// A negative argument leaves that margin unchanged, letting callers update only some
		// sides, as SpectrumView does with -1.
		marginTop = (top >= 0 ? top : marginTop);
		marginLeft = (left >= 0 ? left : marginLeft);
		marginBottom = (bottom >= 0 ? bottom : marginBottom);
		marginRight = (right >= 0 ? right : marginRight);
	}
	
	public int[] getMargins()
	{
		// Order is top, left, bottom, right, matching setMargins.
		int[] margins = { marginTop, marginLeft, marginBottom, marginRight };
		
		return margins;
	}
	
	/**
	 * Drawing bounds are redirected to the plot area so drawing stays inside the margins.
	 */
	@Override
	public Rectangle getDrawingBounds()
	{
		return getPlotBounds();
	}
	
	public Rectangle getPlotBounds()
	{
		// The superclass is called directly; calling getDrawingBounds here would recurse into this
		// method.
		Rectangle r = super.getDrawingBounds();
		r.width -= marginRight;
		r.width -= marginLeft;
		r.x += marginLeft;
		r.height -= marginBottom;
		r.height -= marginTop;
		r.y += marginTop;
		
		// Margins larger than the component are clamped to a 1-pixel plot so the conversions never
		// divide by zero.
		if (r.width <= 0) r.width = 1;
		if (r.height <= 0) r.height = 1;
		
		return r;
	}
	
	public final void screenToData(Point2D p)
	{
		double x = screenToDataValue(p.getX(), true);
		double y = screenToDataValue(p.getY(), false);
		
		p.setLocation(x, y);
	}
	
	public final double screenToDataValue(double d, boolean horizontal)
	{
		Rectangle plotArea = getPlotBounds();
		Rectangle2D dataArea = getDataBounds();
		
		// Without a usable plot or data area the value is returned unchanged and a warning is
		// logged.
		if (plotArea == null || plotArea.isEmpty() || dataArea == null || dataArea.isEmpty())
		{
			Log.log("Warning: graph couldn't transform screen point");
			return d;
		}
		
		if (horizontal)
		{
			double width = dataArea.getWidth();
			double minX = dataArea.getMinX();
			
			// Linear map: with plot x = 50, width 500 and data from 0 with width 1024, screen 300
			// gives (250 / 500) * 1024 = 512.
			double x = d - plotArea.x;
			x = x / plotArea.width;
			
			x *= width;
			
			return x + minX;
		}
		
		double height = dataArea.getHeight();
		double minY = dataArea.getMinY();
		
		double y = d - plotArea.y;
		y = y / plotArea.height;
		
		// Screen y grows downward, so the fraction is flipped to make the plot top the data
		// maximum.
		y = 1.0 - y;
		
		y *= height;
		
		return y + minY;
	}
	
	public final void dataToScreen(Point2D p)
	{
		double x = dataToScreenValue(p.getX(), true);
		double y = dataToScreenValue(p.getY(), false);
		
		p.setLocation(x, y);
	}
	
	public final double dataToScreenValue(double d, boolean horizontal)
	{
		Rectangle plotArea = getPlotBounds();
		Rectangle2D dataArea = getDataBounds();
		
		if (plotArea == null || plotArea.isEmpty() || dataArea == null || dataArea.isEmpty())
		{
			Log.log("Warning: graph couldn't transform screen point");
			return d;
		}
		
		Point2D origin = plotArea.getLocation();
		
		if (horizontal)
		{
			double width = plotArea.getWidth();
			double dWidth = dataArea.getWidth();
			
			// Inverse of screenToDataValue: data 512 with data width 1024, plot x = 50 and width
			// 500 gives 50 + 250 = 300.
			double x = d - dataArea.getMinX();
			x = x / dWidth;
			
			x *= width;
			
			x += origin.getX();
			
			return x;
		}
		
		double height = plotArea.getHeight();
		double dHeight = dataArea.getHeight();
		
		double y = d - dataArea.getMinY();
		y = y / dHeight;
		
		// Flip so higher data values land nearer the plot top.
		y = 1.0 - y;
		
		y *= height;
		
		y += origin.getY();
		
		return y;
	}
	
	/**
	 * Same as {@link #screenToDataValue(double, boolean)}.
	 */
	public final double toDataX(double d, boolean horizontal)
	{
		return screenToDataValue(d, horizontal);
	}
	
	/**
	 * Same as {@link #dataToScreenValue(double, boolean)}.
	 */
	public final double toScreenX(double d, boolean horizontal)
	{
		return dataToScreenValue(d, horizontal);
	}
	
	public final double getYScale()
	{
		Rectangle2D dataBounds = getDataBounds();
		Rectangle2D plotBounds = getPlotBounds();
		
		// Data units per vertical pixel, e.g. a data height of 224 over a 448-pixel plot gives
		// 0.5.
		double yScale = dataBounds.getHeight() / plotBounds.getHeight();
		assert yScale > 0.0;
		
		return yScale;
	}
	
	public final double getXScale()
	{
		Rectangle2D dataBounds = getDataBounds();
		Rectangle2D plotBounds = getPlotBounds();
		
		// Data units per horizontal pixel, the horizontal counterpart of getYScale.
		double xScale = dataBounds.getWidth() / plotBounds.getWidth();
		assert xScale > 0.0;
		
		return xScale;
	}
}
