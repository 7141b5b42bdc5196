/*
 * Drives the program as an unlicensed user would: starts it behind the licence check, opens one
 * simulator window, closes the dialogs of a first start and then submits Save As. It waits for a
 * showing dialog whose title equals the unlicensed-feature title, digs the MessagePane out of that
 * dialog's component tree and checks that the message names the key of the simulator save feature.
 * Every wait goes through BehindLicenceCheck.await, and the module list is read anew on each poll.
 */
package bratenia.ccma.dialogs;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.SimulatorWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.j.a.a.simulation.SaveSimulationFileAction;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.ui.swing.MessagePane;

import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/** Without a licence a save is refused, and the dialog names the feature that it needs. */
class UnlicensedFeatureDialogTest {

    @Test
    void aRefusedSaveNamesItsFeature() throws Exception {
        BehindLicenceCheck.start();
        new SimulatorWindow(null).launch();
        // Both conditions are polled together, so get(0) below is the one simulator and its frame
        // is already on screen.
        await(() -> simulators().size() == 1 && simulators().get(0).getFrame().isShowing());
        SimulatorController simulator = simulators().get(0);
        BehindLicenceCheck.closeFirstStartDialogs();

        // File > Save As...
        simulator.submit(new SaveSimulationFileAction(simulator, true), false);
        String title = CommonMessages.pluralize(CommonMessages.unlicensedFeatureDialogTitle$, true);
        await(() -> refusal(title) != null);
        String text = refusal(title).getText();
        assertTrue(text.contains(LicenseFeature.SIMULATOR_SAVE.getKey()), text);
    }

    /**
     * Yields null while no showing JDialog carries exactly this title, which keeps the await above
     * polling.
     */
    private static MessagePane refusal(String title) {
        return Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
                .map(w -> pane((JDialog) w).orElse(null)).findFirst().orElse(null);
    }

    /**
     * Depth-first search: the container itself if it is a MessagePane, otherwise the first match
     * among its children, taken in component order.
     */
    private static Optional<MessagePane> pane(Container c) {
        return c instanceof MessagePane ? Optional.of((MessagePane) c) : Arrays.stream(c.getComponents())
                .filter(k -> k instanceof Container).map(k -> pane((Container) k)).flatMap(Optional::stream).findFirst();
    }

    private static List<SimulatorController> simulators() {
        return ModuleLauncher.getInstance().getModules(ModuleId.SIMULATOR);
    }
}
