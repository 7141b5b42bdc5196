/*
 * Holds the keys and defaults for the processor settings: line colors, document and project
 * directories, axis units, the initial zoom range, window and sidebar layout, and display
 * switches. Several defaults are computed at class initialization from java.awt.Color, AppPaths
 * and the unit enums. Two directory defaults reuse DEFAULT_STANDARD_DOCDIR, so the order of the
 * declarations matters. getHiddenPrefs singles out one key, MODULET_AUTOZOOM.
 */
package bratenia.ccma.application.prefs2;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.application.AppPaths;

import java.awt.Color;

/**
 * Processor Specific hardcoded default constants used in preferences
 */
public final class ProcessorPrefKeys {
	//CCMA Color preference(s)
	public static final String SPECTRUM_COLOR = "processor.color.spectrum";
	/**
	 * Packed ARGB int: black is 0xFF000000, or -16777216 as a signed int.
	 */
	public static final int DEFAULT_SPECTRUM_COLOR = Color.black.getRGB();

	public static final String CSI_COLOR = "processor.color.csi";
	public static final int DEFAULT_CSI_COLOR = Color.red.getRGB();

	public static final String PROCESSING_TOOLS_COLOR = "processor.color.processingtools";
	public static final int DEFAULT_PROCESSING_TOOLS_COLOR = Color.blue.getRGB();

	public static final String OVERLAYLINES_COLOR = "processor.color.overlaylines";
	public static final int DEFAULT_OVERLAYLINES_COLOR = Color.gray.getRGB();

	public static final String SUBLINE_COLOR = "processor.color.subline";
	/**
	 * Color.darker keeps 70% of each channel and truncates, so green (0,255,0) becomes (0,178,0),
	 * packed as 0xFF00B200.
	 */
	public static final int DEFAULT_SUBLINE_COLOR = Color.green.darker().getRGB();

	public static final String IMIDAZOLE_COLOR = "processor.color.imidazole";
	/**
	 * Same Color.blue value as the processing-tools default, 0xFF0000FF.
	 */
	public static final int DEFAULT_IMIDAZOLE_COLOR = Color.blue.getRGB();

	public static final String CREATININE_COLOR = "processor.color.creatinine";
	/**
	 * Equal to DEFAULT_SUBLINE_COLOR, since both are 0xFF00B200.
	 */
	public static final int DEFAULT_CREATININE_COLOR = Color.green.darker().getRGB();

	public static final String DFTMP_COLOR = "processor.color.dftmp";
	public static final int DEFAULT_DFTMP_COLOR = Color.orange.getRGB();


	//Misc. preference(s)

	//Recent files list preference
	public static final String RECENT_FILE_COUNT = "processor.recentfile.count";
	/**
	 * An int default of 5.
	 */
	public static final int DEFAULT_RECENT_FILE_COUNT = 5;

	public static final String USE_STANDARD_DOCDIR = "processor.documentdir.use.standard";
	public static final boolean DEFAULT_USE_STANDARD_DOCDIR = false;

	public static final String STANDARD_DOCDIR = "processor.documentdir.standard";
	/**
	 * Resolved from AppPaths once when the class initializes; the last-used and project directory
	 * defaults below copy this value.
	 */
	public static final String DEFAULT_STANDARD_DOCDIR = AppPaths.getDesktopDir().toString();

	public static final String LAST_USED_DOCDIR = "processor.documentdir.lastused";
	/**
	 * Must stay below DEFAULT_STANDARD_DOCDIR, because Java rejects a forward reference by simple
	 * name in a static initializer and the class would not compile.
	 */
	public static final String DEFAULT_LAST_USED_DOCDIR = DEFAULT_STANDARD_DOCDIR;

	public static final String SHOW_SUBLINE = "processor.show.subline";
	public static final boolean DEFAULT_SHOW_SUBLINE = false;

	// CCMA format preferences
	public static final String XSCALE = "processor.xscale";
	/**
	 * Stores the unit's key text as a String, not the enum constant.
	 */
	public static final String DEFAULT_XSCALE = FrequencyUnit.PPM.getKey();

	public static final String YSCALE = "processor.yscale";
	public static final String DEFAULT_YSCALE = IntensityUnit.SI.getKey();

	public static final String USE_INITIAL_ZOOM = "processor.initial.zoom.enabled";
	public static final boolean DEFAULT_USE_INITIAL_ZOOM = false;

	public static final String INITIAL_ZOOM_LEFT = "processor.initial.zoom.left";
	/**
	 * With the right bound at -2.8, the left default is the larger number, and the span is 12.0 -
	 * (-2.8) = 14.8.
	 */
	public static final double DEFAULT_INITIAL_ZOOM_LEFT = 12.0;

	public static final String INITIAL_ZOOM_RIGHT = "processor.initial.zoom.right";
	public static final double DEFAULT_INITIAL_ZOOM_RIGHT = -2.8;

	// Spectrum window preference(s)
	public static final String WINDOW_BOUNDS         = "processor.window.bounds";
	/**
	 * Marker text, not a bounds value, is the default.
	 */
	public static final String DEFAULT_WINDOW_BOUNDS = "** use hardcoded default **";

	public static final String SPLITPANE_LOCATION         = "processor.splitpane.location";
	/**
	 * The default is -1, not a pixel position.
	 */
	public static final int DEFAULT_SPLITPANE_LOCATION    = -1;

	public static final String SHOW_LEFT_SIDEBAR        = "processor.show.sidebar.left";
	public static final boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;
	public static final String SHOW_RIGHT_SIDEBAR        = "processor.show.sidebar.right";
	public static final boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;

	public static final String SHOW_OVERVIEW = "processor.show.overview";
	public static final boolean DEFAULT_SHOW_OVERVIEW = true;

	public static final String SHOW_STACK_SLIDER = "processor.show.stackslider";
	public static final boolean DEFAULT_SHOW_STACK_SLIDER = true;

	public static final String LEFT_SIDEBAR_PANEL          = "processor.sidebar.panel.left";
	public static final String DEFAULT_LEFT_SIDEBAR_PANEL  = "** use hardcoded default **";
	public static final String RIGHT_SIDEBAR_PANEL         = "processor.sidebar.panel.right";
	public static final String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";

	public static final String LEFT_SIDEBAR_WIDTH           = "processor.sidebar.width.left";
	/**
	 * Both widths default to -1, the same as the libman and profiler sidebar widths.
	 */
	public static final int    DEFAULT_LEFT_SIDEBAR_WIDTH   = -1;
	public static final String RIGHT_SIDEBAR_WIDTH          = "processor.sidebar.width.right";
	public static final int    DEFAULT_RIGHT_SIDEBAR_WIDTH  = -1;

	// Hides/shows the spectrum line
	public static final String SHOW_SPECLINE = "processor.show.specline";
	public static final boolean DEFAULT_SHOW_SPECLINE = true;

	// ProjectPanel preferences
	public static final String LAST_PROJECT_DIR         = "processor.projectpanel.lastdir";
	/**
	 * Also copies DEFAULT_STANDARD_DOCDIR, so the same declaration-order rule applies here.
	 */
	public static final String DEFAULT_LAST_PROJECT_DIR = DEFAULT_STANDARD_DOCDIR;

	public static final String WELCOME_DIALOG = "processor.welcome.dialog";
	public static final boolean DEFAULT_WELCOME_DIALOG = true;

	//Modulet autozoom
	public static final String MODULET_AUTOZOOM = "processor.modulet.autozoom";
	public static final boolean DEFAULT_MODULET_AUTOZOOM = true;

	/**
	 * Returns array of Strings which represents the Keys of the preferences
	 * which should be hidden from the user.
	 *
	 * @return hidden key array.
	 */
	public static final String[] getHiddenPrefs() {

		// Builds a new one-element array on each call; the trailing comma is legal in a Java array
		// initializer and adds no element.
		final String[] hiddenPrefs = {
				// modulet
				MODULET_AUTOZOOM,
		  };

		return hiddenPrefs;
	}

	/* Constructor */
	private ProcessorPrefKeys() { throw new UnsupportedOperationException(); } // disallow instantiation
}
