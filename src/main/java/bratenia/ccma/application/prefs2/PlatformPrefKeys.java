/*
 * Collects the keys and defaults for settings shared across the platform: look and feel, debug
 * switches, autosave, graph colors and rendering, help and library locations, activation times and
 * updater state, plus the prefman and launcher window bounds. Each key field pairs with a DEFAULT_
 * field whose type (boolean, int, long, double or String) matches the stored value. Most defaults
 * are literals, but the color and reference-card defaults are computed when the class initializes.
 * getHiddenPrefs names a subset of these keys as hidden.
 */
package bratenia.ccma.application.prefs2;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.AppPaths;

import java.awt.Color;

public final class PlatformPrefKeys {

	// LAF Preference
	public static final String LAF                 = "platform.laf";
	/**
	 * The default is marker text rather than a look-and-feel name, and this key is on the hidden
	 * list.
	 */
	public static final String DEFAULT_LAF         = "***use os-specific default***";

	//  Debug preference
	public static final String DEBUG_MODE         = "platform.debug.mode";
	public static final boolean DEFAULT_DEBUG_MODE = false;

	public static final String DEBUG_MEM         = "platform.debug.mem";
	public static final boolean DEFAULT_DEBUG_MEM = false;

	public static final String RESEARCH_MODE         = "platform.research.mode";
	public static final boolean DEFAULT_RESEARCH_MODE = false;

	public static final String SHOW_SPLASH_SCREEN         = "platform.splashscreen.enabled";
	public static final boolean DEFAULT_SHOW_SPLASH_SCREEN = true;

	public static final String DETECT_CRASHES         = "platform.debug.detectcrashes";
	public static final boolean DEFAULT_DETECT_CRASHES = true;

	public static final String SHOW_CLUSTER_IDS         = "platform.clusterids.show";
	public static final boolean DEFAULT_SHOW_CLUSTER_IDS = false;

	// AutoSave preference
	public static final String AUTO_SAVE         = "platform.autosave";
	public static final boolean DEFAULT_AUTO_SAVE = true;

	public static final String AUTO_SAVE_NOTIFICATIONS         = "platform.autosave.notifications";
	public static final boolean DEFAULT_AUTO_SAVE_NOTIFICATIONS = false;

	// Graph zoom preference(s)
	public static final String GRAPHS_AUTOZOOM_ON_OPEN         = "platform.graphs.autozoom.on.open";
	public static final boolean DEFAULT_GRAPHS_AUTOZOOM_ON_OPEN = false;

	// CCMA Color preference(s)
	public static final String GRAPHS_BACKGROUND_COLOR         = "platform.graphs.color.background";
	/**
	 * Packed ARGB int from java.awt.Color: white gives 0xFFFFFFFF, which is -1 as a signed int, so
	 * a negative stored color value is expected.
	 */
	public static final int DEFAULT_GRAPHS_BACKGROUND_COLOR    = Color.WHITE.getRGB();

	public static final String GRAPHS_FOREGROUND_COLOR         = "platform.graphs.color.foreground";
	/**
	 * Black packs to 0xFF000000, which is -16777216; the top alpha byte is 0xFF because the color
	 * is opaque.
	 */
	public static final int DEFAULT_GRAPHS_FOREGROUND_COLOR    = Color.BLACK.getRGB();

	public static final String GRAPHS_ZOOMBOX_COLOR            = "platform.graphs.color.zoombox";
	/**
	 * Red packs to 0xFFFF0000. This zoombox color is not on the hidden list, unlike the background
	 * and foreground colors.
	 */
	public static final int DEFAULT_GRAPHS_ZOOMBOX_COLOR       = Color.red.getRGB();

	// CCMA Graphs preferences
	public static final String GRAPHS_ANIMATION         = "platform.graphs.animation.enabled";
	public static final boolean DEFAULT_GRAPHS_ANIMATION = true;

	public static final String GRAPHS_SHOW_ANIMATION_FPS         = "platform.graphs.animation.showfps";
	public static final boolean DEFAULT_GRAPHS_SHOW_ANIMATION_FPS = false;

	public static final String GRAPHS_USE_ANTIALIAS         = "platform.graphs.antialias.enabled";
	public static final boolean DEFAULT_GRAPHS_USE_ANTIALIAS = true;

	public static final String GRAPHS_MAX_OVERLAYS        = "platform.graphs.maxoverlays";
	/**
	 * An int default of 50, and this key is on the hidden list.
	 */
	public static final int DEFAULT_GRAPHS_MAX_OVERLAYS   = 50;

	public static final String OVERLAYS_CYCLE_COLORS         = "platform.overlays.cyclecolors";
	public static final boolean DEFAULT_OVERLAYS_CYCLE_COLORS = false;

	// Help preferences
	public static final String HELP_OVERRIDE_LOCAL_FILE         = "help.override.local.file";
	/**
	 * The key text starts with help. instead of platform., unlike the keys around it.
	 */
	public static final String DEFAULT_HELP_OVERRIDE_LOCAL_FILE = "** use hardcoded default **";

	public static final String REFCARDS_OVERRIDE_LOCATION         = "platform.refcards.override.location";
	/**
	 * Built from the desktop directory plus a folder name from ActivationText, joined by
	 * Path.resolve and turned into a string once at class initialization; if that name were an
	 * absolute path, resolve would return it unchanged.
	 */
	public static final String DEFAULT_REFCARDS_OVERRIDE_LOCATION = AppPaths.getDesktopDir()
			.resolve(ActivationText.platformPrefsRefCardOverrideFolder$).toString();

	// CCMA format preferences
	public static final String TABLE_DATE_FORMAT         = "platform.compoundtable.dateformat";
	public static final String DEFAULT_TABLE_DATE_FORMAT = "** use hardcoded default **";

	// PrefsMan app preference(s)
	public static final String PREFMAN_WINDOW_BOUNDS         = "prefman.window.bounds";
	public static final String DEFAULT_PREFMAN_WINDOW_BOUNDS = "** use hardcoded default **";

	// Launcher app preference(s)
	public static final String LAUNCHER_WINDOW_BOUNDS         = "launcher.window.bounds";
	public static final String DEFAULT_LAUNCHER_WINDOW_BOUNDS = "** use hardcoded default **";

	/**
	 *  Relocatable Bratenia Library Directory
	 */
	public static final String LIBRARY_DIRECTORY         = "platform.library.directory";
	public static final String DEFAULT_LIBRARY_DIRECTORY = "** use hardcoded default **";

	// Legacy library directory location
	public static final String LEGACY_LIBRARY_DIRECTORY         = "platform.library.db.directory";
	public static final String DEFAULT_LEGACY_LIBRARY_DIRECTORY = "** use hardcoded default **";

	/**
	 * The analytical library related preferences
	 */
	public static final String LIBRARY_MIN_XFORM_HALFWINDOW         = "platform.library.xform.halfwindow.min";
	/**
	 * A double default of 0.02; this key and the load delay are both hidden.
	 */
	public static final double DEFAULT_LIBRARY_MIN_XFORM_HALFWINDOW = 0.02;

	// Library load delay
	public static final String LIBRARY_LOAD_DELAY         = "platform.library.load.delay";
	public static final int DEFAULT_LIBRARY_LOAD_DELAY = 0;

	// Reference compound update check preference
	public static final String LAST_REFCOMP_UPDATE_CHECK         = "platform.library.refcomps.updatecheck";
	/**
	 * Stored as a double with a default of 0, while the shutdown, license and updater times below
	 * use long.
	 */
	public static final double DEFAULT_LAST_REFCOMP_UPDATE_CHECK = 0d;

	// Last shutdown time in ms preference
	public static final String ACTIVATION_LAST_SHUTDOWN_MS         = "platform.activation.last.shutdown";
	/**
	 * A long holds millisecond counts past the int limit of 2,147,483,647 ms, about 24.8 days; the
	 * default is 0.
	 */
	public static final long   DEFAULT_ACTIVATION_LAST_SHUTDOWN_MS = 0L;

	// Last license time in ms preference
	public static final String ACTIVATION_LAST_LICENSE_MS         = "platform.activation.last.license";
	public static final long   DEFAULT_ACTIVATION_LAST_LICENSE_MS = 0L;

	/**
	 * The updater related preferences
	 */
	public static final String UPDATER_CHECK_AUTOMATICALLY         = "platform.updater.check.automatically";
	public static final boolean DEFAULT_UPDATER_CHECK_AUTOMATICALLY = true;

	public static final String UPDATER_SERVER_URL         = "platform.updater.server.url";
	public static final String DEFAULT_UPDATER_SERVER_URL = "** use hardcoded default **";

	public static final String  UPDATER_LAST_CHECKED_MS           = "platform.updater.last.checked";
	public static final long    DEFAULT_UPDATER_LAST_CHECKED_MS   = 0L;

	// format: major,minor
	public static final String  UPDATER_LAST_MAJOR_SHOWN           = "platform.updater.last.major";
	public static final String  DEFAULT_UPDATER_LAST_MAJOR_SHOWN   = "0,0";

	/* Public Static Methods */
	public static final String[] getHiddenPrefs() {

		// Builds a new array of 20 keys on each call. The autosave, zoombox color, animation,
		// overlay color cycling, refcards, activation and updater check, last-checked and
		// last-major keys are not in it.
		final String[] hiddenPrefs = {

				// platform prefs
				LAF,
				DEBUG_MODE,
				DEBUG_MEM,
				RESEARCH_MODE,
				DETECT_CRASHES,
				SHOW_CLUSTER_IDS,
				SHOW_SPLASH_SCREEN,

				// graphs
				GRAPHS_AUTOZOOM_ON_OPEN,
				GRAPHS_SHOW_ANIMATION_FPS,
				GRAPHS_USE_ANTIALIAS,
				GRAPHS_BACKGROUND_COLOR,
				GRAPHS_FOREGROUND_COLOR,
				GRAPHS_MAX_OVERLAYS,

				// help and formats
				HELP_OVERRIDE_LOCAL_FILE,
				TABLE_DATE_FORMAT,

				// library-related
				LIBRARY_DIRECTORY,
				LEGACY_LIBRARY_DIRECTORY,

				LIBRARY_MIN_XFORM_HALFWINDOW,
				LIBRARY_LOAD_DELAY,

				UPDATER_SERVER_URL

		};

		// Each caller gets its own array, so changing its contents does not affect later calls.
		return hiddenPrefs;
	}

	/* Constructor */
	private PlatformPrefKeys() { throw new UnsupportedOperationException(); } // disallow instantiation

}
