package bratenia.ccma.a.c.tutorial;

import bratenia.ccma.a.c.prefman.PrefManContext;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.Startup;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.ui.FileChooser;
import bratenia.util.ImageUtils;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.output.MarkedOutputStream;
import bratenia.util.output.ObfuscationMapStream;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import net.iharder.Base64;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * Command that causes a debug log to be written out.
 */
public final class DebugLogSaver extends SimpleCommand
{
  /* the line separator to use */
  private static final String lineSeparator = PathUtil.LINE_SEPARATOR;

  /* the current owner of this command, if any */
  private final FrameController context;

  /* frame from which to source input for the dialog */
  private final Window window;

  /* source file, if provided */
  private final Path sourceFile;

  /* flag indicating whether or not the command is running */
  private static boolean running = false;
  
  /**
   * Create a new command with no parent window that will create an output
   * stream and write out a debug log to that stream.
   */
  public DebugLogSaver()
  {
    // The cast selects the Window constructor; a bare null would be ambiguous between the Window,
    // FrameController and Path overloads.
    this((Window) null);
  }

  /**
   * Create a new command that will obtain its parent information from the
   * specified frame context, create an output stream, and write out a debug log
   * to that stream.
   * @param context The owner context that is associated with triggering this
   * log writer task.
   */
  public DebugLogSaver(FrameController context)
  {
    this(context, null);
  }

  /**
   * Create a new command that will obtain its parent information from the
   * specified window, create an output stream, and write out a debug log
   * to that stream.
   * @param window The top-level window from which the action was triggered.
   */
  public DebugLogSaver(Window window)
  {
    this(window, null);
  }

  /**
   * Create a new command that will save a copy of the specified source file
   * instead of writing a new debug log.
   * @param sourceFile the input file
   */
  public DebugLogSaver(Path sourceFile)
  {
    this(null, sourceFile);
  }
  
  /**
   * Shared constructor taking Object so that a FrameController, a Window or null can be sorted out
   * in one place. A FrameController supplies both the input controller and a freshly created
   * frame; a plain Window leaves context null, so input is never blocked and the progress dialog
   * has no owner.
   */
  private DebugLogSaver(Object context, Path sourceFile)
  {
    super(false, false);
    if (context instanceof FrameController)
    {
      this.context = (FrameController) context;
      this.window = this.context.createFrame();
    }
    else
    if (context instanceof Window)
    {
      this.context = null;
      this.window = (Window) context;
    }
    else
    {
      this.context  = null;
      this.window   = null;
    }
    
    this.sourceFile = sourceFile;
  }

  /**
   * Write out the debug log.
   */
  @Override
  public void run()
  {
    super.run();

    // The guard is a static flag, so it spans every instance: while any saver is running, further
    // runs are logged and dropped rather than queued. It is neither volatile nor synchronized, so
    // it only holds for callers on one thread.
    if (running)
    {
      String message = DebugLogSaver.class.getSimpleName() + " is already running; skipping additional invocation.";
      Log.log(message);
    }
    else
    {
      try
      {
        running = true;
        writeLog();
      }
      finally
      {
        // Cleared in finally so an exception from writeLog cannot leave every later invocation
        // skipped.
        running = false;
      }
    }
  }

  private void writeLog()
  {
    // Must not run on the graphics thread, because the capture, the chooser and the file writing
    // all block.
    GraphicsThreads.checkGraphicsThread(false);

    // Obtain the input controller of the context, if any
    InputController ic = (context != null) ? context.getInputController() : null;

    final String myName = getClass().getName();
    boolean success     = true;
    try
    {
      // Obtain screen capture for our optional use; okay if null
      BufferedImage screenCapture = null;
      // The screen is captured before the chooser opens, so the image shows the window the user
      // was looking at rather than the chooser dialog. A plain copy of a source file needs no
      // image.
      if (sourceFile == null)
        screenCapture = captureActiveWindow();

      // disable user input before displaying the file chooser
      if (ic != null)
        ic.pushInput(myName);

      // get a file to save
      Path saveFile = null;
      // An empty result means the chooser was cancelled; silent mode then suppresses the failure
      // warning further down.
      Path [] chosenFiles = new SaveLogFileChooser().choose(window);
      if (chosenFiles.length > 0)
        saveFile = chosenFiles[0];
      else
      {
        success = false;
        setSilent(true);
      }

      // confirm overwrite if needed
      if (success)
      {
        if (saveFile == null)
          throw new IllegalStateException("Couldn't obtain outputfile");
        // Declining the overwrite counts as a cancel rather than an error, so it too is silent.
        if (!FileChooserBase.confirmOverwrite(window, saveFile))
        {
          success = false;
          setSilent(true);
        }
      }

      if (success)
      {
        // Starts as the null dialog so the close in finally is safe even if createProgressDialog
        // throws.
        DelayDialog progress = DelayDialog.NULL_DIALOG;
        try
        {
          progress = createProgressDialog();

          // A source file is copied byte for byte and replaces any existing file, since the
          // overwrite was already confirmed above.
          if (sourceFile != null)
            Files.copy(sourceFile, saveFile, StandardCopyOption.REPLACE_EXISTING);
          else
            success = writeLogFile(saveFile, screenCapture);
        }
        finally
        {
          progress.close();
        }
      }

      // Show results
      if (success)
      {
        String message = ActivationText.printf(ActivationText.saveApplicationLogSuccessDialogText$, BuildInfo.getSupportEmail());
        LoggedOptionPane.message(window,
                                 message,
                                 ActivationText.saveApplicationLogDialogTitle$,
                                 JOptionPane.INFORMATION_MESSAGE);
      }
      else
      {
        // The warning only appears for real write failures. Cancellations set silent, and
        // IOExceptions skip this block entirely because they are only logged.
        if (!isSilent())
        {
          LoggedOptionPane.message(window,
                                   ActivationText.saveApplicationLogErrorDialogText$,
                                   ActivationText.saveApplicationLogDialogTitle$,
                                   JOptionPane.WARNING_MESSAGE);
        }
      }
    }
    catch (IOException ioe)
    {
      // Only IOException is caught here; other exceptions still propagate, but the finally below
      // restores input either way.
      Log.logWithCause("Problem writing debug log file", ioe);
    }    
    finally
    {
      // reenable user input
      if (ic != null)
        ic.popInput(myName);
    }
  }
  
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /*                             Private Methods                             */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

  /*
   * Attempt to capture the currently-active window on the screen.
   */
  private static BufferedImage captureActiveWindow()
  {
    // Returns null when there is no active window, when nothing in the owner chain is showing, or
    // when any step throws. All errors are swallowed because the capture is optional.
    BufferedImage screenCapture = null;

    try
    {
      final Rectangle screen = ImageUtils.getScreenBounds();
      Rectangle windowSum    = null;
      List<Rectangle> coords = Lists.newLinkedList();

      // Get the enclosing window of the one that is active, if any
      Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
      // The owner chain is walked from the active window upward, for example dialog then frame.
      // Only windows that are showing and not iconified contribute their bounds.
      if ((w != null) && w.isVisible())
      {
        // Collect the bounds of the active window and each of its owners,
        // and the union of all those bounds.
        while (w != null)
        {
          // determine whether window is really visible
          boolean visible = w.isShowing();
          if (visible)
          {
            // If this is a minimized frame, ignore it
            if (w instanceof Frame)
            {
              visible = ((Frame) w).getState() != Frame.ICONIFIED;
            }
          }
          if (visible)
          {
            // Capture the bounds of this window
            Rectangle bounds = w.getBounds();

            // Save the bounds for the capture method
            coords.add(bounds);

            // Save the cumulative bounds for constructing the final buffered image
            windowSum = (windowSum == null) ? bounds : windowSum.union(bounds);
          }

          // Shift one level up the parent-->child chain
          w = w.getOwner();
        }

        // Make sure we obtained the union
        if (windowSum != null)
        {
          // Intersect with the screen, which computes what's displayable
          Rectangle displayableWindowSum = windowSum.intersection(screen);

          // Get a screen-sized capture
          Robot r = new Robot();
          // The whole screen is grabbed once and then only the collected window rectangles are
          // copied onto a blank image of the same size, so unrelated windows that overlap the
          // union box stay blank.
          BufferedImage scratch = r.createScreenCapture(screen);
          screenCapture = new BufferedImage(scratch.getWidth(), scratch.getHeight(), scratch.getType());

          // For each captured image coordinates, capture the area that the parent or one of its component children covers.
          Graphics2D g2d = (Graphics2D) screenCapture.getGraphics();
          for (Rectangle r2 : coords)
          {
            g2d.drawImage(scratch, r2.x, r2.y, r2.x + r2.width, r2.y + r2.height, r2.x, r2.y, r2.x + r2.width, r2.y + r2.height, null);
          }

          // Slice out the displayable window portion, any part that would piece offscreen
          BufferedImage slice = new BufferedImage(displayableWindowSum.width, displayableWindowSum.height, scratch.getType());
          // The union is cropped to the screen first, so off-screen parts are dropped. If the
          // union lies entirely off screen the intersection is empty and creating the image
          // throws, which ends up in the catch below.
          slice.getGraphics().drawImage
          (
            screenCapture,
            0,
            0,
            slice.getWidth(), slice.getHeight(),
            displayableWindowSum.x,
            displayableWindowSum.y,
            displayableWindowSum.x + displayableWindowSum.width,
            displayableWindowSum.y + displayableWindowSum.height,
            null
          );

          // Keep the result
          screenCapture = slice;

          Log.log("Obtained screen capture of active window.");
        }
      }
      else
      {
        Log.log("Could not take screen capture (no active window).");
      }
    }
    catch (Throwable t)
    {
      Log.logWithCause("ERROR while taking screen capture: ", t);
    }

    return screenCapture;
  }
  
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /*                     Core Contents Methods                 */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

  /**
   * Write out the log file.
   */
  private static boolean writeLogFile(Path saveFile, BufferedImage screenCapture)
  {
    GraphicsThreads.checkGraphicsThread(false);

    Preconditions.checkNotNull(saveFile);

    // Returns false only on IOException; any other throwable from the nested streams propagates to
    // the caller.
    boolean result = true;

    boolean encoded;
    try
    {
      // The log is encoded unless debug mode is on, and it falls back to encoding if the mode
      // cannot be determined.
      encoded = !UiHelper.isDebugMode();
    }
    catch (Throwable t)
    {
      encoded = true;
    }

    try
    {
      // Streams are layered file, then buffer, then MarkedOutputStream, then the newline writer;
      // try-with-resources closes them innermost first.
      try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(saveFile)))
      {
        try (MarkedOutputStream mos = new MarkedOutputStream(bos, encoded))
        {
          try (OutputStreamWriter w = new NewlineNormalizingWriter(mos))
          {
            writeLogContents(screenCapture, w);
            w.flush();
          }
        }
      }
    }
    catch (IOException ioe)
    {
      Log.logWithCause("Problem writing debug log file." , ioe);
      result = false;
    }

    return result;
  }

  /*
   * Write the log contents.
   */
  private static void writeLogContents(BufferedImage captureImage, Writer w)
  throws IOException
  {
    if (w == null)
      throw new IllegalArgumentException();

    // This holds eight separators, which form the gap between sections.
    String sectionGap = lineSeparator + lineSeparator + lineSeparator + lineSeparator + lineSeparator + lineSeparator + lineSeparator + lineSeparator;

    w.write(debugStreamSection());
    w.write(sectionGap);
    w.write(threadSnapshotSection());
    w.write(sectionGap);
    w.write(librarySection());
    w.write(sectionGap);
    w.write(prefsSection());
    // The screenshot and map sections carry their own leading separators and are empty when
    // absent. The map must stay last because its banner tells readers to ignore the rest of the
    // file.
    w.write(screenshotSection(captureImage));
    w.write(obfuscationMapSection());
  }

    /*
   * Construct a section showing the debug stream.
   */
  private static String debugStreamSection()
  {
    String contents = null;
    try
    {
      String debugData = Startup.getLog();
      contents = debugData;
    }
    catch (Throwable t)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(new PrintWriter(sw));
      pw.close();

      contents = "Couldn't obtain debug stream due to error: " + lineSeparator + sw.toString();
    }

    StringBuffer sb = new StringBuffer();
    sb.append(Strings.centerWithFill("  BEGIN DEBUG STREAM  ", '#')).append(lineSeparator);
    sb.append(contents.trim()).append(lineSeparator).append(lineSeparator);
    sb.append(Strings.centerWithFill("  END DEBUG STREAM  ", '#'));
    return sb.toString();
  }

  /*
   * Construct a section displaying information about the current application threads.
   */
  private static String threadSnapshotSection()
  {
    String text = "";
    try
    {
      ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();

      boolean monitorInfo         = tmxb.isObjectMonitorUsageSupported();
      boolean synchronizerInfo    = tmxb.isSynchronizerUsageSupported();

      // sorter to sort threads by thread group, then by name
      TreeMap<Thread, ThreadInfo> threadInfos = new TreeMap<Thread, ThreadInfo>(new ThreadNameComparator());

      // get threads and their stack traces, get their threads info
      Map<Thread, StackTraceElement[]> threadTees = new HashMap<Thread, StackTraceElement[]>(Thread.getAllStackTraces());
      // Both loops iterate over the same unmodified key set, so the index rover pairs each thread
      // with its info in the same order. An entry can be null if the thread died in between, and
      // ti.getThreadState below would then throw, which the catch handles.
      long [] tmps = new long[threadTees.size()];
      int rover = 0;
      for (Iterator<Thread> i = threadTees.keySet().iterator(); i.hasNext(); )
        tmps[rover++] = i.next().getId();

      ThreadInfo tmi [] = tmxb.getThreadInfo(tmps, monitorInfo, synchronizerInfo);
      rover = 0;
      for (Iterator<Thread> i = threadTees.keySet().iterator(); i.hasNext(); )
        threadInfos.put(i.next(), tmi[rover++]);

      // synthesize a bunch of lovely info
      StringBuffer sb = new StringBuffer();

      String uptime = formatUptime();

      sb.append("Application has been running for " + uptime + lineSeparator);
      sb.append("Object Monitor details available: " + monitorInfo + lineSeparator);
      sb.append("Ownable Synchronizer details available: " + synchronizerInfo + lineSeparator);

      // check for deadlocks
      Set<Long>deadlocks = Sets.newHashSet();
      long [] rawDeadlocks = null;
      // Full deadlock detection needs synchronizer support. With monitors alone only monitor
      // deadlocks are found, and with neither no check is made.
      if (monitorInfo && synchronizerInfo)
        rawDeadlocks = tmxb.findDeadlockedThreads();
      else if (monitorInfo)
        rawDeadlocks = tmxb.findMonitorDeadlockedThreads();

      if ((rawDeadlocks != null) && (rawDeadlocks.length > 0))
      {
        sb.append("Warning: some threads may be deadlocked. See details below." + lineSeparator);
        for (long l : rawDeadlocks)
          deadlocks.add(l);
      }

      // dump info for each thread
      sb.append(lineSeparator + "---------" + lineSeparator + lineSeparator);
      for (Thread t : threadInfos.keySet())
      {
        ThreadInfo ti = threadInfos.get(t);

        String tState = ti.getThreadState().toString();
        sb.append(ti.getThreadName() + " ['" + t.getThreadGroup().getName() + "', " + tState.toLowerCase() + "] :" + lineSeparator);

        LockInfo lockInfo = ti.getLockInfo();
        if (lockInfo != null)
          sb.append("    This thread is " + tState + " on " + lockInfo.toString() + lineSeparator);

        if (deadlocks.contains(t.getId()))
          sb.append("    This thread appears to be DEADLOCKED." + lineSeparator);

        sb.append("    This thread's current execution stack: " + lineSeparator);

        StackTraceElement [] tees = ti.getStackTrace();
        if ((tees == null) || (tees.length == 0))
          sb.append("\tno stack trace available"+ lineSeparator);
        else
          for (StackTraceElement ste : tees)
            sb.append("\tat " + ste + lineSeparator);

        sb.append(lineSeparator);
      }

      text = sb.toString();
    }
    catch (Throwable t)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(new PrintWriter(sw));
      pw.close();

      text = "Couldn't obtain thread snapshot due to error: " + lineSeparator + sw.toString();
    }

    StringBuffer sb = new StringBuffer();
    sb.append(Strings.centerWithFill("  BEGIN THREAD SNAPSHOT ", '#')).append(lineSeparator).append(lineSeparator);
    sb.append(text.trim()).append(lineSeparator).append(lineSeparator);
    sb.append(Strings.centerWithFill("  END THREAD SNAPSHOT  ", '#'));
    return sb.toString();
  }

  /*
   * Construct a section showing the library log file, if any.
   */
  private static String librarySection()
  {
    String contents = null;
    try
    {
      Path libPath = AppPaths.getLogFile();
      if (Files.exists(libPath))
      {
        // The library log is read up to 1,000,000, the limit passed to readTextLimited, so a huge
        // log cannot swamp the file.
        long mbLimit = 1000000L;
        contents = PathUtil.readTextLimited(libPath, StandardCharsets.UTF_8, mbLimit);
      }
      else
      {
        contents = "Library Log file does not exist:" + lineSeparator + "      " + libPath;;
      }
    }
    catch (Throwable t)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(new PrintWriter(sw));
      pw.close();

      contents = "Couldn't obtain library log file due to error: " + lineSeparator + sw.toString();
    }

    StringBuffer sb = new StringBuffer();
    sb.append(Strings.centerWithFill("  BEGIN LIBRARY STREAM  ", '#')).append(lineSeparator).append(lineSeparator);
    sb.append(contents.trim()).append(lineSeparator).append(lineSeparator);
    sb.append(Strings.centerWithFill("  END LIBRARY STREAM  ", '#'));
    return sb.toString();
  }

  /*
   * Construct a section displaying the application prefs.
   */
  private static String prefsSection()
  {
    String contents = null;
    try
    {
      contents = Prefs.describe().toString();
    }
    catch (Throwable t)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(new PrintWriter(sw));
      pw.close();

      contents = "Couldn't obtain prefs snapshot due to error: " + lineSeparator + sw.toString();
    }

    StringBuffer sb = new StringBuffer();
    sb.append(Strings.centerWithFill("  BEGIN PREFS SNAPSHOT  ", '#')).append(lineSeparator).append(lineSeparator);
    sb.append(contents.trim()).append(lineSeparator).append(lineSeparator);
    sb.append(Strings.centerWithFill("  END PREFS SNAPSHOT  ", '#'));
    return sb.toString();
  }
  
  /*
   * Construct a section showing the screenshot.
   */
  private static String screenshotSection(BufferedImage captureImage)
  {
    String contents = "";
    if (captureImage != null)
    {
      try
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(captureImage, "jpeg", baos);

        byte[] bytes      = baos.toByteArray();
        // The value 10 is passed through as the Base64 options flag.
        String base64Enc  = Base64.encodeBytes(bytes, 10);

        StringBuffer sb = new StringBuffer();
        sb.append(lineSeparator).append(lineSeparator);
        sb.append(Strings.centerWithFill("  START EMBEDDED IMAGE  ", '#')).append(lineSeparator);
        sb.append(base64Enc).append(lineSeparator).append(lineSeparator);
        contents = sb.toString();
      }
      catch (Throwable t)
      {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(new PrintWriter(sw));
        pw.close();

        contents = lineSeparator +
                   lineSeparator +
                   "Couldn't append screenshot due to error: " +
                   lineSeparator +
                   lineSeparator +
                   sw.toString();
      }
    }
    return contents;
  }  
  
  /*
   * Construct a section with base-64 encoded obfuscation map, if any.
   */
  private static String obfuscationMapSection()
  {
    String contents = "";
    if (BuildInfo.isObfuscated())
    {
      try
      {
        InputStream is = DebugLogSaver.class.getResourceAsStream("/0");
        if (is == null)
          throw new UnsupportedOperationException("Build is obfuscated but the obfuscation map is missing.");
        
        int maxBuf = 2048;
        is = new ObfuscationMapStream(is);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PathUtil.copyStream(is, baos, maxBuf);
        baos.close();
        is.close();

        String base64Text = Base64.encodeBytes(baos.toByteArray(), 10);

        StringBuffer sb = new StringBuffer();
        sb.append(lineSeparator).append(lineSeparator);
        sb.append(Strings.centerWithFill("  IGNORE REMAINDER OF FILE  ", '#')).append(lineSeparator);
        sb.append(base64Text).append(lineSeparator);
        contents = sb.toString();
      }
      catch (Throwable t)
      {
        StringWriter sw = new StringWriter();
        PrintWriter pw  = new PrintWriter(sw);
        t.printStackTrace(new PrintWriter(sw));
        pw.close();

        contents =
          lineSeparator +
          lineSeparator +
          "Couldn't obtain obfuscation map due to error: " +
          lineSeparator +
          sw.toString() +
          lineSeparator +
          lineSeparator;
      }
    }
    return contents;
  }  
  
  /*
   * Return a human-readable string summary of the current uptime.
   */
  private static String formatUptime()
  {
    long SEC_MILLI  = 1000L;
    long MIN_MILLI  = SEC_MILLI * 60L;
    long HOUR_MILLI = MIN_MILLI * 60;
    long DAY_MILLI  = HOUR_MILLI * 24;

    // For example, an elapsed time of 90061000 ms gives 1 day, 1 hour, 1 minute, 1 second. The
    // leading zero units are dropped, and anything under one second is shown as raw milliseconds.
    long elapsed = System.currentTimeMillis() - Startup.startTimeMillis;
    long millis = elapsed;

    // How many days?
    long daysfit = millis / DAY_MILLI;
    millis %= DAY_MILLI;

    // How many hours?
    long hoursfit = millis / HOUR_MILLI;
    millis %= HOUR_MILLI;

    // How many minutes?
    long minutesfit = millis / MIN_MILLI;
    millis %= MIN_MILLI;

    // How many seconds?
    long secondsfit = millis / SEC_MILLI;

    // Formulate the result
    String result = null;
    String comma = ", ";

    if (daysfit > 0)
    {
      result = daysfit +
               (daysfit == 1 ? " day" + comma : " days" + comma) +
               hoursfit +
               (hoursfit == 1 ? " hour" + comma : " hours" + comma) +
               minutesfit +
               (minutesfit == 1 ? " minute" + comma : " minutes" + comma) +
               secondsfit +
               (secondsfit == 1 ? " second" : " seconds");
    }
    else
    if (hoursfit > 0)
    {
      result = hoursfit +
               (hoursfit == 1 ? " hour" + comma : " hours" + comma) +
               minutesfit +
               (minutesfit == 1 ? " minute" + comma : " minutes" + comma) +
               secondsfit +
               (secondsfit == 1 ? " second" : " seconds");
    }
    else
    if (minutesfit > 0)
    {
      result = minutesfit +
               (minutesfit == 1 ? " minute" + comma : " minutes" + comma) +
               secondsfit +
               (secondsfit == 1 ? " second" : " seconds");
    }
    else
    if (secondsfit > 0)
    {
      result = secondsfit + (secondsfit == 1 ? " second" : " seconds");
    }
    else
    {
      result = elapsed + " milliseconds";
    }
    return result;
  }

  private final DelayDialog createProgressDialog()
  {
    DelayDialog dd = null;
    // Only a FrameController context parents the dialog on the window; a Window passed directly is
    // not used as the parent here.
    if (context != null)
    {
      dd = DelayDialog.show(ActivationText.saveApplicationLogDelayDialogText$, window);
    }
    else
    {
      dd = DelayDialog.show(ActivationText.saveApplicationLogDelayDialogText$);
    } 
    return dd;
  }
  
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /*                     Static Convenience Methods                          */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

  /**
   * Convenience method that writes a debug log to a specified file.
   * @param debugLog The debug log file
   */
  public static void writeDebugLog(Path debugLog)
  {
    // The debugLog file is deleted first, so a failed write leaves no stale log; all errors are
    // only logged. Unlike the command path there is no run guard and no dialog.
    if (debugLog == null)
      throw new IllegalArgumentException();
    
    try
    {
      Files.deleteIfExists(debugLog);
      BufferedImage capture = captureActiveWindow();
      writeLogFile(debugLog, capture);
    }
    catch (Throwable t)
    {
      Log.logWithCause("Couldn't write out application log", t);
    }
  }
  
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /*                          Inner Classes/Interfaces                       */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

  /**
   * The file chooser used by the application to save the log data
   */
  public final class SaveLogFileChooser extends FileChooserBase
  {
    /**
     * Create the chooser component used for this task, which has the policy
     * of remembering save dialog locations.
     * @return The chooser component constructed for this task.
     */
    @Override
    protected ConfirmingFileChooser createChooser()
    {
      // Initial settings
      Path suggestedPath = Paths.get(PathUtil.appendTimestamp(ActivationText.saveApplicationLogSuggestedFilename$));

      // Implementation notes:  Will impose save persistence if it's available
      //                        on this context object.  If not, we allow the
      //                        chooser to start out at its default location.
      RememberedDirectory loadPersister = RememberedDirectory.createTransientDefault();
      // The directory is remembered in prefs only when the context supports it; otherwise a
      // transient default is used that does not persist.
      if (context instanceof PrefManContext)
        loadPersister = ((PrefManContext) context).getSavePersister();
      ConfirmingFileChooser result = FileChooser.saveFileChooser(loadPersister);

      // Apply initial settings
      result.setSelectedPath(suggestedPath);
      result.setDialogTitle(ActivationText.saveApplicationLogFileChooserTitle$);

      return result;
    }
  }
  
  /**
   * Action for saving the application debug log.
   */
  public static class SaveLogAction extends DelegatingAction
  {
    /** 
    * Create a new action instance
    */
    public SaveLogAction(ActionListener delegate)
    {
      super(delegate);

      {
        name            = ActivationText.saveApplicationLogActionName$;
        actionCommandKey  = "save-application-log-command";
        iconName        = "/graphics/icons/common/24x24/save.log.png";
        applyPending();
      }
    }
  }
  
  /**
   * Comparator class that sorts threads by thread group, then by name.
   */
  private static class ThreadNameComparator implements Comparator
  {
    /**
     * Sorts by group name, then thread name. Two threads that share both names compare equal, so
     * the TreeMap keeps only one of them. A thread that has died has a null group and would throw
     * here.
     */
    public int compareThreads(Thread t1, Thread t2)
    {
      ThreadGroup tg1 = t1.getThreadGroup();
      ThreadGroup tg2 = t2.getThreadGroup();

      int result = tg1.getName().compareTo(tg2.getName());
      if (result == 0)
        result = t1.getName().compareTo(t2.getName());

      return result;
    }

    /**
     * comparator method
     */
    @Override
    public int compare(Object o1, Object o2)
    {
      return compareThreads((Thread) o1, (Thread) o2);
    }
  }

  /**
   * Writer that normalizes new-lines as a post-processing step, before the text is written out to the stream.
   */
  private static class NewlineNormalizingWriter extends OutputStreamWriter
  {
    /**
     * Create a new writer.
     * @param os The output stream to write to
     */
    NewlineNormalizingWriter(OutputStream os)
    {
      super(os);
    }
    
    @Override
    public void write(String s) throws IOException
    {
      // CRLF pairs are collapsed to LF, but only through write(String); other write overloads pass
      // text through unchanged.
      s = s.replaceAll("\r\n", "\n");
      super.write(s);
    }
  }
}
