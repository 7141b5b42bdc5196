/*
 * Defines the viewer's preference key strings, all under customizer, each with a DEFAULT_ constant
 * holding its starting value. The keys are grouped into colors, files, view layout, project,
 * dialogs and dialog support. Most defaults are plain literals, but those derived from
 * java.awt.Color, AppPaths and the unit labels are computed when the class is first initialized.
 * getHiddenPrefs marks only INTRODUCE_ADD_MODE as private, and the class cannot be instantiated.
 */
package bratenia.ccma.application.prefs2;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.application.AppPaths;

import java.awt.Color;

/**
 * Preference keys and their defaults for the viewer.
 */
public final class ViewerDefaults {

    // keys

    // color keys

    public static final String OVERLAYLINES_COLOR =
            "customizer.color.overlaylines";
    public static final String SUBLINE_COLOR =
            "customizer.color.subline";
    public static final String SELECTLINE_COLOR =
            "customizer.color.selectline";
    public static final String COMPLINE_COLOR =
            "customizer.color.compline";

    // file keys
    public static final String RECENT_FILE_COUNT =
            "customizer.recentfile.count";
    public static final String USE_STANDARD_DOCDIR =
            "customizer.documentdir.use.standard";
    public static final String STANDARD_DOCDIR =
            "customizer.documentdir.standard";
    public static final String LAST_USED_DOCDIR =
            "customizer.documentdir.lastused";

    // view keys
    public static final String XSCALE =
            "customizer.xscale";
    public static final String YSCALE =
            "customizer.yscale";
    public static final String USE_INITIAL_ZOOM =
            "customizer.initial.zoom.enabled";
    public static final String INITIAL_ZOOM_LEFT =
            "customizer.initial.zoom.left";
    public static final String INITIAL_ZOOM_RIGHT =
            "customizer.initial.zoom.right";
    public static final String WINDOW_BOUNDS =
            "customizer.window.bounds";
    public static final String VSPLITPANE_LOCATION =
            "customizer.splitpane.vertical.location";
    public static final String SHOW_COMPLINE =
            "customizer.show.compline";
    public static final String SHOW_SUBLINE =
            "customizer.show.subline";
    public static final String SHOW_LEFT_SIDEBAR =
            "customizer.show.sidebar.left";
    public static final String SHOW_RIGHT_SIDEBAR =
            "customizer.show.sidebar.right";
    public static final String SHOW_OVERVIEW =
            "customizer.show.overview";
    public static final String LEFT_SIDEBAR_PANEL =
            "customizer.sidebar.panel.left";
    public static final String RIGHT_SIDEBAR_PANEL =
            "customizer.sidebar.panel.right";
    public static final String LEFT_SIDEBAR_WIDTH =
            "customizer.sidebar.width.left";
    public static final String RIGHT_SIDEBAR_WIDTH =
            "customizer.sidebar.width.right";
    public static final String SHOW_NAVIGATOR =
            "customizer.show.navigator";

    // project keys
    public static final String COMPOUND_AUTHOR =
            "customizer.compound.author";
    public static final String LAST_PROJECT_DIR =
            "customizer.projectpanel.lastdir";

    // dialogs
    public static final String WELCOME_DIALOG =
            "customizer.welcome.dialog";

    // dialog support keys
    public static final String SELECT_BY_CLUSTER =
            "customizer.select.by.cluster";
    public static final String XSS_SIMFREQ =
            "customizer.xss.frequency";
    public static final String INTRODUCE_ADD_MODE =
            "customizer.introduce.addmode";


    // general purpose defaults

    // color defaults
    public static final int DEFAULT_OVERLAYLINES_COLOR = Color.black.getRGB();
    /**
     * Colors are stored as packed ints from getRGB, with alpha in the top byte. For example,
     * Color.black gives 0xFF000000, which is the negative int -16777216.
     */
    public static final int DEFAULT_COMPLINE_COLOR = Color.red.getRGB();
    /**
     * darker() scales each channel by 0.7, so green (0, 255, 0) becomes (0, 178, 0).
     */
    public static final int DEFAULT_SUBLINE_COLOR = Color.green.darker().getRGB();
    public static final int DEFAULT_SELECTLINE_COLOR = Color.blue.brighter().brighter().getRGB();

    // file defaults
    public static final int DEFAULT_RECENT_FILE_COUNT = 5;
    public static final boolean DEFAULT_USE_STANDARD_DOCDIR = false;
    /**
     * AppPaths.getDesktopDir() is called once, when the class is initialized, and the resulting
     * path stays fixed for the run. DEFAULT_LAST_USED_DOCDIR and DEFAULT_LAST_PROJECT_DIR reuse
     * this same string. Both must stay declared after this line, because Java rejects a
     * simple-name forward reference in a static initializer.
     */
    public static final String DEFAULT_STANDARD_DOCDIR = AppPaths.getDesktopDir().toString();
    public static final String DEFAULT_LAST_USED_DOCDIR = DEFAULT_STANDARD_DOCDIR;

    // view defaults
    public static final String DEFAULT_XSCALE = FrequencyUnit.PPM.getLabel();
    public static final String DEFAULT_YSCALE = IntensityUnit.SI.getLabel();
    public static final boolean DEFAULT_USE_INITIAL_ZOOM = false;
    /**
     * The default left bound (12.0) is larger than the default right bound (-2.8).
     */
    public static final double DEFAULT_INITIAL_ZOOM_LEFT = 12.0;
    public static final double DEFAULT_INITIAL_ZOOM_RIGHT = -2.8;
    /**
     * WINDOW_BOUNDS, both sidebar panel keys and COMPOUND_AUTHOR all share this same text literal
     * as their default.
     */
    public static final String DEFAULT_WINDOW_BOUNDS = "** use hardcoded default **";
    /**
     * The split pane location and both sidebar widths all default to -1.
     */
    public static final int DEFAULT_VSPLITPANE_LOCATION = -1;
    public static final boolean DEFAULT_SHOW_COMPLINE = true;
    public static final boolean DEFAULT_SHOW_SUBLINE = false;
    public static final boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;
    public static final boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;
    public static final boolean DEFAULT_SHOW_OVERVIEW = true;
    public static final String DEFAULT_LEFT_SIDEBAR_PANEL = "** use hardcoded default **";
    public static final String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";
    public static final int DEFAULT_LEFT_SIDEBAR_WIDTH = -1;
    public static final int DEFAULT_RIGHT_SIDEBAR_WIDTH = -1;
    public static final boolean DEFAULT_SHOW_NAVIGATOR = true;

    // project defaults
    public static final String DEFAULT_COMPOUND_AUTHOR = "** use hardcoded default **";
    public static final String DEFAULT_LAST_PROJECT_DIR = DEFAULT_STANDARD_DOCDIR;

    // dialog defaults
    public static final boolean DEFAULT_WELCOME_DIALOG = true;

    // dialogs support defaults
    public static final boolean DEFAULT_SELECT_BY_CLUSTER = false;
    public static final double DEFAULT_XSS_SIMFREQ = 800.0;
    public static final boolean DEFAULT_INTRODUCE_ADD_MODE = true;

    /**
     *
     * Hardcode the list of private keys
     *
     * @return hidden keys
     */
    public static final String[] getHiddenPrefs() {
        // The array is created on each call, so callers get a fresh one-element array. It lists
        // only INTRODUCE_ADD_MODE, whereas the import defaults hide every format-group key.
        final String[] hiddenPrefs = {
                ViewerDefaults.INTRODUCE_ADD_MODE
        };
        return hiddenPrefs;
    }


    /**
     * The constructor throws, so the class is never instantiated, even through reflection.
     */
    private ViewerDefaults() {
        super();
        throw new UnsupportedOperationException();
    }
}
