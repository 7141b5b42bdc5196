package bratenia.ccma.lrtable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;

import bratenia.ccma.table.render.ComponentCellEditor;

/**
 * The editor for a starred <tt>CheckBox</tt>. <tt>StarCellEditor</tt> saves the selected star value
 * and returns it. <tt>StarCellEditor</tt> overrides and disables row selections.
 */
final class StarCellEditor extends ComponentCellEditor {

	/**
	 * Shares the renderer's star check box type so editing looks the same as display.
	 */
	private final StarCellRenderer.StarCheckBox checkBox;

	public StarCellEditor() {
		checkBox = new StarCellRenderer.StarCheckBox();
		setLayout(new BorderLayout());
		add(checkBox, BorderLayout.CENTER);
		installEditor(checkBox);
	}

	/**
	 * Call the superclass's <tt>getTableCellEditorComponent</tt> method and additionally initialize the
	 * selected status using the value in the given cell in <code>table</code>.
	 * 
	 * @param table The <code>JTable</code> that is asking the editor to edit.
	 * @param value The value of the cell to be edited.
	 * @param isSelected True if the cell is to be rendered with highlighting.
	 * @param row The row of the cell being edited.
	 * @param column The column of the cell being edited.
	 * @return A component for editing.
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row,
			int column) {
		// Unlike the renderer, a null value is not allowed here and throws.
		checkBox.setSelected(((Boolean) value).booleanValue());
		prepareRenderer(checkBox, table, isSelected, row, column);
		Component ret = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		applyFocusBorder(table, isSelected, false, row, column);
		return ret;
	}

	/**
	 * Return the starred status.
	 * 
	 * @return The selected flag used to represent the star value.
	 */
	@Override
	public Object getCellEditorValue() {
		return checkBox.isSelected();
	}

	/**
	 * Override to completely disable row selection.
	 * 
	 * @param anEvent The event the row sent.
	 */
	@Override
	public boolean shouldSelectCell(EventObject anEvent) {
		// Clicking a star never changes the table's row selection.
		return false;
	}

}
