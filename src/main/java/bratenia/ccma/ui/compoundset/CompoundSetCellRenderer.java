package bratenia.ccma.ui.compoundset;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.table.render.ComponentCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Renders a compound set in a table cell: its icon and its name in a label. A set that carries
 * a description (an error) shows its icon with an error mark, and the description as tooltip.
 */
@SuppressWarnings("serial")
public class CompoundSetCellRenderer extends ComponentCellRenderer {

	/**
	 * One label serves every cell, so each render sets text, icon and tooltip again, including
	 * null values, to clear what the previous cell left.
	 */
	private final JLabel label = new JLabel();

	public CompoundSetCellRenderer() {
		setLayout(new BorderLayout());
		// 10 pixels of padding on the left and 3 on the right.
		label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 3));
		label.setOpaque(false);
		add(label, BorderLayout.CENTER);
	}

	/**
	 * @return the label that shows the set's icon and name
	 */
	protected JLabel getLabel() {
		return label;
	}

	/**
	 * @return the text shown for a set: its name; empty for none
	 */
	protected String textFor(JTable table, CompoundSet set) {
		// A missing set gives empty text rather than "null".
		return (set == null) ? "" : set.getName();
	}

	/**
	 * @return the tooltip for a cell value: the description of a set, if it has one
	 */
	protected String tooltipFor(Object value) {
		// Values that are not sets, and sets with no description, give null, which clears the
		// tooltip.
		return (value instanceof CompoundSet) ? ((CompoundSet) value).getDescription() : null;
	}

	/**
	 * @return true if the mouse is over the component within the cell
	 */
	protected boolean isRolloverAt(JComponent component, JTable table, int row, int col) {
		return isMouseOverCell(component, table, row, col);
	}

	/**
	 * Gives a check box in the cell the cell's colours, with no background of its own.
	 */
	protected void configureCheckbox(JCheckBox checkbox, JTable table, boolean selected, int row, int col) {
		prepareRenderer(checkbox, table, selected, row, col);
		checkbox.setOpaque(false);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
			boolean hasFocus, int row, int col) {
		super.getTableCellRendererComponent(table, value, selected, hasFocus, row, col);
		final CompoundSet set = (value instanceof CompoundSet) ? (CompoundSet) value : null;
		prepareRenderer(label, table, selected, row, col);
		label.setText(textFor(table, set));
		ImageIcon icon = (set == null) ? null : set.getIcon(true);
		// icon is non-null only when set is non-null, so set is safe to use here. Only sets with a
		// description get the error mark.
		if (icon != null && set.getDescription() != null) {
			icon = new ErrorOverlayIcon(icon.getImage());
		}
		label.setIcon(icon);
		final String tip = tooltipFor(value);
		label.setToolTipText(tip);
		// The tooltip is set on both the label and the renderer, so the same text shows over
		// either.
		setToolTipText(tip);
		return this;
	}

	/**
	 * An icon image with an error mark, a red dot with a white bar, in its lower right corner.
	 */
	public static class ErrorOverlayIcon extends ImageIcon {

		public ErrorOverlayIcon(Image image) {
			super(overlay(image));
		}

		private static Image overlay(Image image) {
			final ImageIcon source = new ImageIcon(image);
			// ImageIcon reports -1 for an image it could not load, and BufferedImage rejects a
			// zero or negative size, so each side is at least 1.
			final int w = Math.max(1, source.getIconWidth());
			final int h = Math.max(1, source.getIconHeight());
			final BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g = result.createGraphics();
			g.drawImage(source.getImage(), 0, 0, null);
			// For a 16 x 16 icon, d = max(6, 8) = 8: the dot covers 8 to 15 on both axes, and the
			// bar starts at x = 10, y = 11, 4 wide and 2 high. On icons smaller than 6 pixels the
			// dot extends past the top left of the image and is clipped.
			final int d = Math.max(6, Math.min(w, h) / 2);
			g.setColor(Color.RED);
			g.fillOval(w - d, h - d, d, d);
			g.setColor(Color.WHITE);
			g.fillRect(w - d + d / 4, h - d / 2 - 1, d / 2, 2);
			g.dispose();
			return result;
		}
	}
}
