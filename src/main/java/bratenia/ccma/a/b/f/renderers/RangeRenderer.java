/*
 * Shows pH range cells as one formatted value when the range has zero length, or as lower and
 * upper filled into a range pattern otherwise. Both ends go through the pH format fetched at
 * construction.
 */
package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.application.formats.PhFormat;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.util.range.DoubleRange;

import java.math.BigDecimal;
import java.text.Format;

import javax.swing.JTable;

/**
 * A Renderer for table columns with pH range values.
 */
public class RangeRenderer extends BaseLabelRenderer
{
	private final Format formatter;

	public RangeRenderer()
	{
		super(false);
		this.formatter = PhFormat.getFormat();
	}
	
	@Override public String formatValue(JTable table, Object value)
	{
		DoubleRange pHRange =  (DoubleRange) value;
		String text;
		// A range such as 7 to 7 has zero length and shows only the formatted upper value; 6.5 to
		// 7 uses the range pattern with lower first, then upper.
		if (pHRange.exactLength().equals(BigDecimal.ZERO))
			text = formatter.format(pHRange.getUpper());
		else 
		{
			String upper = formatter.format(pHRange.getUpper());
			String lower = formatter.format(pHRange.getLower());
			text = CommonMessages.printf(CommonMessages.lrtablePHRangeFormat$, lower, upper);
		}
		return text;
	}
}
