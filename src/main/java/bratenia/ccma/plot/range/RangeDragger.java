/*
 * Turns mouse drags on a row of ranges into new range lists. zoneAt and indexAt classify a screen
 * point as a range's left handle, right handle, interior or outside, and applyDrag then shifts one
 * edge or the whole range by the horizontal delta. The first drag step passes a null context, and
 * each call returns an index-and-zone array that the caller hands back on later steps, so a drag
 * stays bound to the range and edge it started on. dragMode and userInitiated hold drag values
 * only while setValues runs, and applyRanges reports them to subclasses.
 */
package bratenia.ccma.plot.range;

import bratenia.ccma.a.b.panel.RegistryBoundRow;
import bratenia.ccma.canvas.interaction.GraphPanel;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.ui.CursorFactory;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract {@link RegistryBoundRow} for a row of {@link DoubleRange} items.
 * This identifies left and right edges of each range for dragging and resizing.
 */
public abstract class RangeDragger extends RegistryBoundRow {

	/**
	 * Where a point falls relative to one range's hit rectangle; the edge handles take priority
	 * over INSIDE.
	 */
	private static enum HitZone { INSIDE, LEFT_EDGE, RIGHT_EDGE, OUTSIDE }

	/**
	 * DRAG_MOVE and DRAG_RESIZE are reported only while applyDrag writes values; PROGRAMMATIC
	 * covers every other change.
	 */
	public static enum DragMode { DRAG_MOVE, DRAG_RESIZE, PROGRAMMATIC }

	/** True if all ranges should be moved in parallel. */
	private boolean linked = false;
	/** False while a drag continues past its first step; true otherwise. */
	private boolean userInitiated = true;

	private DragMode dragMode = DragMode.PROGRAMMATIC;

	/* ========================================================================================
	 * CONSTRUCTORS
	 */

	/**
	 * Constructor.
	 *
	 * @param source
	 */
	public RangeDragger(final GraphViewBase source) {
		super(source);
	}

	/* ========================================================================================
	 * PUBLIC METHODS
	 */

	/**{@inheritDoc} */
    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Set whether all ranges should be translated simultaneously.
     *
     * @param newLinked
     */
    public final void setLinked(final boolean newLinked) {
    	this.linked = newLinked;
    }

	/* ========================================================================================
	 * ABSTRACT AND SPECIALIZED METHODS
	 */

	/**
	 * Apply this new set of ranges.
	 *
	 * @param ranges
	 * @param userInitiated 
	 * @param dragType 
	 */
	protected abstract void applyRanges(final List<DoubleRange> ranges, boolean userInitiated, DragMode dragType);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void onValuesChanged(final List<DoubleRange> values) {
		// Passes on the flags that applyDrag sets around setValues; outside a drag they read true
		// and PROGRAMMATIC.
		this.applyRanges(values, userInitiated, dragMode);
	}

	@Override
    public Object applyDrag(final Point2D current, final Point2D next, final Object context) {
        int index;
        HitZone zone;
        // A null context marks the first step, so the range and zone are hit-tested only here and
        // then kept fixed even if the pointer leaves the range.
        if (context == null) {
        	index = this.indexAt(current);
        	zone = this.zoneAt(current, index);
        } else {
        	Object[] ctx = (Object[])context;
        	index = (Integer)ctx[0];
        	zone = (HitZone)ctx[1];
        }

        // Nothing was hit, but the array is still returned so that later steps using this context
        // also do nothing.
        if (index == -1 || zone == HitZone.OUTSIDE) {
            return new Object[] { index, zone };
        }

        DoubleRange range = getValues().get(index);
        double lower = range.getLower();
        double upper = range.getUpper();
        SpectrumView sv = this.getDataSet();
        sv.screenToData(current);
        sv.screenToData(next);
        // The delta is read after screenToData has been applied to both points, so it is taken
        // from the converted coordinates.
        double xDelta = next.getX() - current.getX();

        switch (zone) {
        case LEFT_EDGE:
        	lower += xDelta;
        	// Dragging a left edge past the right one swaps the zone for later steps; for example,
        	// [10, 20] with a delta of 15 gives lower 25 and RIGHT_EDGE.
        	if (lower > upper) {
        		zone = HitZone.RIGHT_EDGE;
        	}
        	break;
        case RIGHT_EDGE:
        	upper += xDelta;
        	if (upper < lower) {
        		zone = HitZone.LEFT_EDGE;
        	}
        	break;
        // OUTSIDE never reaches this switch because of the early return.
        case INSIDE:
        	lower += xDelta;
        	upper += xDelta;
        }

        LinkedList<DoubleRange> newRanges = Lists.newLinkedList(this.getValues());
        DoubleRange newRange = new DoubleRange(lower, upper); 
        newRanges.set(index, newRange);

        // Handle linked case
		if (this.linked && zone == HitZone.INSIDE) {
			int n = newRanges.size();
			for (int i = 0; i < n; ++i) {
				if (i != index) {
					DoubleRange r = newRanges.get(i);
					newRanges.set(i, new DoubleRange(r.getLower() + xDelta, r.getUpper() + xDelta));
				}
			}
		}

		// Apply dragging
        try {
        	// userInitiated is true only on the first step; the finally block restores the
        	// defaults even if setValues throws.
        	userInitiated = context == null;
        	dragMode = zone == HitZone.INSIDE ? DragMode.DRAG_MOVE : DragMode.DRAG_RESIZE;
        	this.setValues(newRanges);
        } finally {
        	userInitiated = true;
        	dragMode = DragMode.PROGRAMMATIC;
        }

        return new Object[] { index, zone };
    }

    @Override
    public void updateCursor(final Point p, final GraphPanel gp) {
        // For OUTSIDE, the cursor is left unchanged.
        HitZone zone = this.zoneAt(p, this.indexAt(p));
        switch (zone) {
        case LEFT_EDGE:
        	gp.setCursor(CursorFactory.getWestResizeCursor());
        	break;
        case RIGHT_EDGE:
        	gp.setCursor(CursorFactory.getEastResizeCursor());
        	break;
        case INSIDE:
        	gp.setCursor(CursorFactory.getPlatformHandCursor());
        	break;
        case OUTSIDE:
        default: // do nothing
        }
    }

    private final static float RANGE_HANDLE_WIDTH = 10;

    private HitZone zoneAt(final Point2D p, final int index) {
        Preconditions.checkNotNull(p);
        HitZone zone = HitZone.OUTSIDE;
        List<Rectangle2D> rects = this.getBounds();
        if (index >= 0 && index < rects.size()) {
            Rectangle2D r = rects.get(index);
            if (r != null) {
            	// The left handle is tested first, so a point in both handles of a narrow
            	// rectangle counts as LEFT_EDGE; the handles lie inside the rectangle, so they
            	// must be tested before contains.
            	if (isNearLeftEdge(p, r)) {
            		zone = HitZone.LEFT_EDGE;
            	} else if (isNearRightEdge(p, r)) {
            		zone = HitZone.RIGHT_EDGE;
            	} else if (r.contains(p)) {
            		zone = HitZone.INSIDE;
            	}
            }
        }
        return zone;
    }


	private boolean isNearLeftEdge(final Point2D p, final Rectangle2D r) {
		Preconditions.checkNotNull(p);
		boolean b = false;
		if (r != null && !r.isEmpty()) {
			double x = p.getX(), y = p.getY();
			double xMin = r.getMinX(), yMin = r.getMinY(), yMax = r.getMaxY();
			// With minX 100, the handle spans x from 100 to 110 inclusive, over the rectangle's
			// full height.
			b = x >= xMin && x <= xMin + RANGE_HANDLE_WIDTH && y >= yMin && y <= yMax;
		}
		return b;
	}

	private boolean isNearRightEdge(final Point2D p, final Rectangle2D r) {
		Preconditions.checkNotNull(p);
		boolean b = false;
		if (r != null && !r.isEmpty()) {
			double x = p.getX(), y = p.getY();
			double xMax = r.getMaxX(), yMin = r.getMinY(), yMax = r.getMaxY();
			// This mirrors the left handle: with maxX 200, it spans x from 190 to 200.
			b = x <= xMax && x >= xMax - RANGE_HANDLE_WIDTH && y >= yMin && y <= yMax;
		}
		return b;
	}

}
