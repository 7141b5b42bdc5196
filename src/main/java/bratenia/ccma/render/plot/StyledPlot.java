/*
 * Provides shared styling and painting for plots whose geometry comes from the subclass's
 * createPath. updateStyle turns the line colour, style flags and fill level into a stroke plus
 * draw, fill and alternate-fill colours. Each setter restyles or repaints only when its value
 * actually changes. paint fills the path when a fill level is set, then strokes it unless HIDDEN
 * is set. getShape returns the path only while the outline is shown and the plot is visible.
 */
package bratenia.ccma.render.plot;

import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.util.ImageUtils;
import bratenia.util.OperatingSystem;

import com.google.common.collect.ImmutableSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.EnumSet;
import java.util.Set;

public abstract class StyledPlot extends PlotComponentState {

	//--------------------------------- NESTED CLASSES -----------------------------------

	public enum StyleFlag {
		/**
		 * DASHED uses a 3-on, 6-off dash pattern. THICK widens the stroke by 1.25. ALPHA draws the
		 * line at 0.4 opacity. HIDDEN skips the line but not the fill.
		 */
		DASHED, THICK, ALPHA, HIDDEN
	}
	/**
	 * Each level pairs a primary alpha, used for the alternate fill colour, with a secondary
	 * alpha, used for the normal fill. The 1.0 values of NONE never reach a fill, because paint
	 * skips filling at NONE.
	 */
	public enum FillLevel {
		NONE (1.0f,1.0f),
		LIGHT_ALPHA (0.05f,0.02f),
		MED_ALPHA (0.08f,0.06f),
		HEAVY_ALPHA (0.25f,0.15f);

		private float primaryAlpha;
		private float secondaryAlpha;

		FillLevel(float primaryAlpha, float secondaryAlpha) {
			this.primaryAlpha = primaryAlpha;
			this.secondaryAlpha = secondaryAlpha;
		}//end FillLevel()

		public float getPrimaryAlpha() {
			return primaryAlpha;
		}//end getPrimaryAlpha()

		public float getSecondaryAlpha() {
			return secondaryAlpha;
		}//end getSecondaryAlpha()
	}

	//--------------------------------- FIELDS -------------------------------------------

	private static final float strokeScale;
	private boolean visible = true;
	private Set styles = EnumSet.noneOf(StyleFlag.class);
	private FillLevel fillLevel = FillLevel.NONE;
	private boolean filled = false;
	private boolean showOutline = false;
	private Color lineColor = Color.BLACK;
	private Color drawColor = Color.BLACK;
	private Color fillColor = Color.BLACK;
	private Color fillAltColor = Color.BLACK;
	private BasicStroke stroke = new BasicStroke();

	//--------------------------------- INITIALIZERS -------------------------------------

	static {
		// Stroke widths are scaled by 1.1 on Mac and 0.88 elsewhere. For example, a THICK line is
		// 1.1 × 1.25 = 1.375 wide on Mac and 0.88 × 1.25 = 1.1 elsewhere.
		strokeScale = OperatingSystem.isMac() ? 1.1f : 0.88f;
	}//end static

	//--------------------------------- CONSTRUCTORS -------------------------------------

	protected StyledPlot(final GraphViewBase model) {
		super(model);
		// setLineColor restyles only when the view colour differs from the default black.
		// updateStyle is therefore called again below, so the stroke and colours are built in
		// every case.
		setLineColor(model.getSpectrumView().getForeground());
		updateStyle();
	}//end StyledPlot()

	public void dispose() {

	}//end dispose()

	//--------------------------------- PUBLIC METHODS -----------------------------------

	abstract GeneralPath createPath();

	/**
	 * The setter always repaints on a change, including when hiding, so a hidden plot is cleared
	 * from the canvas. repaintIfShown would skip that repaint.
	 */
	public final void setVisible(final boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			getCanvas().repaint();
		}//end if
	}//end setVisible()

	public final boolean isShown() {
		return visible;
	}//end isShown()

	public final void setLineColor(final Color color) {
		if ((color != null) && !color.equals(lineColor)) {
			lineColor = color;
			updateStyle();
			repaintIfShown();
		}//end if
	}//end setLineColor()

	public final void setFillLevel(final FillLevel level) {
		// A null level is treated as NONE, which turns filling off instead of being rejected.
		final FillLevel newLevel = (level == null) ? FillLevel.NONE : level;
		if (!newLevel.equals(fillLevel)) {
			fillLevel = newLevel;
			updateStyle();
			repaintIfShown();
		}//end if
	}//end setFillLevel()

	public final FillLevel getFillLevel() {
		return fillLevel;
	}//end getFillLevel()

	public final void setStyles(final StyleFlag ...styles) {
		// A null array gives an empty set, and repeated flags collapse in the EnumSet. The result
		// is stored as an immutable copy, so callers of getStyles cannot change it.
		final StyleFlag[] valid = (styles == null) ? new StyleFlag[0] : styles;
		final Set newSet = EnumSet.noneOf(StyleFlag.class);
		for (final StyleFlag style : valid) {
			newSet.add(style);
		}//end for
		// Comparing as sets means the order of flags does not matter. For example, (THICK, DASHED)
		// equals the stored (DASHED, THICK) and causes no restyle.
		if (!newSet.equals(this.styles)) {
			this.styles = ImmutableSet.copyOf(newSet);
			updateStyle();
			repaintIfShown();
		}//end if
	}//end setStyles()

	public final Set getStyles() {
		return styles;
	}//end getStyles()

	/**
	 * This flag and the filled flag are read only at paint and shape time, so their setters
	 * repaint without calling updateStyle.
	 */
	public final void setShowOutline(boolean showOut) {
		if (this.showOutline != showOut) {
			showOutline = showOut;
			repaintIfShown();
		}//end if
	}//end setShowOutline()

	public final boolean isShowOutline() {
		return showOutline;
	}//end isShowOutline()

	public final void setFilled(boolean filled) {
		if (this.filled != filled) {
			this.filled = filled;
			repaintIfShown();
		}//end if
	}//end setFilled()

	@Override
	public void mouseEntered(final MouseEvent e) {
		// Enter and exit repaint the shown plot, so paint's choice of fill colour, which depends
		// on isCurrent, is drawn again.
		super.mouseEntered(e);
		repaintIfShown();
	}//end mouseEntered()

	@Override
	public void mouseExited(final MouseEvent e) {
		super.mouseExited(e);
		repaintIfShown();
	}//end mouseExited()

	@Override
	public boolean isVisible() {
		return isShown();
	}//end isVisible()

	@Override
	public Object applyDrag(final Point2D start, final Point2D finish, final Object ignore) {
		// Dragging has no effect here: null is returned for any start and finish.
		return null;
	}//end applyDrag()

	@Override
	public Shape getShape() {
		if (showOutline && isVisible()) {
			return createPath();
		} else {
			return EMPTY_BOUNDS;
		}//end else
	}//end getShape()

	@Override
	public void paint(final Graphics2D g) {
		g.setStroke(stroke);
		final FillLevel level = getFillLevel();
		// The fill is drawn before the line so the line stays on top. The alternate colour is used
		// only while the plot is current and filled; for MED_ALPHA that means alpha 0.08 instead
		// of 0.06.
		if (!FillLevel.NONE.equals(level)) {
			if (isCurrent() && filled) {
				g.setColor(fillAltColor);
			} else {
				g.setColor(fillColor);
			}//end else
			g.fill(createPath());
		}//end if
		if (!getStyles().contains(StyleFlag.HIDDEN)) {
			g.setColor(drawColor);
			g.draw(createPath());
		}//end if
	}//end paint()

	//--------------------------------- PRIVATE/PACKAGE METHODS --------------------------

	private void repaintIfShown() {
		// A hidden plot skips the repaint, since nothing of it is on screen to update.
		if (isShown()) {
			getCanvas().repaint();
		}//end if
	}//end repaintIfShown()

	protected void updateStyle() {
		assert lineColor != null;
		final Set flags = getStyles();
		final float width = strokeScale * (flags.contains(StyleFlag.THICK) ? 1.25f : 1f);
		final float[] array = flags.contains(StyleFlag.DASHED) ? new float[]{3f, 6f} : null;
		// End cap, join, miter limit and dash phase are carried over from the previous stroke, so
		// only the width and the dash pattern change.
		stroke = new BasicStroke(width, stroke.getEndCap(), stroke.getLineJoin(),
				stroke.getMiterLimit(), array, stroke.getDashPhase());
		// ALPHA lowers only the line colour. Both fill colours are taken from the full line colour
		// with the level's alphas; HEAVY_ALPHA, for example, gives 0.15 for the normal fill and
		// 0.25 for the alternate.
		drawColor = flags.contains(StyleFlag.ALPHA) ? ImageUtils.withOpacity(lineColor, 0.4f) : lineColor;
		final FillLevel level = getFillLevel();
		fillColor = ImageUtils.withOpacity(lineColor, level.getSecondaryAlpha());
		fillAltColor = ImageUtils.withOpacity(lineColor, level.getPrimaryAlpha());
	}//end updateStyle()

}//end StyledPlot
