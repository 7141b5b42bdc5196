/*
 * Launches the Launcher window behind the licence check, waits for its module and window, then
 * probes the LauncherPanel's hot spots with synthetic mouse events. A mouse release on the
 * Preferences spot must start the PREFMAN module. Both modules are closed at the end, Preferences
 * first.
 */
package bratenia.ccma.launcher;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.LauncherWindow;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLauncher;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the Launcher the way Startup does when no module is named, and launches from it. */
class LauncherAppTest {

    @BeforeAll
    static void startBehindLicenceCheck() {
        BehindLicenceCheck.start();
    }

    /**
     * A primary-button event with one click, no modifiers and no popup trigger, at panel
     * coordinates x, y.
     */
    private static MouseEvent at(Component panel, int id, int x, int y) {
        return new MouseEvent(panel, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    @Test
    void startsAndOpensThePreferencesFromItsHotSpot() throws Exception {
        ModuleLauncher launcher = ModuleLauncher.getInstance();
        new LauncherWindow().launch();
        BehindLicenceCheck.await(() -> !launcher.getModules(ModuleId.LAUNCHER).isEmpty());
        // The type witness makes getModules hand back LauncherApp elements.
        LauncherApp app = launcher.<LauncherApp>getModules(ModuleId.LAUNCHER).get(0);
        BehindLicenceCheck.await(() -> app.getWindow().isShowing());
        String title = app.getWindow().getTitle();
        assertTrue(title.contains(ModuleId.LAUNCHER.getModuleName()), title);

        LauncherPanel panel = (LauncherPanel) app.getWindow().getContentPane().getComponent(0);
        // the Preferences hot spot answers with its tooltip; the unlicensed get no License Manager spot
        assertNotNull(panel.getToolTipText(at(panel, MouseEvent.MOUSE_MOVED, 400, 385)));
        assertNull(panel.getToolTipText(at(panel, MouseEvent.MOUSE_MOVED, 60, 388)));
        // Dispatched on the event thread through invokeAndWait; the release at the Preferences
        // spot is what starts the module.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(at(panel, MouseEvent.MOUSE_RELEASED, 400, 385)));
        BehindLicenceCheck.await(() -> !launcher.getModules(ModuleId.PREFMAN).isEmpty());
        List<LaunchedModule> prefman = launcher.getModules(ModuleId.PREFMAN);
        // The list was read after the wait above, so get(0) exists; this wait is for its frame to
        // show.
        BehindLicenceCheck.await(() -> prefman.get(0).getFrame().isShowing());

        BehindLicenceCheck.close(prefman.get(0));
        BehindLicenceCheck.close(app);
    }
}
