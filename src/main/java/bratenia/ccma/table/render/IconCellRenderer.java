/*
 * Renders a table cell by asking the table's saved header renderer for a component. When that
 * component is a JLabel, it adjusts the label's tooltip, icon and alignment. With an icon set, the
 * label's text is dropped and the icon is shown instead: a grayed copy when the label is disabled,
 * or the icon placed beside any icon the delegate already set. CompositeIcon draws such a pair
 * side by side.
 */
package bratenia.ccma.table.render;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import bratenia.ccma.desktop.UiHelper;
import bratenia.util.Strings;

@SuppressWarnings("serial")
public class IconCellRenderer extends DefaultTableCellRenderer {

	private boolean centerText = true;
	private boolean showTooltips = true;

	/**
	 * setEnabledIcon sets both icons together, so they are either both null or both present.
	 */
	private ImageIcon enabledIcon = null;
	private ImageIcon disabledIcon = null;

	public IconCellRenderer() {
	}

	public void setEnabledIcon(ImageIcon linkIcon) {
		if (linkIcon == null) {
			enabledIcon = null;
			disabledIcon = null;
		} else {
			enabledIcon = linkIcon;
			// The grayed copy is built once here rather than on every render.
			disabledIcon = new ImageIcon(GrayFilter.createDisabledImage(enabledIcon.getImage()));
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// The table must be an InteractiveTable; any other table fails this cast with
		// ClassCastException.
		TableCellRenderer delegate = ((InteractiveTable) table).getCustomHeader().getSavedRenderer();
		if (delegate instanceof Component) {
			((Component) delegate).setEnabled(table.isEnabled());
		}
		Component comp = delegate.getTableCellRendererComponent(
				table, value, isSelected, hasFocus, row, column);

		if (comp instanceof JLabel) {
			JLabel label = (JLabel) comp;

			if (showTooltips) {
				// Blank text leaves whatever tooltip the label already has.
				if (!Strings.isBlank(label.getText())) {
					UiHelper.updateToolTip(label, label.getText());
				}
			} else {
				UiHelper.updateToolTip(label, null);
			}

			if (enabledIcon != null && disabledIcon != null) {
				label.setText(null);
				applyIconState(label);
			}

			if (centerText) {
				if (label.getHorizontalAlignment() != SwingConstants.CENTER) {
					label.setHorizontalAlignment(SwingConstants.CENTER);
				}
			} else {
				label.setHorizontalAlignment(SwingConstants.LEADING);
			}

		}

		return comp;
	}

	/**
	 * Set the current icon on the specified label according to its enabled state and display such that it doesn't
	 * conflict with a pre-existing icon.
	 */
	private void applyIconState(JLabel label) {
		boolean labelEnabled = label.isEnabled();
		ImageIcon desiredIcon = (labelEnabled ? enabledIcon : disabledIcon);
		Icon parentIcon = label.getIcon();

		Icon updatedIcon;
		assert !(parentIcon instanceof CompositeIcon);
		assert parentIcon != desiredIcon;

		// A disabled label replaces any existing icon with the gray one instead of combining the
		// two.
		if (parentIcon == null || !labelEnabled) {
			updatedIcon = desiredIcon;
		} else {
			// When the label puts its text at the leading or left position, the composite draws
			// this renderer's icon first; otherwise the existing icon comes first.
			boolean icoOnLeadingSide =
					label.getHorizontalTextPosition() == SwingConstants.LEADING
					|| label.getHorizontalTextPosition() == SwingConstants.LEFT;

			if (icoOnLeadingSide) {
				updatedIcon = new CompositeIcon(desiredIcon, parentIcon);
			} else {
				updatedIcon = new CompositeIcon(parentIcon, desiredIcon);
			}
		}

		label.setIcon(updatedIcon);
	}

	/**
	 * Paints two icons side by side, each centered vertically.
	 */
	static class CompositeIcon implements Icon {
		private final Icon first, second;

		public CompositeIcon(Icon first, Icon second) {
			if (first == null || second == null) {
				throw new IllegalArgumentException();
			} else {
				this.first = first;
				this.second = second;
			}
		}

		public int getIconHeight() {
			return Math.max(first.getIconHeight(), second.getIconHeight());
		}

		public int getIconWidth() {
			// Width is the sum of the two widths and height the larger of the two heights, so
			// icons of 16x16 and 8x10 give 24x16.
			return first.getIconWidth() + second.getIconWidth();
		}

		public void paintIcon(Component comp, Graphics g, int x, int y) {
			int firstWidth = first.getIconWidth();
			int minHeight = getIconHeight();

			// Each icon is moved down by half the height difference: a 10-high icon in a 16-high
			// composite is drawn 3 pixels down.
			first.paintIcon(comp, g, x, y + (minHeight - first.getIconHeight()) / 2);
			second.paintIcon(comp, g, x + firstWidth, y + (minHeight - second.getIconHeight()) / 2);
		}
	}
}
