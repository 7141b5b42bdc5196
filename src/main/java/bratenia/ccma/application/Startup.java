package bratenia.ccma.application;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.activation.ActivationDialogAction;
import bratenia.ccma.application.cache.AutoSaveCache;
import bratenia.ccma.application.debug.DebugKeyDispatcher;
import bratenia.ccma.application.debug.ErrorDialogHotkey;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.application.actions.CustomizerWindow;
import bratenia.ccma.application.actions.LauncherWindow;
import bratenia.ccma.application.actions.ProcessorWindow;
import bratenia.ccma.application.actions.ProfilerWindow;
import bratenia.ccma.application.actions.SimulatorWindow;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.launcher.cmdline.ArgumentParser;
import bratenia.ccma.application.os.AwtAppNames;
import bratenia.ccma.application.os.OsSupportDirs;
import bratenia.ccma.application.os.WindowsUtils;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.research.ResearchRunner;
import bratenia.ccma.application.update.UpdateChecker;
import bratenia.ccma.dialogs.ErrorDialogs;
import bratenia.ccma.dialogs.UncaughtErrorHandler;
import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.compound.ExpressionFunctions;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.library.task.LibraryCheckTask;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.document.command.DocumentState.DocumentFile;
import bratenia.ccma.ui.SplashBanner;
import bratenia.ccma.ui.SplashManager;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.JmslWarnings;
import bratenia.util.OperatingSystem;
import bratenia.util.Strings;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.log.LogBuffer;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;

/** This class implements application startup logic (i.e., static main()). */
public final class Startup
{
    /** Tracks the time at which the application was started. */
    public static final long startTimeMillis = System.currentTimeMillis();
    
    /** This buffer stores the log in memory until it is spilled to the log file. */
    private static final LogBuffer logBuffer = new LogBuffer(200000);


    /** Performs application startup actions and opens the requested windows. */
    public static void main(String[] args)
    {
        // Any Throwable from the startup sequence below lands in the catch at the bottom, which
        // hides the splash, reports the error and exits with status 1.
        try
        {            
            // Don't attempt to launch if we run headless.
            if (GraphicsEnvironment.isHeadless())
            {
                Log.log(new HeadlessException().getMessage());
                System.exit(1);
            }

            // Install logging and override Java's default UncaughtExceptionHandler with our own.
            ErrorDialogHotkey.install();
            // Logging is installed before the buffer recorder is added, so every later log line is
            // kept in logBuffer until spill() writes it to the log file.
            Log.install(true);
            Log.addRecorder(logBuffer);
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler());
            // This property names the handler class for exceptions thrown on the AWT event thread;
            // the line above covers all other threads.
            System.setProperty("sun.awt.exception.handler", UncaughtErrorHandler.class.getName());

            // Set commonly used Java properties.
            System.setProperty("jna.library.path", System.getProperty("java.library.path"));
            System.setProperty("java.net.useSystemProxies", Boolean.TRUE.toString());
            System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

            // Enforce US-English as the default locale.
            Locale.setDefault(Locale.US);

            // Ensure the user profile directory is ready, or show an error message.
            if (!AppPaths.initProfileDir())
            {
                SplashManager.hide();
                ErrorDialogs.showError(
                    ActivationText.startupUserProfileErrorMsg$,
                    ActivationText.startupUserProfileErrorTitle$,
                    true);
                System.exit(1);
            }

            // Load preferences and check the environment.
            Prefs.load();
            // Preferences must be loaded first, because the look and feel and the research-mode
            // check below read them.
            LookAndFeelManager.initialize();
            ChannelType.initialize();
            checkJavaVersion();
            // The Java version check runs before the key-resource check, but both depend on
            // BuildInfo values, and each exits with status 1 after showing its dialog.
            verifyKeyResources();

            // If another process is already servicing argumentPort, relay arguments to it and quit.
            ensureArgumentPort(args);

            // Possibly show the activation dialog.
            ActivationDialogAction.show();

            // Research mode runs the research code instead of the normal startup.
            boolean researchMode = Prefs.getBoolean("platform.research.mode") && Activation.getInstance().isDebugAllowed();
            // Research mode never shows a splash, so runApplication only has to hide a splash that
            // was never opened.
            if (!researchMode)
            {
                SplashManager.show(SplashBanner.createBanner());
            }

            // Dump the log buffer to stdout
            if (UiHelper.isDebugMode())
            {
                // Logging is uninstalled while the buffer is printed, then reinstalled with false,
                // so the dump itself is not echoed back into the log.
                Log.uninstall();
                System.out.print(logBuffer.getContents());
                Log.install(false);
            }

            // Enable JMSL warnings.
            JmslWarnings.setWarningsEnabled(true);

            // Initialize the module launcher.
            ModuleLauncher.getInstance();

            // Setup debugging tools.
            if (UiHelper.isDebugMode())
            {
                DebugKeyDispatcher.install();
            }

            // Initialize core functionality of the application.
            ExpressionFunctions.registerFunctions();
            ModuleLauncher.setTaskScheduled(new LibraryCheckTask(), true);
            MetaCompoundRegistry.initialize();
            AutoSaveCache.initialize();

            // Apply OS-specific customization hacks.
            switch (OperatingSystem.getCurrent())
            {
                case MAC:       OsSupportDirs.apply();  break;
                case WINDOWS:   WindowsUtils.apply();   break;
                case LINUX:     AwtAppNames.apply();    break;
            }

            // Write the environment report and spill the log buffer to file.
            EnvironmentReport.writeReport();
            // The environment report is written before the spill so that it ends up in the log
            // file together with the earlier buffered lines.
            logBuffer.spill();
            AppUrls.verifySupportUrls();

            // Start the graphics crash detector.
            GraphicsCrashDetector.start();

            // Try to restore existing work from the autosave cache.
            boolean restoredSessions = restoreSessions();

            // Create windows requested by the user on the command line, or otherwise create
            // a Launcher window.
            if (!researchMode && !restoredSessions)
            {
                List<ModuleLaunchTask> tasks = ArgumentParser.parse(args);
                String cmdline = Joiner.on(' ').join(args);

                Log.log(new StringBuilder()
                    .append('[')
                    .append("java commandline: ")
                    .append('\'')
                    .append(cmdline)
                    .append('\'')
                    .append(']')
                    .toString());
                // A null result from ArgumentParser.parse means the arguments could not be parsed;
                // an empty list means none were given.
                if (tasks == null)
                {
                    Log.log("ERROR: couldn't parse java args: " + cmdline);
                    showCommandLineError();
                    System.exit(1);
                }
                else
                {
                    for (ModuleLaunchTask task : tasks)
                    {
                        task.launch();
                    }
                }

                // The tasks list cannot be null here because the null case exits above; an empty
                // list opens the Launcher unless the Mac branch below clears the flag.
                boolean shouldOpenLauncher = tasks.isEmpty();
                if (OperatingSystem.isMac() && OsSupportDirs.isSupported())
                {
                    shouldOpenLauncher = false;
                }
                if (shouldOpenLauncher)
                {
                    new LauncherWindow().launch();
                }
            }

            // Process any pending arguments from other processes.
            ArgumentPortService.processPendingArguments();

            // Apply Windows-specific hacks.
            if (OperatingSystem.isWindows())
            {
                WindowsUtils.configure();
            }

            // Run the research code.
            if (researchMode)
            {
                // runApplication calls shutdown(), so this call does not return normally and the
                // update checker below is never reached in research mode.
                runApplication(args);
            }

            // Tooltips stay visible for 30 seconds (30*1000 ms) instead of the shorter Swing
            // default.
            ToolTipManager.sharedInstance().setDismissDelay(30*1000);

            // Start the application update checker.
            if (!researchMode)
            {
                UpdateChecker.start();
            }
        }
        catch (Throwable ex)
        {
            // Hide the splash screen.
            SplashManager.hide();
            UncaughtErrorHandler.handleError(ex, Thread.currentThread());
            System.exit(1);
        }
    }
    
    
    /** Gracefully shut down the application. */
    public static void shutdown()
    {
        int rc = 0;
        
        // System.exit in the finally block always runs, with status 1 if any step threw, so a
        // failure in one step skips the remaining steps but still ends the process.
        try
        {
            LookAndFeelManager.shutdown();
            // stopService throws IllegalArgumentException if this JVM never became the argument
            // server; in that case the remaining steps are skipped and the exit status is 1.
            ArgumentPortService.stopService();
            MetaCompoundRegistry.clear();
            Activation.recordShutdown();
            AutoSaveCache.disable();
            deleteTempDirectory();
            Prefs.save();
            GraphicsCrashDetector.stop();
            CompoundLibrary.getInstance().shutdown();
            if (OperatingSystem.isMac())
            {
                OsSupportDirs.cleanup();
            }
            Log.log(Strings.centerWithFill(" Exiting " + BuildInfo.getMarketingName() + " ", '*'));
            Log.clearRecorders();
        }
        catch (Throwable ex)
        {
            Log.logWithCause("Unexpected error while shutting down: ", ex);
            Log.log("Shutting down uncleanly.");
            rc = 1;
        }
        finally
        {
            System.exit(rc);
        }
    }
    
    
    /** @return the buffered log contents. */
    public static String getLog()
    {
        return logBuffer.getContents();
    }
    
       
    /** Ensure that the key resources are available, or show an error message. */
    private static void verifyKeyResources()
    {
        if (!BuildInfo.ensureLoaded())
        {
            SplashManager.hide();
            ErrorDialogs.showError(
                ActivationText.startupInvalidKeyResourcesText$,
                ActivationText.startupInvalidKeyResourcesTitle$,
                true);
            System.exit(1);
        }
    }

    
    /** Check the Java version, and show a nice error message if it's too old. */
    private static void checkJavaVersion()
    {
        // The versions are compared by their numeric parts in order, so "10" sorts after "9".
        if (compareVersions(System.getProperty("java.version"), BuildInfo.getRequiredJavaVersion()) < 0)
        {
            String error = ActivationText.printf(ActivationText.startupWrongJavaVersionText$, BuildInfo.getFullDescription());
            SplashManager.hide();
            ErrorDialogs.showError(error, ActivationText.startupWrongJavaVersionTitle$, true);
            System.exit(1);
        }
    }

    
    /** Compares two version strings by their numeric parts; missing parts count as zero. */
    private static int compareVersions(String a, String b)
    {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            long p = (i < x.length && !x[i].isEmpty()) ? Long.parseLong(x[i]) : 0;
            long q = (i < y.length && !y[i].isEmpty()) ? Long.parseLong(y[i]) : 0;
            if (p != q)
            {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }


    /** Relays the arguments to a running instance, or otherwise becomes the argument server. */
    private static void ensureArgumentPort(String[] args)
    {
        // This JVM first tries to forward its arguments to a running instance and exits with
        // status 0 if that works.
        if (ArgumentPortService.sendArgumentsToRunningInstance(args))
        {
            System.exit(0);
        }
        else if (!ArgumentPortService.becomeArgumentServer())
        {
            // Maybe another JVM beat us to it?
            if (ArgumentPortService.sendArgumentsToRunningInstance(args))
            {
                // A second send is tried because another JVM may have taken the lock between our
                // first attempt and becomeArgumentServer.
                System.exit(0);
            }
            else
            {
                SplashManager.hide();
                ErrorDialogs.showError(
                    ActivationText.startupCantStartPortServText$,
                    ActivationText.startupCantStartPortServTitle$,
                    true);
                System.exit(1);
            }
        }
    }


    /** Restores previously open documents, and returns true if something was restored. */
    private static boolean restoreSessions()
    {
        boolean retval = false;

        // The returned list may be empty, but it is never null.
        List<ModuleLauncher.LauncherTask> tasks = loadAutosaveDocuments();
        if (!tasks.isEmpty())
        {
            LoggedOptionPane.message(
                null,
                ActivationText.startupRestoreSessionText$,
                ActivationText.startupRestoreSessionTitle$,
                JOptionPane.INFORMATION_MESSAGE);
            for (ModuleLauncher.LauncherTask task : tasks)
            {
                // Restored windows are launched instead of the command-line tasks, because main
                // skips argument parsing when this returns true.
                task.launch();
            }
            retval = true;
        }
        return retval;
    }


    /** Returns a list of tasks created from the autosave cache. */
    private static List<ModuleLauncher.LauncherTask> loadAutosaveDocuments()
    {
        // Every cache entry gets a window task.
        List<ModuleLauncher.LauncherTask> tasks = Lists.newLinkedList();
        Set<Path> openedFiles = Sets.newHashSet();

        // Get all relevant autosave windows; a corrupt cache (cleared by initialize) has none.
        Set<AutoSaveCache.CacheKey> cacheKeys;
        try
        {
            cacheKeys = AutoSaveCache.keys();
        }
        catch (IllegalStateException corrupt)
        {
            return ImmutableList.of();
        }
        for (AutoSaveCache.CacheKey cacheKey : cacheKeys)
        {
            AutoSaveCache.CacheEntry cacheEntry = AutoSaveCache.get(cacheKey);
            Path openedFile = cacheEntry.file;
            DocumentFile documentFile = cacheEntry.source;
            // openedFiles is filled here but never read in this method.
            openedFiles.add(openedFile);

            // Create a window task for the module that owns the cached document.
            ModuleLaunchTask newTask = null;
            switch (cacheKey.type)
            {
                case PROCESSOR:
                    // Restored documents are marked as needing a save, and their cache copy is
                    // deleted once opened.
                    newTask = new ProcessorWindow(new LaunchParams(ImmutableMap.of(
                        "opened.file", openedFile,
                        "document.file", documentFile,
                        "save.needed", true,
                        "delete.opened.file", true)));
                    break;
                case SIMULATOR:
                    newTask = new SimulatorWindow(new LaunchParams(ImmutableMap.of(
                        "opened.file", openedFile,
                        "document.file", documentFile,
                        "save.needed", true,
                        "delete.opened.file", true)));
                    break;
                case CUSTOMIZER:
                    newTask = new CustomizerWindow(new LaunchParams(ImmutableMap.of(
                        "opened.file", openedFile,
                        "document.file", documentFile,
                        "save.needed", true,
                        "delete.opened.file", true)));
                    break;
                case PROFILER:
                    newTask = new ProfilerWindow(new LaunchParams(ImmutableMap.of(
                        "opened.file", openedFile,
                        "document.file", documentFile,
                        "save.needed", true,
                        "delete.opened.file", true)));
                    break;
                case REFEDITOR:
                case PREFMAN:
                case LIBMAN:
                case LICMAN:
                case LAUNCHER:
                    // Only the four document modules write autosave data, so a key of any other
                    // type stops startup with an exception.
                    throw new IllegalStateException("found autosave data for " + cacheKey.type);
            }
            tasks.add(newTask);
        }
        // The cache is cleared only after every entry has been turned into a task, so an exception
        // above leaves the cache in place.
        AutoSaveCache.clear();
        return ImmutableList.copyOf(tasks);
    }


    /** Deletes the platform's temporary directory. */
    private static void deleteTempDirectory()
    {
        try
        {
            final Path dir = PathUtil.getTempDir(false);
            final Path fsTmpDir = Paths.get(System.getProperty("java.io.tmpdir"));
            // As a safety check, never delete the system temp directory.
            if (Files.exists(dir) && !Files.isSameFile(dir, fsTmpDir))
            {
                // The platform temp directory is deleted only when it differs from java.io.tmpdir.
                PathUtil.deleteTree(dir);
            }
            
            // Try to remove the parent directory as well.
            final Path parent = dir.getParent();
            if (parent != null && Files.exists(parent))
            {
                // deleteIfExists throws DirectoryNotEmptyException when the parent still holds
                // other files; the first catch below treats this as normal.
                Files.deleteIfExists(parent);
            }
        }
        catch (final DirectoryNotEmptyException ignored)
        {
            // OK, non-empty parent directory.
        }
        catch (final IOException dte)
        {
            Log.logWithCause("Unexpected error during shutdown:", dte);
        }
    }


    /** Show a GUI dialog that summarizes the command line syntax. */
    private static void showCommandLineError()
    {
        String error = ArgumentParser.usage();
        SplashManager.hide();
        LoggedOptionPane.message(null, error,
            ActivationText.printf(ActivationText.startupWrongCMDLineTitle$, BuildInfo.getMarketingName()),
            JOptionPane.WARNING_MESSAGE);
    }

    
    /** Runs the research code, then shuts the application down. */
    private static void runApplication(String[] args)
    {
        try
        {
            SplashManager.hide();
            
            Log.log(Strings.centerWithDashes(null));
            Log.log(Strings.centerWithDashes(null));
            Log.log(Strings.centerWithDashes(" Starting Research Code "));
            Log.logBlankLine();
            
            ResearchRunner.run(args);
            
            Log.logBlankLine();
            Log.log(Strings.centerWithDashes(" Finished Research Code "));
            Log.log(Strings.centerWithDashes(null));
            Log.log(Strings.centerWithDashes(null));
            
            shutdown();
        }
        catch (Throwable ex)
        {
            Log.logException(ex);
            System.exit(1);
        }
    }
}
