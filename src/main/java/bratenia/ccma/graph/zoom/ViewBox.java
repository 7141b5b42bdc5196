/*
 * Describes a rectangular view as fractions of the plot's data range, where 0 and 1 are the data's
 * edges on each axis. Each constructor ends in normalize, which swaps reversed bounds and pulls
 * any bound that is past 0 or 1, NaN or infinite back to that edge. The derived boxes, made by
 * zooming to fractions of a base box or by panning it, therefore stay within the data. FULL is the
 * box from 0 to 1 on both axes.
 */
package bratenia.ccma.graph.zoom;

import bratenia.util.Strings;

import java.awt.geom.Rectangle2D;

/** An immutable specification for a rectangular region of a plot */
public final class ViewBox {
	private double xMin;
	private double xMax;
	private double yMin;
	private double yMax;
	public static final ViewBox FULL;
	
	static {
		FULL = new ViewBox();
	}

	private ViewBox() {
		yMin = 0;
		xMin = 0;
		yMax = 1;
		xMax = 1;
	}

	public ViewBox(double xmin, double xmax, double ymin, double ymax) {
		xMin = xmin;
		xMax = xmax;
		yMin = ymin;
		yMax = ymax;
		normalize();
	}

	private void normalize() {
		//handle swapped or invalid min/max values
		if(xMin > xMax) {
			double tmp = xMin;
			xMin = xMax;
			xMax = tmp;
		}
		if(yMin > yMax) {
			double tmp = yMin;
			yMin = yMax;
			yMax = tmp;
		}
	//don't go farther out than the data
		if(xMax > 1 || Double.isNaN(xMax) || Double.isInfinite(xMax)) {
			xMax = 1;
		}
		if(yMax > 1 || Double.isNaN(yMax) || Double.isInfinite(yMax)) {
			yMax = 1;
		}
		if(xMin < 0 || Double.isNaN(xMin) || Double.isInfinite(xMin)) {
			xMin = 0;
		}
		if(yMin < 0 || Double.isNaN(yMin) || Double.isInfinite(yMin)) {
			yMin = 0;
		}
	}

	public ViewBox(ViewBox toClone) {
		this.xMin = toClone.getXMin();
		this.xMax = toClone.getXMax();
		this.yMin = toClone.getYMin();
		this.yMax = toClone.getYMax();
		normalize();
	}
	
	/**
	 * Each fraction is measured from the base box's min edge in units of its width or height: with
	 * a base x range of 0.2 to 0.6, xMinDelta 0.25 and xMaxDelta 0.75 give 0.3 to 0.5.
	 */
	public ViewBox(ViewBox baseZoom, double xMinDelta, double xMaxDelta, double yMinDelta, double yMaxDelta) {
		this(baseZoom);
		applyFractions(xMinDelta, xMaxDelta, yMinDelta, yMaxDelta);
		normalize();
	}

	/**
	 * deltaX and deltaY are fractions of the base box's width and height, so 0.5 shifts the view
	 * by half its size.
	 */
	public ViewBox(ViewBox baseZoom, double deltaX, double deltaY) {
		this(baseZoom);
		pan(deltaX, deltaY);
		normalize();
	}

	private void applyFractions(double xMinDelta, double xMaxDelta, double yMinDelta, double yMaxDelta) {
		double xWidth = xMax - xMin;
		double yHeight = yMax - yMin;
		// xMax is set before xMin is overwritten because both offsets must be measured from the
		// original min edge.
		xMax = xMin + xWidth * xMaxDelta;
		xMin = xMin + xWidth * xMinDelta;
		yMax = yMin + yHeight * yMaxDelta;
		yMin = yMin + yHeight * yMinDelta;
		normalize();
	}
	
	private void pan(double deltaX, double deltaY) {
		double xWidth = xMax - xMin;
		double yHeight = yMax - yMin;
		
		xMin = xMin + deltaX * xWidth;
		yMin = yMin + deltaY * yHeight;

	//check for boundaries
		
	//left/bottom of data
		if(xMin < 0) {
			xMin = 0;
		}
		if(yMin < 0) {
			yMin = 0;
		}		
	//right/top of data
		if(xMin + xWidth > 1) {
			xMin = 1 - xWidth;
		}
		if(yMin + yHeight > 1) {
			yMin = 1 - yHeight;
		}		
		xMax = xMin + xWidth;
		yMax = yMin + yHeight;
		// Adding the width back can land a rounding error above 1, which is clipped here.
		if(xMax > 1) xMax = 1;
		if(yMax > 1) yMax = 1;
		normalize();
	}
	
	public double getXMin() {
		return xMin;
	}
	
	public double getXMax() {
		return xMax;
	}
	
	public double getWidth() {
		return xMax - xMin;
	}
	
	public double getHeight() {
		return yMax - yMin;
	}
	
	public double getYMin() {
		return yMin;
	}
	
	public double getYMax() {
		return yMax;
	}
	
	/** Checks if the zoom includes all of the data on the x-axis */
	public boolean isFullX() {	
		// Exact comparison, so a box that only comes within rounding error of the edges doesn't
		// count as full.
		return xMax == 1 && xMin == 0; 
	}

	/** Checks if the zoom includes all of the data on the y-axis */
	public boolean isFullY() {	
		return yMax == 1 && yMin == 0;
	}
	
	public boolean intersects(ViewBox other) {
		boolean returns = false;
		if(other != null) {
			// Rectangle2D tests interiors, so boxes that only share an edge, or have zero width or
			// height, don't intersect.
			returns = new Rectangle2D.Double(xMin, yMin, xMax-xMin, yMax-yMin).intersects(
				other.xMin, other.yMin, other.xMax-other.xMin, other.yMax-other.yMin);
		}		
		return returns;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ViewBox) {
			ViewBox other = (ViewBox) obj;
			boolean xEquals = other.xMin == xMin && other.xMax == xMax;
			boolean yEquals = other.yMin == yMin && other.yMax == yMax;
			return xEquals && yEquals;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Equal boxes hold identical bounds and so give the same hash; each bound is scaled by a
		// different factor so boxes differing in a single bound tend to hash apart.
		return (int) (xMin * 100) + (int) (xMax * 10000) + (int) (yMin * 100000) + (int) (yMax * 100000000);
	}
	
	@Override
	public String toString() {
		return Strings.format("ViewBox: xmin: %f, xmax: %f, ymin: %f, ymax: %f", 
			xMin, xMax, yMin, yMax
		);
	}
}
