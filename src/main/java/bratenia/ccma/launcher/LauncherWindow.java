package bratenia.ccma.launcher;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.os.OsSupportDirs;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.desktop.IconLoader;
import bratenia.util.OperatingSystem;
import bratenia.util.Platform;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

/**
 * The launcher window with buttons for launching the main application windows.
 */
public class LauncherWindow extends ModuleFrame {

    /**
     * Construct a new launcher window.
     */
    public LauncherWindow(LauncherApp launcher) {
        super(ModuleId.LAUNCHER, null);

        this.launcher = launcher;

        // The close box does not dispose the window directly; layoutComponents, the frame's close
        // hook, routes it through the exit command instead.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Setup the menu bar on Mac
        if (OperatingSystem.isMac() && Platform.isMac()) {
            final JMenuBar bar = OsSupportDirs.createMenuBar();
            setJMenuBar(bar);
        }

        final Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        // The image is loaded before the panel is constructed so the panel can take its preferred
        // size from it.
        panel = new LauncherPanel(launcher, loadBackgroundImage());
        cp.add(panel, BorderLayout.CENTER);
        // Shapes are given in pixels relative to the panel, matching the scaled background.
        addButtons(ModuleLauncher.getInstance());

        setBoundsKey("launcher.window.bounds");

        setPacked(true);

        setResizable(false);
    }

    /**
     * Must be called when this window is destroyed.
     */
    @Override
    public void dispose() {
        panel.dispose();
        super.dispose();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Window closing goes through the same exit path as the Exit button.
        launcher.getController().exitCommand.performAction();
    }

    private static Image loadBackgroundImage() {
        final Image retval;
        final ImageIcon icon;

        final double backgroundWidth = 152.0;
        final double backgroundHeight = 89.0;

        // Define the background image for the window.
        icon = IconLoader.loadIcon("/graphics/launcher/launcher.png");
        // A missing resource makes icon null and fails here with an exception.
        retval = IconLoader.scaleImage(icon.getImage(), backgroundWidth, backgroundHeight, 41.0, true);
        return retval;
    }

    private void addButtons(ModuleLauncher launcher) {
        panel.addButton(profilerShape, launcher.getAction(ModuleId.PROFILER),
                "/graphics/launcher/profiler.png");

        panel.addButton(libmanShape, launcher.getAction(ModuleId.LIBMAN),
                "/graphics/launcher/libman.png");

        panel.addButton(processorShape, launcher.getAction(ModuleId.PROCESSOR),
                "/graphics/launcher/processor.png");

        panel.addButton(customizerShape, launcher.getAction(ModuleId.CUSTOMIZER),
                "/graphics/launcher/customizer.png");

        panel.addButton(simulatorShape, launcher.getAction(ModuleId.SIMULATOR),
                "/graphics/launcher/simulator.png");

        panel.addButton(preferencesShape, launcher.getAction(ModuleId.PREFMAN),
                "/graphics/launcher/preferences.png");

        panel.addButton(exitShape, this.launcher.getController().exitCommand,
                "/graphics/launcher/exit.png");

        panel.addButton(helpShape, launcher.getHelpAction(),
                "/graphics/launcher/help.png");
        
        if (Activation.getInstance().isLicManAllowed()) {
            // This button has no image, so it is a hot spot over the background only, with a
            // tooltip and click handling.
            panel.addButton(licmanShape, launcher.getAction(ModuleId.LICMAN), null);
        }
    }
    /**
     * Shape of the profiler button.
     */
    private final static Shape profilerShape = new Polygon(
            new int[]{43, 140, 140, 122, 66, 43},
            new int[]{120, 120, 169, 221, 221, 169}, 6);
    /**
     * Shape of the library manager button.
     */
    private final static Shape libmanShape = new Rectangle(232, 120, 104, 102);
    /**
     * Shape of the processor button.
     */
    private final static Shape processorShape = new Rectangle(424, 120, 102, 102);
    /**
     * Shape of the customizer button.
     */
    private final static Shape customizerShape = new Polygon(
            new int[]{161, 203, 242, 242, 123, 123},
            new int[]{211, 211, 272, 317, 317, 272}, 6);
    /**
     * Shape of the simulator button.
     */
    private final static Shape simulatorShape = new Rectangle(340, 211, 85, 106);
    /**
     * Shape of the help button.
     */
    private final static Shape helpShape = new Rectangle(206, 373, 74, 25);
    /**
     * Shape of the preferences button.
     */
    private final static Shape preferencesShape = new Rectangle(344, 373, 132, 25);
    /**
     * Shape of the exit button.
     */
    private final static Shape exitShape = new Rectangle(486, 373, 70, 25);
    /**
     * Shape of the license management button.
     */
    private final static Shape licmanShape = new Rectangle(11, 366, 114, 44);
    private final LauncherApp launcher;
    private final LauncherPanel panel;
}
