package bratenia.ccma.profiler;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.library.task.LibraryCheckTask;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the Profiler the way Startup does after the (unpassed) licence check. */
class ProfilerWindowTest {
    @TempDir
    Path dir;

    private ProfilerWindow profiler;

    @BeforeAll
    static void initLikeStartup() {
        BehindLicenceCheck.start();
        // Startup checks the compound library before any module starts; the Profiler reads it.
        ModuleLauncher.setTaskScheduled(new LibraryCheckTask(), true);
        // "Don't show this again" for the welcome dialog, which would wait for an answer.
        Prefs.setBoolean("profiler.welcome.dialog", false);
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog) {
                    w.dispose();
                }
            }
        });
        if (profiler != null) {
            BehindLicenceCheck.close(profiler);
        }
    }

    private ProfilerWindow launch(LaunchParams params) throws InterruptedException {
        List<ProfilerWindow> before = ModuleLauncher.getInstance().getModules(ModuleId.PROFILER);
        new bratenia.ccma.application.actions.ProfilerWindow(params).launch();
        await(() -> ModuleLauncher.getInstance().getModules(ModuleId.PROFILER).size() > before.size());
        List<ProfilerWindow> modules = ModuleLauncher.getInstance().getModules(ModuleId.PROFILER);
        modules.removeAll(before);
        profiler = modules.get(0);
        await(() -> profiler.getMainFrame().isShowing());
        return profiler;
    }

    @Test
    void startsAndShowsItsWindow() throws Exception {
        String title = launch(null).getMainFrame().getTitle();
        assertTrue(title.contains(ModuleId.PROFILER.getModuleName()), title);
    }

    @Test
    void opensADocumentGivenAtLaunch() throws Exception {
        Path file = BehindLicenceCheck.storeDocument(dir.resolve("urine.cnx"));

        ProfilerWindow p = launch(new LaunchParams(file));
        await(() -> p.getMainFrame().getTitle().startsWith("urine.cnx"));
        await(() -> p.getNavigator().getDocumentFile() != null
                && file.equals(p.getNavigator().getDocumentFile().getPath()));
    }

    @Test
    void offersSaveAsOnceADocumentIsOpen() throws Exception {
        Path file = BehindLicenceCheck.storeDocument(dir.resolve("serum.cnx"));

        ProfilerWindow p = launch(new LaunchParams(file));
        await(() -> p.getSettings().getSpectrum() != null && p.getPlotModel().stepOverAction.isEnabled());
    }
}
