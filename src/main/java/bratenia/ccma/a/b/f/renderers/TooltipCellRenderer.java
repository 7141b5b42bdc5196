package bratenia.ccma.a.b.f.renderers;

import java.awt.Component;

import javax.swing.JTable;

/**
 * A Renderer for table column values. Values are set as tooltips as well.
 */
public final class TooltipCellRenderer extends BaseLabelRenderer
{
	public TooltipCellRenderer()
	{
		super(false);
	}
	
	/**
	 * Update the tooltip for the cell before rendering it.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The tooltip is updated here and again in the inherited render method, so this call
		// repeats the same update.
		updateTooltip(table, value, row, column);
		return super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);
	}
}
