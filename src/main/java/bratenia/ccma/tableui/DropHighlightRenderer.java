package bratenia.ccma.tableui;

import bratenia.ccma.ui.compoundset.CompoundSetCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

/**
 * Class responsible for indicating which compound set the columns will be
 * imported into when a compound set drag and drop operation is performed.
 *
 */
final class DropHighlightRenderer extends CompoundSetCellRenderer {

	/**
	 * Grey with alpha 50 of 255, so the highlight tints the row without hiding its content.
	 */
	private static final Color dropHighlightColor = new Color(128, 128, 128, 50);

	/**
	 * Returns the component for the specified cell, applying highlighting as necessary.
	 * @param table {@link JTable} where the component is added
	 * @param value data object to associate with component
	 * @param selected specifies if component is currently selected
	 * @param hasFocus specifies if the component has current focus, (and is therefore editable)
	 * @param row row index of the cell container
	 * @param col column index of the cell container
	 * @return {@link Component} configured for specified data
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean selected, boolean hasFocus, int row, int col) {
		// The background is reset on each call because renderers are reused; otherwise the
		// highlight would stay on rows after the drop moves.
		setBackground(null);
		Component comp = super.getTableCellRendererComponent(
				table, value, selected, hasFocus, row, col);
		JTable.DropLocation dropLocation = table.getDropLocation();
		boolean isDrop = dropLocation != null
				&& dropLocation.getRow() == row;
		if (isDrop) {
			// Opacity must be on or the translucent background would not be painted.
			setOpaque(true);
			setBackground(dropHighlightColor);
		}
		return comp;
	}
}
