/*
 * Paints one 18x18 color swatch at a fixed position and hit-tests points against it. Each paint
 * fills the color and draws a border that turns light when hovered. It then adds a check mark: a
 * dark outline under a white stroke when selected, or a faint white stroke when the color is only
 * recent. Stroke, color and rendering hints are restored afterwards, so one graphics can be shared
 * across many swatches.
 */
package bratenia.ccma.colorpicker;

import bratenia.util.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

final class ColorSwatchPainter {
	private static final Stroke highlightStroke = new BasicStroke(3.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final Color outlineColor = ImageUtils.withOpacity(Color.BLACK, 0.8f);
	private static final Color checkColor = Color.WHITE;
	private static final Stroke checkStroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final Stroke borderStroke = new BasicStroke(1f);
	private static final Color borderColor = ImageUtils.withOpacity(Color.BLACK, 0.5f);
	private static final Color hoverBorderColor = ImageUtils.withOpacity(Color.WHITE, 0.8f);
	private static final Color checkShadowColor = ImageUtils.withOpacity(checkColor, 0.3f);
	
	private final Rectangle2D outerBounds;
	private final Rectangle2D innerBounds;
	private final Path2D checkPath;

	public ColorSwatchPainter(int swatchPosX, int swatchPosY) {
		int swatchWidth = 18;
		int swatchHeight = 18;
		innerBounds = new Rectangle2D.Double(swatchPosX, swatchPosY, swatchWidth, swatchHeight);
		// The border rectangle is one pixel smaller than the fill: for a swatch at (5, 5) the fill
		// spans 5 to 23 and the border runs along 5 to 22.
		outerBounds = new Rectangle2D.Double(swatchPosX, swatchPosY, swatchWidth - 1, swatchHeight - 1);

		/* Create a path for the check mark.
		 */
		checkPath = new Path2D.Double();
		// Check offsets are relative to the swatch corner; for a swatch at (0, 0) the path runs
		// (4.5, 9.7), (6.75, 12.5), (13.5, 5.5).
		double checkPosX = 4.5;
		double checkPosY = 5.5;
		checkPath.moveTo(swatchPosX + checkPosX, swatchPosY + checkPosY + 4.2);
		checkPath.lineTo(swatchPosX + checkPosX + 2.25, swatchPosY + checkPosY + 7);
		checkPath.lineTo(swatchPosX + checkPosX + 9, swatchPosY + checkPosY);
	}
	
	void paint(Graphics2D g, Color color, boolean isSelected, boolean isHovered, boolean isRecent){
		Stroke oldStroke = g.getStroke();
		Color oldColor = g.getColor();
		RenderingHints oldHints = g.getRenderingHints();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		g.fill(innerBounds);
		// Swatches under the mouse get the 80% white border; all others get the half-opaque black
		// border.
		g.setColor(isHovered ? hoverBorderColor : borderColor);
		g.setStroke(borderStroke);
		g.draw(outerBounds);
		
		if (isSelected) {
			// The wider dark stroke goes first so the white check drawn over it keeps a dark edge.
			g.setColor(outlineColor);
			g.setStroke(highlightStroke);
			g.draw(checkPath);
			g.setColor(checkColor);
			g.setStroke(checkStroke);
			g.draw(checkPath);
		} else if (isRecent) {
			g.setColor(checkShadowColor);
			g.setStroke(checkStroke);
			g.draw(checkPath);
		}
		
		g.setStroke(oldStroke);
		g.setColor(oldColor);
		g.setRenderingHints(oldHints);
	}
	
	/**
	 * @return <code>true</code> if the inner bounds of the swatch contain the given point.
	 */
	boolean contains(Point p){
		// Hit tests use the full fill area, not the smaller border rectangle.
		return innerBounds.contains(p);
	}
}
