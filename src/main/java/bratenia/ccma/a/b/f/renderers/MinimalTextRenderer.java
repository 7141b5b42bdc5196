package bratenia.ccma.a.b.f.renderers;

import java.awt.Component;

import javax.swing.JTable;

/**
 * A Renderer for text table cell values which are shown on minimal rows as well.
 */
public class MinimalTextRenderer extends BaseLabelRenderer
{
	public MinimalTextRenderer()
	{
		// True, so text also shows on rows styled MINIMAL.
		super(true);
	}
	
	/**
	 * Format the value as a string.
	 */
	@Override public String formatValue(JTable table, Object value)
	{
		return value.toString();
	}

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
