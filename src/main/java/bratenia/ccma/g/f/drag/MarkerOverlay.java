/*
 * Draws the two edge markers of the correction region, a vertical line and a small triangle at
 * center minus and plus the window, and turns drags on them into model changes. Shapes are rebuilt
 * lazily: range changes, closing and model changes set the dirty flag and repaint, and paint
 * rebuilds the shapes before drawing. A rebuild fills three views of the same geometry: shapes for
 * drawing, markerShapes mapping each kind to its hit area, and markerPath, the union of all hit
 * areas. The color comes from the processing tools preference and follows its changes.
 */
package bratenia.ccma.g.f.drag;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.view.EmptyGraphListener;
import bratenia.ccma.graph.view.GraphViewListener;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.render.base.PlotComponentState;
import bratenia.ccma.graph.zoom.ViewBox;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.canvas.interaction.GraphPanel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws the left and right edge markers of the correction region and handles dragging them.
 */
class MarkerOverlay extends PlotComponentState {
	/** Stroke used for the marker lines */
	private static final Stroke markerStroke = new BasicStroke(2.0F);

	/**
	 * Union of all marker hit rectangles, returned by getShape; it is reset on every rebuild and
	 * on dispose.
	 */
	private final GeneralPath markerPath = new GeneralPath();

	private Color color;
	/**
	 * A tree map orders its enum keys by ordinal, so markerAt tests the left triangle, right
	 * triangle, left line and right line in that order, and the first hit wins where areas
	 * overlap. An edge that is off screen maps to null.
	 */
	private final Map<MarkerKind, Shape> markerShapes = Maps.newTreeMap();
	/**
	 * Drawing shapes only; paint tells the line outlines from the filled triangles by their class.
	 */
	private final List<Shape> shapes = Lists.newArrayList();
	private final ProcessingModule module;
	/**
	 * Starts true so that the first paint builds the shapes.
	 */
	private boolean dirty = true;

	private GraphViewListener repaintListener;
	private PrefListener colorListener;

	/**
	 * Start-up and internal initialization.
	 */
	MarkerOverlay(ProcessingModule module) {
		super(module.getHost());
		this.module = module;
		updateColor();
		setLayer(92);
		registerListeners();
	}

	/**
	 * Handles closing this drawing component.
	 */
	public void dispose() {
		unregisterListeners();
		markerPath.reset();
	}

	/**
	 * Attaches listeners for model events.
	 */
	private void registerListeners() {
		repaintListener = new EmptyGraphListener() {
			@Override
			public void onClose() {
				onModelChanged();
			}
			@Override
			public void onRangeChanged(ViewBox viewBox) {
				onModelChanged();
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

	/**
	 * Removes model listeners.
	 */
	private void unregisterListeners() {
		getDataSet().removeListener(repaintListener);
		Prefs.removeListener(colorListener);
	}

	@Override
	public Shape getShape() {
		return markerPath;
	}

	@Override
	public void paint(Graphics2D g2d) {
		if (dirty)
			rebuildShapes();

		g2d.setColor(color);
		g2d.setStroke(markerStroke);

		// Lines are GeneralPath and are stroked, while triangles are Path2D.Double and are filled.
		// GeneralPath is a Path2D.Float, so the two tests never match the same shape.
		for (Shape shape : shapes) {
			if (shape instanceof GeneralPath)
				g2d.draw(shape);
			else if (shape instanceof Path2D.Double)
				g2d.fill(shape);
		}
	}

	/**
	 * Call when the model needs to be redrawn.
	 */
	void onModelChanged() {
		dirty = true;
		getCanvas().repaint();
	}

	@Override
	public void updateCursor(Point point, GraphPanel panel) {
		// Only the lines get resize cursors; a hit on a triangle or on empty space falls back to
		// the base cursor.
		MarkerKind type = markerAt(new Point2D.Double(point.getX(), point.getY()));
		if (type == MarkerKind.LEFT_LINE)
			panel.setCursor(CursorFactory.getWestResizeCursor());
		else if (type == MarkerKind.RIGHT_LINE)
			panel.setCursor(CursorFactory.getEastResizeCursor());
		else
			super.updateCursor(point, panel);
	}

	@Override
	public Object applyDrag(Point2D from, Point2D to, Object context) {
		// Both screen points are converted to data coordinates on copies, which leaves the
		// caller's points unchanged.
		SpectrumView view = module.getHost().getProcessorPipeline();
		Point2D fromValue = (Point2D) from.clone();
		view.screenToData(fromValue);
		Point2D toValue = (Point2D) to.clone();
		view.screenToData(toValue);
		// With no context, the side comes from a hit test at the press point. Returning that side
		// lets later calls of the same drag pass it back and skip the test, and applyChange gets
		// true only when context is null.
		Boolean leftMarker = context == null ? isLeftMarker(from) : (Boolean) context;
		SatelliteCorrectionTerm model = DragMath.dragAmplitude(module, fromValue, toValue, leftMarker);
		module.applyChange(model, context == null);
		return leftMarker;
	}

	/**
	 * Recalculates the shapes used to render the model.
	 */
	private void rebuildShapes() {
		// All three collections are cleared together so that hit testing and drawing never mix
		// shapes from two layouts.
		shapes.clear();
		markerShapes.clear();
		markerPath.reset();
		buildTriangles();
		buildLines();
		dirty = false;
	}

	private void updateColor() {
		int rgb = Prefs.getInt("processor.color.processingtools");
		color = new Color(rgb);
		getDataSet().repaint();
	}

	/**
	 * For each edge that is on screen, adds a filled triangle at the plot's maximum Y that points
	 * at the edge, with a 24-by-24 hit box around it. Example: a left edge at x 100 with maximum Y
	 * 300 puts the tip at (100, 300) and the base at x 92 from y 296 to 304, with a hit box from x
	 * 84 to 108 and y 288 to 312.
	 */
	private void buildTriangles() {
		SpectrumView view = getDataSet();
		SatelliteCorrectionTerm model = (SatelliteCorrectionTerm) module.getTarget();

		double center = model.getPosition();
		double halfWidth = model.getWindow();
		Rectangle rect = view.getPlotBounds();
		double left = rect.getMinX();
		double right = rect.getMaxX();
		double top = rect.getMaxY();
		final int height = 8;
		double bottom = top - 4.0D;
		double low = top + 4.0D;
		double point = view.dataToScreenValue(center - halfWidth, true);
		double shoulder = point - (double) (height * 2 / 2);
		if (!(point >= left && point <= right)) {
			markerShapes.put(MarkerKind.LEFT_TRIANGLE, null);
		} else {
			Path2D.Double leftTriangle = new Path2D.Double();
			leftTriangle.moveTo(point, top);
			leftTriangle.lineTo(shoulder, low);
			leftTriangle.lineTo(shoulder, bottom);
			leftTriangle.closePath();
			shapes.add(leftTriangle);
			Rectangle2D.Double leftMarker = new Rectangle2D.Double(
					shoulder - (double) height, bottom - (double) height,
					(double) (height * 3), low - bottom + (double) (height * 2));
			markerPath.append(leftMarker, false);
			markerShapes.put(MarkerKind.LEFT_TRIANGLE, leftMarker);
		}
		point = view.dataToScreenValue(center + halfWidth, true);
		shoulder = point + (double) (height * 2 / 2);
		if (!(point >= left && point <= right)) {
			markerShapes.put(MarkerKind.RIGHT_TRIANGLE, null);
			// The right side is built last, so returning early skips nothing else.
			return;
		}
		Path2D rightTriangle = new Path2D.Double();
		rightTriangle.moveTo(point, top);
		rightTriangle.lineTo(shoulder, low);
		rightTriangle.lineTo(shoulder, bottom);
		rightTriangle.closePath();
		shapes.add(rightTriangle);
		Rectangle2D.Double rightMarker = new Rectangle2D.Double(
				point - (double) height, bottom - (double) height,
				(double) (height * 3), low - bottom + (double) (height * 2));
		markerPath.append(rightMarker, false);
		markerShapes.put(MarkerKind.RIGHT_TRIANGLE, rightMarker);
 }

	/**
	 * For each edge that is on screen, adds a full-height vertical line that ends one pixel above
	 * the plot's maximum Y, with a 16-pixel-wide hit rectangle centered on it; an edge at x 200 is
	 * hit from x 192 to 208.
	 */
	private void buildLines() {
		SpectrumView view = getDataSet();
		SatelliteCorrectionTerm model = (SatelliteCorrectionTerm) module.getTarget();

		double center = model.getPosition();
		double halfWidth = model.getWindow();
		Rectangle rect = view.getPlotBounds();
		double left = rect.getMinX();
		double right = rect.getMaxX();
		double top = rect.getMinY();
		double bottom = rect.getMaxY();
		final int height = 8;
		double leftX = view.dataToScreenValue(center - halfWidth, true);
		if (leftX >= left && leftX <= right) {
			GeneralPath markerLeft = new GeneralPath();
			markerLeft.moveTo(leftX, top);
			markerLeft.lineTo(leftX, bottom - 1.0D);
			shapes.add(markerLeft);
			Rectangle2D.Double markerPart = new Rectangle2D.Double(leftX - (double) height,
					top, (double) (height * 2), bottom - top);
			markerPath.append(markerPart, false);
			markerShapes.put(MarkerKind.LEFT_LINE, markerPart);
		} else {
			markerShapes.put(MarkerKind.LEFT_LINE, null);
		}

		double rightX = view.dataToScreenValue(center + halfWidth, true);
		if (rightX >= left && rightX <= right) {
			GeneralPath markerRight = new GeneralPath();
			markerRight.moveTo(rightX, top);
			markerRight.lineTo(rightX, bottom - 1.0D);
			shapes.add(markerRight);
			Rectangle2D.Double markerPart = new Rectangle2D.Double(rightX - (double) height,
					top, (double) (height * 2), bottom - top);
			markerPath.append(markerPart, false);
			markerShapes.put(MarkerKind.RIGHT_LINE, markerPart);
		} else {
			markerShapes.put(MarkerKind.RIGHT_LINE, null);
		}
	}

	/**
	 * Determines the kind of marker shape under the point.
	 * @param point The point
	 * @return The marker kind, or null if none
	 */
	private MarkerKind markerAt(Point2D point) {
		MarkerKind marker = null;
		for (MarkerKind markerKind : markerShapes.keySet()) {
			Shape candidate = markerShapes.get(markerKind);
			if (candidate != null && candidate.contains(point)) {
				marker = markerKind;
				break;
			}
		}
		return marker;
	}

	private boolean isLeftMarker(Point2D point) {
		MarkerKind markerKind = markerAt(point);
		// Reached only from a drag that began on a marker, which the assertion checks. Either left
		// kind counts, so the left triangle and the left line both drag the left edge.
		assert markerKind != null;
		return markerKind == MarkerKind.LEFT_TRIANGLE || markerKind == MarkerKind.LEFT_LINE;
	}

	/**
	 * The different kinds of marker shapes supported.
	 */
	private enum MarkerKind {
		LEFT_TRIANGLE,
		RIGHT_TRIANGLE,
		LEFT_LINE,
		RIGHT_LINE
	}
}
