package bratenia.ccma.application.launcher;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.activation.ActivationListener;
import bratenia.ccma.application.actions.CustomizerWindow;
import bratenia.ccma.application.actions.HelpCommand;
import bratenia.ccma.application.actions.LauncherWindow;
import bratenia.ccma.application.actions.LibManWindow;
import bratenia.ccma.application.actions.LicManWindow;
import bratenia.ccma.application.actions.PrefManWindow;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.application.actions.ProfilerWindow;
import bratenia.ccma.application.actions.QuitTask;
import bratenia.ccma.application.actions.RefEditorWindow;
import bratenia.ccma.application.actions.SimulatorWindow;
import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.util.OperatingSystem;
import bratenia.util.Strings;
import bratenia.util.command.Command;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JMenu;

/**
 * Launches and manages the GUI modules.
 */

public final class ModuleLauncher {
    // Launch status of a module type
    public static enum LaunchStatus {LAUNCHABLE, TOO_MANY_INSTANCES, NOT_LICENSED}

    // Singleton instance
    private static ModuleLauncher instance = null;
  
    // Executes module start/exit tasks
    private final CommandInvoker service;
    
    // Registered modules
    private Set modules;
  
    // Actions used to start modules
    private final DelegatingAction overviewAction;
    /**
     * Each action is paired with a ModuleId in getAction and with a command in CommandListener;
     * keep all three in step when adding a module.
     */
    private final DelegatingAction profilerAction;
    private final DelegatingAction fileAction;
    private final DelegatingAction prefmanAction;
    private final DelegatingAction customizerAction;
    private final DelegatingAction libmanAction;
    private final DelegatingAction processorAction;
    private final DelegatingAction simulatorAction;
    private final DelegatingAction launcherAction;
    private final DelegatingAction licmanAction;
    private final DelegatingAction helpAction;
    
    // Interface through which actions are hooked up
    private final ActionListener commandListener = new CommandListener();
    
    // Set of listeners notified of events
    private final Set listeners;
    
    // Activation state handler for the app
    private ActivationListener launcherListener;
  
    /**
     * Creates and returns the singleton launcher instance, or
     * returns the existing instance if one was created by an
     * earlier call.
     * 
     * @return the launcher instance
     */
    public static synchronized final ModuleLauncher getInstance() {
        if (instance == null) {
            instance = new ModuleLauncher();
        }
        return instance;
    }
    
    /**
     * Cleans up the launcher and discards the singleton instance.
     */
    public static final void shutdown() {
        if (instance != null) {
            instance.unregisterAppListener();
            instance = null;
        }
    }
    
    /**
     * Creates a new launcher instance.
     */
    private ModuleLauncher() {
        // Both sets are plain hash sets; iteration, add and remove on modules are guarded by
        // synchronizing on modules.
        modules = Sets.newHashSet();
        listeners = Sets.newHashSet();
        
        overviewAction = new QuitTask.QuitAction(commandListener);
        profilerAction = new ProfilerWindow.ProfilerAction(commandListener);
        fileAction = new HelpCommand.HelpAction(commandListener);
        prefmanAction = new PrefManWindow.PrefManAction(commandListener);
        customizerAction = new CustomizerWindow.CustomizerAction(commandListener);
        libmanAction = new LibManWindow.LibManAction(commandListener);
        processorAction = new ProcessorWindow.ProcessorAction(commandListener);
        simulatorAction = new SimulatorWindow.SimulatorAction(commandListener);
        launcherAction = new LauncherWindow.LauncherAction(commandListener);
        licmanAction = new LicManWindow.LicManAction(commandListener);
        helpAction = new RefEditorWindow.RefEditorAction(commandListener);
        
        // After an uncaught error on the launcher thread, an idle check runs so the app can still
        // quit if the error left no modules open.
        UncaughtErrorHandler handler = new UncaughtErrorHandler() {
            @Override
            public void run() {
                super.run();
                scheduleIdleCheck();
            }
        };
  
        service = new CommandInvoker("LauncherService", handler);
        // Launcher tasks run on this one command thread; checkLauncherThread relies on it.
        service.setPriority(10);
        registerAppListener();
        // Called last, so the action fields it reads are already set.
        updateMenuState();
    }
    
    /**
     * Registers for activation changes so the menu state is refreshed.
     */
    private void registerAppListener() {
        launcherListener = new ActivationListener () {
            @Override
            public void handle() {
                updateMenuState();
            }
        };
        Activation.getInstance().addListener(launcherListener);
    }
    
    /**
     * Removes the activation state handler.
     */
    private void unregisterAppListener() {
        Activation.getInstance().removeListener(launcherListener);
    }
  
    /**
     * Activates a module and brings it to the front.  Does nothing for a
     * class that is either not registered or cannot be found.
     * 
     * @param moduleClass the class of the module to activate and bring to front
     */
    private void focusModule(final ModuleId moduleClass) {
        synchronized (modules) {
            Iterator iter = modules.iterator();
            while (iter.hasNext()) {
                LaunchedModule module = (LaunchedModule)iter.next();
                // Matches by class assignability, so a subclass instance also counts as the
                // requested module type.
                if (moduleClass.getModuleClass().isAssignableFrom(module.getClass())) {
                    final JFrame frame = module.getFrame();
                    if (frame != null) {
                        GraphicsThreads.invokeLater(new Runnable () {
                            @Override
                            public void run() {
                                int state = frame.getExtendedState();
                                // remove iconified flag
                                if ((state & Frame.ICONIFIED) != 0) {
                                    // XOR clears only the iconified bit and keeps any maximized
                                    // bits, e.g. ICONIFIED|MAXIMIZED_BOTH becomes MAXIMIZED_BOTH.
                                    frame.setExtendedState(state ^= Frame.ICONIFIED);
                                }
                                frame.toFront();
                                frame.requestFocusInWindow();
                            }
                        });
                        // Only the first matching module that has a frame is brought to the front.
                        break;
                    }
                }
            }
        }
    }
  
    /**
     * Registers a newly launched module and notifies the listeners.
     * 
     * @param launchedModule the module to register
     */
    private void startModule(final LaunchedModule launchedModule) {
        if (launchedModule == null) {
            throw new IllegalArgumentException("null parameter received");
        }
        // Must come before updateMenuState so that a single-instance module disables its own menu
        // action.
        synchronized (modules) {
            modules.add(launchedModule);
        }
        launchedModule.addCloseListener(new ActionListener () {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Removal comes before the idle check, so closing the last module can make the app
                // quit on non-Mac platforms.
                synchronized (modules) {
                    modules.remove(launchedModule);
                }
                Log.log(Strings.centerWithFill(" Exiting "+launchedModule.getModuleType().getModuleName()+" ", '*'));
                Log.logBlankLine();
                notifyModuleStopped(launchedModule.getModuleType());
                updateMenuState();
                scheduleIdleCheck();
            }
        });
        Log.logBlankLine();
        Log.log(Strings.centerWithFill(" Starting "+launchedModule.getModuleType().getModuleName()+" ", '*'));
        notifyModuleStarted(launchedModule.getModuleType());
        updateMenuState();
    }
  
    /**
     * Updates the menu state of the various modules
     */
    private void updateMenuState () {
        synchronized (modules) {
            // Launch tools are enabled by instance count; the other actions are always enabled.
            if (profilerAction != null) {
                profilerAction.setEnabled(canLaunch(ModuleId.PROFILER));
            }
            if (customizerAction != null) {
                customizerAction.setEnabled(canLaunch(ModuleId.CUSTOMIZER));
            }
            if (simulatorAction != null) {
                simulatorAction.setEnabled(canLaunch(ModuleId.SIMULATOR));
            }
            if (libmanAction != null) {
                libmanAction.setEnabled(true);
            }
            if (licmanAction != null) {
                licmanAction.setEnabled(true);
            }
            if (helpAction != null) {
                helpAction.setEnabled(true);
            }
            if (processorAction != null) {
                processorAction.setEnabled(canLaunch(ModuleId.PROCESSOR));
            }
            if (fileAction != null) {
                fileAction.setEnabled(true);
            }
            if (prefmanAction != null) {
                prefmanAction.setEnabled(true);
            }
            if (launcherAction != null) {
                launcherAction.setEnabled(true);
            }
        }
    }
    
    /**
     * Schedules a check on the launcher thread that, on non-Macintosh platforms,
     * quits the app if no modules are running.
     */
    private void scheduleIdleCheck() {
        SimpleCommand command = new SimpleCommand(false, false) {
            @Override
            public void run() {
                super.run();
                // Mac apps keep running with no windows open, so quitting only happens on other
                // platforms.
                if (modules.size() == 0 && !OperatingSystem.isMac()) {
                    (new QuitTask(true)).launch();
                }
            }
        };
        service.execute (command);
    }
  
    /**
     * Returns the launched status for a given module type.
     * 
     * @param mi the module type to check
     * @return module status
     */
    private LaunchStatus getLaunchStatus(ModuleId mi) {
        if (mi == null) {
            throw new IllegalArgumentException();
        }
        LaunchStatus status;
        synchronized (modules) {
            Iterator iter = getModules(mi).iterator();
            // Only the first instance found is checked; when its getDepth is true the type is
            // single instance and a second launch is refused. NOT_LICENSED is never returned here.
            if (!iter.hasNext() || !((LaunchedModule)iter.next()).getDepth()) {
                status = LaunchStatus.LAUNCHABLE; // no instances at all, or the first instance is not single instance
            } else status = LaunchStatus.TOO_MANY_INSTANCES; // too many instances
        }
    
        return status;
    }
  
    /**
     * Returns true if the given module can be launched.
     * 
     * @param mi the module type
     * @return true if the module can be launched
     */
    public boolean canLaunch(ModuleId mi) {
        return getLaunchStatus(mi) == LaunchStatus.LAUNCHABLE;
    }
  
    /**
     * Returns a list of running instances of the given module type. If mi is null then
     * a list of all running modules is returned.
     *
     * @return list containing the matching running modules
     */
    public <T extends LaunchedModule> List<T> getModules(ModuleId mi) {
        List results = Lists.newLinkedList();
        if (mi == null) {
          // With no type given, modules are collected per ModuleId, so a module that matches more
          // than one type's class appears once for each match.
          Iterator iter = EnumSet.allOf(ModuleId.class).iterator();
          while (iter.hasNext()) {
              ModuleId moduleId = (ModuleId)iter.next();
              assert moduleId != null;
              results.addAll(getModules(moduleId));
          }
        }
        else {
            synchronized (modules) {
                Iterator iter = modules.iterator();
                while (iter.hasNext()) {
                    LaunchedModule module = (LaunchedModule)iter.next();
                    if (mi.getModuleClass().isAssignableFrom(module.getClass())) {
                        results.add(module);
                    }
                }
            }
        }
        return results;
    }
  
    /**
     * Returns the focused editor, or null if no editor is focused.
     *
     * @return the editor or null.
     */
    public FrameController getFocusedEditor() {
        FrameController editor = null;
        synchronized (modules) {
            Iterator iter = modules.iterator();
            while (iter.hasNext()) {
                LaunchedModule module = (LaunchedModule)iter.next();
                // Every registered module must return a non-null frame here. When several frames
                // report focus, the last one in iteration order wins.
                if (module.getFrame().isFocused() && (module instanceof FrameController)) {
                    editor = (FrameController) module;
                }
            }
        }
        return editor;
    }
  
    /**
     * Returns the DelegatingAction for the given module.
     * 
     * @param mi the module type to find
     * @return the associated action
     */
    public DelegatingAction getAction(ModuleId mi) {
        if (mi == null) {
            throw new IllegalArgumentException();
        }
    
        DelegatingAction action;
    
        switch (mi) {
            case CUSTOMIZER :
                action = customizerAction;
                break;
            case LAUNCHER :
                action = launcherAction;
                break;
            case PREFMAN :
                action = prefmanAction;
                break;
            case PROCESSOR :
                action = processorAction;
                break;
            case PROFILER :
                action = profilerAction;
                break;
            case SIMULATOR :
                action = simulatorAction;
                break;
            case LIBMAN :
                action = libmanAction;
                break;
          case LICMAN :
              action = licmanAction;
              break;
          case REFEDITOR :
              action = helpAction;
              break;
            default :
                throw new IllegalStateException ("This shouldn't happen!");
          }
        return action;
    }
  
    /**
     * Returns the Help DelegatingAction.
     * 
     * @return the associated action
     */
    public DelegatingAction getHelpAction() {
        return fileAction;
    }
  
    /**
     * Returns the Overview Action.
     * 
     * @return the associated action
     */
    public DelegatingAction getOverviewAction() {
        return overviewAction;
    }
  
    /**
     * Creates and returns a menu that can be used to start each of the modules.
     * 
     * @return the created menu
     */
    public JMenu createMenu(ModuleId... excludeModules) {
        JMenu menu = new ColumnMenu(ActivationText.launchServiceModulesMenuName$);
  
        List modules1 = Lists.newArrayList(new ModuleId[] {
            ModuleId.PROFILER,
            ModuleId.PROCESSOR,
            ModuleId.CUSTOMIZER,
            ModuleId.SIMULATOR,
            ModuleId.LIBMAN,
            ModuleId.LICMAN
         });
  
        List modules2 = Lists.newArrayList(new ModuleId[] {
            ModuleId.PREFMAN,
            ModuleId.LAUNCHER,
            ModuleId.REFEDITOR
         });
  
        // Checks that the two lists together cover each ModuleId exactly once; only active when
        // assertions are enabled.
        assert modules1.size() + modules2.size() == ModuleId.values().length &&
                                 Collections.disjoint(new HashSet(modules1), new HashSet(modules2));
        modules1.removeAll(Sets.newHashSet(excludeModules));
    
        if (! Activation.getInstance().isLicManAllowed()) {
            modules1.remove(ModuleId.LICMAN);
        }
    
        ModuleId separatorId = ModuleId.SIMULATOR;
    
        // No separator is needed when SIMULATOR ends up last. If every module in modules1 is
        // excluded, get(-1) throws.
        if (separatorId == modules1.get(modules1.size() - 1)) {
            separatorId = null;
        }
  
        Iterator iter = modules1.iterator();
        while (iter.hasNext()) {
            ModuleId mi = (ModuleId)iter.next();
            menu.add(new AcceleratorMenuItem(getAction(mi)));
            // The separator goes after SIMULATOR, splitting the launch tools from the managers
            // below it.
            if (mi == separatorId) {
                menu.addSeparator();
            }
        }
  
        return menu;
    }
  
    /**
     * Adds a new module launch listener.
     * 
     * @param listener the listener to add
     */
    public void addListener(LaunchListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
  
    /**
     * Removes a module launch listener.
     * 
     * @param listener the listener to remove
     */
    public void removeListener(LaunchListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
  
    /**
     * Schedule a command to be executed by the {@link ModuleLauncher} service,
     * either immediately or in order.
     */
    public static void setTaskScheduled(Command command, boolean immediate) {
        if (command != null) {
            if (immediate) {
                // executeNow jumps the queue; execute keeps submission order on the launcher
                // thread.
                getInstance().service.executeNow(command);
            }
            else {
                getInstance().service.execute(command);
            }
        }
    }
  
    /**
     * Throws an IllegalStateException if the current thread is not the
     * launcher service thread.
     */
    public static void checkLauncherThread() {
        if (!getInstance().service.isOnCommandThread()) {
            throw new IllegalStateException("Current thread is not the LauncherService thread");
        }
    }
    
    /**
     * Notifies registered listeners that a new module has started.
     * 
     * @param module the module that started
     */
    private void notifyModuleStarted(final ModuleId module) {
        if (module == null) {
            throw new IllegalArgumentException();
        }
        GraphicsThreads.runOnGraphicsThread(new Runnable () {
            @Override
            public void run() {
                // Runs on the Graphics thread while listeners may be changed from other threads;
                // the set is not synchronized.
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    ((LaunchListener)iter.next()).onLaunch(module);
                }
            }
        });
    }
  
    /**
     * Notifies registered listeners that the given module has stopped.
     * 
     * @param module the module that stopped
     */
    private void notifyModuleStopped(final ModuleId module) {
        if (module == null) {
            throw new IllegalArgumentException();
        }
        GraphicsThreads.runOnGraphicsThread(new Runnable () {
            @Override
            public void run() {
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    ((LaunchListener)iter.next()).onExit(module);
                }
            }
        });
    }
    
    /**
     * Class for events to be registered with the launcher and
     * executed by the launcher thread.
     */
    static public abstract class LauncherTask extends SimpleCommand {
        /**
         * Creates a new LauncherTask that can be used to execute
         * code on the launcher thread.
         */
        protected LauncherTask() {
            // Both flags are passed as false to SimpleCommand; their meaning is defined there.
            super(false, false, false);
        }
  
        /**
         * Registers a module with the {@link ModuleLauncher}.
         * 
         * @param module module that ran
         */
        protected void registerModule(LaunchedModule module) {
            getInstance().startModule(module);
        }
        
        /**
         * Determines if the given module can be launched by the launcher.
         * @param mi type of module to test
         * @return true if the module can be launched, otherwise false
         */
        protected boolean canLaunchModule(ModuleId mi) {
            return getInstance().canLaunch(mi);
        }
        
        /**
         * Requests focus for the given module.  The request is not
         * guaranteed to succeed.
         * 
         * @param mi the module to focus
         */
        protected void focusModule(ModuleId mi) {
            getInstance().focusModule(mi);
        }
  
        /**
         * Schedule this LauncherTask to be executed by the 
         * {@link ModuleLauncher} service
         * 
         * @see ModuleLauncher#setTaskScheduled
         */
        public void launch() {
            // Forces the singleton to exist, so its service is ready before the task is queued.
            getInstance();
            ModuleLauncher.setTaskScheduled(this, /*immediate*/ false);
        }
      
        /**
         * Schedule this LauncherTask to be executed immediately by
         * the {@link ModuleLauncher} service.
         * 
         * @see ModuleLauncher#setTaskScheduled
         */
        public void unregister() {
            getInstance();
            // Despite the name, this runs the task ahead of queued tasks; it does not cancel it.
            ModuleLauncher.setTaskScheduled(this, /*immediate*/ true);
        }
    }
  
    /**
     * Performs module launching commands.
     */
    private final class CommandListener implements ActionListener {
        /**
         * Called to run commands.
         * 
         * @param event specification of the command to run.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            String actionName = event.getActionCommand();
        
            SimpleCommand command = null;
            // The first action whose command matches wins, so action command names must be
            // distinct.
            if (overviewAction.matchesCommand(actionName)) {
                command = new QuitTask(false);
            }
            else if (profilerAction.matchesCommand(actionName)) {
                command = new ProfilerWindow();
            }
            else if (processorAction.matchesCommand(actionName)) {
                command = new ProcessorWindow();
            }
            else if (fileAction.matchesCommand(actionName)) {
                command = new HelpCommand(null);
            }
            else if (prefmanAction.matchesCommand(actionName)) {
                command = new PrefManWindow();
            }
            else if (customizerAction.matchesCommand(actionName)) {
                command = new CustomizerWindow();
            }
            else if (simulatorAction.matchesCommand(actionName)) {
                command = new SimulatorWindow();
            }
            else if (libmanAction.matchesCommand(actionName)) {
                command = new LibManWindow();
            }
            else if (launcherAction.matchesCommand(actionName)) {
                command = new LauncherWindow();
            }
            else if (licmanAction.matchesCommand(actionName)) {
                command = new LicManWindow();
            }
            else if (helpAction.matchesCommand(actionName)) {
                command = new RefEditorWindow();
            }
        
            if (command != null) {
                setTaskScheduled(command, /*immediate*/ false);
            }
            else {
                // Unrecognized commands fail loudly instead of doing nothing.
                throw new IllegalStateException("Unrecognized Command: " + actionName);
            }
        }
    }
}
