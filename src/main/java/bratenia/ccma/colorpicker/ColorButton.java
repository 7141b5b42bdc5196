package bratenia.ccma.colorpicker;

import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.desktop.UiHelper;
import bratenia.util.GuiUtils;
import bratenia.util.ImageUtils;

import com.google.common.base.Preconditions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A JButton-like dropdown button that shows a color selection menu and
 * custom color dialogs.
 *
 */
public class ColorButton extends JPanel {
	/**
	 * Half-opaque black, shared by the outer line border and the outline of the dropdown arrow.
	 */
	private static final Color borderColor = ImageUtils.withOpacity(Color.BLACK, .5f);
	
	private static final BasicStroke markStroke = new BasicStroke(1.5f);
	private static final Color whiteColor = Color.WHITE;
	private static final Color disabledWhiteColor = ImageUtils.getAdjustedColor(whiteColor);
	private static final Color highlightColor = ImageUtils.withOpacity(Color.RED, .25f);
	private static final Color disabledHighlightColor = ImageUtils.getAdjustedColor(highlightColor);

	/**
	 * Stops for the radial hover shade: 11% black at the arrow's center fading to 2% black at the
	 * edge.
	 */
	private static final float[] gradientFractions = new float[] { 0f, 1f };
	private static final Color[] gradientColors = new Color[] { 
		ImageUtils.withOpacity(Color.BLACK, .11f),
		ImageUtils.withOpacity(Color.BLACK, .02f)
	};
	
	/**
	 * The popup is refilled with the menu's items each time it opens, through onAfterPopulate.
	 */
	private final ColorPopup popup = new ColorPopup();
	private final ColorPickerMenu menu = new ColorPickerMenu();
	private boolean dropdownEnabled = true;
	private Paint gradientPaint = null;
	private Path2D arrowPath = null;
	private Color customColor = null;

	// A set of listeners. These listeners are notified when
	// a new color is selected from the popup menu or when
	// a color is picked in a custom dialog.
	private final Set<ActionListener> listeners = new HashSet<ActionListener>();
	
	/**
	 * Constructs a color button using a default {@link ColorSwatchGrid}.
	 */
	public ColorButton() {
		this(Color.BLACK);
	}
	
	/**
	 * Constructs a color button with a default {@link ColorSwatchGrid}
	 * using the indicated color.
	 */
	public ColorButton(Color selectedColor) {
		Preconditions.checkNotNull(selectedColor);
		// Called before any listener is installed, so setting the start color fires nothing to
		// this button's listeners.
		setSelectedColor(selectedColor);
		// Sets the dropdown flag, letting a press open the popup.
		setDropdownEnabled(true);
		setOpaque(false);
		setBorder(BorderFactory.createLineBorder(borderColor, 1));
		installListeners();
	}
	
	/**
	 * Clears the listeners and the owner window reference of the menu.
	 */
	public void release() {
		// This also removes the menu's own item listeners, so picks stop reaching this button
		// until they are installed again.
		this.menu.clear();
	}
	
	private void installListeners() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A primary press opens the popup only while the button is enabled and the
				// dropdown flag is set.
				if (isEnabled() && isDropdownEnabled() && UiHelper.isPrimaryButtonClick(e))
					showPopup(false);
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				// Enter and exit repaint because isActive depends on the mouse position, which
				// shows or hides the arrow.
				repaint();
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				repaint();
			}
		});

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// Arrow and shade are sized from the component size, so rebuild them whenever that
				// size can change.
				updateGradient();
			}

			@Override
			public void componentResized(ComponentEvent e) {
				updateGradient();
			}
		});
		
		popup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Repaint on close so the arrow, shown while the popup is open, goes away.
				repaint();
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		
		menu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Repaint first so the new color shows before listeners react to it.
				repaint();
				fireActionPerformed();
			}
		});
	}
	
	/**
	 * Adds a listener to the button.
	 * @param l the listener to add
	 */
	public final void addActionListener(ActionListener l) {
		if (l != null)
			listeners.add(l);
	}
	
	/**
	 * Removes a listener from the button.
	 * @param l the listener to remove
	 */
	public final void removeActionListener(ActionListener l) {
		if (l != null)
			listeners.remove(l);
	}
	
	/**
	 * @return <code>true</code> when this button uses a dropdown anchor for activation
	 */
	public final boolean isDropdownEnabled() {
		return dropdownEnabled;
	}
	
	/**
	 * <p>Initially <code>true</code>; set this to <code>false</code> to keep the
	 * popup from opening when the button is pressed.
	 *
	 * @param enabled
	 *            <code>true</code> to let the button open its popup
	 */
	public final void setDropdownEnabled(boolean enabled) {
		if (dropdownEnabled != enabled) {
			dropdownEnabled = enabled;
			repaint();
		}
	}

	/**
	 * Sets whether the contained menu allows a null selection.
	 * 
	 * @param allowed
	 *        <code>true</code> when nulls should be allowed
	 */
	public final void setNullAllowed(boolean allowed) {
		menu.setNullAllowed(allowed);
	}
	
	/**
	 * Set the custom color for display on the button.
	 * 
	 * @param c
	 *        custom {@link Color} for display on the button
	 */
	public final void setCustomColor(Color c) {
		if (!GuiUtils.safeEquals(c, customColor)) {
			customColor = c;
			repaint();
		}
	}

	/**
	 * @return the selected color of the menu (may be null)
	 */
	public final Color getSelectedColor() {
		return menu.getSelectedColor();
	}
	
	/**
	 * Sets the active color selection in the button's built-in swatch grid.
	 * 
	 * @param color
	 *        color to use as the swatch grid's selected color
	 */
	public final void setSelectedColor(Color color) {
		menu.setSelectedColor(color);
	}

	/**
	 * Sets the list of recently picked colors.
	 *  
	 * @param colors
	 * 			collection of recently picked colors. Can be <code>null</code>.
	 */
	public final void setRecentColors(Collection<Color> colors) {
		menu.setRecentColors(colors);
	}

	/**
	 * @see JComponent#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension d;
		if (isPreferredSizeSet()) {
			d = super.getPreferredSize();
		} else {
			// size the button from the font ascent of a plain JLabel
			JLabel label = new JLabel();
			// Height is 1.6 times the font ascent and width 1.6 times that height; an ascent of 10
			// gives 16 high and 25 wide.
			int h = (int) (label.getFontMetrics(label.getFont()).getAscent() * 1.6);
			d = new Dimension((int) (h * 1.6), h);
		}
		return d;
	}

	protected final ColorPickerMenu getMenu() {
		return menu;
	}

	protected final boolean isPopupShowing() {
		return popup.isShowing();
	}

	protected final void showPopup(boolean alwaysActionPerformed) {
		if (alwaysActionPerformed)
			popup.setSuppressRepeat(false);
		// Opens just under the bottom inset, one pixel left of the inner edge so it lines up with
		// the border.
		popup.show(this, getInsets().left - 1, getHeight() - getInsets().bottom + 1);
		// Always turns the popup's suppress flag back on, which its constructor also sets, so the
		// false value lasts only for this show call.
		if (alwaysActionPerformed)
			popup.setSuppressRepeat(true);
	}

	protected boolean isActive() {
		// The arrow and shade show while the mouse is over the button or its popup is open.
		return isDropdownEnabled() && isEnabled() && (getMousePosition() != null || popup.isShowing());
	}

	/**
	 * @see JPanel#paintComponent(Graphics)
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean enabled = isEnabled();
		Insets i = getInsets();
		int width = getWidth() - i.right - i.left;
		int height = getHeight() - i.top - i.bottom;
		
		Color drawColor = menu.getSelectedColor();
		
		/* With no selected and no custom color, paint white with a red
		 * diagonal line.
		 */
		if (drawColor == null && customColor==null) {
			// With the menu enforcing its rules, a null selection is only possible when nulls are
			// allowed.
			assert menu.isNullAllowed() && customColor==null;
			Stroke stroke = g2d.getStroke();
			g2d.setColor(enabled ? whiteColor : disabledWhiteColor);
			g2d.fillRect(i.left, i.top, width, height);
			g2d.setColor(enabled ? highlightColor : disabledHighlightColor);
			g2d.setStroke(markStroke);
			// Goes from the top-right to the bottom-left; the x values leave out the left inset.
			g2d.drawLine(width, i.top, i.left, i.top + height - 1);
			g2d.setStroke(stroke);
		} else { // drawColor or customColor non-null
			Color paintColor = drawColor != null ? drawColor : customColor;
			assert paintColor != null;
			g2d.setColor(enabled ? paintColor : ImageUtils.getAdjustedColor(paintColor));
			g2d.fillRect(i.left, i.top, width, height);
		}

		if (isActive()) {
			// Built lazily in case paint runs before any show or resize event.
			if (arrowPath == null || gradientPaint == null)
				updateGradient();

			Paint oldPaint = g2d.getPaint();
			g2d.setPaint(gradientPaint);
			g2d.fillRect(i.left, i.top, width, height);
			g2d.setPaint(oldPaint);

			g2d.setColor(Color.WHITE);
			g2d.fill(arrowPath);
			g2d.setColor(borderColor);
			// Pure stroke control keeps the half-pixel coordinates of the arrow from being
			// snapped.
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2d.draw(arrowPath);
		}
		g2d.dispose();
	}

	private void updateGradient() {
		int width = getWidth();
		arrowPath = new Path2D.Double();
		gradientPaint = null;
		// With zero width, gradientPaint stays null and the path stays empty.
		if (width > 0) {
			// Arrow is a third of the width and two thirds that high; width 30 gives 10 by 6,
			// centered on the button.
			int arrowWidth = (int) (width * 1 / 3f);
			int arrowHeight = (int)(arrowWidth * 2/3f);
			// Shade is centered on the arrow with a radius of half the button width.
			gradientPaint = new RadialGradientPaint((width - arrowWidth) / 2f + arrowWidth / 2f, (getHeight() - arrowHeight) / 2f + arrowHeight / 2f,
					width / 2f, gradientFractions, gradientColors);
			arrowPath.moveTo((width - arrowWidth) / 2.0, (getHeight() - arrowHeight) / 2.0);
			arrowPath.lineTo((width - arrowWidth) / 2.0 + arrowWidth, (getHeight() - arrowHeight) / 2.0);
			arrowPath.lineTo((width - arrowWidth) / 2.0 + arrowWidth / 2.0, (getHeight() - arrowHeight) / 2.0 + arrowHeight);
			arrowPath.closePath();
		}
	}

	/**
	 * Notifies listeners that the menu's selected color changed.
	 */
	private void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			// A fresh event is made for each listener; this button is the source and the id is -1.
			listener.actionPerformed(new ActionEvent(this, -1, ""));
		}
	}

	private class ColorPopup extends PopupMenuBase {
		public ColorPopup() {
			// This popup turns on its own suppress flag when it is made; showPopup switches it off
			// only during a show.
			setSuppressRepeat(true);
		}

		@Override
		protected void onAfterPopulate(Component invoker, Point point) {
			menu.addItemsTo(this);
		}
	}
}
