/*
 * Holds the keys and defaults for the licman settings: the last used document directory, which
 * defaults to the desktop path, and the window bounds, whose default is marker text;
 * getHiddenPrefs returns an empty array.
 */
package bratenia.ccma.application.prefs2;

import bratenia.ccma.application.AppPaths;

public final class LicmanPrefKeys {

	public static final String LAST_USED_DOCDIR         = "licman.documentdir.lastused";
	public static final String DEFAULT_LAST_USED_DOCDIR = AppPaths.getDesktopDir().toString();

	public static final String WINDOW_BOUNDS          = "licman.window.bounds";
	public static final String DEFAULT_WINDOW_BOUNDS  = "** use hardcoded default **";

	/* Public Static Methods */
	public static final String[] getHiddenPrefs() {

		final String[] hiddenPrefs = { };

		return hiddenPrefs;
	}

	/* Constructor */
	private LicmanPrefKeys() { throw new UnsupportedOperationException(); } // disallow instantiation

}
