/*
 * Draws a list of X-axis ranges as shaded bands between vertical lines and exposes widened screen
 * rectangles for hit-testing. The screen geometry is cached and rebuilt in paint whenever the
 * dirty flag is set. The flag is set when setValues receives a different list and when the view
 * listener reports a range change or a close. The style setters recompute the stroke and colors
 * through updateStroke and repaint only while the renderer is visible. Subclasses learn of new
 * values through onValuesChanged, and dispose removes the listener that the constructor added.
 */
package bratenia.ccma.plot.range;

import bratenia.ccma.canvas.interaction.CanvasItem;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.util.ImageUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A multi-range widget that shows each range as a shaded band between two
 * vertical lines on the graph, marking X axis limits that can be selected or
 * dragged about.
 */
public abstract class RangeRenderer extends PlotComponentState {

	/** Kind of lines to draw */
	public static enum LineStyle { DASHED, THICK, ALPHA, HIDDEN };

	/** Opacity level to render the range fills, from none to heavy. */
	public static enum AlphaLevel {
		/**
		 * baseAlpha sets the hover fill color and edgeAlpha the normal fill color; paint skips
		 * fills at NONE.
		 */
		NONE        (1.f,  1.f),
		LIGHT_ALPHA (.05f, .02f),
		MED_ALPHA   (.08f, .06f),
		HEAVY_ALPHA (.25f, .15f);

		private float baseAlpha, edgeAlpha;

		AlphaLevel( float alpha, float edge) {
			this.baseAlpha = alpha;
			this.edgeAlpha = edge;
		}

		public float getBaseAlpha() {
			return baseAlpha;
		}

		public float getEdgeAlpha() {
			return edgeAlpha;
		}

	}

	/**
	 * Scales every line width: a THICK line is 1.5 × 1.1 = 1.65 on macOS and 1.5 × 0.88 = 1.32
	 * elsewhere.
	 */
	private static final float strokeScale = OperatingSystem.isMac() ? 1.1f : 0.88f;

	private boolean visible = true;
	private Set<LineStyle> styles = EnumSet.noneOf(LineStyle.class);
	private AlphaLevel alphaLevel = AlphaLevel.MED_ALPHA;
	private boolean highlighted = false;
	private boolean showShape = true;

	private Color baseColor    = Color.BLACK;
	private Color lineColor    = Color.BLACK;
	private Color fillColor    = Color.BLACK;
	private Color hoverColor   = Color.BLACK;
	private BasicStroke stroke = new BasicStroke();

	/**
	 * Replaced with an immutable copy on each change, so the list that getValues returns cannot be
	 * altered.
	 */
	private ImmutableList<DoubleRange> values = ImmutableList.<DoubleRange>of();

	private Shape shape = CanvasItem.EMPTY_BOUNDS;
	private ImmutableList<Rectangle2D> bounds = ImmutableList.<Rectangle2D>of();
	private ImmutableList<Rectangle2D> fillRects = ImmutableList.<Rectangle2D>of();
	private final List<Line2D> startLines = new ArrayList<Line2D>();
	private final List<Line2D> endLines = new ArrayList<Line2D>();

	/**
	 * Starts true so the first paint builds the geometry; until a paint runs, bounds and indexAt
	 * still reflect the previous values.
	 */
	private boolean dirty = true;

	private GraphViewListener listener = null;

	/* ========================================================================================
	 * CONSTRUCTORS
	 */

	/**
	 * Constructor.
	 *
	 * @param view
	 */
	public RangeRenderer(final GraphViewBase view) {
		super(view);
		this.setBaseColor(view.getModel().getForeground());
		this.updateStroke();
		this.attachListener();
	}

	/* ========================================================================================
	 * PUBLIC METHODS
	 */


	/*****************
	 * GENERAL
	 */

	/** Releases the listener registered on the view. */
	public void dispose() {
		this.detachListener();
	}

	/*****************
	 * DATA
	 */

	private void attachListener() {
		final SpectrumView view = this.getDataSet();
		// Only a view close and a view-range change mark the geometry stale, and both ask the view
		// to repaint.
		listener = new EmptyGraphListener() {
			@Override
			public void onClose() {
				dirty = true;
				view.repaint();
			}

			@Override
			public void onRangeChanged(final ViewBox source) {
				dirty = true;
				view.repaint();
			}
		};
		view.addListener(listener);
	}

	private void detachListener() {
		SpectrumView source = this.getDataSet();
		source.removeListener(listener);
	}

	/**
	 * Every cache is cleared first, so an empty value list leaves no lines, no fills and no hit
	 * area.
	 */
	private void rebuildGeometry() {
		startLines.clear();
		endLines.clear();
		fillRects = ImmutableList.<Rectangle2D>of();
		bounds = ImmutableList.<Rectangle2D>of();
		shape = CanvasItem.EMPTY_BOUNDS;

		if (!values.isEmpty()) {
			SpectrumView view = this.getDataSet();
			Rectangle2D viewRect = view.getPlotBounds();
			double yMin = viewRect.getY();
			double yMax = yMin + viewRect.getHeight();

			List<Rectangle2D> lFillRects = new LinkedList<Rectangle2D>();
			List<Rectangle2D> lBounds = new LinkedList<Rectangle2D>();

			for (DoubleRange range : this.values) {
				// Null ranges are skipped and get no geometry.
				if (range != null) {
					double x1 = view.dataToScreenValue(range.getLower(), true);
					double x2 = view.dataToScreenValue(range.getUpper(), true);
					// A non-point range widens by one pixel on each side: screen x 100 and 150
					// give lines at 99 and 151 and a fill 52 wide and one pixel shorter than the
					// plot. Using min and max makes the order of the ends irrelevant.
					double xMin = Math.min(x1, x2) + (range.isPoint() ? 0 : -1);
					double xMax = Math.max(x1, x2) + (range.isPoint() ? 0 : +1);

					startLines.add(new Line2D.Double(xMin, yMin, xMin, yMax));
					endLines.add(new Line2D.Double(xMax, yMin, xMax, yMax));
					Rectangle2D fr = new Rectangle2D.Double(xMin, yMin, xMax - xMin, yMax - yMin - 1);
					lFillRects.add(fr);

					// The hit bounds add 5 more on each side, so the example becomes x 94 with
					// width 62.
					Rectangle2D b = new Rectangle2D.Double(fr.getMinX() - 5, fr.getMinY(), fr.getWidth() + 10, fr.getHeight());
					lBounds.add(b);
				}

				this.fillRects = ImmutableList.copyOf(lFillRects);
				this.bounds = ImmutableList.copyOf(lBounds);
			}

			// The item's shape is all the hit rectangles appended into one path.
			if (!bounds.isEmpty()) {
				Path2D path = new Path2D.Double();
				for (Rectangle2D b : bounds) {
					path.append(b, false);
				}
				shape = path;
			}
		}

		dirty = false;
	}

	/**
	 * Set the ranges to which this renderer responds.
	 *
	 * @param newValues
	 */
	protected final void setValues(final List<DoubleRange> newValues) {
		// Null is treated as an empty list, and an equal list changes nothing and fires no
		// callback.
		List<DoubleRange> nv = (newValues != null) ? newValues : ImmutableList.<DoubleRange>of();
		if (!values.equals(nv)) {
			values = ImmutableList.copyOf(nv);
			shape = CanvasItem.EMPTY_BOUNDS;
			dirty = true;
			this.getDataSet().repaint();
			// The callback runs before the geometry is rebuilt, so getBounds still holds the old
			// rectangles while it runs.
			this.onValuesChanged(values);
		}
	}

	/**
	 * Values currently displayed.
	 *
	 * @return
	 */
	protected final List<DoubleRange> getValues() {
		return this.values;
	}

	/**
	 * Hit-test bounds of each range, widened on both sides.
	 *
	 * @return
	 */
	protected final List<Rectangle2D> getBounds() {
		return this.bounds;
	}

	/**
	 * Notify sub classes that the selected values for this renderer have changed.
	 *
	 * @param values
	 */
	protected abstract void onValuesChanged(final List<DoubleRange> values);

	/**
	 * Determine which item in this {@link PlotComponentState} would respond to a click at the
	 * given point. Returns -1 if none does.
	 *
	 * @param p
	 */
	public final int indexAt(final Point2D p) {
		int result = -1;

		// Rectangles are scanned in order, so where hit bounds overlap the earlier range wins.
		for (int i = 0; i < this.bounds.size(); ++i) {
			if (this.bounds.get(i).contains(p)) {
				result = i;
				break;
			}
		}

		return result;
	}

	/*****************
	 * RENDERING
	 *
	 */

	/**
	 * Set whether this renderer is visible.
	 *
	 * @param newVisible
	 */
	public final void setVisible(final boolean newVisible) {
		if (this.visible != newVisible) {
			this.visible = newVisible;
			// Repaints on both transitions, unlike the style setters, so hiding the renderer also
			// erases it.
			this.getCanvas().repaint();
		}
	}

	/**
	 * Returns true if this {@link PlotComponentState} is visible.
	 */
	public final boolean isVisible2() {
		return this.visible;
	}

	/**
	 * Set the color from which the line, fill and hover colors are derived.
	 *
	 * @param color
	 */
	public final void setBaseColor(final Color color) {
		Preconditions.checkNotNull(color);
		this.baseColor = color;
		updateStroke();
		this.repaintIfVisible();
	}
	
	public final void setAlphaLevel(final AlphaLevel level) {
		// Null maps to NONE, which turns the fills off.
		AlphaLevel l = (level == null) ? AlphaLevel.NONE : level;
		if (!l.equals(this.alphaLevel)) {
			this.alphaLevel = l;
			updateStroke();
			this.repaintIfVisible();
		}
	}
	
	public final AlphaLevel getAlphaLevel() {
		return this.alphaLevel;
	}

    public final void setStyles(LineStyle... newStyles) {
    	// Null means no styles, duplicates collapse in the set, and the stored copy is immutable.
    	if (newStyles == null) {
    		newStyles = new LineStyle[0];
    	}
    	Set<LineStyle> s = EnumSet.noneOf(LineStyle.class);
    	for (LineStyle ls : newStyles) {
    		s.add(ls);
    	}
    	if (!s.equals(this.styles)) {
	    	this.styles = ImmutableSet.<LineStyle>copyOf(s);
	    	updateStroke();
			this.repaintIfVisible();
    	}
    }

    public final Set<LineStyle> getStyles() {
    	return this.styles;
    }

    public final void setShowShape(final boolean isSet) {
    	if (showShape != isSet) {
    		showShape = isSet;
    		this.repaintIfVisible();
    	}
    }

    public final void setHighlighted(final boolean isSet) {
    	if (highlighted != isSet) {
    		highlighted = isSet;
    		this.repaintIfVisible();
    	}
    }

	/* ========================================================================================
	 * INTERFACE - CanvasItem
	 */

	@Override
	public void mouseEntered(final MouseEvent ev) {
		// Repaints so that paint re-checks isCurrent, which decides whether the hover color is
		// used.
		super.mouseEntered(ev);
		this.repaintIfVisible();
	}

	@Override
	public void mouseExited(final MouseEvent ev) {
		super.mouseExited(ev);
		this.repaintIfVisible();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isVisible() {
		return isVisible2();
	}

	/** {@inheritDoc} */
	@Override
	public Shape getShape() {
		// Returns empty bounds while the shape is switched off or the renderer is hidden.
		return (showShape && this.isVisible()) ? shape : CanvasItem.EMPTY_BOUNDS;
	}

	/**
	 * Paint the ranges in display coordinates.
	 *
	 * @param g
	 */
	@Override
	public void paint(final Graphics2D g) {

		// Screen positions depend on the current plot bounds, so stale geometry is rebuilt before
		// drawing.
		if (dirty) {
			this.rebuildGeometry();
		}

		if (!this.values.isEmpty()) {
			g.setStroke(stroke);

			final AlphaLevel level = this.getAlphaLevel();
			if (!AlphaLevel.NONE.equals(level)) {
				// The hover color is used only when the item is current and highlighted is set.
				if (this.isCurrent() && highlighted) {
					g.setColor(hoverColor);
				} else {
					g.setColor(fillColor);
				}
				for (Rectangle2D r : fillRects) {
					g.fill(r);
				}
			}

			// HIDDEN suppresses the lines but not the fills.
			final boolean isVisible = !this.getStyles().contains(LineStyle.HIDDEN);
			if (isVisible) {
				g.setColor(lineColor);
				for (Line2D l : startLines) {
					g.draw(l);
				}
				for (Line2D l : endLines) {
					g.draw(l);
				}
			}
		}
	}


    /* ========================================================================================
     * PRIVATE METHODS
     */


	private void repaintIfVisible() {
		if (this.isVisible2()) {
			this.getCanvas().repaint();
		}
	}

	/**
	 * Derives the stroke and all three colors from baseColor, styles and alphaLevel, so each
	 * setter that changes one of these calls it.
	 */
	private void updateStroke() {
		assert baseColor != null;

		//
		// determine line style and weight
		//

		Set<LineStyle> styles = this.getStyles();
		float width = styles.contains(LineStyle.THICK) ? 1.5f : 1.0f;
		width *= strokeScale;
		// Dashes draw 3 units and then skip 6.
		float[] dash = styles.contains(LineStyle.DASHED) ? new float[] {3f, 6f} : null;

		// Cap, join, miter limit and dash phase carry over from the previous stroke, so only the
		// width and the dash pattern change.
		stroke =
				new BasicStroke
				(
						width,
						stroke.getEndCap(),
						stroke.getLineJoin(),
                        stroke.getMiterLimit(),
                        dash,
                        stroke.getDashPhase()
				);

		// The ALPHA style draws lines at 40% of the base color's opacity.
		lineColor = styles.contains(LineStyle.ALPHA) ? ImageUtils.withOpacity(baseColor, 0.4f) : baseColor;

		final AlphaLevel level = this.getAlphaLevel();
		fillColor = ImageUtils.withOpacity(baseColor, level.getEdgeAlpha());
		hoverColor = ImageUtils.withOpacity(baseColor, level.getBaseAlpha());

	}

}
