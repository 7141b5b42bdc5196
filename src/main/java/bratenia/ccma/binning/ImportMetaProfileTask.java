/*
 * Loads a metaprofile from a .cnx file the user picks and copies it into the profile currently
 * held by the window's settings. run requires a loaded spectrum, asks for a path, reads and
 * refreshes the file, then applies it. The labelled NOTIFY block lets a cancelled choice jump
 * straight to the finally block, which closes the delay dialog, pops the input key and reports.
 * The report has three outcomes: imported with changes, imported but identical, or failed. It runs
 * only when the command is not silent.
 */
package bratenia.ccma.binning;

import static bratenia.ccma.profiler.ProfilerMessages.*;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.a.a.metaprofile.MetaProfileLoader;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.graph.view.GraphStatusBar;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerFrame;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.CommandInvoker;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.JOptionPane;

/**
 * Displays a dialog that allows the user to browse and select a metaprofile file
 * from disk. On success, loads it into the current profiled region.
 *
 */
public final class ImportMetaProfileTask extends SimpleCommand {


  public ImportMetaProfileTask(final ProfilerWindow context) {
    super(false, true);
    if (context == null) {
      throw new IllegalArgumentException("received null parameter");
    }
    this.context = context;
  }

  private final ProfilerWindow context;
  /**
   * Serves as the key for pushInput/popInput and as the flag name set on the profile while it is
   * copied.
   */
  private final String commandName = this.getClass().getName();


  @Override
  public void run() {
    super.run();
    GraphicsThreads.checkGraphicsThread(false);
    final ProfilerFrame mainFrame = context.getMainFrame();
    final GraphStatusBar statusBar = context.getStatusBar();
    final ProfileSettings settings = context.getSettings();
    // Fails before any dialog is shown or input is pushed, so nothing needs undoing.
    if (settings.getSpectrum() == null) {
      throw new IllegalStateException("Can't import an metaprofile with no spectrum loaded!");
    }
    boolean metaProfileImported = false;
    NOTIFY: {
      boolean success = false;
      DelayDialog dialog = DelayDialog.NULL_DIALOG;
      try {
        settings.pushInput(commandName);
        final Path imported = selectImportPath(); // modal
        // A null path means the chooser returned nothing, and selectImportPath has already set
        // silent and the status text. Breaking out of NOTIFY still runs finally, where silent
        // suppresses every message.
        if (imported == null) {
          setSilent(true);
          break NOTIFY;
        }
        if (!isSilent()) {
          dialog = DelayDialog.show(importMetaProfileDelayDialogText$, mainFrame);
        }
        MetaProfile metaProfile = null;
        if (!isSilent()) {
          metaProfile = loadMetaProfile(imported);
        }
        if (!isSilent()) {
          // A null profile, as for a file that does not match the CNX type, is only logged.
          // success stays false, so the finally block shows the error dialog.
          if (metaProfile == null) {
            Log.log("couldn't extract metaprofile");
          } else {
            // Closed before applying so the delay dialog is gone while the profile is copied; the
            // close in finally covers the other paths.
            dialog.close();
            metaProfileImported = applyMetaProfile(metaProfile);
            success = true;
          }
        }
      } catch (final Exception e) {
        // Any exception from choosing, loading or applying ends up here and yields the error
        // report instead of leaving run.
        Log.logWithCause("Unexpected exception: ", e);
        success = false;
      } finally {
        dialog.close();
        settings.popInput(commandName);
        if (!isSilent()) {
          if (success) {
            if (metaProfileImported) {
              LoggedOptionPane.message(mainFrame, importMetaProfileSuccessDialogText$, importMetaProfileSuccessDialogTitle$, JOptionPane.INFORMATION_MESSAGE);
              statusBar.setTextDelayed(importMetaProfileSucceededStatusBarText$);
            } else {
              LoggedOptionPane.message(mainFrame, importMetaProfileNeutralDialogText$, importMetaProfileNeutralDialogTitle$, JOptionPane.INFORMATION_MESSAGE);
            }
          } else {
            LoggedOptionPane.message(mainFrame, importMetaProfileErrorDialogText$, importMetaProfileErrorDialogTitle$, JOptionPane.WARNING_MESSAGE);
            statusBar.setTextDelayed(importMetaProfileFailedStatusBarText$);
            setSilent(true);
          }
        }
      }
    }
  }


  /**
   * Asserts it is on the command thread and checks the graphics-thread state before opening the
   * chooser. Returns the first chosen path. An empty result sets the cancelled status text and
   * silent, and returns null.
   */
  private Path selectImportPath() {
    final CommandInvoker invoker = context.getTaskRunner();
    final GraphStatusBar statusBar = context.getStatusBar();
    final ProfilerFrame mainFrame = context.getMainFrame();
    assert invoker.isOnCommandThread() : "run me with CommandInvoker!";
    GraphicsThreads.checkGraphicsThread(false);
    final ImportMetaProfileFileChooser chooser = new ImportMetaProfileFileChooser();
    final Path[] paths = chooser.choose(mainFrame);
    Path imported;
    if (paths.length > 0) {
      imported = paths[0];
    } else {
      statusBar.setTextDelayed(importMetaProfileCancelledStatusBarText$);
      setSilent(true);
      imported = null;
    }
    return imported;
  }


  /**
   * Returns a {@link MetaProfile} extracted from a file specified by the supplied {@code file}.
   *
   * @param file the file from which to load the metaprofile
   */
  private final MetaProfile loadMetaProfile(final Path file) {
    // Only paths matching the CNX type are read; a null or other path returns null without reading
    // anything. A loaded profile is refreshed before it is returned.
    MetaProfile profile = null;
    if (file != null && FileType.CNX.matches(file)) {
      profile = MetaProfileLoader.read(file);
      profile.refresh();
    }
    return profile;
  }


  /**
   * Replaces the current profile with the given one.
   *
   * @return {@code true} if the imported profile differs from the current one
   */
  private final boolean applyMetaProfile(final MetaProfile imported) {
    // The imported and the current profile must both exist; either one missing throws before
    // anything changes.
    if (imported == null) {
      throw new IllegalArgumentException();
    }
    final ProfileSettings settings = context.getSettings();
    final MetaProfile profile = settings.getProfile();
    if (profile == null) {
      throw new IllegalStateException();
    }
    // Equality is checked before restore, because copyFrom makes the current profile match the
    // imported one.
    final boolean different = !imported.equals(profile);
    // the profile is flagged while it is being restored
    try {
      profile.setFlag(commandName, true);
      profile.copyFrom(imported);
    } finally {
      // The document is marked dirty only for a real change, and this happens in finally so it is
      // set even if copyFrom throws partway. The flag is cleared on every path.
      if (different) {
        settings.setDirty(true);
      }
      profile.setFlag(commandName, false);
    }
    return different;
  }

  /**
   * Associates an action with this task.
   *
   */
  public static class ImportMetaProfileAction extends DelegatingAction {


    /**
     * @param target the listener for invocation events
     */
    public ImportMetaProfileAction(final ActionListener target) {
      super(target);
      name = importMetaProfileActionName$;
      actionCommandKey = "import-metaprofile-command";
      iconName = "/graphics/icons/common/24x24/import.png";
      applyPending();
    }
  }


  /**
   * Open dialog limited to the .cnx filter, which is also preselected, matching the only type
   * loadMetaProfile accepts.
   */
  private final class ImportMetaProfileFileChooser extends FileChooserBase {

    @Override
    protected ConfirmingFileChooser createChooser() {
      final ConfirmingFileChooser chooser = FileChooser.openFileChooser(context.getSavePersister());
      chooser.setApproveButtonText(importMetaProfileFileChooserOKButtonText$);
      chooser.setDialogTitle(importMetaProfileFileChooserTitle$);
      chooser.addChoosableFilter(FileChooser.cnxFilter);
      ((PathFileChooser) chooser).setFilter(FileChooser.cnxFilter);
      return chooser;
    }

  }

}
