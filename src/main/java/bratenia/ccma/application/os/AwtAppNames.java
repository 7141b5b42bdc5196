package bratenia.ccma.application.os;

import bratenia.ccma.application.BuildInfo;
import bratenia.util.OperatingSystem;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;

/**
 * Tries to set the names the user sees in the window manager (.e.g on alt-tab windows).
 */
public class AwtAppNames {
  
  /**
   * Set the AWT class name to match the marketing name.
   * 
   * Used on linux only.
   */
  static public void apply() {
    Preconditions.checkState(OperatingSystem.isLinux());
    setAwtAppClass(BuildInfo.getMarketingName());
  }

  
  /**
   * Set the AWT class name to match the module name (until the window opens).
   * 
   * Used on linux only.
   * 
   * @param profilerName e.g. "Profiler" (company name will be prepended)
   */
  static public void register(final Window window, final String profilerName) {
    Preconditions.checkNotNull(window);
    Preconditions.checkArgument(!Strings.isBlank(profilerName));
    Preconditions.checkState(OperatingSystem.isLinux());
    
    // The module name holds only until the first open of this window. The listener below then
    // switches back to the marketing name, so windows created later are grouped under that name.
    setAwtAppClass(BuildInfo.getCompanyName() + " " + profilerName);
  
    window.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        setAwtAppClass(BuildInfo.getMarketingName());
        // Removing itself makes the switch back to the marketing name happen only on the first
        // open.
        window.removeWindowListener(this);
      }
    });
  }

  
  /**
   * This method will hack in an AWT class name (used on linux to distinguish windows).
   * 
   * Should only called when running on a linux system.
   */
  static private void setAwtAppClass(String appClass) {
    final Toolkit toolkit = Toolkit.getDefaultToolkit();
    
    // The field is private to the X11 toolkit, so it is reached by reflection. With any other
    // toolkit the class name is left unchanged and only a warning is logged.
    if ("XToolkit".equals(toolkit.getClass().getSimpleName())) {
      try {
        Field field = toolkit.getClass().getDeclaredField("awtAppClassName");
        field.setAccessible(true);
        field.set(toolkit, appClass);
      } catch (Exception e) {
        // Failures are only logged, so startup goes on with the toolkit's own class name.
        Log.logWithCause("WARNING: error setting AWT app classname.", e);
      }
    } else {
     Log.log("WARNING: did not set AWT app classname on linux. " +
                        "Found unknown toolkit: "+toolkit.getClass()); 
    }
  }
}
