/*
 * Drives autosave and restore end to end in one process. It writes a one-system simulation file,
 * opens it, adds a spin system through the menu, and waits until the autosave cache holds a
 * simulator key and the index on disk names SIMULATOR. It then runs the private
 * Startup.restoreSessions on its own thread, dismisses the restore dialog, and expects a second
 * simulator showing the same system count, marked as modified. Every step that depends on the
 * Swing event thread is followed by a polling await.
 */
package bratenia.ccma.application;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static bratenia.ccma.application.BehindLicenceCheck.menuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.actions.SimulatorWindow;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.cache.AutoSaveCache;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.common.io.xss.SpectrumExporter;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.spin.ValidatedSpinModel;

import java.awt.Window;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An edited document is autosaved, and the next start restores it (Startup.restoreSessions). */
class AutosaveRestoreTest {
    @TempDir
    Path dir;

    @Test
    void anEditedSimulationIsAutosavedAndRestoredAtTheNextStart() throws Exception {
        BehindLicenceCheck.start();
        BehindLicenceCheck.licensed();
        // The test stops here unless the licence set just above allows the simulator to save.
        assertTrue(Activation.getInstance().isSimulatorSaveAllowed());
        // Spin system 0 gets an intensity, two spin definitions and one coupling between them, so
        // the saved file holds one system.
        ValidatedSpinModel model = new ValidatedSpinModel();
        model.setIntensity(0, 1.0);
        model.addSpinDefinition(0, 0, 3, 1.33, 0.8);
        model.addSpinDefinition(0, 1, 1, 4.11, 0.8);
        model.addCoupling(0, 0, 1, 6.9);
        Path file = dir.resolve("alpha.xss");
        // export reports success as true, so a failed write stops the test before any window
        // opens.
        assertTrue(new SpectrumExporter().export(model, file));
        new SimulatorWindow(new LaunchParams(file)).launch();
        // The title starting with the file name shows that the document has loaded into the new
        // simulator.
        await(() -> simulators().size() == 1 && simulators().get(0).getFrame().getTitle().startsWith("alpha.xss"));
        SimulatorController simulator = simulators().get(0);

        // an edit: Simulation > Add Spin System, once the welcome dialog (fresh profile) is closed
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
        // Every JDialog is dismissed on the event thread and waited for, so no dialog stays in
        // front of the menu click.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog) {
                SwingUtilities.invokeAndWait(() -> BehindLicenceCheck.dismiss(w));
            }
        }
        // The menu item is looked up by its action command, not by its visible text.
        JMenuItem add = menuItem(simulator.getFrame().getJMenuBar(), "add-spinsys-command");
        // on a loaded machine the open may still be settling: repeat the edit until the title shows it
        for (int i = 0; i < 10 && !simulator.getFrame().getTitle().startsWith("alpha.xss*"); i++) {
            SwingUtilities.invokeLater(add::doClick);
            Thread.sleep(2000);
        }
        await(() -> simulator.getFrame().getTitle().startsWith("alpha.xss*"));
        // The count after the edit is kept to compare with the restored document.
        int systems = simulator.getSimulationModel().getSpinSystem().getSpinSystemCount();
        // Keys come back untyped, so each is cast to CacheKey to read its module type.
        await(() -> AutoSaveCache.keys().stream().anyMatch(k -> ((AutoSaveCache.CacheKey) k).type == ModuleId.SIMULATOR));
        assertTrue(Files.readString(AppPaths.getAutosavesDir().resolve("cache.index")).contains("SIMULATOR"));

        // the next start: the restore message, then the document with its edit
        Method restore = Startup.class.getDeclaredMethod("restoreSessions");
        restore.setAccessible(true);
        // restoreSessions runs on its own thread, so the test thread stays free to wait for the
        // restore dialog and dismiss it.
        Thread start = new Thread(() -> {
            try {
                restore.invoke(null);
            } catch (ReflectiveOperationException e) {
                // A Runnable cannot throw checked exceptions, so a reflective failure is wrapped
                // in an unchecked one.
                throw new IllegalStateException(e);
            }
        });
        start.start();
        // The restore dialog is recognised by its title text, not by its class.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog
                && ActivationText.startupRestoreSessionTitle$.equals(((JDialog) w).getTitle())));
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && ActivationText.startupRestoreSessionTitle$.equals(((JDialog) w).getTitle())) {
                SwingUtilities.invokeAndWait(() -> BehindLicenceCheck.dismiss(w));
            }
        }
        await(() -> simulators().size() == 2);
        // The original simulator was opened first, so index 1 is taken as the restored one.
        SimulatorController restored = simulators().get(1);
        await(() -> restored.getFrame().getTitle().startsWith("alpha.xss*"));
        assertEquals(systems, restored.getSimulationModel().getSpinSystem().getSpinSystemCount());
        // More than one system shows that the restore brought back the edit, not only the file as
        // it was saved.
        assertTrue(systems > 1);
        assertTrue(restored.isVisible().isModified());
    }

    private static List<SimulatorController> simulators() {
        return ModuleLauncher.getInstance().getModules(ModuleId.SIMULATOR);
    }
}
