/*
 * Marks the library check task as scheduled and launches the Library Manager window with empty
 * parameters on the event thread. It waits until the LIBMAN module exists and its frame shows,
 * checks the title and then closes it.
 */
package bratenia.ccma.libman;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.LibManWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.library.task.LibraryCheckTask;

import com.google.common.collect.ImmutableMap;

import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Library Manager starts as Startup starts it, on the compound library of a fresh profile. */
class LibManStartTest {

    @Test
    void libraryManagerWindowOpens() throws Exception {
        BehindLicenceCheck.start();
        ModuleLauncher.setTaskScheduled(new LibraryCheckTask(), true);
        SwingUtilities.invokeAndWait(() -> new LibManWindow(new LaunchParams(ImmutableMap.of())).launch());

        ModuleLauncher launcher = ModuleLauncher.getInstance();
        BehindLicenceCheck.await(() -> !launcher.getModules(ModuleId.LIBMAN).isEmpty());
        List<LibmanModule> modules = launcher.getModules(ModuleId.LIBMAN);
        LibmanModule libman = modules.get(0);
        BehindLicenceCheck.await(() -> libman.getFrame().isShowing());
        String title = libman.getFrame().getTitle();
        assertTrue(title.contains(ModuleId.LIBMAN.getModuleName()), title);

        // Cleanup runs on the event thread: every Dialog among all windows is dismissed, showing
        // or not, before the frame is disposed.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog) {
                    BehindLicenceCheck.dismiss(w);
                }
            }
            libman.getFrame().dispose();
        });
    }
}
