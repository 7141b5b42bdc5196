package bratenia.ccma.application.os;

import bratenia.ccma.application.actions.PrefManWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;

import java.awt.Desktop;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JMenuBar;

/**
 * Support for Mac OS: the application menu's Preferences and Quit items, the screen menu bar of
 * windows that have no menu of their own, and the folders where the profile is kept.
 */
public final class OsSupportDirs {

    private OsSupportDirs() {}

    /** @return true if the application menu of the desktop can be hooked */
    public static boolean isSupported() {
        // Both actions must be supported, so apply hooks either both menu items or neither.
        return Desktop.isDesktopSupported()
               && Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)
               && Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES);
    }

    /** Hooks the application menu's Preferences and Quit items, and uses the screen menu bar. */
    public static void apply() {
        // This property is set even where the desktop hooks are unsupported.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        if (isSupported()) {
            final Desktop desktop = Desktop.getDesktop();
            // Each choice of Preferences launches a new preferences window.
            desktop.setPreferencesHandler(e -> new PrefManWindow().launch());
            desktop.setQuitHandler((e, response) -> {
                // The quit window runs the quit task, which ends the program itself once the
                // modules are closed.
                response.cancelQuit();
                new QuitWindow().setVisible(true);
            });
        }
    }

    /** Removes the hooks set by {@link #apply()}. */
    public static void cleanup() {
        if (isSupported()) {
            final Desktop desktop = Desktop.getDesktop();
            // Passing null removes the handlers and restores the desktop's default behaviour.
            desktop.setPreferencesHandler(null);
            desktop.setQuitHandler(null);
        }
    }

    /** @return a menu bar holding the modules menu, for windows without a menu of their own */
    public static JMenuBar createMenuBar() {
        final JMenuBar bar = new JMenuBar();
        bar.add(ModuleLauncher.getInstance().createMenu());
        return bar;
    }

    /**
     * @param user true for the user's folder, false for the one shared by all users
     * @return the Application Support folder
     */
    public static Path getDataDir(boolean user) {
        // For example, the user folder gives ~/Library/Application Support and the shared one
        // gives /Library/Application Support.
        final Path root = user ? Paths.get(System.getProperty("user.home")) : Paths.get("/");
        return root.resolve("Library").resolve("Application Support");
    }
}
