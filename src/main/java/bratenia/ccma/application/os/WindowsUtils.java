/*
 * Sets Windows shell application ids and routes command lines forwarded by DDE into the
 * application. apply runs before any window opens and sets a process-wide id on Windows 7 or
 * later. configure runs once the initial windows are open and registers a DDE listener. setupFrame
 * keeps a per-module id on a window while it shows. The initialized flag lets configure run only
 * once.
 */
package bratenia.ccma.application.os;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.actions.LauncherWindow;
import bratenia.ccma.application.launcher.cmdline.ArgumentParser;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.os.windows.DDE;
import bratenia.util.OperatingSystem;
import bratenia.util.Strings;
import bratenia.util.jna.win.WinShellUtils;
import bratenia.util.log.Log;

import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Iterator;
import java.util.List;

public class WindowsUtils {
  
  /**
   * Set only after configure registers its listener, so a second configure call throws rather than
   * adding another listener.
   */
  private static boolean initialized = false;


  /**
   * Windows-specific startup code, run before any window opens
   */
  static public void apply() {
    if (!OperatingSystem.isWindows()) 
      throw new IllegalStateException();
    
    if (isSupported()) {
      // This is the same base id that appNameFor returns for null and launcher-type modules.
      WinShellUtils.setProcessAppId("Bratenia.NMRSuite");
    }
  }


  /**
   * Windows-specific startup code, run once the windows of the command line are open: command
   * lines that the shell hands on by DDE open their windows from now on
   */
  static public void configure() {
    if (!OperatingSystem.isWindows()) 
      throw new IllegalStateException();
    
    if (initialized) 
      throw new IllegalStateException("WindowsUtis has already been initialized!");

    DDE.addListener(new DDE.DdeListener() {
      @Override
      public void onCommandLine(String commandLine) {
        Log.log("[winDDE commandline: '" + commandLine + "']");
        // A blank command line opens the launcher window; any other line is parsed into module
        // launch tasks, which are launched in list order.
        if (Strings.isBlank(commandLine)) {
          final LauncherWindow launcherWindow = new LauncherWindow();
          launcherWindow.launch();
        } else {
          final List launchTasks = ArgumentParser.parse(commandLine);
          // A null result means the line could not be parsed; it is logged and no window opens.
          if (launchTasks == null) {
            Log.log("WARNING: couldn't parse winDDE args: " + commandLine);
          } else {
            Iterator iter = launchTasks.iterator();
            while (iter.hasNext()) {
              final ModuleLaunchTask task = (ModuleLaunchTask) iter.next();
              task.launch();
            }
          }
        }
      }});
    
    initialized = true;
  }

  
  static public void shutdown() {
    DDE.shutdown();
  }


  /**
   * Builds the id from the constant name: PROCESSOR becomes "processor", then ".Processor", giving
   * "Bratenia.NMRSuite.Processor". REFEDITOR is first mapped to LIBMAN, giving
   * "Bratenia.NMRSuite.Libman". A null module, PREFMAN, LICMAN, LAUNCHER and any other constant
   * keep the base id.
   */
  static public String appNameFor(ModuleId module) {
    String appName = "Bratenia.NMRSuite";

    if (module != null) {
      switch (module) {
        case PROFILER:
        case CUSTOMIZER:
        case SIMULATOR:
        case LIBMAN:
        case REFEDITOR:
        case PROCESSOR:
        {
          // REFEDITOR uses LIBMAN app name
          if (module == ModuleId.REFEDITOR) 
            module = ModuleId.LIBMAN;
          
          String n = module.name().toLowerCase();
          // productize/capitalize
          n = "." + n.substring(0,1).toUpperCase() +
                    n.substring(1, n.length());
          appName = "Bratenia.NMRSuite" + n;
        }
        break;
        
        case PREFMAN:
        case LICMAN:
        case LAUNCHER:
          appName = "Bratenia.NMRSuite";
        break;
      }
    }
    
    return appName;
  }
  
  
  /**
   * Throws on non-Windows systems instead of returning false, so callers must check the operating
   * system first.
   */
  public static boolean isSupported() {
    if (!OperatingSystem.isWindows()) {
      throw new IllegalStateException("should only be called on Windows!");
    }
    return WinShellUtils.isWindows7OrLater(); 
  }

  
  static public void setupFrame(final ModuleId module, final Window window) {
    if (window == null) {
      throw new IllegalArgumentException();
    }
    if (!WindowsUtils.isSupported()) {
      throw new IllegalStateException("should only be called on Win 7!");
    }      

    final String appId = appNameFor(module);
    
    // set the app id while the window is showing, clear it when hidden,
    // and detach once the window is no longer displayable
    window.addHierarchyListener(new HierarchyListener() {
      // Records whether the id is currently set, so repeated showing events do not set it again.
      boolean attached = false;
      
      @Override
      public void hierarchyChanged(HierarchyEvent e) {
        long flags = e.getChangeFlags(); 
        // A showing change is checked first; a hidden window gets a null id.
        if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0) {
          if (!window.isShowing()) {
            WinShellUtils.setWindowAppId(window, null);
            attached = false;
          }
          else if (!attached) {            
            WinShellUtils.setWindowAppId(window, appId);
            attached = true;
          }
        } else if ((flags & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
          if (window.isDisplayable()) {
            WinShellUtils.setWindowAppId(window, appId);
            attached = true;
          }
          else {
            window.removeHierarchyListener(this); 
          }
        }
      }});
  }
}
