package bratenia.ccma.fid.jcamp;

import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes JCAMP compressed XY lines (SQZ, DIF and DUP forms) into a fixed-size array of Y values,
 * scaled by yFactor.
 */
final class JcampPointParser {

	/**
	 * Initializes an instance to parse XY data points for exactly
	 * <code>numPoints</code> samples, expecting the first point at the given
	 * location and with uniform abscissa density up to the last point.
	 * 
	 * @param numPoints
	 *            the number of points to read
	 * @param xFirst
	 *            the abscissa value for the first point
	 * @param xLast
	 *            the abscissa value for the last point
	 * @param xFactor
	 *            the divisor applied to X values
	 * @param yFactor
	 *            the multiplier applied to Y values
	 */
	JcampPointParser(int numPoints, double xFirst, double xLast, double xFactor, double yFactor) {
		// A count of 1 makes xInc divide by zero, giving NaN or infinity.
		if (numPoints <= 0) {
			throw new IllegalArgumentException();
		}
		this.values = new double[numPoints];
		// NaN marks points never read, so getValues can fill them in.
		Arrays.fill(values, Double.NaN);
		this.xFirst = xFirst;
		this.xInc = (xLast - xFirst) / (numPoints - 1);
		this.xFactor = xFactor;
		this.yFactor = yFactor;
		index = 0;
	}

	/**
	 * Parses a single line containing <em>only</em> XY data into the buffer
	 * of point data. The format of the data is not strictly checked for
	 * errors.
	 * 
	 * @param line
	 *            the line of XY data
	 */
	void parseLine(final String line) {
		List tokens = null;
		List pointData = null;
		// Any step may set aborted, which stops all later steps and every later line.
		if (!aborted) {
			tokens = tokenize(line);
		}
		if (!aborted) {
			expandDupTokens(tokens);
		}
		if (!aborted) {
			pointData = decodeDifValues(tokens);
		}
		if (!aborted && pointData.size() > 0) {
			Double xValue = (Double) pointData.remove(0);
			// The first token on a line is the X value of its first point; mismatches are ignored.
			double expectedXValue = (xFirst + xInc * index) / xFactor;
			if (!checkpointMatches(expectedXValue, xValue)) {
				// X checkpoint mismatches are tolerated
			}

			// After a line ending in a DIF run, the next line repeats the last Y value as a check,
			// so that value is consumed rather than stored.
			if (hasYCheckpoint) {
				assert (index > 0);
				Double yValue = (Double) pointData.remove(0);
				if (!checkpointMatches(values[index - 1], yValue)) {
					Log.log("Warning: Y checkpoint " + yValue + " != " + values[index - 1]);
				}
			}
			// flag the existence of a Y-checkpoint value for the next line
			if (inDifRun) {
				hasYCheckpoint = true;
			} else {
				hasYCheckpoint = false;
			}

			// store the parsed values
			for (Number npoint : (List<Number>) pointData) {
				// Extra points are logged and dropped, but index still advances so the count check
				// can report them.
				if (index >= values.length) {
					Log.log("Warning: Ignored point " + index);
					++index;
				} else {
					values[index] = npoint.doubleValue();
					++index;
				}
			}
		}
	}
	
	/**
	 * Gets the list of values stored in the parser, or <code>null</code> if the
	 * parser could not extract values from the input.
	 * 
	 * @return the values stored in the parser
	 */
	double[] getValues() {
		int blanksCount = 0;
		// Repairs run only once; afterwards, each call only rescales the stored values.
		if (!aborted && !finalized) {
			// do a few checks of correctness
			if (index != values.length) {
				Log.log("WARNING: Expected " + values.length + " points but only read " + index);
			}

			// fill in missing values
			for (int i = 0; i < values.length; i++) {
				if (Double.isNaN(values[i])) {
					// A missing first point becomes 0, a missing last point copies its neighbor,
					// and an inner point takes the midpoint of its neighbors when both are
					// present; for example, 2, NaN, 6 becomes 2, 4, 6.
					if (i == 0) {
						values[i] = 0;
					} else if (i == values.length - 1) {
						values[i] = values[i - 1];
					} else {
						if (!Double.isNaN(values[i - 1]) && !Double.isNaN(values[i + 1])) {
							values[i] = (values[i - 1] + values[i + 1]) / 2;
						} else {
							values[i] = values[i - 1];
						}
					}
					blanksCount += 1;
					assert !Double.isNaN(values[i]) : "this should not be possible";
				}
			}
			finalized = true;
		}

		double[] result = null;
		if (!aborted) {
			result = new double[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = values[i] * yFactor;
			}
		}
		if (aborted) {
			result = null;
		} else {
			if (blanksCount > 0) {
				Log.log("WARNING: JCAMP parser repaired " + blanksCount + " missing points");
			}
		}
		return result;
	}
	
	private List tokenize(final String line) {
		// a list that supports efficient removal of first element
		LinkedList result = Lists.newLinkedList();

		// fill empty comma-separated fields with '%' until none remain
		String patched1 = line;
		String patched2 = null;
		// Repeats until nothing changes, so ",,," becomes two '%' fields.
		while (!patched1.equals(patched2)) {
			patched2 = patched1;
			patched1 = patched2.replaceFirst(",\\s*,", " %,");
		}

		// then, substitute '%' in place of any '?'
		String patched3 = patched1.replaceAll("\\x3F", "%");

		// insert a space before each sign and each encoded character
		Matcher separatorMatcher = Pattern.compile("([\\x2B\\x2D\\x25@A-Za-s])").matcher(patched3);
		patched3 = separatorMatcher.replaceAll(" $0");
		// eliminate all the plus signs
		patched3 = patched3.replaceAll("\\x2B\\s*", " ");

		// eliminate the space between a minus sign and its number
		patched3 = patched3.replaceAll("\\x2D\\s*", "-");

		// tokenize the string using the delimiters
		for (String token : patched3.split("[,\\s]")) {
			token = token.trim();
			if (!"".equals(token)) {
				result.add(token);
			}
		}
		return result;
	}
	
	private void expandDupTokens(final List tokens) {
		for (int index = 0; index < tokens.size() && !aborted; index++) {
			final String dup = (String) tokens.get(index);
			// A DUP token repeats the token before it so that the total count equals the DUP
			// value; "S" stands for 1 and "s" for 9.
			if (dup.matches("[sS-Z].*")) {
				if (index == 0) {
					Log.log("Illegal location for DUP token in JCAMP file.");
					this.aborted = true;
				} else {
					final String repeated = (String) tokens.get(index - 1);
					// The number of copies is capped at the array length to limit growth.
					final int count = (int) Math.min(
							Math.round(parseValue(decodeDupCount(dup))) - 1, values.length);
					tokens.remove(index);
					for (int ix = 0; ix < count; ix++) {
						tokens.add(index + ix, repeated);
					}
				}
			}
		}
	}
	
	private List decodeDifValues(final List tokens) {
		LinkedList result = Lists.newLinkedList();
		double lastRealValue = Double.NaN;
		boolean difRun = false;
		for (final Iterator itr = tokens.iterator(); itr.hasNext() && !aborted;) {
			String pointVal = (String) itr.next();
			final boolean isSqz = pointVal.matches("[@A-Ia-i].*");
			// A DIF token is a delta from the previous value; it cannot be the first token.
			difRun = pointVal.matches("[%J-Rj-r].*");
			if (isSqz) {
				pointVal = decodeSqzValues(pointVal);
			} else if (difRun) {
				pointVal = decodeDifTokens(pointVal);
			}
			double thisValue = parseValue(pointVal);
			if (difRun) {
				if (Double.isNaN(lastRealValue)) {
					Log.log("Illegal location for DIF token in JCAMP file.");
					this.aborted = true;
				} else {
					thisValue += lastRealValue;
				}
			}
			result.add(Double.valueOf(thisValue));
			lastRealValue = thisValue;
		}
		// Only the type of the last token decides whether the next line starts with a Y
		// checkpoint.
		if (difRun) {
			inDifRun = true;
		} else {
			inDifRun = false;
		}
		return result;
	}
	
	private String decodeSqzValues(final String token) {
		final StringBuffer buf = new StringBuffer(token.length());
		char c;
		boolean upperLetter;
		boolean lowerLetter;
		for (int index = 0; index < token.length(); index++) {
			c = token.charAt(index);
			upperLetter = (c >= '@' && c <= 'I');
			lowerLetter = (c >= 'a' && c <= 'i');
			if (upperLetter) {
				c -= '@' - '0';
			} else if (lowerLetter) {
				// Lowercase letters "a" to "i" encode the digits -1 to -9.
				c -= 'a' - '1';
				buf.append('-');
			}
			// other characters are kept as they are
			buf.append(c);
		}
		return buf.toString();
	}
	
	private String decodeDifTokens(final String token) {
		final StringBuffer buf = new StringBuffer(token.length());
		char c;
		boolean upperLetter;
		boolean lowerLetter;
		for (int index = 0; index < token.length(); index++) {
			c = token.charAt(index);
			upperLetter = (c >= 'J' && c <= 'R') || c == '%';
			lowerLetter = (c >= 'j' && c <= 'r');
			if (upperLetter) {
				if (c == '%') {
					c = '0';
				} else {
					// "J" to "R" encode the deltas 1 to 9, and '%' encodes a delta of 0.
					c -= 'J' - '1';
				}
			} else if (lowerLetter) {
				c -= 'j';
				c += '1';
				buf.append('-');
			}
			// other characters are kept as they are
			buf.append(c);
		}
		return buf.toString();
	}
	
	private String decodeDupCount(final String token) {
		final StringBuffer buf = new StringBuffer(token.length());
		char c;
		boolean upperLetter;
		boolean lowerLetter;
		for (int ix = 0; ix < token.length(); ix++) {
			c = token.charAt(ix);
			upperLetter = (c >= 'S' && c <= 'Z');
			lowerLetter = (c == 's');
			if (upperLetter) {
				c -= 'S' - '1';
			} else if (lowerLetter) {
				c = '9';
			}
			buf.append(c);
		}
		return buf.toString();
	}
	
	private double parseValue(final String token) {
		double value = 0;
		try {
			value = Double.parseDouble(token);
		} catch (NumberFormatException e) {
			Log.log("ERROR: couldn't parse xy data point: " + token);
			this.aborted = true;
		}
		// Catches a parsed infinity, which could otherwise pass as a number.
		if (value > Double.MAX_VALUE) {
			Log.log("ERROR: xy data contains too large a value: " + token);
			this.aborted = true;
		}
		return value;
	}
	
	private boolean checkpointMatches(final double checkPoint, final double brukerPoint) {
		final String checkpointStr = Double.toString(checkPoint);
		// Only the first four characters of the string form are compared, so the match is coarse;
		// for example, 12.34 and 12.39 match.
		final String beginStr = checkpointStr.substring(0, Math.min(4, checkpointStr.length()));
		return Double.toString(brukerPoint).startsWith(beginStr);
	}
	
	/**
	 * The storage for the result.
	 */
	private final double[] values;
	
	/** The abscissa value for the first value in the parser's data array (values). */
	private final double xFirst;
	
	/** The value increment from one value to the next. */
	private final double xInc;
	
	/** A divisor for X locations within the vector. */
	private final double xFactor;
	
	/** A multiplier for Y values within the vector. */
	private final double yFactor;
	
	/** The current index within the parser's data vector (values). */
	private int index = -1;
	
	/**
	 * Boolean set <code>true</code> if the last value parsed was within a
	 * Difference run.
	 */
	private boolean inDifRun = false;
	
	/**
	 * Boolean set <code>true</code> if the current data contains the
	 * first checkpoint of a Y value.
	 */
	private boolean hasYCheckpoint = false;
	
	/**
	 * A flag indicating the parser has encountered some error and is in an
	 * undefined state.
	 */
	private boolean aborted = false;
	
	/**
	 * A flag indicating <code>getValues()</code> has already been called.
	 */
	private boolean finalized = false;
}
