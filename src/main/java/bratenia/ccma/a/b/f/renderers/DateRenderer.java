/*
 * Formats Date or long millisecond cell values with a pattern taken from a preference, falling
 * back to the messages date pattern. The formatter and one Date object are built once per renderer
 * and reused for every cell.
 */
package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.util.log.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;

public class DateRenderer extends BaseLabelRenderer
{
	private final DateFormat formatter;
	private final Date date;
	
	public DateRenderer(boolean showIfThreeFolder)
	{
		super(showIfThreeFolder);
		final String prefFormat = Prefs.getString("platform.compoundtable.dateformat");
		// The preference value "** use hardcoded default **" selects the messages date pattern
		// directly.
		if (!"** use hardcoded default **".equals(prefFormat))
		{
			SimpleDateFormat safe;
			try
			{
				safe = new SimpleDateFormat(prefFormat);
			}
			catch(Throwable t)
			{
				// An invalid pattern throws from SimpleDateFormat; it is logged and replaced with
				// the default pattern instead of failing the constructor.
				Log.log("Warning: bad date format: " + prefFormat);
				safe = new SimpleDateFormat(CommonMessages.lrtableDateFormat$);
			}
			formatter = safe;
		}
		else
			formatter = new SimpleDateFormat(CommonMessages.lrtableDateFormat$);
		// This one Date is overwritten on every formatValue call.
		date = new Date();
	}
	
	@Override public String formatValue(JTable table, Object value)
	{
		if (value instanceof Date)
			date.setTime(((Date)value).getTime());
		else
			date.setTime((Long)value);
		return formatter.format(date);
	}
}
