package bratenia.ccma.application.os.windows;

import bratenia.util.jna.win.WinShellUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

/**
 * Code to interact with Microsoft DDE protocol.
 */
public class DDE {
  /** Prevents object creation */
  private DDE() {
    // This throws, so even reflective construction yields no instance.
    throw new UnsupportedOperationException();
  }
  
  /** Implemented by listeners who want to handle DDE. */
  public interface DdeListener {
    /**
     * Gets called with a command line received through DDE.
     * 
     * @param commandLine command line to handle
     */
    public void onCommandLine(String commandLine);
  }
  
  /** Listeners to notify on DDE commands. */
  private static final Set listeners = Sets.newHashSet();

  
  /**
   * Calls all registered listeners with the given DDE command.
   */
  public static void execute(final String commandLine) {
    // Null is rejected before any listener runs.
    Preconditions.checkNotNull(commandLine);
    
    // Listeners run in hash-set order, which is unspecified. A listener that throws stops the
    // rest. Adding a listener during this loop breaks the iteration.
    Iterator iter = listeners.iterator();
    while (iter.hasNext()) {
      DdeListener l = (DdeListener) iter.next();
      l.onCommandLine(commandLine);
    }
  }

  /**
   * Signals through the shell utilities that startup is complete.
   */
  public static void shutdown() {
    // This only signals startup completion. Registered listeners stay in place.
    WinShellUtils.signalJavaStartupComplete();
  }

  /**
   * Adds a new listener that gets called with windows DDE.
   */
  public static void addListener(DdeListener dl) {
    // Null is ignored. Adding the same listener twice keeps one entry.
    if (dl != null)
      listeners.add(dl);
  }

}
