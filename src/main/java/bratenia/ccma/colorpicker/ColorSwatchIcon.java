/*
 * Icon for the custom-color menu item that paints a single swatch, and nothing while its color is
 * null. ColorPickerMenu sets that color only for selections outside the palette. The icon's size
 * copies a default menu item's icon, or 24x24 if there is none, and the swatch is centred in it.
 * The swatch is always drawn as selected, and as hovered while the pointer is over the component.
 */
package bratenia.ccma.colorpicker;

import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.util.GuiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

class ColorSwatchIcon implements Icon {
	private final ColorSwatchPainter swatch; 
	private final int iconWidth;
	private final int iconHeight;
	private Color color = null;
	
	ColorSwatchIcon(){
		/* Use the size of a default menu item's icon if there is one,
		 * otherwise 24x24.
		 */
		Icon iconF = new AcceleratorMenuItem().getIcon();
		if( iconF!=null ){
			iconWidth = iconF.getIconWidth();
			iconHeight = iconF.getIconHeight();
		} else {
			iconWidth = 24;
			iconHeight = 24;
		}
		// With a 24x24 icon the 18-pixel swatch sits at (3, 3).
		int x = (getIconWidth() - 18)/2;
		int y = (getIconHeight() - 18)/2;
		swatch = new ColorSwatchPainter(x, y);
	}
	
	void setColor(Color c){ 
		if(!GuiUtils.safeEquals(c, color)) color = c;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {	
		if( color==null ) return;
		
		// hovered when the mouse pointer is inside the component
		boolean isHovered = false;
		PointerInfo info = MouseInfo.getPointerInfo();
		if( c!=null && info!=null ){
			Point p = info.getLocation();
			SwingUtilities.convertPointFromScreen(p, c);
			if( c.contains(p) ) isHovered = true;
		}
		
		// The painter's coordinates are relative to the icon, so the graphics is shifted to the
		// icon's position and then shifted back.
		g.translate(x,y);
		swatch.paint((Graphics2D)g, color, true, isHovered, false);
		g.translate(0-x,0-y);
	}

	@Override
	public int getIconHeight() {
		return iconHeight;
	}

	@Override
	public int getIconWidth() {
		return iconWidth;
	}
}
