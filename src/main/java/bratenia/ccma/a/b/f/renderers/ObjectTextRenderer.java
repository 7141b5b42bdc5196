package bratenia.ccma.a.b.f.renderers;

import javax.swing.JTable;

/**
 * A Renderer for table columns with text values that are objects and not strings.
 */
public class ObjectTextRenderer extends BaseLabelRenderer
{
	public ObjectTextRenderer()
	{
		super(false);
	}
	
	/**
	 * Format the value using its string representation.
	 */
	@Override public String formatValue(JTable table, Object value)
	{
		// Only reached for non-null values; the base cellText and render paths turn null into
		// empty text first.
		return value.toString();
	}
}
