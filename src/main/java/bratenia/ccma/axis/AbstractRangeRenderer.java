package bratenia.ccma.axis;

import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.ImageUtils;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.List;

public abstract class AbstractRangeRenderer extends PlotComponentState {
	
	public enum FillStyle {
		/** The range gets filled solidly with the fill color */
		SOLID,
		/** The range gets filled with a translucent fill color */
		SEMI,
		/** The range is hidden. */
		HIDE
	}
	
	
	
	/**
	 * One drag state, passed back as the "begin" object on each later drag step: which range is
	 * dragged, which end it is, and the pixel gap between the cursor and that end at the drag
	 * start.
	 */
	private final class RangeHit {
		private final int index;
		private final double offset;
		private final boolean upper;
		private final boolean fresh;
		
		
		private RangeHit( int index, double offset, boolean upper, boolean newMove ) {
			this.index = index;
			this.offset = offset;
			this.upper = upper;
			this.fresh = newMove;
		}
	}
	
	
	
	/**
	 * Entries may be null; painting, outline building and hit search skip them, but an index still
	 * counts them.
	 */
	private final List ranges = Lists.newArrayList();
	private final GeneralPath outline = new GeneralPath();
	private boolean dirty = false;
	private final boolean filled;
	private Color fillColor = Color.BLACK;
	private Color halfFillColor = ImageUtils.withOpacity( fillColor, 0.4f );
	private GraphViewListener listener;
	
	
	
	/**
	 * Creates a new range renderer. If <code>filled</code> is true, the range ends are draggable and are drawn
	 * translucent while this renderer is not current.
	 * 
	 * @param parent the parent graph view
	 * @param filled whether the range ends are draggable
	 */
	public AbstractRangeRenderer( GraphViewBase parent, boolean filled ) {
		super( parent );
		
		this.filled = filled;
		
		// initialize the change listener
		installListener();
	}
	
	
	/**
	 * Also detaches the data set listener, so the outline is not marked dirty again until
	 * installListener is called; the cleared arrows' outline is marked stale here.
	 */
	public void clearRanges() {
		uninstallListener();
		ranges.clear();
		dirty = true;
		getDataSet().repaint();
	}
	
	
	private final void installListener() {
		uninstallListener();
		
		// add a listener to the data set
		listener = new EmptyGraphListener() {
			@Override
			public void onClose() {
				dirty = true;
				getFrame().repaint();
			}
			
			
			@Override
			public void onRangeChanged( ViewBox oldR ) {
				dirty = true;
				getFrame().repaint();
			}
		};
		// Both callbacks only mark the outline stale; paint rebuilds it, so view changes cost
		// nothing until the next repaint.
		getDataSet().addListener( listener );
	}
	
	
	private final void uninstallListener() {
		getDataSet().removeListener( listener );
	}
	
	
	@Override
	public boolean isVisible() {
		return super.isVisible() && getChart().getSpectrum() != null;
	}
	
	
	protected FillStyle getStyle( int index ) {
		if( filled )
			return ! isCurrent() ? FillStyle.SEMI : FillStyle.SOLID;
		else
			return FillStyle.SOLID;
	}
	
	
	@Override
	public Shape getShape() {
		if( isVisible() && filled )
			return outline;
		else
			return EMPTY_BOUNDS;
	}
	
	
	@Override
	public void paint( Graphics2D canvas ) {
		// The outline is the mouse hit shape, so it must match the current view before the markers
		// are drawn and hit-tested.
		if( dirty ) rebuildOutline();
		
		for( int i = 0; i < ranges.size(); i++ ) {
			// shortcircuit if this range is hidden
			FillStyle fill = getStyle( i );
			if( fill == FillStyle.HIDE ) continue;
			// enable colorability
			if( fill == FillStyle.SOLID )
				canvas.setColor( fillColor );
			else if( fill == FillStyle.SEMI )
				canvas.setColor( halfFillColor );
			
			DoubleRange r = (DoubleRange) ranges.get( i );
			// shortcircuit if the range doesn't exist
			if( r == null ) continue;
			// draw the lower arrow
			double ppmLower = r.getLower();
			// An infinite endpoint marks an open side, so no arrow is drawn there.
			if( ! Double.isInfinite( ppmLower ) ) drawMarker( canvas, i, ppmLower, true );
			// draw the upper arrow
			double ppmUpper = r.getUpper();
			if( ! Double.isInfinite( ppmUpper ) ) drawMarker( canvas, i, ppmUpper, false );
		}
	}
	
	
	protected void drawMarker( Graphics2D canvas, int rangeId, double ppmPosition, boolean isLeft ) {
		SpectrumView panel = getDataSet();
		double xPos = panel.dataToScreenValue( ppmPosition, true );
		double yPos = panel.getPlotBounds().getMaxY();
		// Checks one pixel above the bottom edge, since the bottom row itself is outside the
		// Rectangle, so markers that have scrolled off are skipped.
		if( ! panel.getPlotBounds().contains( xPos, yPos - 1 ) ) return;
		int y0 = (int) Math.round( yPos - 5.0 );
		int y1 = (int) Math.round( yPos + 5.0 );
		if( isLeft ) {
			int x0 = (int) Math.round( xPos );
			int x1 = (int) Math.round( xPos - 10.0 );
			canvas.fillPolygon( new int[]{ x0, x1, x1 }, new int[]{ (int) yPos, y1, y0 }, 3 );
		} else {
			int x0 = (int) Math.round( xPos );
			int x1 = (int) Math.round( xPos + 10.0 );
			canvas.fillPolygon( new int[]{ x0, x1, x1 }, new int[]{ (int) yPos, y1, y0 }, 3 );
		}
	}
	
	
	@Override
	public Object applyDrag( Point2D beginDrag, Point2D endDrag, Object begin ) {
		// Why would this ever be false?
		assert filled;
		
		SpectrumView graph = getDataSet();
		GraphSettings chart = getChart();
		FourierSpectrum fid = chart.getSpectrum();
		RangeHit result = null;
		
		// shortcircuit if the fid doesn't exist or dragging is disabled
		if( fid == null || ! chart.isInteractive() ) return null;
		
		// compute the information about this drag sequence
		int index = -1;
		double offset = 0;
		boolean upper;
		if( begin == null ) {
			// this is a new drag
			// identify which range is being dragged, and whether it's the upper or lower edge
			double begX = graph.screenToDataValue( beginDrag.getX(), true );
			// Assumes at least one range is not null; otherwise index is -1 and get fails.
			index = indexNear( begX );
			assert index != -1;
			DoubleRange r = (DoubleRange) ranges.get( index );
			double value = r.nearestEndpoint( begX );
			// The "upper" flag is true when the grabbed end is the lower value; dragRange and
			// moveRange keep this same meaning, so it must not be flipped in one place only.
			upper = value == r.getLower().doubleValue();
			// compute the offset from begX to the edge of the identified ranges
			offset = graph.dataToScreenValue( value, true ) - beginDrag.getX();
		} else {
			// we've been dragging a specific endpoint and it remains the same
			RangeHit prevHit = (RangeHit) begin;
			// store the pixel and ppm offsets
			index = prevHit.index;
			offset = prevHit.offset;
			upper = prevHit.upper;
		}
		// create our info object
		RangeHit hit = new RangeHit( index, offset, upper, begin == null );
		// drag the relevant edge
		dragRange( endDrag, hit );
		// remember this ppm/pixel position for the next drag
		result = hit;
		
		return result;
	}
	
	
	private int indexNear( double ppm ) {
		double minDist = Double.MAX_VALUE;
		int index = -1;
		
		if( ranges != null ) {
			for( int i = 0; i < ranges.size(); i++ ) {
				DoubleRange r = (DoubleRange) ranges.get( i );
				if( r != null ) {
					double dist = Math.abs( ppm - r.nearestEndpoint( ppm ) );
					if( dist < minDist ) {
						minDist = dist;
						index = i;
					}
				}
			}
		}
		
		return index;
	}
	
	
	private void dragRange( Point2D endDrag, RangeHit origHit ) {
		// sanity check
		if( endDrag == null || origHit == null )
			throw new IllegalArgumentException();
		
		// find the left and right side of the plot panel's displayed range
		Rectangle frame = getDataSet().getPlotBounds();
		double screenLeft = frame.x;
		// Right edge is the last pixel column inside the plot, hence width minus 1.
		double screenRight = frame.x + frame.width - 1;
		// clamp the dragged position to the displayed range
		double screenX = Math.max( Math.min( endDrag.getX() + origHit.offset, screenRight ), screenLeft );
		// retrieve the original position of the endpoint
		int index = origHit.index;
		assert index != -1;
		DoubleRange r = (DoubleRange) ranges.get( index );
		double screenMin = getDataSet().dataToScreenValue( r.getLower().doubleValue(), true );
		double screenMax = getDataSet().dataToScreenValue( r.getUpper().doubleValue(), true );
		// figure out which endpoint is being dragged and it's pixel baseline
		double start = origHit.upper ? screenMin : screenMax;
		
		// stop dragging if we've crossed the other edge
		if( origHit.upper ) {
			// The end cannot pass the other end of the same range, so the range never turns inside
			// out.
			if( screenX > screenMax ) screenX = screenMax;
		} else {
			if( screenX < screenMin ) screenX = screenMin;
		}
		
		// moveRange gets a pixel delta from the end's current spot, not from where the drag began,
		// because ranges are re-read on each step.
		if( screenX != start ) {
			moveRange( index, screenX - start, origHit.upper, origHit.fresh );
		}
	}
	
	
	protected void setFillColor( Color c ) {
		if( c != null && ! c.equals( fillColor ) ) {
			fillColor = c;
			halfFillColor = ImageUtils.withOpacity( fillColor, 0.4f );
			getFrame().repaint();
		}
	}
	
	
	@Override
	public void mouseEntered( MouseEvent e ) {
		super.mouseEntered( e );
		getFrame().repaint( outline.getBounds() );
	}
	
	
	@Override
	public void mouseExited( MouseEvent e ) {
		super.mouseExited( e );
		getFrame().repaint( outline.getBounds() );
	}
	
	
	@Override
	public void mouseReleased( MouseEvent e ) {
		super.mouseReleased( e );
		getFrame().repaint();
	}
	
	
	protected void setRanges( List ranges ) {
		if( ranges == null ) ranges = Collections.emptyList();
		// Equal contents skip the copy, the outline rebuild and the repaint.
		if( ! ranges.equals( this.ranges ) ) {
			// smartly set the ranges
			this.ranges.clear();
			this.ranges.addAll( ranges );
			dirty = true;
			// trigger repaint immediately
			getDataSet().repaint();
		}
	}
	
	
	protected abstract void moveRange( int rangeId, double xOffset, boolean leftEdge, boolean newMove );
	
	
	private final void rebuildOutline() {
		outline.reset();
		// Starts the path at the origin so closePath has a current point even when no box is
		// added.
		outline.moveTo( 0, 0 );
		
		// Pads each arrow's hit box by 8 pixels on every side so small arrows are easy to grab.
		final int fudge = 8;
		
		SpectrumView graph = getDataSet();
		Rectangle frame = graph.getPlotBounds();
		for( int i = 0; i < ranges.size(); i++ ) {
			DoubleRange range = (DoubleRange) ranges.get( i );
			if( range != null ) {
				double arrowMin, arrowMax;
				
				double maxY = graph.getPlotBounds().getMaxY();
				double yMin = maxY - 5;
				double yMax = maxY + 5;
				double xMin, xMax;
				
				xMin = graph.dataToScreenValue( range.getLower().doubleValue(), true );
				// Lower arrow points left: its box spans 10 pixels left of the endpoint, matching
				// drawMarker.
				xMax = xMin - 10;
				arrowMin = xMin;
				arrowMax = xMax;
				
				if( frame.contains( xMin, maxY - 1 ) ) {
					outline.moveTo( arrowMax - fudge, yMin - fudge );
					outline.lineTo( arrowMin + fudge, yMin - fudge );
					outline.lineTo( arrowMin + fudge, yMax + fudge );
					outline.lineTo( arrowMax - fudge, yMax + fudge );
				}
				
				xMin = graph.dataToScreenValue( range.getUpper().doubleValue(), true );
				xMax = xMin + 10;
				arrowMin = xMin;
				arrowMax = xMax;
				
				if( frame.contains( xMin, maxY - 1 ) ) {
					outline.moveTo( arrowMin - fudge, yMin - fudge );
					outline.lineTo( arrowMax + fudge, yMin - fudge );
					outline.lineTo( arrowMax + fudge, yMax + fudge );
					outline.lineTo( arrowMin - fudge, yMax + fudge );
				}
			}
			
			// Closes the last subpath once per range, even when the range is null.
			outline.closePath();
		}
		
		dirty = false;
	}
	
}
