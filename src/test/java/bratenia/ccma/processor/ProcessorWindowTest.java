package bratenia.ccma.processor;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the Processor the way Startup does after the (unpassed) licence check. */
class ProcessorWindowTest {
    @TempDir
    Path dir;

    private Processor processor;

    @BeforeAll
    static void initLikeStartup() {
        BehindLicenceCheck.start();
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
        if (processor != null) {
            BehindLicenceCheck.close(processor);
        }
    }

    private Processor launch(LaunchParams params) throws InterruptedException {
        List<Processor> before = ModuleLauncher.getInstance().getModules(ModuleId.PROCESSOR);
        new ProcessorWindow(params).launch();
        await(() -> ModuleLauncher.getInstance().getModules(ModuleId.PROCESSOR).size() > before.size());
        List<Processor> modules = ModuleLauncher.getInstance().getModules(ModuleId.PROCESSOR);
        modules.removeAll(before);
        processor = modules.get(0);
        await(() -> processor.getWindow().isShowing());
        // The welcome dialog is queued after the launch's open command: the start is done.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Dialog && w.isShowing()));
        return processor;
    }

    @Test
    void startsAndShowsItsWindow() throws Exception {
        String title = launch(null).getWindow().getTitle();
        assertTrue(title.contains(ModuleId.PROCESSOR.getModuleName()), title);
    }

    @Test
    void opensADocumentGivenAtLaunch() throws Exception {
        Path file = BehindLicenceCheck.storeDocument(dir.resolve("urine.cnx"));

        Processor p = launch(new LaunchParams(file));
        await(() -> p.getWindow().getTitle().startsWith("urine.cnx"));
        await(() -> p.getProcessorState().getCnxDetails() != null);
        assertEquals("test build", p.getProcessorState().getCnxDetails().getCreator());
    }
}
