package bratenia.ccma.application.launcher;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.LauncherWindow;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.ui.SplashManager;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.Rectangle;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Task to launch a module, optionally showing a delay dialog.
 */
public abstract class ModuleLaunchTask extends ModuleLauncher.LauncherTask {
    private final ModuleId module;
    private final LaunchParams params;
    private static Set blockedModules = Sets.newHashSet();
    
    /**
     * Returns the newly created module, or null if none was created.
     * 
     * NOTE: This method runs on the launcher thread, so it should not directly
     * manipulate the GUI in any way.
     */
    protected abstract LaunchedModule createModule();
        
    /**
     * Preferred launch window position - must be provided by subclasses.
     */
    protected abstract Rectangle getWindowBounds();
    
    /**
     * Prepares the given launchedModule to be shown.
     * The superclass implementation passes the parameters to the module.
     * 
     * NOTE: This method runs on the Graphics thread, so it should not block.
     * 
     * @param launchedModule the new module being launched.
     * @param params the launch parameters
     */
    protected void launchModule(final LaunchedModule launchedModule, final LaunchParams params) {
        if (launchedModule != null) {
            launchedModule.setParams(params);
        }
    }
    
    /**
     * Creates a new launching task for the given type of module (Profiler,
     * Processor...) using the given parameters.
     * 
     * @param module ID of the module type to launch
     * @param params launch parameters to pass to the new instance
     */
    public ModuleLaunchTask(final ModuleId module, final LaunchParams params) {
        Preconditions.checkNotNull(module);
        // Launching a module type again clears any earlier block on it, so a block from a refused
        // launch only stops tasks already queued for that type.
        blockedModules.remove(module);
        this.module = module;
        this.params = params;
    }
    
    @Override
    public final void run() {
        super.run();
        ModuleLauncher.checkLauncherThread();
        
        // Set by an earlier refused launch of this type; skipping here avoids showing the
        // too-many-instances dialog again for queued duplicates.
        if (blockedModules.contains(module)) {
            return;
        }
        
        if (canLaunchModule(module)) {
            final Rectangle r = getWindowBounds();
            
            // Show a delay dialog only once the splash screen is gone.
            DelayDialog dialog = DelayDialog.NULL_DIALOG;

            if (SplashManager.isDismissed()) {
                dialog = DelayDialog.show(ActivationText.printf(ActivationText.launchModuleDelayDialogText$,
                        module.getModuleName()), r, module);
            }
            
            try {
                // Runs on the launcher thread while the delay dialog is showing; may return null,
                // and launchModule is still called with that null.
                final LaunchedModule launchedModule = createModule();

                GraphicsThreads.runOnGraphicsThread(new Runnable() {
                    @Override
                    public void run() {
                        launchModule(launchedModule, params);
                    }
                });
                // A null module is never registered, since startModule rejects null.
                if (launchedModule != null) {
                    registerModule(launchedModule);
                }
            } finally {
                // Closed even if createModule throws; NULL_DIALOG makes this call valid when no
                // dialog was shown.
                dialog.close();
            }
            
        } else { // Invalid to launch another instance
            openWindow();
        }
    }

    /**
     * Called on the launcher thread instead of creating a module when no further instance of the
     * module type may be launched. Single-instance modules override it to bring their open window
     * to the front; by default the launch is refused.
     */
    protected void openWindow() {
        showTooManyInstancesDialog();
        blockedModules.add(module);
        // If the refused launch leaves no module of any type running, the launcher window is
        // opened so the user still has a window.
        if (ModuleLauncher.getInstance().getModules(null).isEmpty()) {
            new LauncherWindow().launch();
        }
    }

    /**
     * Brings the open window of the given module type to the front.
     *
     * @param mi the module type
     */
    protected void activateModule(ModuleId mi) {
        focusModule(mi);
    }
    
    protected void showTooManyInstancesDialog() {
        LoggedOptionPane.message(null,
                ActivationText.printf(ActivationText.launchModuleTooManyInstancesText$, module.getModuleName()),
                ActivationText.printf(ActivationText.launchModuleCantLaunchDialogTitle$, module.getModuleName()),
                JOptionPane.INFORMATION_MESSAGE);
    }
    
    protected LaunchParams getParams() {
        return params;
    }
}
