package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.table.render.ComponentCellRenderer;
import bratenia.ccma.a.b.columns.ConfigurableTable;

import java.awt.Component;

import javax.swing.JTable;

public abstract class TooltipTableCellRenderer extends ComponentCellRenderer 
{
	/** 
	 * Returns the tooltip text for the specified cell.
	 * 
	 * @param table the table whose tooltip text is sought
	 * @param value the value of the cell
	 * @param row the view-based row of the cell
	 * @param column the view-based column of the cell
	 * @return the tooltip text for the cell, null by default
	 */
	protected String tooltipText(ConfigurableTable table, Object value, int row, int column) 
	{
		// This assertion is always true; it only references every parameter and checks nothing.
		assert table != null
				|| value == null
				|| value != null
				|| row != -2
				|| column != -2;
		return null; 
	}
	
	/**
	 * Sets this renderer's tooltip to the tooltip text of the specified cell.
	 */
	protected void updateTooltip(JTable table, Object value, int row, int column)
	{
		// The table must be a ConfigurableTable, or this cast throws.
		UiHelper.updateToolTip(this, tooltipText((ConfigurableTable) table, value, row, column));
	}
	
	/**
	 * Returns the text for the specified cell.
	 * 
	 * @param table the table whose cell text is sought
	 * @param value the value of the cell
	 * @param row the view-based row of the cell
	 * @param column the view-based column of the cell
	 * @return cell text for the cell, the empty string by default
	 */
	public String cellText(ConfigurableTable table, Object value, int row, int column) 
	{
		// This assertion is always true; it only references every parameter and checks nothing.
		assert table != null
				|| value == null
				|| value != null
				|| row != -2
				|| column != -2;
		return ""; 
	}
	
	@Override public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The tooltip is set before the parent builds the component, so it reflects this cell.
		updateTooltip(table, value, row, column);
		return super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);
	}
}
