package bratenia.ccma.application.prefs2;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;

import java.awt.Color;

/**
 * Holder of simulator preference keys and defaults; keys share the "simulator." prefix so they
 * stay distinct from the reference editor's keys of the same name.
 */
public final class SimulatorPrefs {
    private SimulatorPrefs() {
        throw new UnsupportedOperationException();
    }

    /** Preferences not managed in preferences dialog. */
    public static final String[] getHiddenPrefs() {
        // These keys are kept out of the preferences dialog; adding a key here hides it without
        // removing its default.
        return new String[] {
            INTRODUCE_ADD_MODE,
            MAX_CARDINALITY,
            MAX_COMPLEXITY,
        };
    }

    /** Unit used by the X-axis scale. */
    public static final String XSCALE = "simulator.xscale";
    /** <code>{@value #XSCALE}</code>: {@value} */
    public static final String DEFAULT_XSCALE = FrequencyUnit.PPM.getKey();

    /** Unit used by the Y-axis scale. */
    public static final String YSCALE = "simulator.yscale";
    /** <code>{@value #YSCALE}</code>: {@value} */
    public static final String DEFAULT_YSCALE = IntensityUnit.SI.getKey();

    /** Preferred size and position of main window. */
    public static final String WINDOW_BOUNDS = "simulator.window.bounds";
    /** <code>{@value #WINDOW_BOUNDS}</code>: {@value} */
    public static final String DEFAULT_WINDOW_BOUNDS = "** use hardcoded default **";

    /** Preferred location of the vertical split-pane. */
    public static final String VSPLITPANE_LOCATION = "simulator.vsplitpane.location";
    /** <code>{@value #VSPLITPANE_LOCATION}</code>: {@value} */
    public static final int DEFAULT_VSPLITPANE_LOCATION = -1;

    /** Color of (simulator) overlay-lines. */
    public static final String OVERLAYLINES_COLOR = "simulator.color.overlaylines";
    /** <code>{@value #OVERLAYLINES_COLOR}</code>: {@value} */
    public static final int DEFAULT_OVERLAYLINES_COLOR = Color.black.getRGB();

    /** Color of simulator lines. */
    public static final String SIMLINE_COLOR = "simulator.color.simline";
    /** <code>{@value #SIMLINE_COLOR}</code>: {@value} */
    public static final int DEFAULT_SIMLINE_COLOR = Color.red.getRGB();

    /** Color of the selected simulator line. */
    public static final String SELECTLINE_COLOR = "simulator.color.selectline";
    /** <code>{@value #SELECTLINE_COLOR}</code>: {@value} */
    public static final int DEFAULT_SELECTLINE_COLOR = Color.blue.getRGB();

    /** Color of sub-lines. */
    public static final String SUBLINE_COLOR = "simulator.color.subline";
    /** <code>{@value #SUBLINE_COLOR}</code>: {@value} */
    public static final int DEFAULT_SUBLINE_COLOR = Color.green.darker().getRGB();

    /** Determine if Simulator uses the manual initial zoom settings. */
    public static final String USE_INITIAL_ZOOM = "simulator.initial.zoom.enabled";
    /**
     * When false, the two zoom edges below are stored but not applied.
     */
    public static final boolean DEFAULT_USE_INITIAL_ZOOM = false;

    /** Left edge of the initial zoom region. */
    public static final String INITIAL_ZOOM_LEFT = "simulator.initial.zoom.left";
    /**
     * Left is larger than right because the frequency axis runs from high to low, so 12.0 down to
     * -2.8 is the default span.
     */
    public static final double DEFAULT_INITIAL_ZOOM_LEFT = 12.0;

    /** Right edge of the initial zoom region. */
    public static final String INITIAL_ZOOM_RIGHT = "simulator.initial.zoom.right";
    /**
     * Kept below the left edge; swapping the defaults would reverse the initial zoom region.
     */
    public static final double DEFAULT_INITIAL_ZOOM_RIGHT = -2.8;

    /** Number of entries in the recent-files list. */
    public static final String RECENT_FILE_COUNT = "simulator.recentfile.count";
    /** <code>{@value #RECENT_FILE_COUNT}</code>: {@value} */
    public static final int DEFAULT_RECENT_FILE_COUNT = 5;

    /** True to use the user-specified "standard" startup folder. */
    public static final String USE_STANDARD_DOCDIR = "simulator.documentdir.use.standard";
    /** <code>{@value #USE_STANDARD_DOCDIR}</code>: {@value} */
    public static final boolean DEFAULT_USE_STANDARD_DOCDIR = false;

    /** User-specified "standard" startup folder. */
    public static final String STANDARD_DOCDIR = "simulator.documentdir.standard";
    /** <code>{@value #STANDARD_DOCDIR}</code>: {@value} */
    public static final String DEFAULT_STANDARD_DOCDIR = AppPaths.getDesktopDir().toString();

    /** Last used document load and save folder. */
    public static final String LAST_USED_DOCDIR = "simulator.documentdir.lastused";
    /** <code>{@value #LAST_USED_DOCDIR}</code>: {@value} */
    public static final String DEFAULT_LAST_USED_DOCDIR = DEFAULT_STANDARD_DOCDIR;

    /** Show sub-lines. */
    public static final String SHOW_SUBLINE = "simulator.show.subline";
    /** <code>{@value #SHOW_SUBLINE}</code>: {@value} */
    public static final boolean DEFAULT_SHOW_SUBLINE = false;

    /** Show simulation lines. */
    public static final String SHOW_SIMLINE = "simulator.show.simline";
    /** <code>{@value #SHOW_SIMLINE}</code>: {@value} */
    public static final boolean DEFAULT_SHOW_SIMLINE = true;

    /** Show the jeditor panel. */
    public static final String SHOW_JEDITOR = "simulator.show.jeditor";
    /** <code>{@value #SHOW_JEDITOR}</code>: {@value} */
    public static final boolean DEFAULT_SHOW_JEDITOR = true;

    /** Show the navigator. */
    public static final String SHOW_NAVIGATOR = "simulator.show.navigator";
    /** <code>{@value #SHOW_NAVIGATOR}</code>: {@value} */
    public static final boolean DEFAULT_SHOW_NAVIGATOR = true;

    /** Show the left sidebar. */
    public static final String SHOW_LEFT_SIDEBAR = "simulator.show.sidebar.left";
    /** <code>{@value #SHOW_LEFT_SIDEBAR}</code>: {@value} */
    public static final boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;

    /** Show the right sidebar. */
    public static final String SHOW_RIGHT_SIDEBAR = "simulator.show.sidebar.right";
    /** <code>{@value #SHOW_RIGHT_SIDEBAR}</code>: {@value} */
    public static final boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;

    /** Show the overview panel. */
    public static final String SHOW_OVERVIEW = "simulator.show.overview";
    /** <code>{@value #SHOW_OVERVIEW}</code>: {@value} */
    public static final boolean DEFAULT_SHOW_OVERVIEW = true;

    /** Panel last shown in the left sidebar. */
    public static final String LEFT_SIDEBAR_PANEL = "simulator.sidebar.panel.left";
    /** <code>{@value #LEFT_SIDEBAR_PANEL}</code>: {@value} */
    public static final String DEFAULT_LEFT_SIDEBAR_PANEL = "** use hardcoded default **";

    /** Panel last shown in the right sidebar. */
    public static final String RIGHT_SIDEBAR_PANEL = "simulator.sidebar.panel.right";
    /** <code>{@value #RIGHT_SIDEBAR_PANEL}</code>: {@value} */
    public static final String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";

    /** Width of the left sidebar. */
    public static final String LEFT_SIDEBAR_WIDTH = "simulator.sidebar.width.left";
    /** <code>{@value #LEFT_SIDEBAR_WIDTH}</code>: {@value} */
    public static final int DEFAULT_LEFT_SIDEBAR_WIDTH = -1;

    /** Width of the right sidebar. */
    public static final String RIGHT_SIDEBAR_WIDTH = "simulator.sidebar.width.right";
    /** <code>{@value #RIGHT_SIDEBAR_WIDTH}</code>: {@value} */
    public static final int DEFAULT_RIGHT_SIDEBAR_WIDTH = -1;

    /** Maximum cardinality allowed in simulations. */
    public static final String MAX_CARDINALITY = "simulator.maximum.cardinality";
    /** <code>{@value #MAX_CARDINALITY}</code>: {@value} */
    public static final int DEFAULT_MAX_CARDINALITY = 2000;

    /** Maximum complexity allowed in simulations. */
    public static final String MAX_COMPLEXITY = "simulator.maximum.complexity";
    /** <code>{@value #MAX_COMPLEXITY}</code>: {@value} */
    public static final int DEFAULT_MAX_COMPLEXITY = (int) Math.pow(2, 20);

    /** Last folder used by the project panel. */
    public static final String LAST_PROJECT_DIR = "simulator.projectpanel.lastdir";
    /** <code>{@value #LAST_PROJECT_DIR}</code>: {@value} */
    public static final String DEFAULT_LAST_PROJECT_DIR = DEFAULT_STANDARD_DOCDIR;

    /** Show the welcome dialog. */
    public static final String WELCOME_DIALOG = "simulator.welcome.dialog";
    /** <code>{@value #WELCOME_DIALOG}</code>: {@value} */
    public static final boolean DEFAULT_WELCOME_DIALOG = true;

    /** Show a one-time introduction to the Add Mode. */
    public static final String INTRODUCE_ADD_MODE = "simulator.introduce.addmode";
    /** <code>{@value #INTRODUCE_ADD_MODE}</code>: {@value} */
    public static final boolean DEFAULT_INTRODUCE_ADD_MODE = true;
}
