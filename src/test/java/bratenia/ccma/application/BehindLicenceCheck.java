package bratenia.ccma.application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.cache.AutoSaveCache;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.compound.ExpressionFunctions;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spectrum.SampleBuffer;
import bratenia.math.ComplexNumber;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test helper: the steps Startup.main takes after the activation dialog, which is never passed,
 * once per test JVM (several of them refuse a second call), in a fresh profile. It also registers a windowless
 * module with the launcher, because the launcher quits the program (and the test JVM) once the
 * last module closes.
 */
public final class BehindLicenceCheck {
    /**
     * Read and written only inside the synchronized start.
     */
    private static boolean started = false;

    /**
     * Reports itself running and ignores stop, so the launcher never sees its last module close
     * during tests.
     */
    private static final LaunchedModule KEEPS_RUNNING = new LaunchedModule() {
        private final JFrame frame = new JFrame();

        @Override public ModuleId getModuleType() { return ModuleId.LAUNCHER; }
        @Override public void setParams(LaunchParams params) { }
        @Override public boolean isRunning() { return true; }
        @Override public void stop() { }
        @Override public boolean getDepth() { return false; }
        // The frame is created but never shown.
        @Override public JFrame getFrame() { return frame; }
        @Override public void addCloseListener(ActionListener listener) { }
    };

    private BehindLicenceCheck() {}

    /**
     * Later calls return at once; started is set only after every step has succeeded.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        // A MouseEvent made first by a test while the toolkit thread handles a pointer crossing
        // deadlocks the JDK (class init against the AWT lock): initialize it before any window opens.
        new MouseEvent(new JPanel(), MouseEvent.MOUSE_MOVED, 0L, 0, 0, 0, 0, false);
        // A fresh profile for each test JVM: a module remembers its first run (welcome dialog).
        try {
            // A new temp folder for each JVM, so no earlier first run is remembered.
            System.setProperty("platform.profile.location", Files.createTempDirectory("profile").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        assertTrue(AppPaths.initProfileDir());
        Prefs.load();
        LookAndFeelManager.initialize();
        ChannelType.initialize();
        // getInstance throws IllegalStateException before init; init runs only then.
        try {
            Activation.getInstance();
        } catch (IllegalStateException notYet) {
            Activation.init();
        }
        ModuleLauncher.getInstance();
        ExpressionFunctions.registerFunctions();
        // initialize throws IllegalStateException once it has run.
        try {
            MetaCompoundRegistry.initialize();
        } catch (IllegalStateException already) {
            // another test class did it
        }
        AutoSaveCache.initialize();
        // Without a licence, a module's first open document brings the modal cannot-save notice:
        // close it as a user would, so the open goes on.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog d
                    && CommonMessages.cantSaveDialogTitle$.equals(d.getTitle())) {
                SwingUtilities.invokeLater(() -> dismiss(d));
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        // Runs the launcher task's own steps, then registers the module that keeps the launcher
        // alive.
        new ModuleLauncher.LauncherTask() {
            @Override
            public void run() {
                super.run();
                registerModule(KEEPS_RUNNING);
            }
        }.launch();
        started = true;
    }

    /** Puts the program's own full licence object into Activation, for a test of a job the licence gates. */
    public static void licensed() throws Exception {
        // Reads the private static field, then calls each updateLicense whose first parameter
        // accepts that object.
        Field full = Activation.class.getDeclaredField("developerLicense");
        full.setAccessible(true);
        Object licence = full.get(null);
        for (Method m : Activation.class.getDeclaredMethods()) {
            if (m.getName().equals("updateLicense") && m.getParameterTypes()[0].isInstance(licence)) {
                m.setAccessible(true);
                m.invoke(Activation.getInstance(), licence);
            }
        }
    }

    /** The menu item under a menu bar or menu with that action command, or null. */
    public static JMenuItem menuItem(MenuElement menu, String command) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenuItem && command.equals(((JMenuItem) e).getActionCommand())) {
                return (JMenuItem) e;
            }
            JMenuItem found = menuItem(e, command);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Polls every 100 ms for up to 60 s; the final assert evaluates once more, so a condition true
     * at the deadline still passes.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Closes the dialogs that a module's first start shows (save refused, welcome) once the welcome one is up. */
    public static void closeFirstStartDialogs() throws InterruptedException {
        // An array, so a welcome dialog seen in an earlier poll still counts in later ones.
        boolean[] welcomed = {false};
        await(() -> {
            // Each poll may queue another dismiss for the same dialog; dismiss acts only while it
            // is showing.
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    welcomed[0] |= ((JDialog) w).getTitle().startsWith("Welcome");
                    SwingUtilities.invokeLater(() -> dismiss(w));
                }
            }
            return welcomed[0];
        });
    }

    /**
     * Closes a start dialog as a user does, by its close box: a welcome dialog declines the sample as No does
     * (disposing it would count as Yes); a message dialog hides and the thread that showed it disposes it (a
     * dispose here as well can drop that thread's, which then waits for good); one that stays open is disposed.
     */
    public static void dismiss(Window w) {
        whenModalLoopRuns(w, () -> {
            if (w.isShowing()) {
                // The event a close box sends, so the dialog's own handler decides what closing
                // means.
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                // A welcome dialog is never disposed here, since disposing it would count as Yes.
                if (w.isShowing() && !(w instanceof Dialog d && String.valueOf(d.getTitle()).startsWith("Welcome"))) {
                    w.dispose();
                }
            }
        });
    }

    /**
     * Runs a dialog's close, on the event thread, once the dialog's modal loop runs. The modules show their
     * modal dialogs from their command threads: one hidden before that thread has begun its loop never
     * returns from its show (java.awt.Dialog.show), and its module waits for good; no user clicks that fast.
     */
    public static void whenModalLoopRuns(Window w, Runnable close) {
        // Runs at once unless a modal dialog is showing with no WaitDispatchSupport frame on the
        // stack; retries have no count limit.
        if (!(w instanceof Dialog d) || !d.isModal() || !d.isShowing() || StackWalker.getInstance()
                .walk(frames -> frames.anyMatch(f -> f.getClassName().startsWith("java.awt.WaitDispatchSupport")))) {
            close.run();
        } else {
            // A one-shot Swing timer, so each retry runs on the event thread 50 ms later.
            Timer retry = new Timer(50, e -> whenModalLoopRuns(w, close));
            retry.setRepeats(false);
            retry.start();
        }
    }

    /** Closes the module the way its window's close box does, and waits until it is gone. */
    public static void close(LaunchedModule module) throws Exception {
        ModuleLauncher launcher = ModuleLauncher.getInstance();
        // Stops the module, then waits until the launcher has dropped it.
        module.stop();
        await(() -> !launcher.getModules(module.getModuleType()).contains(module));
    }

    /** Writes a small spectrum document (a decaying FID at 600.13 MHz) as the program stores one. */
    public static Path storeDocument(Path file) {
        FourierSpectrum s = new FourierSpectrum();
        // 4096 points at a width of 7200 Hz and 600.13 MHz.
        s.setNumPoints(4096);
        s.setSpecWidth(7200.0);
        s.setSpecFreq(600.13);
        ComplexNumber[] fid = new ComplexNumber[2048];
        for (int i = 0; i < fid.length; i++) {
            // Decays over 300 points: amplitude e^-1, about 0.37, at i = 300; the phase advances
            // 0.3 rad per point.
            double a = Math.exp(-i / 300.0);
            fid[i] = new ComplexNumber(a * Math.cos(i * 0.3), a * Math.sin(i * 0.3));
        }
        s.setReadoutFid(SampleBuffer.of(fid));
        // Fixed values, so the stored document is the same on every run.
        PersistentState state = new PersistentState(7, "test build", 1_700_000_000_000L, FileType.BRUKER_FID, "log");
        assertTrue(CnxFiles.store(file, new ConnectionModel(state, s, new MetaProfile())));
        return file;
    }
}
