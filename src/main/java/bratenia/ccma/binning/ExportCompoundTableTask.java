/*
 * Exports the profiler's compound table to a spreadsheet file the user picks, as XLSX, CSV or TSV.
 * run checks the save license, asks for a path through the nested file chooser and confirms any
 * overwrite. It then waits for the selection model to finish loading and calls exportTable. A
 * refusal or cancel at any of these steps sets the command silent and ends the run. exportTable
 * reads the row count, the searchable column indices, the header and each row's cell text through
 * separate GraphicsResultTask calls, so the table is read on the graphics thread while the file is
 * written from the calling thread.
 */
package bratenia.ccma.binning;

import static bratenia.ccma.profiler.ProfilerMessages.*;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.dialogs.UnlicensedFeatureDialog;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.a.b.columns.ColumnSpec;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.document.command.DocumentState.DocumentFile;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerFrame;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.SimpleCommand;
import bratenia.util.command.Sleeper;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.output.TableWriter;
import bratenia.util.output.TableWriter.TableFormat;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumn;

public final class ExportCompoundTableTask extends SimpleCommand {

  public ExportCompoundTableTask(final ProfilerWindow context) {
    super(false, false);
    // Every later step reads settings, frame, table view or save persister from this window, so a
    // null one is rejected at once.
    Preconditions.checkNotNull(context);
    this.context = context;
  }


  @Override
  public void run() {
    super.run();
    final ProfileSettings settings = context.getSettings();
    final ProfilerFrame mainFrame = context.getMainFrame();
    // Starts as the null dialog so the finally block can close it even when the run ends before a
    // real delay dialog is shown.
    DelayDialog dialog = DelayDialog.NULL_DIALOG;
    final String taskName = getClass().getName();
    try {
      // Keyed by the class name and undone by the matching popInput in finally, on every exit path
      // including the early return.
      settings.pushInput(taskName);
      if (!Activation.getInstance().isProfilerSaveAllowed()) {
        UnlicensedFeatureDialog.showUnlicensedFeature(mainFrame, LicenseFeature.PROFILER_SAVE);
        // Silent also serves as the stop flag: once it is set, no path is chosen, no confirmation
        // is asked and the run returns before exporting.
        setSilent(true);
      }
      // path stays null when silent, and the overwrite check below is skipped in that case.
      final Path path = isSilent() ? null : selectExportPath();
      if (!isSilent()) {
        // A declined overwrite turns the command silent, which ends the run at the next check.
        setSilent(!FileChooserBase.confirmOverwrite(mainFrame, path));
      }
      if (isSilent()) {
        return;
      }
      dialog = DelayDialog.show(
             exportCompoundTableDelayDialogText$, context.getMainFrame(), DelayDialog.CancelOption.CANCEL, false);
      // Polls once a second until the selection model has finished loading, so the export reads a
      // settled table; the delay dialog stays up meanwhile.
      while (settings.getSelectionModel().isLoading()) {
        Sleeper.sleep(1000L);
      }
      final boolean success = exportTable(path);
      // exportTable returns false only after an IOException, which it has already logged; the
      // warning is suppressed when silent.
      if (!success && !isSilent()) {
        LoggedOptionPane.message(context.getMainFrame(), exportCompTableFailureDialogText$, exportCompTableFailureDialogTitle$, JOptionPane.WARNING_MESSAGE);
      }
    } finally {
      dialog.close();
      settings.popInput(taskName);
    }
  }


  /**
   * Returns the first chosen path, or null with silent set when the chooser returned nothing. The
   * filter the user left active decides which extension is passed first to
   * PathUtil.changeExtension, with the other two following.
   */
  private Path selectExportPath() {
    final ExportCompoundTableFileChooser chooser = new ExportCompoundTableFileChooser();
    final Path[] paths = chooser.choose(context.getMainFrame());
    Path path = null;
    if (paths.length > 0) {
      path = paths[0];
      final PatternFileFilter fileFilterUsed = chooser.getChooser().getFilter();
      if (fileFilterUsed == FileChooser.tsvFilter) {
        path = PathUtil.changeExtension(path, FileType.TSV.getExtension(), FileType.XLSX.getExtension(), FileType.CSV.getExtension());
      } else if (fileFilterUsed == FileChooser.csvFilter) {
        path = PathUtil.changeExtension(path, FileType.CSV.getExtension(), FileType.XLSX.getExtension(), FileType.TSV.getExtension());
      } else if (fileFilterUsed == FileChooser.xlsxFilter) {
        path = PathUtil.changeExtension(path, FileType.XLSX.getExtension(), FileType.CSV.getExtension(), FileType.TSV.getExtension());
      }
    } else {
      setSilent(true);
    }
    return path;
  }


  /**
   * The row count and column list are taken once before writing, so the header and every row use
   * the same columns.
   */
  private boolean exportTable(final Path path) {
    Preconditions.checkNotNull(path);
    boolean success = true;
    final int rowCount = new GraphicsResultTask<Integer>() {


      @Override
      public Integer compute() {
        return computeRowCount();
      }


      public Integer computeRowCount() {
        return context.getTableView().getRowCount();
      }

    }.computeOnGraphicsThread();
    final Iterable<Integer> columns = new GraphicsResultTask<Iterable<Integer>>() {


      @Override
      public Iterable<Integer> compute() {
        return computeColumns();
      }


      // Collects column indices: the positions of searchable columns among
      // the visible identifiers, in display order.
      public Iterable<Integer> computeColumns() {
        final ProfileTable table = context.getTableView();
        final List<Integer> columns = Lists.newLinkedList();
        int column = 0;
        for (final ColumnSpec identifier : table.getVisibleIdentifiers()) {
          if (identifier.isSearchable()) {
            columns.add(column);
          }
          column++;
        }
        return columns;
      }
    }.computeOnGraphicsThread();
    // XLSX is the fallback when the path matches none of the three file types.
    var format = TableFormat.XLSX;
    if (FileType.XLSX.matches(path)) {
      format = TableFormat.XLSX;
    } else if (FileType.TSV.matches(path)) {
      format = TableFormat.TSV;
    } else if (FileType.CSV.matches(path)) {
      format = TableFormat.CSV;
    }
    // Both streams close through try-with-resources, and an IOException from opening, writing or
    // closing is logged and makes the result false. With rowCount 3 the loop writes four records:
    // the header for row -1, then rows 0, 1 and 2, each fetched by its own graphics-thread call.
    try (final OutputStream output = Files.newOutputStream(path);
         final TableWriter writer = TableWriter.create(output, format)) {
      // row -1 is the header line
      for (int row = -1; row < rowCount; row++) {
        writer.writeRecord(getRowValues(row, columns));
      }
    } catch (final IOException e) {
      Log.logWithCause("ERROR while exporting table:", e);
      success = false;
    }
    return success;
  }


  /**
   * For rowIndex -1 this returns the column headers; otherwise it returns the cell text of that
   * row, one entry per index in columns, in the same order.
   */
  private String[] getRowValues(final int rowIndex, final Iterable<Integer> columns) {
    return new GraphicsResultTask<String[]>() {

      @Override
      public String[] compute() {
        return collectValues();
      }


      public String[] collectValues() {
        final List<String> values = new ArrayList<String>();
        final ProfileTable table = context.getTableView();
        if (rowIndex == -1) {
          for (final int column : columns) {
            // The header is looked up through the column model by the same index used for cell
            // text, so each header lines up with its column; the column identifier must be a
            // ColumnSpec for the cast to hold.
            final TableColumn tableColumn = table.getColumnModel().getColumn(column);
            final ColumnSpec spec = (ColumnSpec) tableColumn.getIdentifier();
            values.add(spec.getHeader(true));
          }
        } else {
          for (final int column : columns) {
            final String cellText = table.getCellText(rowIndex, column);
            values.add(cellText);
          }
        }
        return values.toArray(new String[0]);
      }
    }.computeOnGraphicsThread();
  }


  public static class ExportCompoundTableAction extends DelegatingAction {

    public ExportCompoundTableAction(final ActionListener target) {
      super(target);
      name = exportCompoundTableActionName$;
      actionCommandKey = "export-compound-table-command";
      iconName = "/graphics/icons/profiler/24x24/export.compound.table.png";
      applyPending();
    }


  }

  private final ProfilerWindow context;

  /**
   * Save dialog offering XLSX, CSV and TSV filters, with XLSX preselected to match the XLSX
   * default name built in createChooser.
   */
  private final class ExportCompoundTableFileChooser extends FileChooserBase {


    public ExportCompoundTableFileChooser() {
      super();
    }


    @Override
    protected ConfirmingFileChooser createChooser() {
      final DocumentFile file = context.getSettings().getDocumentFile();
      Path defaultOutputPath;
      // A read-only document keeps its own path. Otherwise the document's base name is placed in
      // the save persister's directory. Either way the extension is then changed to XLSX.
      if (file.isReadOnly()) {
        defaultOutputPath = file.getPath();
      } else {
        final Path save = PathUtil.getBaseName(file.getPath());
        defaultOutputPath = context.getSavePersister().getDirectory().resolve(save);
      }
      defaultOutputPath = PathUtil.changeExtension(defaultOutputPath, FileType.XLSX.getExtension(), FileType.CNX.getExtension());
      final ConfirmingFileChooser chooser = FileChooser.saveFileChooser(context.getSavePersister());
      chooser.setSelectedPath(defaultOutputPath);
      chooser.addChoosableFilter(FileChooser.xlsxFilter);
      chooser.addChoosableFilter(FileChooser.csvFilter);
      chooser.addChoosableFilter(FileChooser.tsvFilter);
      ((PathFileChooser) chooser).setFilter(FileChooser.xlsxFilter);
      chooser.setApproveButtonText(exportCompoundTableFCApproveButton$);
      chooser.setApproveButtonToolTipText(exportCompoundTableFCTooltip$);
      chooser.setDialogTitle(exportCompoundTableFCDialogTitle$);
      return chooser;
    }
  }
}
