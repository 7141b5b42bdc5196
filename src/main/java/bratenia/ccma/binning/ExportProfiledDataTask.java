/*
 * Exports profiled data in a batch to files set up through a wizard, after a license check. run
 * builds the wizard's settings on the graphics thread and hands them to BatchExporter along with a
 * cancellable delay dialog. Unless that dialog's monitor was tripped, it then reports the outcome
 * through showExportResult. A null failure set from the exporter means the batch failed as a
 * whole; otherwise the set holds the files that could not be written. The report is posted to the
 * graphics thread.
 */
package bratenia.ccma.binning;

import static bratenia.ccma.profiler.ProfilerMessages.*;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.dialogs.UnlicensedFeatureDialog;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerStatusBar;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.export.batch.BatchExporter;
import bratenia.ccma.h.c.c.batchexport.BatchExportSettings;
import bratenia.ccma.h.c.c.batchexport.ExportPDataWizard;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;

import com.google.common.collect.ImmutableSet;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A background task for pushing profiled data out to user-selected output file(s).
 */
public final class ExportProfiledDataTask extends SimpleCommand {


  public ExportProfiledDataTask(final ProfilerWindow context) {
    super(false, false);
    // Every step reads settings, frame or status bar from this window, so a null one is rejected
    // up front.
    if (context == null) {
      throw new IllegalArgumentException("received null parameter");
    }
    this.context = context;
  }

  private final ProfilerWindow context;


  @Override
  public void run() {
    GraphicsThreads.checkGraphicsThread(false);
    super.run();
    DelayDialog dialog = DelayDialog.NULL_DIALOG;
    try {
      // Pushed here and popped in finally with the same class-name key, so the push is undone on
      // every exit.
      context.getSettings().pushInput(this.getClass().getName());
      if (!Activation.getInstance().isProfilerSaveAllowed()) {
        UnlicensedFeatureDialog.showUnlicensedFeature(context.getMainFrame(), LicenseFeature.PROFILER_SAVE);
        setSilent(true);
      }
      BatchExportSettings settings = null;
      if (!isSilent()) {
        // The wizard is built and read on the graphics thread. A null state is handled like an
        // unlicensed run: it falls through to the cancelled status text below.
        settings = new GraphicsResultTask<BatchExportSettings>() {


          @Override
          public BatchExportSettings compute() {
            return computeSettings();
          }


          public BatchExportSettings computeSettings() {
            return new ExportPDataWizard(context).getState();
          }
        }.computeOnGraphicsThread();
      }
      if (settings != null) {
        final String newDelayText = singular(exportPDataDelayDialogText$);
        dialog = DelayDialog.show(newDelayText, context.getMainFrame(), DelayDialog.CancelOption.CANCEL, true);
        final ImmutableSet<Path> failedExports = BatchExporter.exportBatch(settings, dialog, context);
        final var status = dialog.getMonitor();
        // A tripped monitor skips the result report entirely.
        if (!status.isTripped()) {
          final boolean success = failedExports != null;
          int succeeded = 0;
          if (success) {
            // With five export files and two failures, succeeded is 3 and the message is formatted
            // with 3 and 5.
            succeeded = settings.getExportFiles().length - failedExports.size();
          }
          showExportResult(context, success, succeeded, failedExports);
        }
      } else {
        context.getStatusBar().setStatusText(exportPDataCancelledStatusBarText$);
      }
    } finally {
      dialog.close();
      context.getSettings().popInput(this.getClass().getName());
    }
  }


  private void showExportResult(
                                final ProfilerWindow window,
                                final boolean success,
                                final int succeeded,
                                final ImmutableSet<Path> failedExports) {
    GraphicsThreads.invokeLater(new Runnable() {

      @Override
      public void run() {
        final ProfilerStatusBar statusBar = context.getStatusBar();
        if (success) {
          final int failureCount = failedExports.size();
          statusBar.setStatusText(exportPDataSucceededStatusBarText$);
          // The plural text is chosen when the total number of exports exceeds one.
          String exportSuccessMsg = ProfilerMessages.pluralize(exportPDataSuccessDialogText$, succeeded + failureCount > 1);
          exportSuccessMsg = Strings.format(
                                    exportSuccessMsg,
                                    new Object[] { succeeded, failureCount + succeeded });
          if (failureCount > 0) {
            exportSuccessMsg += "\n\n" + exportPDataSuccessDialogSomeFailedText$;
            // A JLabel that is never shown supplies the default label font, whose metrics let
            // abbreviatePath shorten each failed path to a width of 350.
            final JLabel dummyLabel = new JLabel();
            final Font font = dummyLabel.getFont();
            final FontMetrics metrics = dummyLabel.getFontMetrics(font);
            final int maxIndividualNamesListed = 2;
            int nListed = 0;
            for (final Path failedPath : failedExports) {
              nListed++;
              exportSuccessMsg += "\n   " + PathUtil.abbreviatePath(failedPath.toString(), 350, metrics) + "   ";
              // At most two paths are listed, except that exactly three failures are all listed
              // instead of two plus a one-more line. Four failures list two paths and a line for
              // the other 2; three failures list all three with no extra line.
              if (nListed >= maxIndividualNamesListed && failedExports.size() != maxIndividualNamesListed + 1) {
                break;
              }
            }
            if (failedExports.size() > nListed) {
              exportSuccessMsg += "\n   " + printf(exportPDataSuccessDialogMoreFailedText$, failedExports.size() - nListed);
            }
          }
          // Uses a warning icon when any export failed and an information icon otherwise.
          LoggedOptionPane.message(window.getMainFrame(), exportSuccessMsg, exportPDataSuccessDialogTitle$, (failureCount > 0) ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        } else {
          statusBar.setStatusText(exportPDataFailedStatusBarText$);
          LoggedOptionPane.message(window.getMainFrame(), exportPDataErrorDialogText$, exportPDataErrorDialogTitle$, JOptionPane.WARNING_MESSAGE);
        }
      }
    });
  }

  /**
   * Associates an action with this task.
   */
  public static final class ExportProfiledDataAction extends DelegatingAction {


    /**
     * @param target the listener for invocation events
     */
    public ExportProfiledDataAction(final ActionListener target) {
      super(target);
      name = exportDataActionName$;
      actionCommandKey = "export-prof-data-command";
      iconName = "/graphics/icons/profiler/24x24/export.concentrations.png";
      applyPending();
    }
  }
}
