/*
 * Provides helpers for message strings that hold a singular and a plural form joined by
 * PLURAL_SEPARATOR, splitting each string at the first separator only. A string without a
 * separator serves as both forms, so "file<->>files" gives "file" and "files", while "files" gives
 * "files" for either. Subclasses hold the NLS message fields.
 */
package bratenia.ccma.desktop;

import bratenia.util.Strings;

import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

public abstract class PluralText extends NLS {
	
	////////////////////////////////////////////////
	// STATIC STATE
	////////////////////////////////////////////////
	
	public static final String PLURAL_SEPARATOR = "<->>";
	
	private static final Pattern separatorPattern = Pattern.compile(PLURAL_SEPARATOR);
	
	////////////////////////////////////////////////
	// CONSTRUCTOR
	////////////////////////////////////////////////
	
	protected PluralText() {
		super();
		
		/*
		 * this class is for subclasses only
		 */
		throw new UnsupportedOperationException();
	}
	
	////////////////////////////////////////////////
	// PUBLIC FUNCTIONS
	////////////////////////////////////////////////
	
	public static final String singular(String s) {
		if (s == null)
			throw new IllegalArgumentException();
		// The split limit of 2 keeps any later separators inside the plural, so "a<->>b<->>c"
		// gives the plural "b<->>c", and "file<->>" gives an empty plural.
		String[] a = separatorPattern.split(s, 2);
		if (a.length == 1)
			return s;
		return a[0];
	}
	
	public static final String plural(String s) {
		if (s == null)
			throw new IllegalArgumentException();
		String[] a = separatorPattern.split(s, 2);
		if (a.length == 2)
			return a[1];
		return s;
	}
	
	public static final String pluralize(String s, boolean next) {
		if (next)
			return plural(s);
		return singular(s);
	}
	
	/**
	 * Blank input, as judged by Strings.isBlank, is rejected before charAt runs.
	 */
	public static final char firstChar(String s) {
		if (Strings.isBlank(s))
			throw new IllegalArgumentException("received empty argument");
		return s.charAt(0);
	}
	
	public static final String printf(String format, Object... args) {
		return Strings.format(format, args);
	}
	
}
