package bratenia.ccma.table.render;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Abstract base class for a cell panel. Need to extend this class with
 * implementation for a cell panel to be used in a table
 *
 */
@SuppressWarnings("serial")
public abstract class BaseCellPanel extends JPanel {

	private Color backgroundColor;
	private Color foregroundColor;

	@Override
	public void setForeground(Color c) {
		super.setForeground(c);
		foregroundColor = c;
	}

	@Override
	public void setBackground(Color c) {
		super.setBackground(c);
		backgroundColor = c;
	}

	@Override
	public void updateUI() {
		// clear the stored colors so the table's colors apply again
		super.updateUI();
		// Passing null drops the stored colors, so prepareRenderer falls back to the table's
		// colors after a look-and-feel change.
		setForeground(null);
		setBackground(null);
	}

	public void applyFocusBorder(JTable t, boolean isSelected, boolean isFocused, int row, int col) {
		if (isFocused) {
			Border border = null;

			if (isSelected) {
				border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
			}
			if (border == null) {
				border = UIManager.getBorder("Table.focusCellHighlightBorder");
			}
			setBorder(border);

			// Focus colors go through super so they are not stored as this panel's own colors and
			// do not leak into later rows.
			if (!isSelected && t.isCellEditable(row, col)) {
				Color col_ = UIManager.getColor("Table.focusCellForeground");
				if (col_ != null) {
					super.setForeground(col_);
				}
				col_ = UIManager.getColor("Table.focusCellBackground");
				if (col_ != null) {
					super.setBackground(col_);
				}
			}
		} else {
			setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		}
	}

	public void prepareRenderer(JComponent renderer, JTable table, boolean isSelected, int rowIndex, int vColIndex) {
		Color color = null;
		Color color1 = null;
		JTable.DropLocation dropLocation = table.getDropLocation();
		// A drop onto this exact cell takes priority over selection; insert-row or insert-column
		// drops do not highlight a cell.
		if (dropLocation != null && !dropLocation.isInsertRow() && !dropLocation.isInsertColumn()
				&& dropLocation.getRow() == rowIndex && dropLocation.getColumn() == vColIndex) {
			color = UIManager.getColor("Table.dropCellForeground");
			color1 = UIManager.getColor("Table.dropCellBackground");
		} else if (isSelected) {
			color = table.getSelectionForeground();
			color1 = table.getSelectionBackground();
		} else {
			color = foregroundColor != null ? foregroundColor : table.getForeground();
			color1 = backgroundColor != null ? backgroundColor : table.getBackground();
		}

		// For this panel, super is called so the per-cell colors don't overwrite the stored base
		// colors.
		if (renderer == this) {
			super.setForeground(color);
			super.setBackground(color1);
		} else {
			renderer.setForeground(color);
			renderer.setBackground(color1);
		}

		renderer.setFont(table.getFont());
		renderer.setEnabled(table.isEnabled());
	}

	/**
	 * Indicates whether the mouse is currently over the specified cell. If the component is this panel, hovering
	 * over the cell is enough; otherwise the mouse has to be over the component itself.
	 */
	public boolean isMouseOverCell(Component component, JTable table, int row, int col) {
		boolean rv = false;

		if (table instanceof InteractiveTable) {
			InteractiveTable linkTable = (InteractiveTable) table;

			if (linkTable.isHoverTracking() &&
					linkTable.getHoverRow() == row &&
					linkTable.getHoverColumn() == col) {
				Point mousePt = table.getMousePosition();

				// The panel fills the cell, so a hover on the cell is taken as a hover on the
				// panel without checking the mouse position.
				if (component == this) {
					rv = true;
				} else if (mousePt != null) {
					// map the component's location into table coordinates
					Point cellPt = table.getCellRect(row, col, false).getLocation();
					Point compPt = component.getLocation();

					// The component's location is relative to the cell, so adding the cell origin
					// gives table coordinates; e.g. cell at (100,40) and component at (5,2) map to
					// (105,42).
					Point mapped = new Point(compPt.x + cellPt.x, compPt.y + cellPt.y);
					rv = component.contains(new Point(mousePt.x - mapped.x, mousePt.y - mapped.y));
				}
			}
		}
		return rv;
	}

}
