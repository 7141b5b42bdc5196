package bratenia.ccma.wizard;

import bratenia.util.ImageUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

//
//	ArrowIcon - draws a left or right pointing arrow for use on the buttons in the wizard
//

class ArrowIcon implements Icon {
	private boolean reversed;
	public ArrowIcon(boolean reversed) {
		this.reversed = reversed;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconWidth()
	 */
	@Override
	public int getIconWidth() {
		// Five columns, one per drawn line; the height is 10 to match lines reaching up to 4
		// pixels above and below row 5.
		return 5;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconHeight()
	 */
	@Override
	public int getIconHeight() {
		return 10;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
	 */
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Color old = g.getColor();
		int centerLine = 5;
		int dx = 0;
		int dy = 0;

		g.translate(x, y);

		if(c.isEnabled()) {
			g.setColor(c.getForeground());
		} else {
			g.setColor(ImageUtils.getAdjustedColor(c.getForeground()));
		}
		// When reversed, the lines shrink from a half-height of 4 down to 0, giving a
		// right-pointing arrow; otherwise they grow from 0 to 4, pointing left.
		if ( reversed ) {
			for ( int i = 4; i >= 0; --i ) {
				g.drawLine(dx, centerLine - i, dx, centerLine + i);
				dx++;
			}
		} else {
			for ( int i = 0; i < 5; ++i ) {
				g.drawLine(dx, centerLine - i, dx, centerLine + i);
				dx++;
			}
		}
		// The translation and colour are restored so the shared Graphics is left as it was found.
		g.translate(-x, -y);
		g.setColor(old);
	}

}
