/*
 * Starts one Reference editor for the whole class through RefEditorWindow on the event thread and
 * keeps it in a static field for every test. The setup waits until the launcher registers the
 * editor and its frame shows. The tests cover the frame title, a card handed in through setParams
 * and read into the editor's model, and a new card written through File > Save and a file chooser.
 * Event-thread work is either waited for with invokeAndWait, or, where a dialog may open, posted
 * with invokeLater and followed by polling with BehindLicenceCheck.await.
 */
package bratenia.ccma.compound3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.RefEditorWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.library.task.LibraryCheckTask;

import com.google.common.collect.ImmutableMap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Reference editor starts as the program launches it, behind the licence check, and opens a card. */
class RefEditorStartTest {
    /**
     * Set once in launchLikeStartup and closed in closeEditor; all tests share its state.
     */
    private static RefEditor editor;

    @BeforeAll
    static void launchLikeStartup() throws Exception {
        BehindLicenceCheck.start();
        ModuleLauncher.setTaskScheduled(new LibraryCheckTask(), true);
        // The launch runs on the event thread, but the module is registered later, hence the await
        // on the launcher.
        SwingUtilities.invokeAndWait(() -> new RefEditorWindow(new LaunchParams(ImmutableMap.of())).launch());
        ModuleLauncher launcher = ModuleLauncher.getInstance();
        BehindLicenceCheck.await(() -> !launcher.getModules(ModuleId.REFEDITOR).isEmpty());
        List<RefEditor> modules = launcher.getModules(ModuleId.REFEDITOR);
        editor = modules.get(0);
        // Waiting until the frame shows keeps the tests from reading its title or menu bar too
        // early.
        BehindLicenceCheck.await(() -> editor.getFrame().isShowing());
    }

    @AfterAll
    static void closeEditor() throws Exception {
        BehindLicenceCheck.close(editor);
    }

    @Test
    void referenceEditorWindowOpens() {
        String title = editor.getFrame().getTitle();
        assertTrue(title.contains(ModuleId.REFEDITOR.getModuleName()), title);
    }

    @Test
    void opensTheReferenceCardItIsGiven(@TempDir Path dir) throws Exception {
        Path card = dir.resolve("alanine.xmc");
        // a card from elsewhere names a DTD it came without; the reader fetches nothing outside the card
        Files.write(card, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE metaCompound SYSTEM \"metaCompound.dtd\">"
                + "<metaCompound><ccid>9001</ccid>"
                + "<name>Alanine</name><formula>C3H7NO2</formula><molecularWeight>89.09</molecularWeight>"
                + "</metaCompound>").getBytes(StandardCharsets.UTF_8));
        // the launcher hands a file to the running editor through setParams
        SwingUtilities.invokeAndWait(() -> editor.setParams(new LaunchParams(ImmutableMap.of("opened.file", card))));
        BehindLicenceCheck.await(() -> editor.getFrame().getTitle().contains("alanine.xmc"));
        // The empty task lets event-thread work queued before it finish, so the model is read
        // after the load has settled.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals("Alanine", editor.getModel().getName());
        // getCcid gives a boxed number, so its longValue is compared with 9001L.
        assertEquals(9001L, editor.getModel().getCcid().longValue());
        assertEquals("C3H7NO2", editor.getModel().getFormula());
    }

    @Test
    void newCardIsSavedWhereTheUserChooses(@TempDir Path dir) throws Exception {
        Prefs.setBoolean("refeditor.introduce.savefolder", false);
        JMenu file = editor.getFrame().getJMenuBar().getMenu(0);
        // File > New gives an untitled card, File > Save asks where to write it
        SwingUtilities.invokeLater(() -> file.getItem(0).doClick());
        BehindLicenceCheck.await(() -> editor.getFrame().getTitle().startsWith("Untitled"));
        // The fields are set on the event thread, where the later Save reads them.
        SwingUtilities.invokeAndWait(() -> {
            editor.getModel().setCcid(700001L);
            editor.getModel().setName("Lactate");
            editor.getModel().setFormula("C3H6O3");
            editor.getModel().setWeightType(new MolecularWeight(90.08));
        });
        // Posted with invokeLater because Save opens a chooser dialog, and the test thread must
        // stay free to find and answer it.
        SwingUtilities.invokeLater(() -> file.getItem(2).doClick());
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        // Each poll scans every showing Dialog, and compareAndSet keeps the first chooser found.
        BehindLicenceCheck.await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof Dialog) chooser.compareAndSet(null, chooserIn(w));
            return chooser.get() != null;
        });
        Path card = dir.resolve("lactate.xmc");
        SwingUtilities.invokeAndWait(() -> {
            chooser.get().setSelectedFile(card.toFile());
            chooser.get().approveSelection();
        });
        // The title changes to the chosen file name once the card is written, so the file can be
        // read after this wait.
        BehindLicenceCheck.await(() -> editor.getFrame().getTitle().startsWith("lactate.xmc"));
        String written = Files.readString(card);
        assertTrue(written.contains("<name>Lactate</name>") && written.contains("<ccid>700001</ccid>"), written);
    }

    /**
     * Searches depth-first and returns the first JFileChooser in c's tree, or null. A matching
     * child's subtree is searched twice, once to test it and once to return it.
     */
    private static JFileChooser chooserIn(Component c) {
        if (c instanceof JFileChooser) return (JFileChooser) c;
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
                if (chooserIn(k) != null) return chooserIn(k);
        return null;
    }
}
