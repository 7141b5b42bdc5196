/*
 * Defines the keys and defaults for the profiler settings: line colors, document and project
 * directories, axis and concentration units, the initial zoom, window, table and sidebar layout,
 * compound cache and transform options, animated-introduction switches and saved batch-export
 * choices. Key fields and DEFAULT_ fields come in pairs, and each default's type matches the
 * stored value. Defaults that call Color, AppPaths, the unit enums or ProfilerMessages are
 * computed once at class initialization. Two defaults reuse DEFAULT_STANDARD_DOCDIR, so it must be
 * declared before them. getHiddenPrefs names eight keys as hidden.
 */
package bratenia.ccma.application.prefs2;

import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.profiler.ProfilerMessages;

import java.awt.Color;

public final class ProfilerPrefKeys {
	// CCMA Color preference(s)
	public static final String SPECTRUM_COLOR = "profiler.color.spectrum";
	/**
	 * ARGB int from Color.getRGB: black packs to 0xFF000000, which is -16777216 as a signed int.
	 */
	public static final int DEFAULT_SPECTRUM_COLOR = Color.black.getRGB();

	public static final String SUBLINE_COLOR = "profiler.color.subline";
	/**
	 * darker() keeps 70% of each channel and truncates, so green 255 becomes 178, giving
	 * 0xFF00B200.
	 */
	public static final int DEFAULT_SUBLINE_COLOR = Color.green.darker().getRGB();

	public static final String SUMLINE_COLOR = "profiler.color.sumline";
	/**
	 * Red packs to 0xFFFF0000, the same value as the processor's CSI default.
	 */
	public static final int DEFAULT_SUMLINE_COLOR = Color.red.getRGB();

	public static final String SELECTLINES_COLOR = "profiler.color.selectline";
	/**
	 * Blue packs to 0xFF0000FF.
	 */
	public static final int DEFAULT_SELECTLINES_COLOR = Color.blue.getRGB();

	public static final String OVERLAYLINES_COLOR = "profiler.color.overlaylines";
	/**
	 * Color.gray is (128,128,128), which packs to 0xFF808080.
	 */
	public static final int DEFAULT_OVERLAYLINES_COLOR = Color.gray.getRGB();

	//Misc. preference(s)

	//Recent files list preference
	public static final String RECENT_FILE_COUNT = "profiler.recentfile.count";
	/**
	 * An int default of 5, the same as the processor's.
	 */
	public static final int DEFAULT_RECENT_FILE_COUNT = 5;

	public static final String USE_STANDARD_DOCDIR = "profiler.documentdir.use.standard";
	public static final boolean DEFAULT_USE_STANDARD_DOCDIR = false;

	public static final String STANDARD_DOCDIR = "profiler.documentdir.standard";
	/**
	 * Taken from AppPaths at class initialization, so it is not a compile-time constant; the
	 * last-used and project directory defaults copy it.
	 */
	public static final String DEFAULT_STANDARD_DOCDIR = AppPaths.getDesktopDir().toString();

	public static final String LAST_USED_DOCDIR = "profiler.documentdir.lastused";
	/**
	 * Declared after DEFAULT_STANDARD_DOCDIR, as Java requires when a static initializer refers to
	 * a field by its simple name.
	 */
	public static final String DEFAULT_LAST_USED_DOCDIR = DEFAULT_STANDARD_DOCDIR;

	// CCMA format preferences
	public static final String XSCALE = "profiler.xscale";
	public static final String DEFAULT_XSCALE = FrequencyUnit.PPM.getKey();

	public static final String YSCALE = "profiler.yscale";
	public static final String DEFAULT_YSCALE = IntensityUnit.SI.getKey();

	public static final String CONC_UNITS = "profiler.concentration.units";
	/**
	 * Holds the key text of MMOL_PER_LITRE as a String, not the enum itself.
	 */
	public static final String DEFAULT_CONC_UNITS = ConcentrationUnit.MMOL_PER_LITRE.getKey();

	public static final String USE_INITIAL_ZOOM = "profiler.initial.zoom.enabled";
	public static final boolean DEFAULT_USE_INITIAL_ZOOM = false;

	public static final String INITIAL_ZOOM_LEFT = "profiler.initial.zoom.left";
	public static final double DEFAULT_INITIAL_ZOOM_LEFT = 12.0;

	public static final String INITIAL_ZOOM_RIGHT = "profiler.initial.zoom.right";
	/**
	 * Same 12.0 to -2.8 range as the processor defaults, a span of 14.8.
	 */
	public static final double DEFAULT_INITIAL_ZOOM_RIGHT = -2.8;

	// Spectrum window preference
	public static final String WINDOW_BOUNDS		 = "profiler.window.bounds";
	/**
	 * Marker text, not a bounds value, is the default.
	 */
	public static final String DEFAULT_WINDOW_BOUNDS = "** use hardcoded default **";

	public static final String SPLITPANE_LOCATION      = "profiler.splitpane.location";
	/**
	 * The default is -1, not a pixel position.
	 */
	public static final int DEFAULT_SPLITPANE_LOCATION = -1;

	public static final String LRTABLE_COLUMNS = "profiler.lrtable.columns";
	/**
	 * Four name=number pairs, each ending in a semicolon; status carries 0, as it does in the
	 * libman column default.
	 */
	public static final String DEFAULT_LRTABLE_COLUMNS = "name=300;conc=150;pconc=150;status=0;";

	public static final String SHOW_SUMLINE = "profiler.show.sumline";
	public static final boolean DEFAULT_SHOW_SUMLINE = true;

	public static final String SHOW_SPECLINE = "profiler.show.specline";
	public static final boolean DEFAULT_SHOW_SPECLINE = true;

	public static final String SHOW_SUBLINE = "profiler.show.subline";
	public static final boolean DEFAULT_SHOW_SUBLINE = false;

	// Navigator and Sidebar panels
	public static final String SHOW_NAVIGATOR = "profiler.show.navigator";
	public static final boolean DEFAULT_SHOW_NAVIGATOR = true;

	public static final String SHOW_LEFT_SIDEBAR = "profiler.show.sidebar.left";
	public static final boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;
	public static final String SHOW_RIGHT_SIDEBAR = "profiler.show.sidebar.right";
	public static final boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;

	public static final String SHOW_OVERVIEW = "profiler.show.overview";
	public static final boolean DEFAULT_SHOW_OVERVIEW = true;

	public static final String SHOW_STACK_SLIDER = "profiler.show.stackslider";
	public static final boolean DEFAULT_SHOW_STACK_SLIDER = true;

	public static final String LEFT_SIDEBAR_PANEL          = "profiler.sidebar.panel.left";
	public static final String DEFAULT_LEFT_SIDEBAR_PANEL  = "** use hardcoded default **";
	public static final String RIGHT_SIDEBAR_PANEL         = "profiler.sidebar.panel.right";
	public static final String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";

	public static final String LEFT_SIDEBAR_WIDTH           = "profiler.sidebar.width.left";
	public static final int    DEFAULT_LEFT_SIDEBAR_WIDTH   = -1;
	public static final String RIGHT_SIDEBAR_WIDTH          = "profiler.sidebar.width.right";
	public static final int    DEFAULT_RIGHT_SIDEBAR_WIDTH  = -1;

	// Compound table preferences
	public static final String BATCH_EXPORT_UNKNOWN_STRING = "profiler.batchexport.unknownstring";
	/**
	 * The default text comes from a ProfilerMessages field rather than a literal, and this key is
	 * on the hidden list.
	 */
	public static final String DEFAULT_BATCH_EXPORT_UNKNOWN_STRING = ProfilerMessages.unknownBatchExportText$;

	public static final String COMPOUND_CACHE_SIZE = "profiler.compoundcache.size";
	/**
	 * An int default of 1000, hidden together with the unknown-string text.
	 */
	public static final int DEFAULT_COMPOUND_CACHE_SIZE = 1000;

	// Enforce compound transforms
	public static final String ENFORCE_TRANSFORMS = "profiler.transforms.enforce";
	/**
	 * A boolean default of false, and this key is not on the hidden list.
	 */
	public static final boolean DEFAULT_ENFORCE_TRANSFORMS = false;

	// Auto-select compound sets in the compound set panel
	public static final String AUTO_SELECT_REF_COMPOUNDSET = "profiler.cspanel.autoselect.reference";
	/**
	 * Both auto-select switches default to true, and both are on the hidden list.
	 */
	public static final boolean DEFAULT_AUTO_SELECT_REF_COMPOUNDSET = true;

	public static final String AUTO_SELECT_CUSTOM_COMPOUNDSET = "profiler.cspanel.autoselect.custom";
	public static final boolean DEFAULT_AUTO_SELECT_CUSTOM_COMPOUNDSET = true;

	// ProjectPanel preferences
	public static final String LAST_PROJECT_DIR         = "profiler.projectpanel.lastdir";
	public static final String DEFAULT_LAST_PROJECT_DIR = DEFAULT_STANDARD_DOCDIR;

	public static final String WELCOME_DIALOG = "profiler.welcome.dialog";
	public static final boolean DEFAULT_WELCOME_DIALOG = true;

	// Animated introduction
	public static final String INTRODUCE_AREAS = "profiler.introduce.areas";
	/**
	 * All four introduction switches default to true, and all four are hidden.
	 */
	public static final boolean DEFAULT_INTRODUCE_AREAS = true;

	public static final String INTRODUCE_STARS = "profiler.introduce.stars";
	public static final boolean DEFAULT_INTRODUCE_STARS = true;

	public static final String INTRODUCE_PINS = "profiler.introduce.pins";
	public static final boolean DEFAULT_INTRODUCE_PINS = true;

	public static final String INTRODUCE_COLORS = "profiler.introduce.colors";
	public static final boolean DEFAULT_INTRODUCE_COLORS = true;

	// Saved batch export options
	public static final String BATCH_EXP_TYPE = "profiler.batchexp.type";
	/**
	 * Every saved batch-export choice except transpose defaults to marker text, while transpose is
	 * a boolean false.
	 */
	public static final String DEFAULT_BATCH_EXP_TYPE = "** use hardcoded default **";

	public static final String BATCH_EXP_CSET = "profiler.batchexp.cset";
	public static final String DEFAULT_BATCH_EXP_CSET = "** use hardcoded default **";

	public static final String BATCH_EXP_CPD_INFO = "profiler.batchexp.cmpinfo";
	public static final String DEFAULT_BATCH_EXP_CPD_INFO = "** use hardcoded default **";

	public static final String BATCH_EXP_SPEC_INFO = "profiler.batchexp.specinfo";
	public static final String DEFAULT_BATCH_EXP_SPEC_INFO = "** use hardcoded default **";

	public static final String BATCH_EXP_TRANSPOSE = "profiler.batchexp.transpose";
	public static final boolean DEFAULT_BATCH_EXP_TRANSPOSE = false;

	/**
	 * Returns array of Strings which represents the Keys of the preferences
	 * which should be hidden from the user.
	 *
	 * @return hidden key array.
	 */
	public static final String[] getHiddenPrefs() {

		// Builds a new eight-element array on each call; the color, zoom, layout and batch-export
		// keys are not in it.
		final String[] hiddenPrefs = {
				// compound table
				BATCH_EXPORT_UNKNOWN_STRING,
				COMPOUND_CACHE_SIZE,

				// compound set
				AUTO_SELECT_REF_COMPOUNDSET,
				AUTO_SELECT_CUSTOM_COMPOUNDSET,

				// animated introduction
				INTRODUCE_AREAS,
				INTRODUCE_STARS,
				INTRODUCE_COLORS,
				INTRODUCE_PINS

		};

		// Each caller receives its own array, so changes to it do not reach later calls.
		return hiddenPrefs;
	}

	/* Constructor */
	private ProfilerPrefKeys() { throw new UnsupportedOperationException(); } // disallow instantiation

}
