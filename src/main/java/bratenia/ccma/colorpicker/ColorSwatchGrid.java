/*
 * Draws a palette as a grid of 18-pixel swatches, five per row, that works as a Swing menu element
 * inside a popup. Each color maps to a painter holding its position. Mouse events update the
 * hovered color, and a primary-button release on a swatch selects it, notifies listeners and
 * closes the menu. Painting and hit tests subtract the same offset, which centres the grid in a
 * larger panel.
 */
package bratenia.ccma.colorpicker;

import bratenia.ccma.desktop.UiHelper;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;

/**
 * Swatch grid class that contains {@link ColorSwatchPainter} objects and manages mouse functionality.
 * Input color lists must include an entry at index 0 that is the initial color selection. 
 */
final class ColorSwatchGrid extends JPanel implements MenuElement {
	/**
	 * Keyed by color, so a color listed twice gets only one swatch, placed by its later
	 * occurrence.
	 */
	private final Map<Color, ColorSwatchPainter> swatches = Maps.newHashMap();
	private final Set<ActionListener> listeners = Sets.newHashSet();

	private Color selectedColor;
	private Color hoverColor;
	private final Set<Color> recentColors = Sets.newHashSet();

	/**
	 * Constructs a grid with the default color list.
	 */
	public ColorSwatchGrid() {
		this(UiHelper.getPalette());
	}

	/**
	 * Constructs a grid with a input color list.
	 * Requires that the color list has a first entry that can be designated as the selected swatch.
	 * @param colors the list of colors to use in the grid.
	 */
	public ColorSwatchGrid(List<Color> colors) {
		Preconditions.checkNotNull(colors);
		Preconditions.checkArgument(!colors.isEmpty());
		selectedColor = colors.get(0);
		layoutSwatches(colors);
		setOpaque(true);
		setBackground(UIManager.getColor("MenuItem.background"));		
		// Needed so the overridden processMouseEvent below receives mouse events and forwards them
		// to the menu selection manager.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		installMouseListeners();
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension d;
		if (isPreferredSizeSet()) {
			d = super.getPreferredSize();
		} else {
			d = getGridSize();
		}
		return d;
	}
	
	Color getSelectedColor() {
		return selectedColor;
	}

	/**
	 * ColorPickerMenu pushes its selection in through this method, so that call also notifies
	 * listeners when the color changes. The result says whether the color has a swatch; a color
	 * outside the palette, or null, still becomes the selection, just with no swatch checked.
	 */
	boolean selectColor(Color color) {
		if (!GuiUtils.safeEquals(color, this.selectedColor)) {
			this.selectedColor = color;
			repaint();
			fireActionPerformed();
		}
		return swatches.keySet().contains(color);
	}

	void setRecentColors(Collection<Color> colors){
		recentColors.clear();
		if( colors!=null )
			recentColors.addAll(colors);
	}

	void addActionListener(ActionListener l){
		if( l!=null )
			listeners.add(l);
	}
	
	void removeActionListener(ActionListener l){
		if( l!=null )
			listeners.remove(l);
	}
	
	private void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, ""));
		}
	}

	/**
	 * Positions step 23 pixels (an 18-pixel swatch plus a 5-pixel gap) from a 5-pixel margin and
	 * wrap after every fifth swatch: the fifth lands at (97, 5), the sixth at (5, 28).
	 */
	private void layoutSwatches(List<Color> colors) {
		swatches.clear();
		int posX = 5;
		int posY = 5;
		for (Color color : colors) {
			swatches.put(color, new ColorSwatchPainter(posX, posY));
			if (swatches.size() % 5 == 0) {
				posX = 5;
				posY += 23;
			} else {
				posX += 23;
			}
		}
	}
	
	private void installMouseListeners() {
		addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent e) {
				updateHover(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				updateHover(e.getPoint());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				updateHover(e.getPoint());
			}
		});
	}

	private void updateHover(Point point) {
		Color oldHoverColor = hoverColor;
		hoverColor = colorAt(point);
		if (!GuiUtils.safeEquals(oldHoverColor, hoverColor)) {
			repaint();
		}
	}
	
	/**
	 * Returns null for a null point or a point over a gap; offsetPoint changes the given Point in
	 * place.
	 */
	private Color colorAt(Point point) {
		Color color = null;
		if (point != null) {
			offsetPoint(point);
			for (Color swatchColor : swatches.keySet()) {
				if (swatches.get(swatchColor).contains(point)) {
					color = swatchColor;
					break;
				}
			}
		}
		return color;
	}
	
	/**
	 * Five or more swatches give width 5*18 + 6*5 = 120, and three give 3*18 + 4*5 = 74. Rows
	 * round up, so 12 swatches take 3 rows and height 3*18 + 4*5 = 74; zero swatches still count
	 * as one row.
	 */
	private Dimension getGridSize(){
		int swatchCount = swatches.size();
		// 5 swatches per row
		int width = (swatchCount>=5 ? (5) : swatchCount)*18 + (swatchCount>=5 ? 6 : swatchCount+1)*5;
		int rows = (swatchCount/5.0f)<1 ? 1 : (int)Math.ceil(swatchCount/5.0);
		int height = rows*18 + (rows + 1)*5;
		return new Dimension(width, height);
	}
	
	private void offsetPoint(Point point) {
		point.setLocation(point.x - getOffsetX(), point.y - getOffsetY());
	}
	
	/**
	 * Integer division drops an odd half pixel: a 125-wide panel around the 120-wide grid gives an
	 * offset of 2.
	 */
	private double getOffsetX() {
		int widthOfContainer = this.getWidth();
		int widthOfGrid = getGridSize().width;
		return widthOfContainer > widthOfGrid ? (widthOfContainer - widthOfGrid) / 2 : 0;
	}
	
	private double getOffsetY() {
		int heightOfContainer = this.getHeight();
		int heightOfGrid = getGridSize().height;
		return heightOfContainer > heightOfGrid ? (heightOfContainer - heightOfGrid) / 2 : 0;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.translate(getOffsetX(), getOffsetY());

		for (Color color : swatches.keySet()){
			swatches.get(color).paint(g2d, color, color.equals(selectedColor), color.equals(hoverColor), recentColors.contains(color));
		}

		g2d.dispose();
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		// The manager routes the event to menu elements, which can include the overload below, so
		// one move may reach updateHover twice; updateHover repaints only on a change.
		MenuSelectionManager.defaultManager().processMouseEvent(e);
	}

	@Override
	public void processMouseEvent(MouseEvent event, MenuElement[] path, MenuSelectionManager manager) {
		switch (event.getID()) {
		case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_EXITED:
		case MouseEvent.MOUSE_DRAGGED:
			updateHover(event.getPoint());
			break;
	
		case MouseEvent.MOUSE_ENTERED:
			manager.setSelectedPath(path);
			updateHover(event.getPoint());
			break;
	
		case MouseEvent.MOUSE_RELEASED:
			if (UiHelper.isPrimaryButtonClick(event)) {
				Color color = colorAt(event.getPoint());
				if (color != null) {
					// A release over a gap does nothing; the selected path is cleared, closing the
					// menu, only after a swatch was picked.
					selectColor(color);
					manager.clearSelectedPath();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void processKeyEvent(KeyEvent event, MenuElement[] path, MenuSelectionManager manager) {
		// do nothing, ignore key strokes
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public MenuElement[] getSubElements() {
		return new MenuElement[0];
	}

	@Override
	public void menuSelectionChanged(boolean isIncluded) {
		// getMousePosition is null once the pointer is outside, which clears the hover.
		updateHover(getMousePosition());
	}

}
