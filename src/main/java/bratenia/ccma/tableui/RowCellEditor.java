package bratenia.ccma.tableui;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.table.render.ComponentCellEditor;
import bratenia.ccma.ui.compoundset.CompoundSetCellRenderer.ErrorOverlayIcon;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Implements the compound set row editor.
 * <p>The editor consists of an icon that represents the type of the set
 * and a field to modify the set name.</p>
 */
final class RowCellEditor extends ComponentCellEditor {

	private final JLabel iconLabel;

	private final StringField valueField;

	/**
	 * Initializes a newly created RowCellEditor object.
	 */
	RowCellEditor() {
		iconLabel = new JLabel();
		// The field starts with a single space rather than an empty value; the real name is set in
		// getTableCellEditorComponent before each edit.
		valueField = new StringField(" ");

		setLayout(new GridBagLayout());

		// add the set icon
		final GridBagConstraints labelLayout = new GridBagConstraints();
		iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		add(iconLabel, labelLayout);

		// add the set name field
		labelLayout.fill = GridBagConstraints.HORIZONTAL;
		labelLayout.weightx = 1;
		labelLayout.weighty = 1;
		labelLayout.insets = new Insets(0,0,0,3);
		add(valueField, labelLayout);

		valueField.setOpaque(true);
		final Insets insets = valueField.getMargin();
		// The left padding of the name field reuses the label's icon-text gap so the text sits
		// where a plain label would place it beside the icon.
		final int left = iconLabel.getIconTextGap();
		valueField.setBorder(BorderFactory.createEmptyBorder(
				insets.top, left, insets.bottom, insets.right));
		installEditor(valueField);
	}

	@Override
	public Object getCellEditorValue() {
		// Only a valid field value may be committed; with assertions disabled the value is
		// returned unchecked.
		assert valueField.isStatusValid();
		return valueField.getStringValue();
	}

	/**
	 * Determines if an object can be edited based on the event that caused the
	 * process. Only allow mouse clicks if the click location is over the editable text.
	 *
	 * @param event an EventObject indicating the event
	 * @return true for a double click, for a press over the text of the row that
	 *         was last pressed, or for an event of <code>null</code>; false in all other cases
	 *
	 */
	@Override
	public boolean isCellEditable(EventObject event) {
		boolean editable = false;
		if (event instanceof MouseEvent) {
			final MouseEvent mouseEvent = (MouseEvent) event;
			// Only a press counts toward a click on the selected row; releases and clicks do not.
			final boolean actionPerformed = mouseEvent.getID() == MouseEvent.MOUSE_PRESSED;
			boolean isRowSelected = false;
			Object src = mouseEvent.getSource();
			if (src instanceof SetTable) {
				final SetTable table = (SetTable)src;
				final int rowClick = table.rowAtPoint(mouseEvent.getPoint());
				// getPressedRow() returns the row last recorded by the table's own press listener, so
				// rowClick and selectedRow match only when this press lands on the same row as the
				// one before it.
				final int selectedRow = table.getPressedRow();
				isRowSelected = selectedRow == rowClick && actionPerformed;
			}
			// A double click anywhere in the cell starts editing; a single press starts it only
			// over the name text of the row pressed last.
			editable = mouseEvent.getClickCount() >= 2
					|| isRowSelected && isClickOnText(mouseEvent);
		} else if (event == null) {
			// A null event comes from a programmatic edit request, which is always allowed.
			editable = true;
		}
		return editable;
	}

	@Override
	public boolean shouldSelectCell(EventObject event) {
		// Returning true lets the table still move the selection when an edit starts.
		return true;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int col) {
		CompoundSet compoundSet = (CompoundSet)value;
		valueField.setStringValue(compoundSet.getName());

		ImageIcon icon = compoundSet.getIcon(true);
		// A set with a non-null description gets the error overlay drawn on its icon.
		if (compoundSet.getDescription() != null) {
			icon = new ErrorOverlayIcon(icon.getImage());
		}
		iconLabel.setIcon(icon);
		Component field = super.getTableCellEditorComponent(table, value, selected, row, col);
		applyFocusBorder(table, selected, false, row, col);
		return field;
	}

	/**
	 * Returns true if a given mouse event occurred on the text area.
	 *
	 * @param event MouseEvent
	 * @return boolean true if a mouse event occurred on the text area
	 */
	private boolean isClickOnText(MouseEvent event) {
		boolean onText = false;
		Object src = event.getSource();
		if (event.getID() == MouseEvent.MOUSE_PRESSED && src instanceof JTable) {
			final JTable table = (JTable)src;
			final int row = table.rowAtPoint(event.getPoint());
			final int col = table.columnAtPoint(event.getPoint());
			if (row >= 0 && col >= 0) {
				final CompoundSet compoundSet = (CompoundSet)table.getValueAt(row, col);
				final Point p = convertEventPoint(valueField, event);
				// The hit area starts at the field's left border inset, the icon-text gap set in
				// the constructor.
				final int border = valueField.getBorder().getBorderInsets(valueField).left;
				final FontMetrics fm = table.getFontMetrics(table.getFont());
				// The width is measured with the table's font, so the hit area follows the table
				// font rather than the field font.
				int textWidth = fm.stringWidth(compoundSet.getName());
				// A 3-pixel slack on each side widens the target; with a border of 4 and text 60
				// wide, x must lie strictly between 1 and 67.
				onText = p.getX() > border - 3 && p.getX() < border + textWidth + 3;
			}
		}
		return onText;
	}
}
