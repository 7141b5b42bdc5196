/*
 * Drives one Library Manager module through an ordered run of user jobs on a fresh library. The
 * module is launched once, as Startup launches it, and is kept in a static field that every test
 * shares. The @Order numbers fix the sequence, and later tests depend on what earlier ones leave
 * behind: three compounds are installed in test 1, and the "Amino acids" set made in test 3 is
 * removed in test 7. The helpers dialog, press and find poll through BehindLicenceCheck.await
 * until a window or component shows up. The helper onEdt reads application state on the event
 * dispatch thread.
 */
package bratenia.ccma.libman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.BehindLicenceCheck;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.LibManWindow;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compound3.RefEditor;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.library.task.LibraryCheckTask;

import com.google.common.collect.ImmutableMap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Library Manager jobs on a fresh library, from the module's start as Startup starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LibManJobsTest {
    /**
     * Set once in launchLikeStartup and closed once in closesThroughStop; no test replaces it.
     */
    private static LibmanModule libman;

    /**
     * Starts the application, schedules the library check, opens the Library Manager, takes the
     * module it registers and answers the welcome dialog, in that order.
     */
    @BeforeAll
    static void launchLikeStartup() throws Exception {
        BehindLicenceCheck.start();
        ModuleLauncher.setTaskScheduled(new LibraryCheckTask(), true);
        // invokeAndWait runs the launch on the event dispatch thread and blocks until it has
        // returned, so the polling below starts after the launch call.
        SwingUtilities.invokeAndWait(() -> new LibManWindow(new LaunchParams(ImmutableMap.of())).launch());
        ModuleLauncher launcher = ModuleLauncher.getInstance();
        // The module list may still be empty when launch returns, so it is polled until it holds
        // an entry; the get(0) on the next line relies on this.
        BehindLicenceCheck.await(() -> !launcher.getModules(ModuleId.LIBMAN).isEmpty());
        libman = (LibmanModule) launcher.getModules(ModuleId.LIBMAN).get(0);
        // The welcome dialog's title is built from the module name; it is waited for and closed
        // with OK before any test looks for its own dialogs.
        press(dialog(CommonMessages.printf(CommonMessages.welcomeDialogTitle$, ModuleId.LIBMAN.getModuleName())), "OK");
    }

    /**
     * Runs once after every test, closing the shared module through BehindLicenceCheck.
     */
    @AfterAll
    static void closesThroughStop() throws Exception {
        BehindLicenceCheck.close(libman);
    }

    @Test
    @Order(1)
    void installsTheShippedReferenceCompoundsThroughTheWizard() throws Exception {
        // an empty library opens the wizard; its reference step lists the pack shipped in resources/packs
        Window wizard = dialog(Messages.addCompsWizardTitle$);
        // Picks the reference-compound option on the wizard's first page; press clicks it and then
        // pauses so the wizard can react.
        press(wizard, Messages.addCompsWiz1BrateniaCompsRadioButton$);
        press(wizard, "Next >");
        // The first showing check box on the next page is taken as the pack to install.
        JCheckBox pack = find(wizard, JCheckBox.class, b -> b.isShowing());
        // The label must equal exactly what ReferenceUuids.describeRefComps returns for these
        // arguments.
        assertEquals(ReferenceUuids.describeRefComps(800, 8), pack.getText());
        SwingUtilities.invokeAndWait(pack::doClick);
        press(wizard, "Finish");
        press(dialog(Messages.addCompsSuccessDialogTitle$), "OK");
        // The index is read on the event dispatch thread; three compounds must be installed, the
        // same count that uuidsForVersion(800) lists on the next line.
        assertEquals(3, (int) onEdt(() -> CompoundLibrary.getIndex().size()));
        assertEquals(3, ReferenceUuids.uuidsForVersion(800).size());
    }

    @Test
    @Order(2)
    void tablesShowTheirHeaderAndTheCompoundsFrequencyAndPh() throws Exception {
        // The condition of more than one column picks the compound table from among the frame's
        // showing tables.
        JTable compounds = find(libman.getFrame(), JTable.class, t -> t.isShowing() && t.getColumnCount() > 1);
        // Waits until the three compounds installed by test 1 appear as rows.
        BehindLicenceCheck.await(() -> compounds.getRowCount() == 3);
        List<String> cells = new ArrayList<>();
        for (int c = 0; c < compounds.getColumnCount(); c++) {
            final int column = c;
            AtomicReference<Component> cell = new AtomicReference<>();
            // Each cell of row 0 is rendered with the table's own renderer, so the checked text is
            // the text the user sees.
            SwingUtilities.invokeAndWait(() -> cell.set(compounds.prepareRenderer(compounds.getCellRenderer(0, column), 0, column)));
            // find checks the root first, so a renderer that is itself a JLabel gives its own
            // text; otherwise the first label inside it, in breadth-first order, is used.
            cells.add(find((Container) cell.get(), JLabel.class, l -> true).getText());
        }
        // Only membership is checked, so the columns may come in any order.
        assertTrue(cells.contains("800"), cells.toString());
        assertTrue(cells.contains("0.00 to 14.00"), cells.toString());
        // The sidebar's first column header must equal the shared side-bar name.
        assertEquals(CommonMessages.csTableSideBarName$, libman.getSetTable().getColumnName(0));
    }

    @Test
    @Order(3)
    void renamesANewCompoundSetToTheTypedName() throws Exception {
        // The action makes a set and, as the next wait shows, starts editing its name in the set
        // table.
        SwingUtilities.invokeAndWait(() -> libman.getActionRegistry().newCompoundSetAction.performAction());
        JTable sets = libman.getSetTable();
        BehindLicenceCheck.await(sets::isEditing);
        // The StringField is searched for inside the editor component, which may wrap it.
        StringField field = find((Container) sets.getEditorComponent(), StringField.class, f -> true);
        // keys typed replace the selected name (a field that is not editable ignores them); Enter commits
        SwingUtilities.invokeAndWait(() -> {
            // Selecting everything first makes the first typed character replace the default name
            // rather than add to it.
            field.selectAll();
            for (char c : "Amino acids".toCharArray())
                field.getKeymap().getDefaultAction().actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, String.valueOf(c)));
            field.commitOrRevert();
        });
        // Polls on the event dispatch thread until some set in the library has the typed name; the
        // loop stops at the first match.
        BehindLicenceCheck.await(() -> onEdt(() -> {
            for (CompoundSet set : CompoundLibrary.getCompoundSets().getAllSets())
                if (set.getName().equals("Amino acids")) return true;
            return false;
        }));
    }

    @Test
    @Order(4)
    void fileMenuHoldsEachItemOnceAndQuitIsTheLaunchersQuit() throws Exception {
        List<String> items = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // Menu 0 is taken as the File menu; separators and other non-button entries are
            // skipped.
            for (Component c : libman.getFrame().getJMenuBar().getMenu(0).getMenuComponents())
                if (c instanceof AbstractButton) items.add(((AbstractButton) c).getText());
        });
        // The number of distinct texts equals the number of items only if no text occurs twice.
        assertEquals(items.size(), items.stream().distinct().count(), items.toString());
        assertTrue(!items.contains(Messages.sendToCompoundBuilderActionName$), items.toString());
        // assertEquals compares with equals, so the exit action must equal the launcher's overview
        // action.
        assertEquals(ModuleLauncher.getInstance().getOverviewAction(), libman.getActionRegistry().exitAction);
    }

    @Test
    @Order(5)
    void updateReferenceCompoundsPutsBackARemovedOne() throws Exception {
        JTable compounds = find(libman.getFrame(), JTable.class, t -> t.isShowing() && t.getColumnCount() > 1);
        // Shows all compounds, so the row removed below comes from the whole library and not from
        // a set.
        SwingUtilities.invokeAndWait(() -> libman.getModel().setCompoundMode(CompoundSet.ALL));
        BehindLicenceCheck.await(() -> compounds.getRowCount() == 3);
        SwingUtilities.invokeAndWait(() -> compounds.setRowSelectionInterval(0, 0));
        // invokeLater is used because the action opens a modal confirmation; invokeAndWait would
        // block the test thread until that dialog closed, so Remove could never be pressed.
        SwingUtilities.invokeLater(() -> libman.getActionRegistry().removeSelectedAction.performAction());
        press(dialog(Messages.removeCompsFromLibraryConfirmDialogTitle$), "Remove");
        // the installed reference compounds are no longer a known revision, so they can be updated
        BehindLicenceCheck.await(() -> onEdt(() -> CompoundLibrary.getIndex().size()) == 2);
        // The update action must become enabled once a reference compound is missing.
        BehindLicenceCheck.await(() -> libman.getActionRegistry().updateRefCompsAction.isEnabled());
        SwingUtilities.invokeLater(() -> libman.getActionRegistry().updateRefCompsAction.performAction());
        // The confirmation title is the pluralized form, with true passed to pluralize.
        press(dialog(CommonMessages.pluralize(CommonMessages.updateRefCompsConfirmDialogTitle$, true)), "Yes");
        // The update puts the removed compound back, so the index returns from 2 to 3 entries and
        // the action turns off again.
        BehindLicenceCheck.await(() -> onEdt(() -> CompoundLibrary.getIndex().size()) == 3);
        BehindLicenceCheck.await(() -> !libman.getActionRegistry().updateRefCompsAction.isEnabled());
    }

    @Test
    @Order(6)
    void anUntouchedNewReferenceCardIsNotModifiedSoQuitMayCloseIt() throws Exception {
        // Menu 2 is searched for the item by its text; get() fails the test if the item is absent.
        AbstractButton show = (AbstractButton) List.of(libman.getFrame().getJMenuBar().getMenu(2).getMenuComponents())
                .stream().filter(c -> c instanceof AbstractButton && "Show Reference Editor".equals(((AbstractButton) c).getText()))
                .findFirst().get();
        // Posted with invokeLater so the test thread can keep polling while the click runs.
        SwingUtilities.invokeLater(show::doClick);
        BehindLicenceCheck.await(() -> !ModuleLauncher.getInstance().getModules(ModuleId.REFEDITOR).isEmpty());
        RefEditor editor = (RefEditor) ModuleLauncher.getInstance().getModules(ModuleId.REFEDITOR).get(0);
        // The new editor's window is titled with the default file name once it is ready.
        BehindLicenceCheck.await(() -> editor.getFrame().getTitle().startsWith("Untitled.xmc"));
        // the first field loses focus with nothing typed in it, as when the user turns to the Library Manager
        StringField first = find(editor.getFrame(), StringField.class, f -> f.isShowing() && f.isEditable());
        // The focus loss is dispatched on the event dispatch thread as a permanent loss, with no
        // opposite component.
        SwingUtilities.invokeAndWait(() -> first.dispatchEvent(new FocusEvent(first, FocusEvent.FOCUS_LOST, false, null)));
        // A fixed pause lets any reaction to the focus loss run before the state is checked.
        Thread.sleep(1000);
        assertTrue(editor.isRunning(), editor.getFrame().getTitle());
        // The title must still start with the file name followed by " -".
        assertTrue(editor.getFrame().getTitle().startsWith("Untitled.xmc -"), editor.getFrame().getTitle());
        BehindLicenceCheck.close(editor);
    }

    @Test
    @Order(7)
    void removingTheShownSetShowsAllCompounds() throws Exception {
        // Finds the set created in test 3 on the event dispatch thread; the result is null if no
        // set has that name.
        CompoundSet aminoAcids = onEdt(() -> {
            for (CompoundSet set : CompoundLibrary.getCompoundSets().getAllSets())
                if (set.getName().equals("Amino acids")) return set;
            return null;
        });
        SwingUtilities.invokeAndWait(() -> libman.getModel().setCompoundMode(aminoAcids));
        // invokeLater again, because removing opens a modal confirmation.
        SwingUtilities.invokeLater(() -> libman.getActionRegistry().removeSelectedAction.performAction());
        press(dialog(Messages.removeCompSetConfirmDialogTilte$), "Remove");
        // Both conditions are read together on the event dispatch thread: after removal the shown
        // mode falls back to ALL and the frame title starts with ALL's name.
        BehindLicenceCheck.await(() -> onEdt(() -> libman.getModel().getCompoundMode() == CompoundSet.ALL
                && libman.getFrame().getTitle().startsWith(CompoundSet.ALL.getName())));
    }

    @Test
    @Order(8)
    void theCompoundTableFollowsANewSelectionOfTheSidebar() throws Exception {
        JTable compounds = find(libman.getFrame(), JTable.class, t -> t.isShowing() && t.getColumnCount() > 1);
        BehindLicenceCheck.await(() -> compounds.getRowCount() == 3);
        // The keys are copied into a list so that two distinct keys can be picked by index.
        List<CompoundKey> keys = onEdt(() -> new ArrayList<CompoundKey>(CompoundLibrary.getIndex().findCompounds(CompoundSet.ALL, false)));
        // Two selections are made in a row; the table must end up following only the second one.
        SwingUtilities.invokeAndWait(() -> libman.getModel().setSelectedComponents(Set.of(keys.get(0))));
        SwingUtilities.invokeAndWait(() -> libman.getModel().setSelectedComponents(Set.of(keys.get(1))));
        // A fixed pause lets any table updates that were still queued by the first selection run
        // before the check.
        Thread.sleep(1000);
        // Exactly one table row is selected, and the model holds only the second key.
        assertEquals(1, (int) onEdt(compounds::getSelectedRowCount));
        assertEquals(Set.of(keys.get(1)), onEdt(() -> libman.getModel().getSelectedComponents()));
    }

    @Test
    @Order(9)
    void removeCompoundsIsOffWhileAnImportHoldsTheLibrary() throws Exception {
        // invokeLater, because the import wizard is modal and would block invokeAndWait until it
        // closed.
        SwingUtilities.invokeLater(() -> libman.getActionRegistry().importCompoundsAction.performAction());
        Window wizard = dialog(Messages.addCompsWizardTitle$);
        // While the wizard is open the library still holds compounds and saving is prohibited.
        assertTrue(onEdt(() -> CompoundLibrary.getIndex().size() > 0 && libman.getModel().isSaveProhibited()));
        // This is checked right after the wizard shows; once Cancel is pressed the action must
        // turn on again.
        assertTrue(!libman.getActionRegistry().removeCompsAction.isEnabled());
        press(wizard, "Cancel");
        BehindLicenceCheck.await(() -> libman.getActionRegistry().removeCompsAction.isEnabled());
    }

    /**
     * Evaluates the supplier on the event dispatch thread and hands its value back to the caller.
     * Interruption and invocation failures are wrapped in IllegalStateException, so it can be used
     * inside lambdas that may not throw checked exceptions. It must not be called on the event
     * dispatch thread itself, where invokeAndWait throws.
     */
    private static <T> T onEdt(Supplier<T> value) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(value.get()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result.get();
    }

    /** Waits for a showing dialog with that title. */
    private static Window dialog(String title) throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        BehindLicenceCheck.await(() -> {
            // Every window is scanned on each poll; when several showing dialogs share the title,
            // the last one in Window.getWindows order is kept.
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) found.set(w);
            return found.get() != null;
        });
        return found.get();
    }

    /** Clicks the showing button with that text, as the user does, and lets the program answer. */
    private static void press(Window window, String text) throws Exception {
        // Only a showing button whose text matches exactly is clicked.
        AbstractButton button = find(window, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText()));
        // The click is posted with invokeLater and passed to BehindLicenceCheck.whenModalLoopRuns
        // together with the window, so the test thread is not held if the click opens or closes a
        // modal dialog.
        SwingUtilities.invokeLater(() -> BehindLicenceCheck.whenModalLoopRuns(window, button::doClick));
        // The program is given a fixed 1.5 seconds to react; no condition is checked here.
        Thread.sleep(1500);
    }

    /**
     * Breadth-first search that starts with the root itself and returns the first component of the
     * given type that passes the test. The search is repeated through await until a match appears.
     * The assertNotNull turns a missing component into a plain test failure.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        BehindLicenceCheck.await(() -> {
            // Starts each poll from the root again, so components added since the last poll are
            // also found.
            List<Component> queue = new ArrayList<>(List.of(root));
            while (!queue.isEmpty() && found.get() == null) {
                Component c = queue.remove(0);
                if (type.isInstance(c) && test.test(type.cast(c))) found.set(type.cast(c));
                if (c instanceof Container) queue.addAll(List.of(((Container) c).getComponents()));
            }
            return found.get() != null;
        });
        assertNotNull(found.get());
        return found.get();
    }
}
