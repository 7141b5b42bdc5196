package bratenia.ccma.application.launcher;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.params.LaunchParams;

import java.awt.event.ActionListener;

import javax.swing.JFrame;

/**
 * Interface for an application module that can be launched from
 * the launcher
 */
public interface LaunchedModule {
    /**
     * Get the type of module.
     * 
     * @return the module type
     */
    public ModuleId getModuleType();

    /**
     * Called when a module is launched in order to affect the module's
     * behavior based on the parameters passed in. 
     * 
     * @param params the parameters used for this module type
     */
    public void setParams(LaunchParams params);

    /**
     * Test whether the module is running.
     * 
     * @return true if running, otherwise false
     */
    public boolean isRunning();

    /**
     * Stop execution and shutdown.
     */
    public void stop();

    /**
     * Determine whether launching from the launcher or
     * executing a launch command will result in another
     * instance of the module being launched or not.
     * 
     * @return <tt>true</tt> if the module is single instance,
     * <tt>false</tt> otherwise.
     */
    public boolean getDepth();

    /**
     * Get the main window for the module.
     * 
     * @return the main window
     */
    public JFrame getFrame();

    /**
     * Add a listener that is notified whenever this module is closed.
     * 
     * @param listener the listener to notify when the module is closed
     */
    public void addCloseListener(ActionListener listener);
}
