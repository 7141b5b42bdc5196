/*
 * Drives the Preferences manager end to end through the same window action the program uses, then
 * works its Swing components on the event thread. launch opens the manager and returns it only
 * once the launcher lists it, its window shows and its model is on the asked-for page. One test
 * ticks the animated-zoom box, checks that the stored value is unchanged while the model is only
 * dirty, then presses the button bound to the OK action and checks that the flipped value is
 * stored once the manager has closed. The other test checks that a freshly opened manager is on
 * its page and not dirty.
 */
package bratenia.ccma.modes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.PrefManWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.PrefManParams;
import bratenia.ccma.application.prefs.Prefs;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the Preferences manager the way the program does, and keeps a change with OK. */
class PrefManagerTest {

    /**
     * JUnit requires a static method here under its default per-method lifecycle, and it runs once
     * before either test opens a manager.
     */
    @BeforeAll
    static void startBehindLicenceCheck() {
        BehindLicenceCheck.start();
    }

    /**
     * The three awaits run in order: the module is registered, its window is showing, and its
     * model reports the requested mode. Taking get(0) means no manager from an earlier test may
     * still be open, which is why the second test closes its own.
     */
    private static PrefManager launch(PrefMode mode) throws Exception {
        ModuleLauncher launcher = ModuleLauncher.getInstance();
        new PrefManWindow(new PrefManParams(mode)).launch();
        // Polls until the launcher lists a manager, so the get(0) below never indexes an empty
        // list.
        BehindLicenceCheck.await(() -> !launcher.getModules(ModuleId.PREFMAN).isEmpty());
        List<PrefManager> modules = launcher.getModules(ModuleId.PREFMAN);
        PrefManager prefman = modules.get(0);
        BehindLicenceCheck.await(() -> prefman.getWindow().isShowing());
        BehindLicenceCheck.await(() -> prefman.getModel().getMode() == mode);
        return prefman;
    }

    /**
     * Depth-first search in child order. A child is tested as a button before it is searched as a
     * container, and the first match wins. Returns null when nothing matches.
     */
    private static AbstractButton find(Container c, Predicate<AbstractButton> which) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && which.test((AbstractButton) child)) {
                return (AbstractButton) child;
            }
            AbstractButton found = child instanceof Container ? find((Container) child, which) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void okKeepsAChangedPreference() throws Exception {
        ModuleLauncher launcher = ModuleLauncher.getInstance();
        PrefManager prefman = launch(PrefMode.GENERAL);
        // The value before the click is the baseline for both assertions, so the test holds
        // whichever way earlier runs left the preference.
        boolean animated = Prefs.getBoolean("platform.graphs.animation.enabled");

        // The box is matched by its label from the message bundle. If no label matches, box is
        // null and the click below throws.
        AbstractButton box = find(prefman.getWindow().getContentPane(),
                b -> Messages.generalPrefsPanelAnimatedZoomLabelText$.equals(b.getText()));
        SwingUtilities.invokeAndWait(box::doClick);
        BehindLicenceCheck.await(() -> prefman.getModel().isDirty());
        // The click only marks the model dirty. The stored preference keeps its old value until
        // OK.
        assertEquals(animated, Prefs.getBoolean("platform.graphs.animation.enabled"));
        // OK is found by the action it carries rather than by its text.
        AbstractButton ok = find(prefman.getWindow().getContentPane(),
                b -> b.getAction() == prefman.getActions().okAction);
        SwingUtilities.invokeAndWait(ok::doClick);

        // The manager leaving the launcher's list marks the end of OK. Only then is the stored
        // value expected to be the negation of the baseline.
        BehindLicenceCheck.await(() -> launcher.getModules(ModuleId.PREFMAN).isEmpty());
        assertEquals(!animated, Prefs.getBoolean("platform.graphs.animation.enabled"));
    }

    @Test
    void startsCleanOnThePageItWasAskedFor() throws Exception {
        PrefManager prefman = launch(PrefMode.PROCESSOR);

        String title = prefman.getWindow().getTitle();
        assertTrue(title.contains(ModuleId.PREFMAN.getModuleName()), title);
        assertEquals(PrefMode.PROCESSOR, prefman.getModel().getMode());
        // nothing changed yet: every page shows the stored preferences
        SwingUtilities.invokeAndWait(() -> { });
        // The empty invokeAndWait above returns only after every event queued before it has run,
        // so page set-up work has finished before dirtiness is read.
        assertFalse(prefman.getModel().isDirty());

        // Closing here keeps a later launch's get(0) from picking up this manager.
        BehindLicenceCheck.close(prefman);
    }
}
