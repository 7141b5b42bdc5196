/*
 * Launches Processor modules as the launcher does and drives their tool panels, pH commands and
 * Export Graph wizard. Each test starts a new module through launch, which stores it in the
 * processor field; close dismisses leftover dialogs and shuts that module after each test.
 * openDocument opens a stored document and then waits until a marker command has run, which means
 * the start-up dialogs no longer hold the command queue. The find, collect and inExportWizard
 * helpers search component trees but do not wait; callers poll them with await.
 */
package bratenia.ccma.processor;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.autophase.PhDetector;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.desktop.ResponseMath;
import bratenia.ccma.export.graph.ExportGraphTask;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.processor.ui.commands.edit.ph.ChangePhCommand;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.command.SimpleCommand;
import bratenia.util.expression.Expression;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the Processor the way Startup does after the (unpassed) licence check. */
class ProcessorWindowTest {
    /**
     * JUnit provides a new temporary directory for each test, where the stored documents are
     * written.
     */
    @TempDir
    Path dir;

    /**
     * Set by launch and closed after each test; it stays null if a test never launched a module.
     */
    private Processor processor;

    @BeforeAll
    static void initLikeStartup() {
        BehindLicenceCheck.start();
    }

    /**
     * Dismisses every Dialog window, hidden ones included because isShowing is not checked, before
     * closing the module.
     */
    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog) {
                    BehindLicenceCheck.dismiss(w);
                }
            }
        });
        if (processor != null) {
            BehindLicenceCheck.close(processor);
        }
    }

    /**
     * The list taken before the launch tells the new module apart from any that were already
     * running. The count is polled until it grows, and removeAll leaves only the new entries, of
     * which the first is taken. The method then waits until the window shows and some dialog
     * shows.
     */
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
        // With null parameters the module starts without a document.
        String title = launch(null).getWindow().getTitle();
        assertTrue(title.contains(ModuleId.PROCESSOR.getModuleName()), title);
    }

    @Test
    void opensADocumentGivenAtLaunch() throws Exception {
        // storeDocument writes a document at the given path and returns its path.
        Path file = BehindLicenceCheck.storeDocument(dir.resolve("urine.cnx"));

        Processor p = launch(new LaunchParams(file));
        await(() -> p.getWindow().getTitle().startsWith("urine.cnx"));
        await(() -> p.getProcessorState().getCnxDetails() != null);
        // The creator read from the opened file must be "test build".
        assertEquals("test build", p.getProcessorState().getCnxDetails().getCreator());
    }

    /**
     * Opens a stored document, waits for a spectrum and enabled input, and then waits until the
     * command queue is free.
     */
    private Processor openDocument() throws Exception {
        Processor p = launch(new LaunchParams(BehindLicenceCheck.storeDocument(dir.resolve("urine.cnx"))));
        await(() -> p.getProcessorState().getSpectrum() != null && p.getProcessorState().isUserInputEnabled());
        // The start's dialogs (welcome, unlicensed saving) hold the command queue until closed.
        AtomicBoolean idle = new AtomicBoolean();
        // The marker command's run sets idle after doing the base work; it is submitted with false
        // as the second argument.
        p.submit(new SimpleCommand(false, false) {
            @Override
            public void run() {
                super.run();
                idle.set(true);
            }
        }, false);
        await(() -> {
            // Each poll posts a dismissal of all dialogs, so a dialog that shows late is closed
            // too and the marker can run.
            SwingUtilities.invokeLater(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof Dialog).forEach(BehindLicenceCheck::dismiss));
            return idle.get();
        });
        return p;
    }

    /** Runs an action as its menu item does. */
    private static void use(Action action) {
        SwingUtilities.invokeLater(() -> new JMenuItem(action).doClick());
    }

    /**
     * Depth-first search that returns the first match or null. A null text matches any component.
     * A non-null text casts the component to AbstractButton, so texts are used only with button
     * types.
     */
    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void aToolPanelTakesInputAndCancels() throws Exception {
        Processor p = openDocument();
        use(p.getActionManager().installLbAction);
        // Waits until the tool is installed and its panel shows a Cancel button.
        await(() -> p.getProcessorState().isModInstalled() && find(p.getDetailPanel(), AbstractButton.class, "Cancel") != null);
        AbstractButton cancel = find(p.getDetailPanel(), AbstractButton.class, "Cancel");
        // While the tool is open, Cancel is enabled and user input stays enabled.
        assertTrue(cancel.isEnabled() && p.getProcessorState().isUserInputEnabled());
        SwingUtilities.invokeLater(cancel::doClick);
        // Cancel must uninstall the tool.
        await(() -> !p.getProcessorState().isModInstalled());
    }

    @Test
    void theCustomCsiToolStartsAtAHeightThatItsOkAcceptsAndRefusesOneTypedOutOfRange() throws Exception {
        Processor p = openDocument();
        // as a conversion leaves a spectrum: the calibration peak's amplitude in its raw intensities
        FourierSpectrum s = p.getProcessorState().getSpectrum();
        s.setCalibPeak(s.getCalibPeak().withTolerance(2.5e6));
        use(p.getActionManager().installCcsiAction);
        // The start value must already be acceptable, so OK has to be enabled before anything is
        // typed.
        await(() -> p.getProcessorState().isModInstalled() && find(p.getDetailPanel(), AbstractButton.class, "OK") != null
                && find(p.getDetailPanel(), AbstractButton.class, "OK").isEnabled());
        // a height typed out of range turns OK off before the field is left, one in range turns it on
        AbstractButton ok = find(p.getDetailPanel(), AbstractButton.class, "OK");
        // The height field is taken as the child at index 7 of the container of the first
        // NumberField found, so this depends on the panel's layout order.
        NumberField height = (NumberField) find(p.getDetailPanel(), NumberField.class, null).getParent().getComponent(7);
        // setText runs on the event dispatch thread without the field losing focus; OK's state is
        // read as soon as invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> height.setText("5000"));
        assertFalse(ok.isEnabled());
        SwingUtilities.invokeAndWait(() -> height.setText("7.25"));
        assertTrue(ok.isEnabled());
        // Cancel is clicked so that the tool is removed before the test ends.
        SwingUtilities.invokeLater(find(p.getDetailPanel(), AbstractButton.class, "Cancel")::doClick);
        await(() -> !p.getProcessorState().isModInstalled());
    }

    @Test
    void pHCalibrationKeepsValueAndUncertaintyApart() throws Exception {
        Processor p = openDocument();
        // The second argument to submit is true, and the next lines read the spectrum right after
        // this call.
        p.submit(new ChangePhCommand(p, new PHValue(7.4), 0.3), true);
        FourierSpectrum s = p.getProcessorState().getSpectrum();
        // The pH value and its uncertainty are stored in separate fields, each checked to within
        // 1e-9.
        assertEquals(7.4, s.getPhase().getValue(), 1e-9);
        assertEquals(0.3, s.getPhTolerance(), 1e-9);
    }

    @Test
    void pHCalibrationRecomputesTheQuantitiesOfAPhDependentCsi() throws Exception {
        Processor p = openDocument();
        FourierSpectrum s = p.getProcessorState().getSpectrum();
        // The calibration peak gets a nucleus whose expressions are "ph", so its values depend on
        // the pH.
        s.setCalibPeak(s.getCalibPeak().withNucleus(ChannelType.create("pH CSI", Concentration.of(0.5),
                Expression.ZERO, Expression.parse("ph"), Expression.parse("ph"), false)));
        // Resolution is evaluated once at the old pH, before the pH changes.
        s.resolution();
        p.submit(new ChangePhCommand(p, new PHValue(4.0), 0.3), true);
        // A copy built after the change serves as a reference; the original spectrum must give the
        // same width point and resolution at the new pH, to within 1e-9.
        FourierSpectrum fresh = new FourierSpectrum(s);
        assertEquals(fresh.widthPoint(), s.widthPoint(), 1e-9);
        assertEquals(fresh.resolution(), s.resolution(), 1e-9);
    }

    /** Determine reads the pH from a creatinine pair: CH2 at 4.185 ppm, CH3 at 3.05 ppm, creatinine's pKa. */
    @Test
    void pHIsDeterminedFromCreatinine() throws Exception {
        Processor p = openDocument();
        FourierSpectrum s = p.getProcessorState().getSpectrum();
        // 0 ppm (the DSS peak) near the right end of the spectrum
        s.setCalibPeak(s.getCalibPeak().withPosition(3600));
        double[] d = s.getFrequencyData();
        // zero is the point index of 0 ppm, derived from the calibration peak's nucleus at the
        // default pH, its position, the number of points, the spectral width and the frequency.
        double zero = ResponseMath.linearScale(s.getCalibPeak().getNucleus().phAbsorbance(PHValue.DEFAULT),
                s.getCalibPeak().getPosition(), d.length, s.getSpecWidth(), s.getSpecFreq());
        for (double[] peak : new double[][] { { 4.185, 30 }, { 3.05, 100 } }) {
            // A shift in ppm becomes points as ppm * n * freq / width, counted down from zero.
            // With, say, 32768 points, 600 for the frequency and 8000 for the width, 3.05 ppm lies
            // about 7496 points below zero.
            double at = zero - peak[0] * d.length * s.getSpecFreq() / s.getSpecWidth();
            for (int i = 0; i < d.length; i++) {
                // Adds a Lorentzian with a half-width of 4 points and a height of peak[1] (30 for
                // the CH2 peak, 100 for the CH3 peak) on top of the existing data.
                d[i] += peak[1] / (1 + Math.pow((i - at) / 4, 2));
            }
        }
        PHValue ph = PhDetector.detectPh(s);
        // A null result fails the test; otherwise the pH must lie within 0.02 of 4.83.
        assertTrue(ph != null && Math.abs(ph.getValue() - 4.83) < 0.02, String.valueOf(ph));
    }

    @Test
    void csiToolCalibratesOnAnotherCsi() throws Exception {
        Processor p = openDocument();
        use(p.getActionManager().installCsiAction);
        // Waits until the tool's panel shows its combo box of CSIs.
        await(() -> find(p.getDetailPanel(), JComboBox.class, null) != null);
        JComboBox<?> csi = find(p.getDetailPanel(), JComboBox.class, null);
        // Choosing TSP and pressing OK must make TSP the nucleus of the calibration peak.
        SwingUtilities.invokeAndWait(() -> csi.setSelectedItem(ChannelType.TSP));
        SwingUtilities.invokeLater(find(p.getDetailPanel(), AbstractButton.class, "OK")::doClick);
        await(() -> !p.getProcessorState().isModInstalled());
        assertEquals(ChannelType.TSP, p.getProcessorState().getSpectrum().getCalibPeak().getNucleus());
    }

    @Test
    void processingKeepsSaveAsReversingAsksForTheCsiAgain() throws Exception {
        Processor p = openDocument();
        // Installs the line-broadening tool and accepts it, which must leave exactly one effect on
        // the spectrum.
        use(p.getActionManager().installLbAction);
        await(() -> find(p.getDetailPanel(), AbstractButton.class, "OK") != null);
        SwingUtilities.invokeLater(find(p.getDetailPanel(), AbstractButton.class, "OK")::doClick);
        await(() -> !p.getProcessorState().isModInstalled() && p.getProcessorState().getSpectrum().getEffects().size() == 1);
        await(() -> p.getActionManager().saveAsAction.isEnabled());
        // After processing, Save As is on and the CSI is not dirty.
        assertTrue(!p.getProcessorState().isCsiDirty());
        use(p.getActionManager().reverseSpectrumAction);
        // Reversing the spectrum marks the CSI dirty and turns Save As off.
        await(() -> p.getProcessorState().isCsiDirty() && !p.getActionManager().saveAsAction.isEnabled());
    }

    /** The showing components of that type in the Export Graph wizard. */
    private static <T extends Component> List<T> inExportWizard(Class<T> type) {
        List<T> found = new ArrayList<>();
        Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof Dialog && w.isShowing() && "Export Graph".equals(((Dialog) w).getTitle()))
                .forEach(w -> collect(w, type, found));
        return found;
    }

    /**
     * Depth-first walk that adds every showing component of the given type, in preorder.
     */
    private static <T extends Component> void collect(Container root, Class<T> type, List<T> found) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isShowing()) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                collect((Container) c, type, found);
            }
        }
    }

    private static void clickInExportWizard(String text) throws InterruptedException {
        // Waits until an enabled button with that text shows, then posts a click on the first
        // button with that text.
        await(() -> inExportWizard(AbstractButton.class).stream().anyMatch(b -> text.equals(b.getText()) && b.isEnabled()));
        AbstractButton button = inExportWizard(AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
        SwingUtilities.invokeLater(button::doClick);
    }

    /** The Processor's graph, shown taller than it is wide, in the Export Graph wizard's size page. */
    @Test
    void aCustomSizeOfAGraphTallerThanWideKeepsItsRatio() throws Exception {
        Processor p = launch(null);
        // Without a document, the start's dialogs are closed through BehindLicenceCheck instead of
        // openDocument.
        BehindLicenceCheck.closeFirstStartDialogs();
        SwingUtilities.invokeAndWait(() -> {
            // The window is resized and validated on the event dispatch thread so that the graph
            // is laid out taller than it is wide.
            p.getWindow().setSize(500, 1000);
            p.getWindow().validate();
        });
        await(() -> p.getModel().getHeight() > p.getModel().getWidth());
        // The graph's aspect ratio; a height of 800 and a width of 400 give 2.0.
        double ratio = p.getModel().getHeight() / (double) p.getModel().getWidth();
        p.getTaskRunner().execute(new ExportGraphTask(p));
        clickInExportWizard("Next >");
        clickInExportWizard("Custom size");
        // Waits for the two size fields of the custom size page, with the width field enabled.
        await(() -> inExportWizard(NumberField.class).size() == 2 && inExportWizard(NumberField.class).get(0).isEnabled());
        List<NumberField> size = inExportWizard(NumberField.class);
        // the height follows each typed width at the graph's ratio
        for (int width : new int[] { 200, 250 }) {
            SwingUtilities.invokeAndWait(() -> size.get(0).setText(String.valueOf(width)));
            // Each typed width must bring a height within 1 of width * ratio; with a ratio of 2.0,
            // a width of 200 expects 400.
            await(() -> size.get(1).getText() != null && Math.abs(Double.parseDouble(size.get(1).getText()) - width * ratio) <= 1);
        }
        clickInExportWizard("Cancel");
    }

    /** A graph shown taller than it is wide, exported as SVG with thin lines, leaves the Lines page. */
    @Test
    void thinLinesOfAGraphTallerThanWideLeadOnToTheFilePage() throws Exception {
        Processor p = openDocument();
        SwingUtilities.invokeAndWait(() -> {
            p.getWindow().setSize(500, 1000);
            p.getWindow().validate();
        });
        await(() -> p.getModel().getHeight() > p.getModel().getWidth());
        p.getTaskRunner().execute(new ExportGraphTask(p));
        await(() -> inExportWizard(JComboBox.class).size() == 1);
        // Index 2 of the format combo box is chosen, and the next line asserts that it is SVG.
        SwingUtilities.invokeAndWait(() -> inExportWizard(JComboBox.class).get(0).setSelectedIndex(2));
        assertEquals("SVG", String.valueOf(inExportWizard(JComboBox.class).get(0).getSelectedItem()));
        clickInExportWizard("Next >");
        // On the next page the thin-lines option must already be selected.
        await(() -> inExportWizard(AbstractButton.class).stream().anyMatch(b -> b.isSelected() && "Thin lines, for printed diagrams".equals(b.getText())));
        clickInExportWizard("Next >");
        // The output-file label shows that the wizard has moved past the lines page.
        await(() -> inExportWizard(JLabel.class).stream().anyMatch(l -> "Output file:".equals(l.getText())));
        clickInExportWizard("Cancel");
    }
}
