/*
 * Checks DateUtils. parseDateToMillis accepts ISO instants, plain ISO days, month-name forms and
 * slash dates, and gives null for text it cannot read in full. startOfDay truncates a time to
 * local midnight. Expected values come from SimpleDateFormat and Calendar in the default zone, so
 * the checks agree in any zone.
 */
package bratenia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

    @Test
    void datesParseInTheWrittenForms() throws Exception {
        assertEquals(Long.valueOf(Instant.parse("2005-06-14T10:11:12Z").toEpochMilli()),
                DateUtils.parseDateToMillis("2005-06-14T10:11:12Z"));
        // A date with no time of day is read as local midnight, the same millis SimpleDateFormat
        // gives for it.
        final long day = new SimpleDateFormat("yyyy-MM-dd").parse("2005-06-14").getTime();
        assertEquals(Long.valueOf(day), DateUtils.parseDateToMillis("2005-06-14"));
        // The month-name inputs are made by formatting that same day: the full month in the
        // default locale, the short month in the US locale.
        assertEquals(Long.valueOf(day), DateUtils.parseDateToMillis(new SimpleDateFormat("MMMM d, yyyy").format(day)));
        assertEquals(Long.valueOf(day), DateUtils.parseDateToMillis(new SimpleDateFormat("MMM d yyyy", Locale.US).format(day)));
        assertNull(DateUtils.parseDateToMillis("not a date"));
        // Trailing text makes the whole string fail instead of parsing only its leading date; a
        // blank string fails too.
        assertNull(DateUtils.parseDateToMillis("2005-06-14 trailing"));
        assertNull(DateUtils.parseDateToMillis(" "));
    }

    /** JCAMP-DX writes ##DATE= with a two-digit year. */
    @Test
    void twoDigitYearsFallInTheRecentCentury() throws Exception {
        final SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
        // A two-digit year such as 94 maps to 1994, while a four-digit year is taken as written.
        assertEquals(Long.valueOf(iso.parse("1994-09-12").getTime()), DateUtils.parseDateToMillis("94/09/12"));
        assertEquals(Long.valueOf(iso.parse("2024-03-05").getTime()), DateUtils.parseDateToMillis("2024/03/05"));
    }

    @Test
    void startOfDayDropsTheTime() {
        final Calendar c = Calendar.getInstance();
        c.set(2010, Calendar.MARCH, 5, 17, 45, 12);
        final long start = DateUtils.startOfDay(c.getTimeInMillis());
        c.set(2010, Calendar.MARCH, 5, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        assertEquals(c.getTimeInMillis(), start);
        // startOfDay is idempotent: applying it to a midnight value returns that value.
        assertEquals(start, DateUtils.startOfDay(start));
    }
}
