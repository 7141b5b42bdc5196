package bratenia.ccma.application.prefs2;

import bratenia.ccma.application.AppPaths;

/**
 * Holder of preference keys and their defaults for the reference editor; each key constant is
 * paired with a DEFAULT_ constant of the type the value is stored as.
 */
public final class RefEditorPrefs {
    private RefEditorPrefs() {
        // Throwing here keeps the class from being instantiated even by reflection.
        throw new UnsupportedOperationException();
    }

    /** Preferences not managed in preferences dialog. */
    public static final String[] getHiddenPrefs() {
        // Empty, so every reference-editor preference is left to the preferences dialog.
        return new String[] {};
    }

    /** Last used document load and save folder. */
    public static final String LAST_USED_DOCDIR = "refeditor.documentdir.lastused";
    /** <code>{@value #LAST_USED_DOCDIR}</code>: {@value} */
    public static final String DEFAULT_LAST_USED_DOCDIR = AppPaths.getDesktopDir().toString();

    /** Preferred size and position of main window. */
    public static final String WINDOW_BOUNDS = "refeditor.window.bounds";
    /** <code>{@value #WINDOW_BOUNDS}</code>: {@value} */
    public static final String DEFAULT_WINDOW_BOUNDS = "** use hardcoded default **";

    /** Welcome message on by default */
    public static final String WELCOME_DIALOG = "refeditor.welcome.dialog";
    /** <code>{@value #WELCOME_DIALOG}</code>: {@value} */
    public static final boolean DEFAULT_WELCOME_DIALOG = true;

    /** Show the save-folder introduction. */
    public static final String INTRODUCE_SAVE_FOLDER = "refeditor.introduce.savefolder";
    /** <code>{@value #INTRODUCE_SAVE_FOLDER}</code>: {@value} */
    public static final boolean DEFAULT_INTRODUCE_SAVE_FOLDER = true;
}
