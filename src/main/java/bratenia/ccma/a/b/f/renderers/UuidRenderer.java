package bratenia.ccma.a.b.f.renderers;

import java.util.UUID;

import javax.swing.JTable;

/**
 * A Renderer for UUID table cell values.
 */
public class UuidRenderer extends BaseLabelRenderer
{
	public UuidRenderer()
	{
		super(false);
	}
	
	/**
	 * Format the UUID value as a string.
	 */
	@Override public String formatValue(JTable table, Object value)
	{
		// The value must be a UUID, or the cast throws.
		return ((UUID)value).toString();
	}
}
