package bratenia.ccma.lrtable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JTable;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.a.b.f.renderers.BooleanRenderer;

/**
 * A formatter for a check box in the table.
 */
final class StarCellRenderer extends BooleanRenderer {
	private final StarCheckBox checkBox;

	public StarCellRenderer() {
		this.checkBox = new StarCheckBox();
		setLayout(new BorderLayout());
		add(checkBox, BorderLayout.CENTER);
	}

	/**
	 * Return the renderer.
	 * 
	 * @param table The parent container.
	 * @param value The value to display.
	 * @param isSelected True if the cell is to be rendered with the selection highlighted;
	 *          false otherwise.
	 * @param hasFocus If true, render cell appropriately.
	 * @param row The row index of the cell being drawn when the table is rendering.
	 * @param column The column index of the cell being drawn when the table is
	 *          rendering.
	 * @return The renderer component.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		prepareRenderer(checkBox, table, isSelected, row, column);
		// A null cell is shown as not starred.
		boolean starred = value == null ? false : ((Boolean) value).booleanValue();
		checkBox.setSelected(starred);
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	/**
	 * A check box that uses custom star icons instead of the standard swing check box icons.
	 */
	static class StarCheckBox extends JCheckBox {
		private static final ImageIcon starIcon;
		private static final ImageIcon notStarIcon;
		private static final ImageIcon pressedNotStarIcon;
		private static final ImageIcon pressedStarIcon;

		static {
			starIcon = IconLoader.load("/graphics/icons/profiler/lrtable/14x14/starred.png");
			notStarIcon = IconLoader.load("/graphics/icons/profiler/lrtable/14x14/not.starred.png");
			// Pressed icons are two pixels smaller than the normal ones, so a press looks like the
			// star sinks in.
			pressedNotStarIcon = IconLoader.scale(notStarIcon, notStarIcon.getIconHeight() - 2);
			pressedStarIcon = IconLoader.scale(starIcon, starIcon.getIconHeight() - 2);
		}

		StarCheckBox() {
			setHorizontalAlignment(CENTER);

			setIcon(notStarIcon);

			setSelectedIcon(starIcon);
		}

		/**
		 * @param flag
		 * @see javax.swing.JCheckBox#setSelected(boolean)
		 */
		@Override
		public void setSelected(boolean flag) {
			// The pressed icon follows the current state, so pressing shows a shrunken version of
			// what is already shown.
			if (flag) {
				setPressedIcon(pressedStarIcon);
			} else {
				setPressedIcon(pressedNotStarIcon);
			}
			super.setSelected(flag);
		}
	}
}
