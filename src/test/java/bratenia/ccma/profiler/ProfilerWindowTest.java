/*
 * Launches Profiler modules as Startup does after its library check, with the welcome dialog
 * switched off through preferences. The tests drive document opening, cluster zoom, the Export
 * Profiled Data wizard (whose xlsx output is read back with Apache POI), the compound pack export,
 * the selection table's groups and the sum line. Each test launches its own module through launch,
 * and close dismisses dialogs and shuts it after each test. The all, dialog and shows helpers
 * search whole component trees, including the entries of menus.
 */
package bratenia.ccma.profiler;

import static bratenia.ccma.application.BehindLicenceCheck.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.h.c.c.batchexport.BatchExportSettings;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.core.ui.compoundset.CompoundSetTableModel;
import bratenia.ccma.h.selection.SelectionTable;
import bratenia.ccma.library.task.LibraryCheckTask;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.ui.swing.DualListPanel;
import bratenia.ccma.zoom.action.ZoomToCluster;
import bratenia.util.expression.Expression;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the Profiler the way Startup does after the (unpassed) licence check. */
class ProfilerWindowTest {
    @TempDir
    Path dir;

    /**
     * The module from the latest launch, closed after each test; it stays null if a test launched
     * nothing.
     */
    private ProfilerWindow profiler;

    @BeforeAll
    static void initLikeStartup() {
        BehindLicenceCheck.start();
        // Startup checks the compound library before any module starts; the Profiler reads it.
        ModuleLauncher.setTaskScheduled(new LibraryCheckTask(), true);
        // "Don't show this again" for the welcome dialog, which would wait for an answer.
        Prefs.setBoolean("profiler.welcome.dialog", false);
    }

    /**
     * Dismisses every Dialog window on the event dispatch thread before closing the module.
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
        if (profiler != null) {
            BehindLicenceCheck.close(profiler);
        }
    }

    /**
     * The launch action is named with its full package, because the simple name ProfilerWindow
     * here is the module type of this package. The list taken before the launch and removeAll pick
     * out the new module.
     */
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
        // The navigator's document must be the file that was given at launch.
        await(() -> p.getNavigator().getDocumentFile() != null
                && file.equals(p.getNavigator().getDocumentFile().getPath()));
    }

    @Test
    void offersSaveAsOnceADocumentIsOpen() throws Exception {
        Path file = BehindLicenceCheck.storeDocument(dir.resolve("serum.cnx"));

        ProfilerWindow p = launch(new LaunchParams(file));
        // Save As is enabled once the document's spectrum has loaded.
        await(() -> p.getSettings().getSpectrum() != null && p.getActionEnabler().saveAsCnxFileAction.isEnabled());
    }

    @Test
    void zoomingToTheNextClusterWhileTheNavigatorShowsNoClusterSelectsNone() throws Exception {
        ProfilerWindow p = launch(new LaunchParams(BehindLicenceCheck.storeDocument(dir.resolve("z.cnx"))));
        await(() -> p.getSettings().getSpectrum() != null);
        // No compound is selected, so the navigator holds no clusters.
        SwingUtilities.invokeAndWait(() -> new ZoomToCluster(p, true).run());
        assertTrue(p.getSettings().getSelectedClasses().isEmpty());
    }

    /**
     * Preorder list that starts with root. A JMenu's entries come from getMenuComponents because
     * they live in its popup menu, not among its children.
     */
    private static List<Component> all(Container root) {
        List<Component> found = new ArrayList<>(List.of(root));
        for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
            found.addAll(c instanceof Container ? all((Container) c) : List.of(c));
        }
        return found;
    }

    /**
     * Returns the first showing dialog with that exact title, or null, without waiting.
     */
    private static Window dialog(String title) {
        return Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle()))
                .findFirst().orElse(null);
    }

    /**
     * True if a showing JLabel in the window has exactly that text.
     */
    private static boolean shows(Window w, String text) {
        return all(w).stream().anyMatch(c -> c instanceof JLabel && c.isShowing() && text.equals(((JLabel) c).getText()));
    }

    /** Opens Export Profiled Data on the first file and chooses the files on its files page. */
    private Window exportWizardChoosing(File... chosen) throws Exception {
        ProfilerWindow p = launch(new LaunchParams(chosen[0].toPath()));
        await(() -> p.getSettings().getSpectrum() != null);
        AbstractButton item = (AbstractButton) all(p.getMainFrame().getJMenuBar()).stream()
                .filter(c -> c instanceof AbstractButton && "Export Profiled Data...".equals(((AbstractButton) c).getText()))
                .findFirst().get();
        await(item::isEnabled);
        SwingUtilities.invokeLater(item::doClick);
        await(() -> dialog("Export Profiled Data") != null);
        Window wizard = dialog("Export Profiled Data");
        AbstractButton browse = (AbstractButton) all(wizard).stream().filter(c -> c instanceof AbstractButton
                && SwingUtilities.getAncestorOfClass(bratenia.ccma.ui.swing.FileChooser.class, c) != null).findFirst().get();
        SwingUtilities.invokeLater(browse::doClick);
        await(() -> dialog("Choose CNX Files") != null);
        JFileChooser chooser = (JFileChooser) all(dialog("Choose CNX Files")).stream().filter(c -> c instanceof JFileChooser).findFirst().get();
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFiles(chosen);
            chooser.approveSelection();
        });
        return wizard;
    }

    @Test
    void exportsProfiledDataFromFilesChosenOneByOne() throws Exception {
        BehindLicenceCheck.licensed();
        // The middle file is not a spectrum, so it should fail while the other two export.
        File[] chosen = {BehindLicenceCheck.storeDocument(dir.resolve("a.cnx")).toFile(),
            Files.writeString(dir.resolve("bad.cnx"), "not a spectrum").toFile(),
            BehindLicenceCheck.storeDocument(dir.resolve("b.cnx")).toFile()};
        Window wizard = exportWizardChoosing(chosen);
        // Files chosen themselves, not a folder, are kept as the spectra to export.
        await(() -> shows(wizard, "3 spectra will be exported."));
        AbstractButton finish = (AbstractButton) all(wizard).stream()
                .filter(c -> c instanceof AbstractButton && "Finish".equals(((AbstractButton) c).getText())).findFirst().get();
        SwingUtilities.invokeLater(finish::doClick);
        // The completion dialog counts only the 2 files that were exported.
        await(() -> dialog("Export Complete") != null && shows(dialog("Export Complete"), "2 of 3 files were exported."));
        // The workbook is written into dir, the folder of the chosen files.
        assertTrue(Files.exists(dir.resolve("concentrations.xlsx")));
    }

    @Test
    void exportsTheSpectrumInformationChosenOnTheExtraRowsPage() throws Exception {
        BehindLicenceCheck.licensed();
        Window wizard = exportWizardChoosing(BehindLicenceCheck.storeDocument(dir.resolve("a.cnx")).toFile());
        await(() -> shows(wizard, "1 spectrum will be exported."));
        AbstractButton next = (AbstractButton) all(wizard).stream()
                .filter(c -> c instanceof AbstractButton && "Next >".equals(((AbstractButton) c).getText())).findFirst().get();
        // Three clicks on Next lead from page 1 to the columns page; invokeAndWait works here
        // because changing pages opens no modal dialog.
        for (int page = 2; page <= 4; page++) {
            SwingUtilities.invokeAndWait(next::doClick);
        }
        // The columns page offers every spectrum information; pH is moved to the exported list.
        DualListPanel columns = (DualListPanel) all(wizard).stream()
                .filter(c -> c instanceof DualListPanel && c.isShowing()).findFirst().get();
        // The first JList in the panel is taken as the list of available columns.
        JList<?> available = (JList<?>) all(columns).stream().filter(c -> c instanceof JList).findFirst().get();
        SwingUtilities.invokeAndWait(() -> available.setSelectedValue(BatchExportSettings.SpectrumInfo.PH, false));
        // The first MinWidthButton in the panel is taken as the button that moves the selection
        // across.
        AbstractButton add = (AbstractButton) all(columns).stream().filter(c -> c instanceof MinWidthButton).findFirst().get();
        SwingUtilities.invokeAndWait(add::doClick);
        AbstractButton finish = (AbstractButton) all(wizard).stream()
                .filter(c -> c instanceof AbstractButton && "Finish".equals(((AbstractButton) c).getText())).findFirst().get();
        SwingUtilities.invokeLater(finish::doClick);
        await(() -> dialog("Export Complete") != null);
        try (XSSFWorkbook book = new XSSFWorkbook(dir.resolve("concentrations.xlsx").toFile())) {
            // Row 0, cell 1 of the first sheet must read "pH:"; String.valueOf turns a missing
            // cell into "null", which fails.
            assertEquals("pH:", String.valueOf(book.getSheetAt(0).getRow(0).getCell(1)));
        }
    }

    @Test
    void exportsAProfiledCompoundAsPackUnderItsCurrentLibraryKey() throws Exception {
        ProfilerWindow p = launch(new LaunchParams(BehindLicenceCheck.storeDocument(dir.resolve("c.cnx"))));
        await(() -> p.getSettings().getSpectrum() != null);
        PeakCompound compound = new PeakCompound();
        compound.setName("Lactate");
        // The compound must be added to the library, which addCompound reports with true.
        assertTrue(CompoundLibrary.getInstance().addCompound(compound, "test"));
        // The profile holds the compound under the key it had before it was saved in the library again.
        CompoundKey key = compound.getKey();
        // Same id, peak flag and name as the library key, but with a time 1000 lower, as getTime
        // counts it.
        CompoundKey older = new CompoundKey(key.getId(), key.getTime() - 1000, key.isPeak(), key.getName());
        SwingUtilities.invokeAndWait(() -> p.getSettings().getProfile().setConcentration(older, Concentration.of(1.0)));
        AbstractButton item = (AbstractButton) all(p.getMainFrame().getJMenuBar()).stream()
                .filter(c -> c instanceof AbstractButton && "Export Profiled Compounds as Pack...".equals(((AbstractButton) c).getText()))
                .findFirst().get();
        await(item::isEnabled);
        SwingUtilities.invokeLater(item::doClick);
        // The dialog must count the compound held under the older key as one compound.
        await(() -> dialog("Export Compound Pack") != null && shows(dialog("Export Compound Pack"), "1 compound will be exported."));
    }

    /**
     * Walks the rows as they are shown and converts each row to its model index, because sorting
     * or filtering can reorder rows. It returns true if any shown set has that name.
     */
    private static boolean showsGroup(SelectionTable table, String name) {
        CompoundSetTableModel model = (CompoundSetTableModel) table.getModel();
        for (int row = 0; row < table.getRowCount(); row++) {
            if (name.equals(model.getSet(table.convertRowIndexToModel(row)).getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void showsTheFittedGroupOnceAPinnedCompoundGetsAValueAndHidesItWhenCleared() throws Exception {
        ProfilerWindow p = launch(new LaunchParams(BehindLicenceCheck.storeDocument(dir.resolve("d.cnx"))));
        await(() -> p.getSettings().getSpectrum() != null && p.getSettings().getProfile() != null);
        SelectionTable table = p.getSelectionTable();
        MetaProfile profile = p.getSettings().getProfile();
        // The key of a new compound that is not in the library.
        CompoundKey key = new PeakCompound().getKey();
        // An annotation built with these arguments must make the Pinned group show, as the next
        // wait checks.
        SwingUtilities.invokeAndWait(() -> profile.setAnnotation(key, new Annotations(null, true, false)));
        await(() -> showsGroup(table, "Pinned"));
        SwingUtilities.invokeAndWait(() -> profile.setConcentration(key, Concentration.of(1.0)));
        await(() -> showsGroup(table, "Fitted"));
        // Clearing the concentration hides the Fitted group again; a value on the compound's
        // cluster 0 then brings it back.
        SwingUtilities.invokeAndWait(() -> profile.setConcentration(key, null));
        await(() -> !showsGroup(table, "Fitted"));
        SwingUtilities.invokeAndWait(() -> profile.setValue(new ClusterKey(key, 0), ConcValue.of(1.0)));
        await(() -> showsGroup(table, "Fitted"));
    }

    /**
     * Builds a compound with one cluster holding a single peak at the given ppm, with its other
     * two expressions at 1.0, and adds it to the library.
     */
    private static PeakCompound storedCompound(String name, double ppm) {
        PeakCompound compound = new PeakCompound();
        compound.setName(name);
        compound.appendCluster();
        compound.addPeak(0, Expression.fromNumber(1.0), Expression.fromNumber(ppm), Expression.fromNumber(1.0));
        assertTrue(CompoundLibrary.getInstance().addCompound(compound, "test"));
        return compound;
    }

    /**
     * A profile giving each compound a concentration of 1.0 under its current key.
     */
    private static MetaProfile profileOf(PeakCompound... compounds) {
        MetaProfile profile = new MetaProfile();
        for (PeakCompound compound : compounds) {
            profile.setConcentration(compound.getKey(), Concentration.of(1.0));
        }
        return profile;
    }

    @Test
    void emptiesTheSumLineWhenAnEmptyProfileFollowsOneOfTwoCompounds() throws Exception {
        ProfilerWindow p = launch(new LaunchParams(BehindLicenceCheck.storeDocument(dir.resolve("e.cnx"))));
        await(() -> p.getSettings().getSpectrum() != null && p.getSettings().getProfile() != null);
        // The stored document spans 0 to -12 ppm.
        PeakCompound alanine = storedCompound("Alanine", -5.0);
        PeakCompound lactate = storedCompound("Lactate", -6.0);
        SwingUtilities.invokeAndWait(() -> p.getSettings().setProfile(profileOf(alanine, lactate)));
        // Waits until the selection model has index sets for both compounds.
        await(() -> p.getSettings().getSelectionModel().getIndexSet(alanine.getKey()) != null
                && p.getSettings().getSelectionModel().getIndexSet(lactate.getKey()) != null);
        // The two compounds are summed in a worker, and the empty profile zeroes the sum line before it runs.
        SwingUtilities.invokeAndWait(() -> {
            p.getSettings().setProfile(profileOf(alanine, lactate));
            p.getSettings().setProfile(new MetaProfile());
        });
        // A fixed pause lets the worker finish; every sample of the sum line must then be 0.
        Thread.sleep(2000);
        assertTrue(Arrays.stream(p.getSpectrumModel().getBuffer().getSamples()).allMatch(v -> v == 0));
        // Nothing to save at the close, whichever licence an earlier test left.
        SwingUtilities.invokeAndWait(() -> p.getSettings().setDirty(false));
    }
}
