/*
 * Drives the Processor's batch conversion wizard end to end through Swing. Synthetic Bruker FID
 * folders are written to a temporary directory. outputStep opens the wizard from the Processor's
 * action, gives the sources to its file chooser and clicks Next three times, and each test then
 * checks the Output step. Window and component lookups are polled through BehindLicenceCheck.await
 * because dialogs open asynchronously on the event thread. A Processor is launched only when none
 * is registered, so tests run in one JVM reuse the first one.
 */
package bratenia.ccma.batchconv.outputstep;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.wizard.WizardPage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools > Batch Convert, which the licence gates, on two raw Bruker spectra and a broken one. */
class BatchConversionWizardTest {
    /**
     * JUnit gives each test its own temporary directory, and bruker writes its folders there.
     */
    @TempDir
    Path dir;

    /** A Bruker fid folder at 600.13 MHz: DSS at 0 ppm and a peak at 1.33 ppm. */
    private Path bruker(String name) throws Exception {
        Path folder = Files.createDirectories(dir.resolve(name));
        // 4096 TD values hold 2048 complex points. Each point is written as a real and an
        // imaginary 32-bit int, so the buffer is 4096 * 4 bytes.
        int td = 4096;
        ByteBuffer fid = ByteBuffer.allocate(td * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < td / 2; i++) {
            // t steps by 1/7200 s, matching SW_h = 7200 Hz in acqus.
            double t = i / 7200.0, re = 0, im = 0;
            for (double ppm : new double[] {0.0, 1.33}) {
                // Each signal's offset in Hz is its ppm distance from 4.7 ppm times 600.13 MHz.
                // The 1.33 ppm peak sits at (1.33 - 4.7) * 600.13 ≈ -2022.4 Hz and DSS at about
                // -2820.6 Hz. The 1e6 amplitude keeps the int cast from flattening the 0.3 s
                // decay.
                double f = 2 * Math.PI * (ppm - 4.7) * 600.13 * t, a = 1e6 * Math.exp(-t / 0.3);
                re += a * Math.cos(f);
                im += a * Math.sin(f);
            }
            fid.putInt((int) re).putInt((int) im);
        }
        Files.write(folder.resolve("fid"), fid.array());
        // O1 = 2820.611 Hz is 4.7 ppm at 600.13 MHz (4.7 * 600.13), the same centre the synthetic
        // offsets are measured from. SFO1 is the frequency the first test reads back from the
        // converted file.
        Files.writeString(folder.resolve("acqus"), "##TITLE= Parameter file\n##$AQ_mod= 3\n##$BF1= 600.12717939\n"
                + "##$BYTORDA= 0\n##$DECIM= 1\n##$DSPFVS= 0\n##$GRPDLY= -1\n##$NUC1= <1H>\n##$O1= 2820.611\n"
                + "##$SFO1= 600.13\n##$SW_h= 7200.0\n##$TD= " + td + "\n##END=\n");
        // Returns the fid file rather than the folder, because these paths are given to the
        // chooser as selected files.
        return folder.resolve("fid");
    }

    /**
     * Searches depth-first in component order. A matching component is returned before its own
     * children are searched, and null means nothing in the tree matched.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            T found = type.isInstance(c) && test.test(type.cast(c)) ? type.cast(c)
                    : c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Only a showing JDialog with exactly this title counts, so await can poll this until the
     * dialog opens.
     */
    private static Window window(String title) {
        return Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
                .findFirst().orElse(null);
    }

    /** Opens the wizard (the Processor starts once), chooses the sources and goes on to the Output step. */
    private static Window outputStep(Path... sources) throws Exception {
        // The licence is started and granted before anything is launched, since the licence gates
        // the wizard.
        BehindLicenceCheck.start();
        BehindLicenceCheck.licensed();
        // A Processor is launched only if none is registered. closeFirstStartDialogs then clears
        // what its first start shows, so later calls reuse that Processor.
        if (ModuleLauncher.getInstance().getModules(ModuleId.PROCESSOR).isEmpty()) {
            new ProcessorWindow(null).launch();
            await(() -> !ModuleLauncher.getInstance().getModules(ModuleId.PROCESSOR).isEmpty());
            BehindLicenceCheck.closeFirstStartDialogs();
        }
        Processor processor = ModuleLauncher.getInstance().<Processor>getModules(ModuleId.PROCESSOR).get(0);
        // Posted with invokeLater so the test thread keeps polling while the wizard opens, instead
        // of waiting on the event thread.
        SwingUtilities.invokeLater(() -> new JMenuItem(processor.getActionManager().batchConvertAction).doClick());
        await(() -> window("Batch Conversion") != null);
        Window wizard = window("Batch Conversion");
        // The wizard button with empty text opens the Choose Spectra dialog. It is posted for the
        // same reason as the action above.
        SwingUtilities.invokeLater(button(wizard, "")::doClick);
        await(() -> window("Choose Spectra") != null);
        JFileChooser chooser = find(window("Choose Spectra"), JFileChooser.class, x -> true);
        // Selection and approval run together in one event-thread task, so the chooser closes with
        // all the sources chosen.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFiles(Arrays.stream(sources).map(Path::toFile).toArray(File[]::new));
            chooser.approveSelection();
        });
        AbstractButton next = button(wizard, "Next >");
        // Three Next clicks lead from the source step to the Output step. Each click waits until
        // the shared Next button is enabled again.
        for (int step = 0; step < 3; step++) {
            await(() -> next.isEnabled());
            SwingUtilities.invokeAndWait(next::doClick);
        }
        return wizard;
    }

    @Test
    void finishesOnTheOutputStepAndWritesEachGoodSpectrum() throws Exception {
        // The third source has a text fid and an acqus with no parameters, so only two of the
        // three can convert.
        Path[] sources = {bruker("s1"), bruker("s2"), Files.createDirectories(dir.resolve("bad")).resolve("fid")};
        Files.writeString(sources[2], "not a fid");
        Files.writeString(dir.resolve("bad/acqus"), "##TITLE= broken\n##END=\n");
        Window wizard = outputStep(sources);
        // The conversion model is the wizard's result, reached through any WizardPage in the
        // dialog.
        BatchConversionModel model = (BatchConversionModel) find(wizard, WizardPage.class, x -> true).getWizard().getResult();
        AbstractButton finish = button(wizard, "Finish");
        // The Output step checks for files it would overwrite as it opens; Finish then stays on.
        await(() -> model.getOverwriteState() != null && finish.isEnabled());
        // Posted so the test thread is free to wait for the results dialog that Finish leads to.
        SwingUtilities.invokeLater(finish::doClick);

        await(() -> window("Batch Conversion Results") != null);
        Window results = window("Batch Conversion Results");
        String message = (String) find(results, JOptionPane.class, x -> true).getMessage();
        assertTrue(message.startsWith("2 of 3 spectra were converted."), message);
        SwingUtilities.invokeAndWait(() -> BehindLicenceCheck.dismiss(results));
        // Output goes to a converted folder beside s1's fid, that is dir/s1/converted, with each
        // file named after its source folder.
        Path out = sources[0].resolveSibling("converted");
        // 600.13 is SFO1 from acqus, not BF1, which differs beyond the 1e-9 tolerance.
        assertEquals(600.13, CnxFiles.load(out.resolve("s1.cnx")).getSpectrum().getSpecFreq(), 1e-9);
        assertTrue(Files.exists(out.resolve("s2.cnx")));
    }

    @Test
    void blocksCollectingWhenTwoOutputNamesAreTooLong() throws Exception {
        // Same folder names under two long parents: the distinct names joined from them pass 255 characters.
        Window wizard = outputStep(bruker("L".repeat(250) + "/exp"), bruker("M".repeat(250) + "/exp"));
        // The page must be showing and an OutputChoiceStep, so an earlier WizardPage in the tree
        // is not returned.
        WizardPage page = find(wizard, WizardPage.class, p -> p.isShowing() && p instanceof OutputChoiceStep);
        // The status is set only after the page has checked the output names, so it is polled for.
        await(() -> page.getStatus() != null);
        assertEquals("Some output file names are too long.", page.getStatus().getText());
        assertFalse(button(wizard, "Finish").isEnabled());
        // The wizard is cancelled on the event thread so its dialog is not left open for the next
        // test.
        SwingUtilities.invokeAndWait(() -> page.getWizard().cancel(true));
    }
}
