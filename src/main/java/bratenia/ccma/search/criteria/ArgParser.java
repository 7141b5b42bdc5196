package bratenia.ccma.search.criteria;

import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.LongRange;
import bratenia.util.range.Range;

import java.util.UUID;

/**
 * Methods for parsing string argument values. This class provides convenience
 * methods for turning strings back into the various complex types.
 */
final class ArgParser {
	
	/**
	 * Format a numeric range into a string with format x,y where x=range low, and y = range high.
	 */
	static String formatRange(final Range range) {
		// Relies on the range bounds' toString giving text that parseRange can read back, e.g. a
		// LongRange 5..9 gives "5,9".
		String low = range.getLow().toString();
		String high = range.getHigh().toString();		
		return low + "," + high;		
	}

	/**
	 * Inverse of formatRange. Exactly one comma is required; bounds are trimmed, so "1.5, 3"
	 * parses. DATE_RANGE is stored as epoch longs, so it shares the LongRange branch. Any other
	 * type returns null, and a non-numeric bound throws NumberFormatException.
	 */
	static Object parseRange(final String s, final ValueType type) {
		String[] ss = s.split(",");
		if (ss.length != 2)
			throw new IllegalArgumentException("string cannot parse to range");
		String s1 = ss[0].trim();
		String s2 = ss[1].trim();
		Range range = null;
		switch(type) {
		case DATE_RANGE:
		case LONG_RANGE:
			range = new LongRange(Long.parseLong(s1), Long.parseLong(s2));
			break;
		case DOUBLE_RANGE:
			range = new DoubleRange(Double.parseDouble(s1), Double.parseDouble(s2));
			break;
		}
		return range;
	}
	
	/**
	 * Parse failures are rethrown as IllegalArgumentException with the bad text attached, so
	 * callers catch one exception type.
	 */
	static Object parseLong(final String s) {
		Object l = null;
		try {
			l = Long.parseLong(s);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not parse string into Long: " + s, e);
		}
		return l;
	}
	
	static Object parseDouble(final String s) {
		Object d = null;
		try {
			d = Double.parseDouble(s);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not parse string into Double: " + s, e);
		}
		return d;
	}
	
	/**
	 * Accepts only the standard hyphenated UUID text form; anything else becomes
	 * IllegalArgumentException.
	 */
	static Object parseUuid(final String s) {
		Object id = null;
		try {
			id = UUID.fromString(s);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not parse string into UUID: " + s, e);
		}
		return id;
	}
}
