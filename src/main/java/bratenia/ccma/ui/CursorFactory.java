package bratenia.ccma.ui;

import bratenia.util.OperatingSystem;
import bratenia.util.log.Log;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static factory of cursors for use in UI components.
 * 
 * WARNING: this class uses a cache to memorize cursors, which is not thread-safe. Only access it from the EDT.
 * 
 */
public final class CursorFactory {

	/**
	 * Weak keys let the cached cursors go with their Color keys; a Color equal to a cached one
	 * finds the same cursor.
	 */
	private static Map cursorCache = new WeakHashMap();
	private static Cursor invisibleCursor = null;

	/**
	 * Returns the default mouse cursor.
	 * 
	 * @return the default cursor
	 */
	public static Cursor getDefaultCursor() {
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}

	/**
	 * Returns the standard text mouse cursor.
	 * 
	 * @return the standard text cursor
	 */
	public static Cursor getTextCursor() {
		return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
	}

	/**
	 * Returns the platform-appropriate 'hand' cursor.
	 * 
	 * @return the 'hand' cursor
	 */
	public static Cursor getPlatformHandCursor() {

		// Outside Mac the move cursor stands in for the hand cursor.
		if (OperatingSystem.isMac()) {
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		} else {
			return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		}

	}

	/**
	 * Returns the north resize cursor.
	 * 
	 * @return the north resize cursor
	 */
	public static Cursor getNorthResizeCursor() {
		return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
	}

	/**
	 * Returns the east resize cursor.
	 * 
	 * @return the east resize cursor
	 */
	public static Cursor getEastResizeCursor() {
		return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
	}

	/**
	 * Returns the south resize cursor.
	 * 
	 * @return the south resize cursor
	 */
	public static Cursor getSouthResizeCursor() {
		return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
	}

	/**
	 * Returns the west resize cursor.
	 * 
	 * @return the west resize cursor
	 */
	public static Cursor getWestResizeCursor() {
		return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
	}

	/**
	 * Returns the north east resize cursor.
	 * 
	 * @return the north east resize cursor
	 */
	public static Cursor getNorthEastResizeCursor() {
		return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
	}

	/**
	 * Returns the north west resize cursor.
	 * 
	 * @return the north West resize cursor
	 */
	public static Cursor getNorthWestResizeCursor() {
		return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
	}

	/**
	 * Returns the south east resize cursor.
	 * 
	 * @return the south east resize cursor
	 */
	public static Cursor getSouthEastResizeCursor() {
		return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
	}

	/**
	 * Returns the south west resize cursor.
	 * 
	 * @return the south west resize cursor
	 */
	public static Cursor getSouthWestResizeCursor() {
		return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
	}

	/**
	 * Returns a hand (for moving) cursor.
	 * 
	 * @return the hand cursor
	 */
	public static Cursor getHandCursor() {
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	/**
	 * Returns the standard "busy" cursor (hourglass on Win).
	 * 
	 * @return the standard busy cursor
	 */
	public static Cursor getWaitCursor() {
		return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	}

	/**
	 * Returns Crosshair Cursor and caches it.
	 * 
	 * WARNING: this method uses a shared cache. Only call this method from the EDT.
	 * 
	 * If the cursor can not be created, the default cursor is used instead. The cursor image has the best cursor size
	 * supported by the Toolkit.
	 * 
	 * @param color of the crosshair
	 * 
	 * @return crosshair cursor
	 */
	public static Cursor getCrosshairCursor(Color color) {
		Cursor cursor = null;

		// Headless environments get the default cursor.
		if (GraphicsEnvironment.isHeadless()) {
			// Headless runs skip both the image work and the cache.
			cursor = getDefaultCursor();
		} else {

			// fall-back color
			if (color == null) {
				color = Color.black;
			}

			// Use cursor cache to return color cursor, generating if necessary
			cursor = (Cursor) cursorCache.get(color);

			if (cursor == null) {

				// Preferred size of the crosshair
				Dimension preferredSize = new Dimension(15, 15);
				// The toolkit may return a different size, or 0 by 0 when custom cursors are
				// unsupported, which leads to the default cursor.
				Dimension actualSize = Toolkit.getDefaultToolkit().getBestCursorSize(preferredSize.width,
						preferredSize.height);;

				BufferedImage iconBuf = null;
				Graphics2D maskGfx = null;
				boolean success = true;

				if (actualSize.width <= 0 || actualSize.height <= 0 || color == null) {
					success = false;
				}

				// Create the image for the cursor
				if (success) {
					iconBuf = new BufferedImage(actualSize.width, actualSize.height, BufferedImage.TYPE_INT_ARGB);
				}

				if (success) {
					Graphics g = iconBuf.getGraphics();

					if (g instanceof Graphics2D) {
						maskGfx = (Graphics2D) g;
					} else {
						success = false;
					}

				}

				// Clear the image and prepare to draw the crosshair
				if (success) {
					// erase background with transparency
					maskGfx.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.00f));
					// Clearing one pixel past each edge makes sure no pixel is left opaque.
					maskGfx.fillRect(0, 0, Math.round(actualSize.width + 1), Math.round(actualSize.height + 1));

					// Use normal compositor for the crosshair
					maskGfx.setComposite(AlphaComposite.SrcOver);
					maskGfx.setColor(color);
				}

				// Now draw the cross-hair and save it off.
				if (success) {

					// The cross is drawn at most 15 by 15 and centered; for a 32 by 32 cursor the
					// shift is (32 - 15) / 2 = 8.5 on each axis.
					Dimension outlineSize = new Dimension(
							Math.min(preferredSize.width, actualSize.width),
							Math.min(preferredSize.height, actualSize.height));

					// Shift the cursor to where the center should be
					maskGfx
							.translate(
									(float) (actualSize.width - outlineSize.width) / 2,
									(float) (actualSize.height - outlineSize.height) / 2);

					Line2D.Double vLine = new Line2D.Double(
							outlineSize.width / 2.0,
							1,
							outlineSize.width / 2.0,
							outlineSize.height);
					Line2D.Double hLine = new Line2D.Double(1, outlineSize.height / 2.0, outlineSize.width,
							outlineSize.height / 2.0);

					// draw the cross-hair
					maskGfx.setStroke(new BasicStroke(2.0f));
					maskGfx.draw(vLine);
					maskGfx.draw(hLine);

					// The hot spot is the image center, so a 32 by 32 cursor gets the point (16,
					// 16).
					cursor = Toolkit.getDefaultToolkit().createCustomCursor(
							iconBuf,
							new Point(Math.round((float) actualSize.width / 2f), Math.round((float) actualSize.height / 2f)),
							"Colored Crosshair Cursor");

					// Clean up!
					maskGfx.dispose();
				}

				// If anything failed, fall back to the default cursor.
				else {
					Log.log("Couldn't create crosshair cursor. Using default.");
					// The fallback is cached too, so a failed color is not retried on later calls.
					cursor = new Cursor(Cursor.DEFAULT_CURSOR);
				}

				cursorCache.put(color, cursor);
			}

		}

		return cursor;
	}

	/**
	 * Returns the invisible cursor.
	 * 
	 * WARNING: this method uses a shared cache. Only call this method from the EDT.
	 * 
	 * @return the invisible cursor
	 */
	public static Cursor getInvisibleCursor() {
		Cursor cursor = invisibleCursor;

		if (cursor == null) {

			Dimension outlineSize = new Dimension(1, 1);
			BufferedImage iconBuf = null;
			Graphics2D maskGfx = null;
			boolean success = true;

			// The size is fixed at 1 by 1, so this check never fails.
			if (outlineSize.width <= 0 || outlineSize.height <= 0) {
				success = false;
			}

			// Create the image for the cursor
			if (success) {
				iconBuf = new BufferedImage(outlineSize.width, outlineSize.height, BufferedImage.TYPE_INT_ARGB);
			}

			if (success) {
				Graphics g = iconBuf.getGraphics();

				if (g instanceof Graphics2D) {
					maskGfx = (Graphics2D) g;
				} else {
					success = false;
				}

			}

			// Clear the image
			if (success) {
				// erase background with transparency
				maskGfx.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.00f));
				maskGfx.fillRect(0, 0, Math.round(outlineSize.width + 1), Math.round(outlineSize.height + 1));

				// Use normal compositor for the invisible cursor
				maskGfx.setComposite(AlphaComposite.SrcOver);
			}

			// Now create the cursor and save it off.
			if (success) {

				// A single transparent pixel with its hot spot at (0, 0).
				cursor = Toolkit.getDefaultToolkit().createCustomCursor(
						iconBuf,
						new Point(Math.round((float) 0), Math.round((float) 0)),
						"Invisible Cursor");

				// Clean up!
				maskGfx.dispose();
			}

			// If anything failed, fall back to the default cursor.
			else {
				Log.log("Couldn't create invisible cursor. Using default.");
				cursor = new Cursor(Cursor.DEFAULT_CURSOR);
			}

			// Cached once, including the fallback; later calls return it without rebuilding.
			invisibleCursor = cursor;
		}

		return cursor;
	}

}
