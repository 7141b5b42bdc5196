package bratenia.util;

import bratenia.util.file.PathUtil;

import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;

/**
 * A utility for handling strings.
 */
public final class Strings {

    /**
     * A static output buffer for formatting.
     */
    private static final StringWriter outputBuffer = new StringWriter();

    /**
     * A static writer for formatting into the static buffer.
     */
    private static final PrintWriter outputWriter = new PrintWriter(outputBuffer);

    /**
     * A shared comparator for strings considered as software versions.
     */
    private static final Comparator versionComparator = new Comparator() {

        public int compareVersionStrings(String name1, String name2) {
            return Strings.compareVersions(name1, name2);
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareVersionStrings((String) o, (String) o1);
        }
    };

    /**
     * A collator for matching strings.
     */
    private static final Collator strictCollator = Collator.getInstance();

    /**
     * A collator for grouping strings.
     */
    private static final Collator looseCollator = Collator.getInstance();

    static {
        strictCollator.setStrength(Collator.IDENTICAL);
        looseCollator.setStrength(Collator.SECONDARY);
    }

    /**
     * Format an object according to a given format string, using a shared in-memory buffer.
     *
     * @param format A format string.
     * @param args A list of args.
     * @return A formatted string, or an error marker if formatting failed.
     */
    public static String format(String format, Object... args) {
        // The buffer and writer are shared by every caller, so the lock keeps one call's output
        // from mixing into another's.
        synchronized (outputWriter) {
            String toReturn = "";
            try {
                outputWriter.printf(format, args);
                StringBuffer buffer = outputBuffer.getBuffer();
                toReturn = buffer.toString();
                // Emptying the buffer here is what stops this result from leaking into the next
                // call.
                buffer.setLength(0);
            } catch (Throwable t) {
                // Any formatting failure yields this marker instead of an exception; any partial
                // output is dropped from the buffer.
                outputBuffer.getBuffer().setLength(0);
                toReturn = "*printf args error!*";
            }
            return toReturn;
        }
    }

    /**
     * Centers text with dashes up to 80 characters length.
     *
     * @param text The text to center.
     * @return The centered text.
     */
    public static String centerWithDashes(String text) {
        return centerWithPadding(text, 80, '-');
    }

    /**
     * Centers text with a padding character up to 80 characters length.
     *
     * @param text The text to center.
     * @param padding Char to pad with.
     * @return The centered text.
     */
    public static String centerWithFill(String text, char padding) {
        return centerWithPadding(text, 80, padding);
    }

    /**
     * Centers text with padding up to length.
     *
     * @param text The text to center.
     * @param length The length to center in.
     * @param padding Padding character.
     * @return Centered text.
     */
    public static String centerWithPadding(String text, int length, char padding) {
        if (text == null) {
            text = "";
        }
        // The width left to fill; padding and text both count against it, so text longer than
        // length gets no trailing fill.
        int remainder = Math.max(0, length);
        // Left padding takes the smaller half, for example text of 5 in 80 gives 37 before and 38
        // after.
        int buffLength = Math.max(0, (length - text.length()) / 2);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buffLength; i++) {
            sb.append(padding);
            remainder--;
        }
        char[] content = text.toCharArray();
        for (char c : content) {
            sb.append(c);
            remainder--;
        }
        for (int i = 0; i < remainder; i++) {
            sb.append(padding);
        }
        return sb.toString();
    }

    /**
     * Evaluates if a string is considered "blank". That means it's either null, of size zero or
     * empty once it's been trimmed.
     *
     * @param src The string to see if it's blank.
     * @return True if the string is blank. That means null, white space, or zero size.
     */
    public static boolean isBlank(String src) {
        boolean blank = true;
        if (src != null) {
            blank = "".equals(src.trim());
        }
        return blank;
    }

    /**
     * @return true if the string is not blank; see {@link #isBlank(String)}
     */
    public static boolean isNotBlank(String src) {
        return !isBlank(src);
    }

    /**
     * Compares two objects, either of which may be null.
     *
     * @return true if both are null or they are equal
     */
    public static boolean safeEquals(Object first, Object second) {
        return (first == null) ? second == null : first.equals(second);
    }

    /**
     * Compares two strings for display order: by the grouping collator first, which ignores
     * case, then by the matching collator.
     *
     * @return negative, zero or positive as the first sorts before, with or after the second
     */
    public static int compare(String first, String second) {
        int result = looseCollator.compare(first, second);
        if (result == 0) {
            result = strictCollator.compare(first, second);
        }
        return result;
    }

    /**
     * Truncates a string to length.
     *
     * @param src Input string.
     * @param length The length to truncate the input to.
     * @return The truncated string. If the input string was < length (or null), the original
     * string is returned.
     */
    public static String truncate(String src, int length) {
        String toReturn = src;
        if (length >= 0 && src != null) {
            // Clamp so a short string is returned whole; a negative length leaves the input
            // unchanged.
            int actualLength = (src.length() >= length) ? length : src.length();
            toReturn = src.substring(0, actualLength);
        }
        return toReturn;
    }

    /**
     * Wrap a piece of text.
     *
     * @param text The input text to wrap.
     * @param maxLen The maximum length of each line.
     * @param maxLines The maximum number of wrapped lines to return.
     * @return The wrapped text.
     */
    public static String wrapText(String text, int maxLen, int maxLines) {
        if (text == null) {
            throw new IllegalArgumentException("received null argument");
        } else if (maxLen <= 0) {
            throw new IllegalArgumentException("invalid maxLength");
        } else if (text.isEmpty()) return text;

        // A maxLines of zero or less means no limit on the number of lines.
        boolean usingLines = maxLines > 0;
        String newLine = "\n";

        // Normalize the text so we are all cool with newlines.
        text = text.replaceAll(PathUtil.LINE_SEPARATOR, newLine);

        // Each pass emits one line from start; end is kept between passes so the space search
        // resumes after the last space found.
        int start = 0, end = 0, newLen = -1, leadingSpaceIndex = -1;
        int len = text.length();
        List tempList = Lists.newArrayList();
        while (start < len) {
            leadingSpaceIndex = text.indexOf(" ", end);
            newLen = text.indexOf("\n", end);
            String temp = "";
            // An existing newline wins when it fits within maxLen, and it stays at the end of the
            // emitted line.
            if (newLen >= 0 && ((newLen + 1) - start) <= maxLen) {
                end = newLen + 1;
                temp = text.substring(start, end);
                tempList.add(temp);
                start = end;
            } else if (leadingSpaceIndex >= 0) {
                // Room is left for more words, so only end moves and the search goes on from the
                // next space.
                if ((leadingSpaceIndex + 1) - start < (maxLen - 1)) {
                    end = leadingSpaceIndex + 1;
                } else if ((leadingSpaceIndex + 1) - start == (maxLen - 1)) {
                    end = leadingSpaceIndex + 1;
                    temp = text.substring(start, end);
                    if (end < len) {
                        temp += newLine;
                    }
                    tempList.add(temp);
                    start = end;
                } else {
                    // No space fit in this line, so a word longer than the line is cut hard at
                    // maxLen minus one characters, but never fewer than one.
                    if (end == start) {
                        end = Math.min(start + Math.max(1, maxLen - 1), len);
                    }
                    temp = text.substring(start, end);
                    if (end < len) {
                        temp += newLine;
                    }
                    tempList.add(temp);
                    start = end;
                }
            } else {
                // No spaces remain; the rest is emitted whole if it fits, otherwise it is cut at
                // maxLen minus one, but never fewer than one character.
                if (len - start <= maxLen) {
                    end = len;
                } else if (end == start) {
                    end = Math.min(start + Math.max(1, maxLen - 1), len);
                }
                assert (end > start);
                temp = text.substring(start, end);
                if (end < len) {
                    temp += newLine;
                }
                tempList.add(temp);
                start = end;
            }
        }
        String toReturn = "";
        String[] lines = (String[]) tempList.toArray(new String[tempList.size()]);
        for (int i = 0; i < lines.length; i++) {
            if (usingLines) {
                if (i < (maxLines - 1)) {
                    toReturn += lines[i];
                } else if (i == (maxLines - 1)) {
                    // When lines were dropped, the last allowed line is replaced by "..." rather
                    // than shown.
                    if (lines.length > maxLines) {
                        return toReturn + "...";
                    } else {
                        return toReturn + lines[i];
                    }
                }
            } else {
                toReturn += lines[i];
            }
        }

        return toReturn;
    }

    /**
     * Escapes a plain string into an HTML fragment wrapped in html tags.
     *
     * @param string input
     * @return string output
     */
    public static String toHtml(String string) {
        int i;
        char ch;
        boolean lastWasSpace;
        // A null string throws here, unlike fromHtml which returns null unchanged.
        int length = string.length();
        StringBuffer buffer = new StringBuffer(length);
        lastWasSpace = false;
        buffer.append("<html>");
        for (i = 0; i < length; i++) {
            ch = string.charAt(i);
            if (ch == ' ') {
                // Runs of spaces alternate plain spaces and non-breaking entities so HTML does not
                // collapse them.
                if (lastWasSpace) {
                    lastWasSpace = false;
                    buffer.append("&nbsp;");
                } else {
                    lastWasSpace = true;
                    buffer.append(' ');
                }
            } else {
                lastWasSpace = false;
                if (ch == '"') {
                    buffer.append("&quot;");
                } else if (ch == '&') {
                    buffer.append("&amp;");
                } else if (ch == '<') {
                    buffer.append("&lt;");
                } else if (ch == '>') {
                    buffer.append("&gt;");
                } else if (ch == '\t') {
                    buffer.append("&nbsp;&nbsp;&nbsp;");
                } else if (ch == '\n') {
                    buffer.append("<br>");
                } else if (ch == '/') {
                    buffer.append("&#47;");
                } else {
                    int ci = 0xffff & ch;
                    // Characters from 160 up become numeric entities, for example 233 is written
                    // as &#233;.
                    if (ci < 160) buffer.append(ch);
                    else {
                        buffer.append("&#");
                        buffer.append(new Integer(ci).toString());
                        buffer.append(';');
                    }
                }
            }
        }
        buffer.append("</html>");
        return buffer.toString();
    }

    /**
     * Converts an HTML string back to plain text. Strings not starting with an html tag are
     * returned unchanged.
     *
     * @param string input
     * @return plain text output
     */
    public static String fromHtml(String string) {
        // Only text that starts with an html tag, ignoring case and leading white space, is
        // decoded; anything else is returned as is.
        if (string == null || !string.trim().toLowerCase().startsWith("<html>")) {
            return string;
        } else {
            // Raw line breaks are dropped before br tags turn into newlines, so only markup makes
            // line breaks.
            String returnString = string.replaceAll("[\\n\\r]+", "");
            returnString = returnString.replaceAll("[\\s]{2,}", " ");
            returnString = returnString.replaceAll("(?i)<!--.*-->", "");
            returnString = returnString.replaceAll("(?i)<\\s*br\\s*\\/?>", "\n");
            returnString = returnString.replaceAll("(?i)<[a-zA-Z\\/][^>]*>", "");
            // Entities are decoded after the tags are stripped, so a decoded < can never be read
            // as markup.
            returnString = returnString.replaceAll("(?i)&amp;", "&");
            returnString = returnString.replaceAll("(?i)&lt;", "<");
            returnString = returnString.replaceAll("(?i)&gt;", ">");
            returnString = returnString.replaceAll("(?i)&quot;", "\"");
            returnString = returnString.replaceAll("(?i)&nbsp;", " ");
            returnString = returnString.replaceAll("(?i)&#47;", "/");
            return returnString.trim();
        }
    }

    public static boolean containsIgnoreCase(String s1, String s2) {
        if (s1 == null || s2 == null || s1.length() < s2.length()) {
            return false;
        }
        // The same reference always matches, even before the loop runs.
        boolean returnValue = (s1 == s2);
        if (!returnValue) {
            // Tries each start offset where s2 still fits inside s1.
            for (int i = 0; i <= s1.length() - s2.length(); i++) {
                if (s1.regionMatches(true, i, s2, 0, s2.length())) {
                    returnValue = true;
                    break;
                }
            }
        }
        return returnValue;
    }

    public static boolean startsWithIgnoreCase(String s1, String s2) {
        if (s1 == null || s2 == null || s1.length() < s2.length()) {
            return false;
        }
        return (s1 == s2 || s1.regionMatches(true, 0, s2, 0, s2.length()));
    }

    public static boolean endsWithIgnoreCase(String s1, String s2) {
        if (s1 == null || s2 == null || s1.length() < s2.length()) {
            return false;
        }

        return (s1 == s2 || s1.regionMatches(true, s1.length() - s2.length(), s2, 0, s2.length()));
    }

    /**
     * Compares two strings assuming they are software versions.
     *
     * <p>Only the part before the last dot (after the first character) is walked. Runs of digits
     * are compared numerically, runs of non-digits with a loose collator. A digit sorts before a
     * non-digit. If no order is found, the whole strings are compared with a strict collator.
     *
     * @param first The first version.
     * @param second The second version.
     * @return 0 if equal. 1 if first > second. -1 if first < second.
     */
    public static int compareVersions(String first, String second) {
        // Held as a float so that digit differences and zero counts can be carried before being
        // cut to a sign.
        float result = 0f;

        if (first == second) {
            return 0;
        } else if (first == null) {
            return -1;
        } else if (second == null) {
            return 1;
        }

        int iFirst = 0, iSecond = 0;
        // Only the part before the last dot is walked; the rest is covered only by the strict
        // compare at the end.
        int lenFirst = lastDotIndex(first), lenSecond = lastDotIndex(second);

        outer:
        while (true) {
            // Both parts used up with no order found; the strict collator decides below.
            if (iFirst == lenFirst && iSecond == lenSecond) {
                result = 0f;
                break;
            }
            if (iFirst == lenFirst) {
                result = -1f;
                break;
            }
            if (iSecond == lenSecond) {
                result = 1f;
                break;
            }

            char charFirst = first.charAt(iFirst);
            char charSecond = second.charAt(iSecond);

            boolean isDigitFirst = Character.isDigit(charFirst);
            boolean isDigitSecond = Character.isDigit(charSecond);

            // If both are digits, count number of leading 0s in both fields.
            if (isDigitFirst && isDigitSecond) {
                int scanZeroCountFirst = 0;
                while (charFirst == '0') {
                    scanZeroCountFirst++;
                    if (++iFirst == lenFirst) {
                        break;
                    }
                    charFirst = first.charAt(iFirst);
                }
                int scanZeroCountSecond = 0;
                while (charSecond == '0') {
                    scanZeroCountSecond++;
                    if (++iSecond == lenSecond) {
                        break;
                    }
                    charSecond = second.charAt(iSecond);
                }

                // Priority indicated by the difference in leading zeros.
                int zeroOffset = scanZeroCountSecond - scanZeroCountFirst;

                // Whether each side has no digits left after its leading zeros.
                boolean mustBreakFirst = iFirst == lenFirst
                        || !Character.isDigit(charFirst);
                boolean mustBreakSecond = iSecond == lenSecond
                        || !Character.isDigit(charSecond);

                // Runs made only of zeros are ordered by their zero count alone.
                if (mustBreakFirst && mustBreakSecond) {
                    if (zeroOffset == 0) {
                        continue;
                    } else {
                        result = (float) zeroOffset;
                        break;
                    }
                } else if (mustBreakFirst && !mustBreakSecond) {
                    result = -1f;
                    break;
                } else if (!mustBreakFirst && mustBreakSecond) {
                    result = 1f;
                    break;
                }

                // Walk both digit runs; the first differing digit decides between runs of equal
                // length.
                int weight = 0;
                while (true) {
                    if (weight == 0) {
                        // Keeps the first differing digit; it decides only if both runs turn out
                        // to be the same length.
                        weight = charFirst - charSecond;
                    }

                    // Next char in each string.
                    iFirst++;
                    iSecond++;

                    if (iFirst == lenFirst && iSecond == lenSecond) {
                        result = (weight == 0) ? zeroOffset : weight;
                        break outer;
                    } else if (iFirst == lenFirst) {
                        // The first run ended; a longer second run is larger, otherwise the first
                        // differing digit decides.
                        result = (weight == 0)
                                ? -1f
                                : (Character.isDigit(second.charAt(iSecond)))
                                ? -1f
                                : weight;
                        break outer;
                    } else if (iSecond == lenSecond) {
                        result = (weight == 0)
                                ? 1f
                                : (Character.isDigit(first.charAt(iFirst)))
                                ? 1f
                                : weight;
                        break outer;
                    }

                    // New char in each string
                    charFirst = first.charAt(iFirst);
                    charSecond = second.charAt(iSecond);

                    // Check whether the digit runs end at the same length.
                    boolean nextBothPassFirst = Character.isDigit(charFirst);
                    boolean nextBothPassSecond = Character.isDigit(charSecond);
                    if (!nextBothPassFirst && !nextBothPassSecond) {
                        if (weight == 0 && zeroOffset == 0) {
                            // No order found for these runs; go on with the next part.
                            continue outer;
                        } else {
                            result = (weight == 0) ? (float) zeroOffset : weight;
                            break outer;
                        }
                    } else if (!nextBothPassFirst) {
                        // The second digit run is longer, so it is larger.
                        result = -1f;
                        break outer;
                    } else if (!nextBothPassSecond) {
                        // The first digit run is longer, so it is larger.
                        result = 1f;
                        break outer;
                    }
                }
                // Only one of the two characters is a digit.
            } else if (isDigitFirst && !isDigitSecond) {
                // A digit sorts before a non-digit.
                result = -1f;
                break;
            } else if (!isDigitFirst && isDigitSecond) {
                result = 1f;
                break;
            } else {
                // Compare the runs of non-digits loosely.
                int startFirst = iFirst;
                int startSecond = iSecond;
                // Both indexes stop at the end of their non-digit run, or at the end of the walked
                // part.
                while (++iFirst < lenFirst
                        && !Character.isDigit(first.charAt(iFirst))) {
                    /* noop */;
                }
                while (++iSecond < lenSecond
                        && !Character.isDigit(second.charAt(iSecond))) {
                    /* noop */;
                }
                // iFirst/Second both point to the final element plus one.
                String stringFirst = first.substring(startFirst, iFirst);
                String stringSecond = second.substring(startSecond, iSecond);
                int nonDigitRank = looseCollator.compare(stringFirst, stringSecond);
                if (nonDigitRank != 0) {
                    // Normalized to ranks {-1, 0, 1}.
                    result = (int) Math.signum(nonDigitRank);
                    break;
                }
            }
        }

        // With no order found, the whole strings are compared strictly, so only strings the
        // collator calls identical give 0.
        if (result == 0f) {
            result = strictCollator.compare(first, second);
        }

        return (int) Math.signum(result);
    }

    /**
     * Finds the index of the last dot in a name, not counting the first character.
     *
     * @param name A name string.
     * @return The index of the last dot, or the length of the string if there is none.
     */
    private static int lastDotIndex(String name) {
        // Index 0 is never treated as the dot, so a leading dot still leaves the whole name to
        // compare.
        for (int i = name.length() - 1; i > 0; i--) {
            if (name.charAt(i) == '.') {
                return i;
            }
        }
        return name.length();
    }

}
