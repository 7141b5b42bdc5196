package bratenia.ccma.simulator;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.SimulatorWindow;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.common.io.xss.SpectrumExporter;
import bratenia.ccma.spin.ValidatedSpinModel;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saving a simulation, which the licence gates: this test puts the program's own full licence into Activation. */
class SimulatorSaveTest {
    @TempDir
    Path dir;

    /**
     * Checks here that saving is allowed, so a licence problem fails the setup and not the save.
     */
    @BeforeAll
    static void startBehindLicenceCheck() throws Exception {
        BehindLicenceCheck.start();
        BehindLicenceCheck.licensed();
        assertTrue(Activation.getInstance().isSimulatorSaveAllowed());
    }

    @Test
    void savesAnAddedSpinSystemIntoItsFile() throws Exception {
        // One 3-proton definition at 2.1 ppm.
        Path file = SimulatorWindowTest.storeSinglet(dir);

        new SimulatorWindow(new LaunchParams(file)).launch();
        await(() -> !ModuleLauncher.getInstance().getModules(ModuleId.SIMULATOR).isEmpty());
        SimulatorController simulator = ModuleLauncher.getInstance().<SimulatorController>getModules(ModuleId.SIMULATOR).get(0);
        await(() -> simulator.getFrame().getTitle().startsWith("singlet.xss"));
        // The start dialogs are closed first, so none is open while the actions run.
        SimulatorWindowTest.closeDialogs();
        SimulatorActions actions = simulator.getSimulatorActions();
        // A throwaway button runs the action the way a toolbar button would.
        SwingUtilities.invokeAndWait(() -> new JButton(actions.addSpinSystemAction).doClick());
        // A trailing "*" in the title marks unsaved changes.
        await(() -> simulator.getFrame().getTitle().startsWith("singlet.xss*"));
        SwingUtilities.invokeAndWait(() -> new JButton(actions.saveAction).doClick());

        // " -" straight after the name shows that the "*" has gone, meaning the save finished.
        await(() -> simulator.getFrame().getTitle().startsWith("singlet.xss -"));
        ValidatedSpinModel saved = (ValidatedSpinModel) new SpectrumExporter().read(file);
        // The original system plus the added one. The first system keeps its 2.1 ppm definition.
        assertEquals(2, saved.getSpinSystemCount());
        assertEquals(2.1, saved.getCenterPpm(0, 0));
    }
}
