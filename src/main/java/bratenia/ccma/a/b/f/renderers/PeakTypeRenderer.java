package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.a.b.columns.ConfigurableTable;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * A Renderer for table columns containing peak or region type values.
 */
public final class PeakTypeRenderer extends BaseLabelRenderer
{
	public PeakTypeRenderer()
	{
		// True, so the type also shows on rows styled MINIMAL.
		super(true);
		setAlignment(SwingConstants.CENTER);
	}
	
	/**
	 * Format the type value as the peak or region type text.
	 */
	@Override protected String formatValue(JTable table, Object value)
	{
		// The value must be a non-null Boolean: true shows the peak text, false the region text.
		return ((Boolean)value).booleanValue()
				? CommonMessages.lrtablePeakTypeRenderString$
				: CommonMessages.lrtableRegionTypeRenderString$;
	}
	
	/**
	 * Format the type tooltip for the peak or region type.
	 */
	@Override protected String tooltipText(ConfigurableTable table, Object value, int row, int column)
	{
		// Unboxing here throws on a null value, unlike the base tooltip, which returns null.
		Boolean peak = (Boolean)value;
		String tooltip = "";
		if (peak)
			tooltip = CommonMessages.printf(CommonMessages.lrtableTypeToolTipText$, CommonMessages.lrtablePeakTypeRenderString$);
		else if (!peak)
			tooltip = CommonMessages.printf(CommonMessages.lrtableTypeToolTipText$, CommonMessages.lrtableRegionTypeRenderString$);
		return tooltip;
	}
}
