/*
 * Shows Boolean cells as the true or false text from the messages class.
 */
package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.b.columns.ConfigurableTable;

/** 
 * Renderer to format a <tt>Boolean</tt> value as a string.
 */
public class BooleanRenderer extends TooltipTableCellRenderer 
{
	@Override
	public String cellText(ConfigurableTable table, Object value, int row, int column)
	{
		// Null and non-Boolean values fall through to the superclass text, which is the empty
		// string.
		if (value instanceof Boolean)
		{
			return (Boolean) value
					? CommonMessages.lrtableTrueRenderString$
					: CommonMessages.lrtableFalseRenderString$;
		}
		return super.cellText(table, value, row, column);
	}
}
