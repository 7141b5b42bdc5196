/*
 * Holds the string keys and the default values for the libman settings. Each setting pairs a key
 * field with a DEFAULT_ field of the type its value takes, and getHiddenPrefs names the keys to
 * hide, which here is none. Only the static members can be used, because the constructor throws.
 */
package bratenia.ccma.application.prefs2;

import bratenia.ccma.application.AppPaths;

public final class LibmanPrefKeys {

	public static final String LAST_USED_DOCDIR         = "libman.documentdir.lastused";
	/**
	 * Computed from AppPaths when the class initializes. Unlike the literal defaults, it is not a
	 * compile-time constant, so its value is not copied into other classes' code.
	 */
	public static final String DEFAULT_LAST_USED_DOCDIR = AppPaths.getDesktopDir().toString();

	public static final String WINDOW_BOUNDS          = "libman.window.bounds";
	public static final String DEFAULT_WINDOW_BOUNDS  = "** use hardcoded default **";

	public static final String LRTABLE_COLUMNS          = "libman.lrtable.columns";
	public static final String DEFAULT_LRTABLE_COLUMNS  = "name=300;freq=100;optph=150;adate=150;archived=0;status=0;";

	public static final String SHOW_LEFT_SIDEBAR        = "libman.show.sidebar.left";
	public static final boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;
	public static final String SHOW_RIGHT_SIDEBAR        = "libman.show.sidebar.right";
	public static final boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;

	public static final String LEFT_SIDEBAR_WIDTH           = "libman.sidebar.width.left";
	/**
	 * Both sidebar widths default to -1 rather than a pixel count.
	 */
	public static final int    DEFAULT_LEFT_SIDEBAR_WIDTH   = -1;
	public static final String RIGHT_SIDEBAR_WIDTH          = "libman.sidebar.width.right";
	public static final int    DEFAULT_RIGHT_SIDEBAR_WIDTH  = -1;

	public static final String LEFT_SIDEBAR_PANEL          = "libman.sidebar.panel.left";
	public static final String DEFAULT_LEFT_SIDEBAR_PANEL  = "** use hardcoded default **";
	public static final String RIGHT_SIDEBAR_PANEL         = "libman.sidebar.panel.right";
	public static final String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";


	// The welcome dialog
	public static final String WELCOME_DIALOG = "libman.welcome.dialog";
	public static final boolean DEFAULT_WELCOME_DIALOG = true;

	/* Public Static Methods */
	public static final String[] getHiddenPrefs() {

		// Builds a new zero-length array on each call and never returns null, so callers can loop
		// over it without a check.
		final String[] hiddenPrefs = { };

		return hiddenPrefs;
	}

	/* Constructor */
	private LibmanPrefKeys() { throw new UnsupportedOperationException(); } // disallow instantiation

}
