/*
 * Formats cell values with the display format obtained when the renderer is constructed.
 */
package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.application.formats.DisplayFormat;

import java.text.Format;

import javax.swing.JTable;

/**
 * A Renderer for table cells with formatted values.
 */
public class FormatRenderer extends BaseLabelRenderer
{
	private final Format formatter;

	public FormatRenderer()
	{
		super(false);
		// Fetched once here and then used for every cell this renderer draws.
		this.formatter = DisplayFormat.getFormat();
	}
	
	@Override public String formatValue(JTable table, Object value)
	{
		return formatter.format(value);
	}
}
