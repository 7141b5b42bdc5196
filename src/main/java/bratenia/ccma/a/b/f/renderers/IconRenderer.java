/*
 * Renders the icon of a ColumnHeaderIcon cell value centered in the cell, with a tooltip that
 * lists the status texts of every status in the cell's row. The tooltip is updated before the
 * focus border and renderer preparation.
 */
package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.a.b.columns.ColumnHeaderIcon;
import bratenia.ccma.a.b.columns.CompoundTableModel;
import bratenia.ccma.a.b.columns.ConfigurableTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;

public class IconRenderer extends TooltipTableCellRenderer
{
	protected final JLabel iconLabel;
	
	public IconRenderer()
	{
		// Starts with a 1x1 image icon; each render replaces it with the value's icon or null.
		iconLabel = new JLabel(new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR)));
		setLayout(new BorderLayout());
		add(iconLabel, BorderLayout.CENTER);
	}

	@Override public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		updateTooltip(table, value, row, column);
		
		applyFocusBorder(table, isSelected, hasFocus, row, column);
		prepareRenderer(this, table, isSelected, row, column);
		prepareRenderer(iconLabel, table, isSelected, row, column);
		
		// A null value clears the icon; any other type must be a ColumnHeaderIcon or the cast
		// fails.
		ColumnHeaderIcon tableCellStatus = (ColumnHeaderIcon)value;
		iconLabel.setIcon(tableCellStatus == null ? null : tableCellStatus.getIcon());
	
		return this;
	}
	
	/**
	 * Joins the texts of the status messages of the row's cells, one per line.
	 */
	@SuppressWarnings("unchecked")
	@Override protected String tooltipText(ConfigurableTable table, Object value, int row, int column)
	{
		// Requires the table's model to be a CompoundTableModel and looks the row up by model
		// index.
		CompoundTableModel model = (CompoundTableModel)table.getModel();
		int modelRow = table.convertRowIndexToModel(row);
		Set<ColumnHeaderIcon> cellStatuses = model.cellsForRow(modelRow);

		String tooltip = "";
		for (final ColumnHeaderIcon st : cellStatuses)
		{
			StatusLabel.StatusMessage regionMessage = st.getColumn();
			// Statuses with no message add nothing to the tooltip.
			if (regionMessage != null)
				tooltip += regionMessage.getText() + "\n";
		}
		// Trimming drops the last newline; a row with no messages gives the empty string.
		return tooltip.trim();
	}
	
}
