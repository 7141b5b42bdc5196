package bratenia.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for dates held as milliseconds since the epoch, in the local time zone.
 */
public final class DateUtils {

    /**
     * The written date forms that {@link #parseDateToMillis(String)} reads besides ISO 8601: the
     * program's own "MMMM d, yyyy", JCAMP-DX and Varian forms, and Date.toString.
     */
    private static final String[] PATTERNS = {
        "MMMM d, yyyy", "MMM d, yyyy", "MMM d yyyy", "yyyy/MM/dd HH:mm:ssZ", "yyyy/MM/dd HH:mm:ss",
        "yy/MM/dd", "yyyy/MM/dd", "dd-MMM-yyyy", "EEE MMM d HH:mm:ss zzz yyyy",
    };

    private DateUtils() {
    }

    /**
     * @return the first millisecond of the local day that holds the time
     */
    public static long startOfDay(long millis) {
        // Uses the default time zone, so the same millis can start a different day on another
        // machine.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // HOUR_OF_DAY is the 24-hour field; HOUR would only clear the hour within AM or PM.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * @param calendarField a {@link Calendar} field, such as Calendar.DAY_OF_YEAR
     * @param amount the amount to add to that field
     * @return the time that lies the amount from now
     */
    public static long offsetFromNow(int calendarField, int amount) {
        final Calendar calendar = Calendar.getInstance();
        // add carries into larger fields, so subtracting one day of the year on the first of
        // January lands in the previous year.
        calendar.add(calendarField, amount);
        return calendar.getTimeInMillis();
    }

    /**
     * Reads a date, with or without a time: ISO 8601, the local date forms, and the forms of
     * {@link #PATTERNS}, in this locale and in English.
     *
     * @return the time in milliseconds, or null if the text is no date
     */
    public static Long parseDateToMillis(String text) {
        if (Strings.isBlank(text)) {
            return null;
        }
        final String value = text.trim();
        try {
            // Reads only a full instant with a zone marker such as a trailing Z; the text is then
            // taken as UTC.
            return Instant.parse(value).toEpochMilli();
        } catch (DateTimeParseException e) {
            // next form
        }
        try {
            // Date and time without a zone are taken as local time.
            return LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // next form
        }
        try {
            // A date alone becomes local midnight of that day.
            return LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // next form
        }
        // The first full match wins, so a text that fits several forms takes the earliest: locale
        // styles first, then each pattern in this locale before US English.
        for (DateFormat format : formats()) {
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(value, position);
            // parse stops at the first character it cannot read, so this check makes sure no
            // trailing text was accepted.
            if (date != null && position.getIndex() == value.length()) {
                return date.getTime();
            }
        }
        return null;
    }

    private static List<DateFormat> formats() {
        // Fresh formats on every call, so setLenient and parsing never touch an instance shared
        // between callers.
        final List<DateFormat> result = new ArrayList<DateFormat>();
        for (int style : new int[] { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL }) {
            // Date-only styles in the default locale; a text with a time part does not fully match
            // these.
            result.add(DateFormat.getDateInstance(style));
        }
        for (String pattern : PATTERNS) {
            result.add(new SimpleDateFormat(pattern));
            // The US locale reads English month and day names whatever the default locale is.
            result.add(new SimpleDateFormat(pattern, Locale.US));
        }
        return result;
    }
}
