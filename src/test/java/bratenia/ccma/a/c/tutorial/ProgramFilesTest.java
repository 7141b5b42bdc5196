/*
 * Starts the application behind the licence check, opens a simulator and submits the Help > Open
 * Sample File command. Because the result appears asynchronously, it waits on the frame title and
 * then checks the sample's content. It then reads every sample file in the welcome folder through
 * its own reader. A second test calls the private extractTo of ExtractTutorial by reflection and
 * checks that the tutorial files land in one new subfolder of the temporary directory.
 */
package bratenia.ccma.a.c.tutorial;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.SimulatorWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.common.io.xss.SpectrumExporter;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compounds.CompoundsHandler;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.simulator.SimulatorController;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program files under the program root: the modules' sample files and the tutorial. */
class ProgramFilesTest {
    @TempDir
    Path dir;

    @Test
    void helpOpenSampleFileOpensTheSampleSimulationAndEachModulesSampleReads() throws Exception {
        BehindLicenceCheck.start();
        new SimulatorWindow(null).launch();
        // The controller is read only once exactly one simulator exists and its frame is showing,
        // since launch does not wait for the window.
        await(() -> simulators().size() == 1 && simulators().get(0).getFrame().isShowing());
        SimulatorController simulator = simulators().get(0);
        BehindLicenceCheck.closeFirstStartDialogs();
        // Help > Open Sample File
        simulator.submit(new OpenSampleFile(simulator), false);
        await(() -> simulator.getFrame().getTitle().startsWith("simulation.xss"));
        // Spin system 0 of the sample has two spin definitions, which checks the loaded content,
        // not just the title.
        assertEquals(2, simulator.getSimulationModel().getSpinSystem().getSpinDefinitionCount(0));

        Path welcome = AppPaths.getWelcomeDir();
        for (String spectrum : new String[] {"processor.cnx", "profiler.cnx", "overlay.cnx"}) {
            assertNotNull(CnxFiles.load(welcome.resolve(spectrum)), spectrum);
        }
        assertNotNull(new SpectrumExporter().read(welcome.resolve("simulation.xss")));
        // The loaded object is cast to Compound because the handler is created with a diamond and
        // gives no concrete type.
        assertEquals("Lactate", ((Compound) new CompoundsHandler<>().load(welcome.resolve("compound.xcpd"))).getName());
    }

    @Test
    void theTutorialExtractsIntoOneFolder() throws Exception {
        Method extract = ExtractTutorial.class.getDeclaredMethod("extractTo", Path.class);
        extract.setAccessible(true);
        // extractTo is private and returns the folder it created.
        Path tutorial = (Path) extract.invoke(new ExtractTutorial(null), dir);
        // The folder's parent is the target itself, so the tutorial sits one level down, not
        // spread over the target.
        assertEquals(dir, tutorial.getParent());
        for (String file : new String[] {"spectrum.cnx", "simulation.xss", "compound.xcpd", "README.txt"}) {
            assertTrue(Files.isRegularFile(tutorial.resolve(file)), file);
        }
        assertNotNull(CnxFiles.load(tutorial.resolve("spectrum.cnx")));
    }

    /**
     * The list is fetched afresh on each call, so polling loops see simulators opened since the
     * last check.
     */
    private static List<SimulatorController> simulators() {
        return ModuleLauncher.getInstance().getModules(ModuleId.SIMULATOR);
    }
}
