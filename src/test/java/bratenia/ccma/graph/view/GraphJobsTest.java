/*
 * Launches the Processor, Profiler and Simulator modules, fresh in each test, and checks that
 * graph jobs run through menu commands, the export wizard and the legend take effect. Each launch
 * waits for a newly registered module with a shown frame and a loaded spectrum, then keeps
 * pressing OK on dialogs until a poll closes the welcome dialog or 20 seconds pass. After each
 * test any showing dialog is dismissed and every module of those three kinds is closed, so the
 * next launch sees only its own module as new.
 */
package bratenia.ccma.graph.view;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.c.subtraction.DifferenceSeries;
import bratenia.ccma.a.c.subtraction.SubtractionContext;
import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.application.actions.ProfilerWindow;
import bratenia.ccma.application.actions.SimulatorWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.common.io.xss.SpectrumExporter;
import bratenia.ccma.library.task.LibraryCheckTask;
import bratenia.ccma.overlay2.OverlayAction;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.render.plot.FrequencyPlot;
import bratenia.ccma.spin.ValidatedSpinModel;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The graph's own jobs in the modules that show a graph, as their menus, wizard and legend run them. */
class GraphJobsTest
{
    /**
     * A new folder for each test, holding the stored document and the exported files.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startBehindLicenceCheck()
    {
        BehindLicenceCheck.start();
        // Startup checks the compound library before any module starts; the Profiler reads it.
        ModuleLauncher.setTaskScheduled(new LibraryCheckTask(), true);
    }

    @AfterEach
    void closeModules() throws Exception
    {
        // Dialogs are closed first, so no dialog left showing by the test is still open when its
        // module closes.
        dismissDialogs();
        // Every module of the three kinds is closed, including any the test did not launch through
        // launch.
        for (ModuleId id : new ModuleId[] {ModuleId.PROCESSOR, ModuleId.PROFILER, ModuleId.SIMULATOR})
            for (Object module : ModuleLauncher.getInstance().getModules(id))
                BehindLicenceCheck.close((SubtractionContext) module);
    }

    /** Presses OK on each showing dialog (the start's notices and the welcome), as a user does. */
    private static boolean dismissDialogs() throws Exception
    {
        boolean[] welcome = {false};
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing())
                {
                    // String.valueOf turns a null title into "null", so a dialog without a title
                    // does not throw.
                    welcome[0] |= String.valueOf(((Dialog) w).getTitle()).startsWith("Welcome");
                    JButton ok = button(w, "OK");
                    // With an OK button, it is pressed once the dialog's modal loop runs; a dialog
                    // without one is dismissed directly.
                    if (ok != null) BehindLicenceCheck.whenModalLoopRuns(w, ok::doClick);
                    else BehindLicenceCheck.dismiss(w);
                }
        });
        return welcome[0];
    }

    private static JButton button(Container c, String text)
    {
        for (java.awt.Component k : c.getComponents())
        {
            // Only a showing button matches, so a hidden button with the same text in another
            // wizard step is skipped.
            if (k instanceof JButton && text.equals(((JButton) k).getText()) && k.isShowing()) return (JButton) k;
            if (k instanceof Container)
            {
                JButton b = button((Container) k, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static <T extends SubtractionContext> T launch(ModuleId id, Runnable launchTask) throws Exception
    {
        // The list before the launch is removed from the list after it, so only the new module
        // remains.
        List<T> before = ModuleLauncher.getInstance().getModules(id);
        launchTask.run();
        await(() -> ModuleLauncher.getInstance().getModules(id).size() > before.size());
        List<T> modules = ModuleLauncher.getInstance().getModules(id);
        modules.removeAll(before);
        T module = modules.get(0);
        // A loaded spectrum is awaited because every test reads or draws it.
        await(() -> module.getFrame().isShowing() && module.getGraphSettings().getSpectrum() != null);
        // The start's notices come first, the welcome last: the start is done once it is gone.
        long end = System.currentTimeMillis() + 20000;
        while (!dismissDialogs() && System.currentTimeMillis() < end)
            Thread.sleep(200);
        Thread.sleep(500);
        return module;
    }

    private static boolean isWizard(Window w)
    {
        return w.isShowing() && w.getClass().getSimpleName().equals("WizardDialog");
    }

    private static void menu(SubtractionContext module, String key) throws Exception
    {
        // Calls the module's action handler with the key as action command on the event thread, as
        // a menu item with that command would.
        SwingUtilities.invokeAndWait(() -> module.actionPerformed(new ActionEvent(module.getFrame(), 0, key)));
    }

    private Processor processor() throws Exception
    {
        Path file = BehindLicenceCheck.storeDocument(dir.resolve("urine.cnx"));
        return launch(ModuleId.PROCESSOR, () -> new ProcessorWindow(new LaunchParams(file)).launch());
    }

    @Test
    void zoomAndScaleMenuItemsRunTheirCommands() throws Exception
    {
        Processor p = processor();
        GraphSettings settings = p.getGraphSettings();
        menu(p, "inc-horizontal-zoom-command");
        // One horizontal zoom step sets the current zoom's minimum x to 0.25, which the test
        // awaits.
        await(() -> p.getModel().getZoomController().getCurrentZoom().getXMin() == 0.25);
        menu(p, "undo-zoom-action");
        await(() -> p.getModel().getZoomController().isFullZoom());
        menu(p, "switch-to-hz-command");
        await(() -> settings.getXScale() == FrequencyUnit.HZ);
        assertTrue(p.getOverlayActions().addAction.isEnabled(), "Add Overlays over a loaded spectrum");
    }

    @Test
    void resizingTheWindowTellsTheGraphLayers() throws Exception
    {
        Processor p = processor();
        int[] resized = {0};
        // The view tells its listeners of a resize through onClose.
        SwingUtilities.invokeAndWait(() -> p.getModel().addListener(new EmptyGraphListener() {
            @Override public void onClose() { resized[0]++; }
        }));
        SwingUtilities.invokeAndWait(() -> {
            // Grows the frame by 100 pixels each way; validate lays it out again, which reaches
            // the graph's listeners.
            p.getFrame().setSize(p.getFrame().getWidth() + 100, p.getFrame().getHeight() + 100);
            p.getFrame().validate();
        });
        await(() -> resized[0] > 0);
    }

    @Test
    void exportGraphWizardWritesThePng() throws Exception
    {
        Processor p = processor();
        // invokeLater lets the test thread keep running while the wizard shows.
        SwingUtilities.invokeLater(() -> p.actionPerformed(new ActionEvent(p.getFrame(), 0, "export-graph-to-file-command")));
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> isWizard(w)));
        Window wizard = Arrays.stream(Window.getWindows()).filter(w -> isWizard(w)).findFirst().get();
        // Two Next steps and then Finish, each awaited because the wizard changes buttons between
        // steps.
        for (String step : new String[] {"Next >", "Next >", "Finish"})
        {
            await(() -> button(wizard, step) != null && button(wizard, step).isEnabled());
            SwingUtilities.invokeAndWait(() -> button(wizard, step).doClick());
        }
        Path png = dir.resolve("urine.png");
        // The size check waits until the file is written, not merely created.
        await(() -> Files.exists(png) && png.toFile().length() > 1000);
        byte[] head = Files.readAllBytes(png);
        // A PNG file starts with a fixed signature whose second byte is 'P'.
        assertEquals('P', head[1]);
    }

    @Test
    void profilerDrawsItsSpectrum() throws Exception
    {
        Path file = BehindLicenceCheck.storeDocument(dir.resolve("urine.cnx"));
        SubtractionContext profiler = launch(ModuleId.PROFILER, () -> new ProfilerWindow(new LaunchParams(file)).launch());
        await(() -> profiler.getController().getItems().stream()
                .anyMatch(item -> item instanceof FrequencyPlot && ((FrequencyPlot) item).isVisible()));
    }

    @Test
    void simulatorShowsTheResidualOfAnOverlay() throws Exception
    {
        ValidatedSpinModel model = new ValidatedSpinModel();
        model.setIntensity(0, 1.0);
        model.addSpinDefinition(0, 0, 2, 1.25, 0.5);
        Path xss = dir.resolve("one.xss");
        // Exports the one-spin model as the simulation file the Simulator is launched with.
        assertTrue(new SpectrumExporter().export(model, xss));
        Path cnx = BehindLicenceCheck.storeDocument(dir.resolve("urine.cnx"));
        SubtractionContext sim = launch(ModuleId.SIMULATOR, () -> new SimulatorWindow(new LaunchParams(xss)).launch());

        // Overlays the stored spectrum on the simulation, which gives the residual entry something
        // to show.
        sim.submit(new OverlayAction(sim, cnx), false);
        EntryRegistry legend = sim.getEntry().getLegendState();
        int residual = sim.getEntry().getEntryIndex();
        // The residual's legend entry becomes enabled only once the overlay is in place, so it is
        // awaited before being made visible.
        await(() -> legend.isEntryEnabled(residual));
        SwingUtilities.invokeAndWait(() -> legend.setEntryVisible(residual, true));
        await(() -> sim.getController().getItems().stream()
                .anyMatch(item -> item instanceof DifferenceSeries && ((DifferenceSeries) item).isVisible()));
    }
}
