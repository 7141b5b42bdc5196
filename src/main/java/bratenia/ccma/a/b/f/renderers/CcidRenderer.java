package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.dialogs.CommonMessages;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * A Renderer for table columns containing CCID values.
 */
public class CcidRenderer extends BaseLabelRenderer
{
	public CcidRenderer()
	{
		super(false);
		setAlignment(SwingConstants.CENTER);
	}
	
	/**
	 * Format the long value as a string, or the unknown CCID text for -1.
	 */
	@Override public String formatValue(JTable table, Object value)
	{
		Long ccid = (Long) value;
		// The value must be a Long; -1 stands for an unknown CCID, matching the CCID filter's
		// rule.
		return ccid == -1
				? CommonMessages.lrtableUnknownCCIDText$
				: ccid.toString();
	}
}
